package com.bridafen.notesmd.md;

/**
 * Destination and title of one link reference definition.
 */
public class Reference {
    // The reference's URL.
    public String destination;
    // An optional title.
    public String title;
}
