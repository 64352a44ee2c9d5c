package com.bridafen.notesmd.md;

import java.util.ArrayList;

/**
 * One inline node. Which fields are set depends on tag.
 */
public class Inline {
    public TAG tag;
    public Inline next; // Used to navigate list of inlines.
    public String c; // Used for text strings like STR, CODE, and RAW_HTML.

    // link/image
    // The URL from the link definition.
    public String destination;
    // Link labels are also inline elements.
    // This holds the inline children of the links
    public ArrayList<Inline> label;

    // for link/image
    public String title;

    // EMPH/STRONG
    public ArrayList<Inline> emphC;


    /**
     * HtmlRenderer outputs ENTITY and RAW_HTML text without escaping it.
     */
    public static enum TAG {
        STR, SOFTBREAK, HARDBREAK, CODE, RAW_HTML, ENTITY, EMPH, STRONG, LINK, IMAGE}
}
