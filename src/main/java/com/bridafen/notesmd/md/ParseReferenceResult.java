/*
 * Pairs an int result with a map of Reference objects keyed by string.
 */
package com.bridafen.notesmd.md;

import java.util.HashMap;

public class ParseReferenceResult {
    int result;
    HashMap<String, Reference> refmap;
}
