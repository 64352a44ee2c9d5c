/*
 * Builds a dialog fragment from values that newInstance stores in its arguments bundle.
 * onCreateDialog reads them back and lays the colours out as a vertical stack of horizontal rows,
 * one swatch per colour, inside an alert dialog. Each swatch reports a tap back to this dialog,
 * which passes the colour to the listener and then dismisses itself. Keeping the values in the
 * arguments lets the framework rebuild the fragment with them.
 */
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Shows its title and the colours as swatches in rows of a given number of columns, the selected
 * colour ringed. A tapped swatch's colour goes to the listener and the dialog closes.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    /**
     * Not kept in the arguments, so it is null after the fragment is recreated until it is set
     * again; taps then only close the dialog.
     */
    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int columns = args.getInt(KEY_COLUMNS);
        float density = getResources().getDisplayMetrics().density;
        // Any size other than SIZE_LARGE gets 48dp. For example, at density 2.0 a large swatch is
        // 128 pixels square and a small one is 96.
        int swatchSize = (int) ((args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (4 * density);

        LinearLayout table = new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        // A null array gives an empty grid. A new row starts at each multiple of columns, so 7
        // colours in 3 columns make rows of 3, 3 and 1. Columns must be positive, since i %
        // columns divides by it.
        for (int i = 0; colors != null && i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                table.addView(row);
            }
            // The selected colour is matched by exact int value, so a colour listed twice gets two
            // ringed swatches.
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), colors[i],
                    colors[i] == args.getInt(KEY_SELECTED_COLOR), this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(table)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        // The dialog closes even when no listener is set.
        dismiss();
    }
}
