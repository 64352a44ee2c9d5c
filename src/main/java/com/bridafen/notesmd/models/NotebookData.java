/*
 * Holds a notebook's id, title and stored color name, and maps between that name, R.color ids and
 * color-picker drawable ids. The stored name runs from color0 to color11: getColorResId turns it
 * into an R.color id, getStringForColorResId turns an R.color id back into the name, and
 * getDrawableIdForColorResId picks the icon drawable for an R.color id. All three mappings list
 * the same twelve entries, so a name passed through getColorResId and then getStringForColorResId
 * comes back unchanged. A second constructor rebuilds an instance from a Bundle using the EXTRA_
 * keys.
 */
package com.bridafen.notesmd.models;

import android.os.Bundle;

import com.bridafen.notesmd.R;

/**
 * POJO for notebooks.
 */
public class NotebookData {

    public static String EXTRA_ID = "_id";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_COLOR = "color";

    private long mId;
    private String mTitle;
    /**
     * Color name such as color3, or null when none was stored.
     */
    private String mColor;

    public NotebookData(long id, String title, String color) {
        this.mId = id;
        this.mTitle = title;
        this.mColor = color;
    }

    /** Creates NotebookData from a bundle. */
    public NotebookData(Bundle b) {
        this.mId = b.getLong(EXTRA_ID);
        this.mTitle = b.getString(EXTRA_TITLE);
        // A bundle without the color key leaves mColor null, which getColorResId maps to
        // colorpicker0.
        this.mColor = b.getString(EXTRA_COLOR);
    }

    public long getId() {
        return this.mId;
    }

    public String getTitle() {
        return this.mTitle;
    }

    /**
     * Starts from colorpicker0 and changes it only on an exact match, so null, color0 or any
     * unknown name gives colorpicker0; for example color7 gives R.color.colorpicker7.
     */
    public int getColorResId() {
        int resId = R.color.colorpicker0;
        if (mColor != null) {
            if (mColor.equals("color1")) {
                resId = R.color.colorpicker1;
            } else if (mColor.equals("color2")) {
                resId = R.color.colorpicker2;
            } else if (mColor.equals("color3")) {
                resId = R.color.colorpicker3;
            } else if (mColor.equals("color4")) {
                resId = R.color.colorpicker4;
            } else if (mColor.equals("color5")) {
                resId = R.color.colorpicker5;
            } else if (mColor.equals("color6")) {
                resId = R.color.colorpicker6;
            } else if (mColor.equals("color7")) {
                resId = R.color.colorpicker7;
            } else if (mColor.equals("color8")) {
                resId = R.color.colorpicker8;
            } else if (mColor.equals("color9")) {
                resId = R.color.colorpicker9;
            } else if (mColor.equals("color10")) {
                resId = R.color.colorpicker10;
            } else if (mColor.equals("color11")) {
                resId = R.color.colorpicker11;
            }
        }
        return resId;
    }

    /**
     * Reverse of getColorResId: R.color.colorpicker4 gives color4, and any id outside the twelve
     * color-picker ids falls back to color0.
     */
    public static String getStringForColorResId(int resId) {
        String color = "color0";
        // The case labels need the R.color ids to be compile-time constants.
        switch (resId) {
            case R.color.colorpicker0:
                color = "color0";
                break;
            case R.color.colorpicker1:
                color = "color1";
                break;
            case R.color.colorpicker2:
                color = "color2";
                break;
            case R.color.colorpicker3:
                color = "color3";
                break;
            case R.color.colorpicker4:
                color = "color4";
                break;
            case R.color.colorpicker5:
                color = "color5";
                break;
            case R.color.colorpicker6:
                color = "color6";
                break;
            case R.color.colorpicker7:
                color = "color7";
                break;
            case R.color.colorpicker8:
                color = "color8";
                break;
            case R.color.colorpicker9:
                color = "color9";
                break;
            case R.color.colorpicker10:
                color = "color10";
                break;
            case R.color.colorpicker11:
                color = "color11";
                break;
        }
        return color;
    }

    /**
     * Matches each color-picker color to the drawable with the same number, and any other id keeps
     * ic_color_picker_0.
     */
    public static int getDrawableIdForColorResId(int colorId) {
        int resId = R.drawable.ic_color_picker_0;
        switch (colorId) {
            case R.color.colorpicker0:
                resId = R.drawable.ic_color_picker_0;
                break;
            case R.color.colorpicker1:
                resId = R.drawable.ic_color_picker_1;
                break;
            case R.color.colorpicker2:
                resId = R.drawable.ic_color_picker_2;
                break;
            case R.color.colorpicker3:
                resId = R.drawable.ic_color_picker_3;
                break;
            case R.color.colorpicker4:
                resId = R.drawable.ic_color_picker_4;
                break;
            case R.color.colorpicker5:
                resId = R.drawable.ic_color_picker_5;
                break;
            case R.color.colorpicker6:
                resId = R.drawable.ic_color_picker_6;
                break;
            case R.color.colorpicker7:
                resId = R.drawable.ic_color_picker_7;
                break;
            case R.color.colorpicker8:
                resId = R.drawable.ic_color_picker_8;
                break;
            case R.color.colorpicker9:
                resId = R.drawable.ic_color_picker_9;
                break;
            case R.color.colorpicker10:
                resId = R.drawable.ic_color_picker_10;
                break;
            case R.color.colorpicker11:
                resId = R.drawable.ic_color_picker_11;
                break;
        }
        return resId;
    }
}
