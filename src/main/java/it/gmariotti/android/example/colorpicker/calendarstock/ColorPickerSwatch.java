package it.gmariotti.android.example.colorpicker.calendarstock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * One colour's swatch: a round patch of the colour, ringed when it is the selected one. A tap
 * hands the colour to the listener.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {
    private final int mColor;
    private final OnColorSelectedListener mListener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerSwatch(Context context, int color, boolean checked,
                             OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mListener = listener;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        if (checked) {
            shape.setStroke((int) (4 * getResources().getDisplayMetrics().density), Color.DKGRAY);
        }
        setBackground(shape);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onColorSelected(mColor);
        }
    }
}
