package com.bridafen.notesmd.md;

public class ListData {
    // Type of list: BULLET, ORDERED.
    public TYPE type;
    // The marker and delimiter used for ordered lists.
    public String delimiter;
    public char bullet_char;
    public int start;
    public boolean tight;
    public int marker_offset;
    public int padding;

    public ListData() {
        // -1 means no start number, and HtmlRenderer then omits the start attribute.
        start = -1;
    }

    // TYPE has two types.
    public static enum TYPE {
        BULLET, ORDERED
    }
}
