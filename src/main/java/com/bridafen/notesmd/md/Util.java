package com.bridafen.notesmd.md;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /** Decodes escaped URIs. */
    public static String decode(String uri) {
        // URLDecoder also turns "+" into a space, so "a+b%20c" becomes "a b c". UTF-8 must be
        // supported on every Java platform, so the empty catch should never leave null.
        String result = null;
        try {
            result = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return result;
    }

    /** Converts each tab to four spaces. */
    public static String detabLine(String text) {
        // Each tab becomes four spaces whatever its column, so "ab\tc" gives "ab    c" and is not
        // aligned to a tab stop.
        return text.replaceAll("\t", "    ");
    }

    /** Tests if a string is blank. */
    public static boolean isBlank(String s) {
        // A whitespace-only string counts as blank. A null argument throws.
        return s.trim().isEmpty();
    }

    /** Starting at a certain offset, uses regex to match a string. */
    public static int matchAt(String regex, String s, int offset, boolean caseInsensitive) {
        // An offset equal to the length is allowed and searches an empty tail. An empty s always
        // gives -1, even for a pattern that matches nothing.
        if (s.length() == 0 || offset > s.length() || offset < 0) {
            return -1;
        }
        int flags = 0;
        if (caseInsensitive) {
            flags |= Pattern.CASE_INSENSITIVE;
        }
        Pattern p = Pattern.compile(regex, flags);
        // Matches against the substring starting at the offset.
        String subs = s.substring(offset);
        Matcher m = p.matcher(subs);
        boolean found = m.find();
        // The returned index is absolute. For example, a match at 2 in the tail taken from offset
        // 5 returns 7.
        return found ? m.start() + offset : -1;
    }

    /** Match at a certain offset, case sensitivity is off. */
    public static int matchAt(String regex, String s, int offset) {
        return matchAt(regex, s, offset, false);
    }

    /** Normalizes references. */
    public static String normalizeReference(String s) {
        // " foo  Bar " becomes "FOO BAR", so labels compare without regard to case or runs of
        // whitespace.
        s = s.trim().replaceAll("\\s+", " ");
        return s.toUpperCase();
    }

    /**
     * Parse contents of bracketed link label. Uses the InlineParser parse method
     * to convert to a children array.
     * @param link Link string to parse.
     * @return Array of inline elements.
     */
    public static ArrayList<Inline> parseRawLabel(String link) {
        HashMap<String, Reference> refmap = new HashMap<>();
        // Drops the first and last characters, the brackets, so link must be at least 2 characters
        // long. Parses with an empty reference map.
        return new InlineParser().parse(link.substring(1, link.length() - 1), refmap);
    }

    public static <E> ArrayList<E> arraySlice(int beginIndex, ArrayList<E> arrayList) {
        return arraySlice(beginIndex, arrayList.size(), arrayList);
    }
    public static <E> ArrayList<E> arraySlice(int beginIndex, int endIndex,
                                              ArrayList<E> arrayList) {
        // Returns null, not an empty list, when beginIndex is at or past the end. endIndex is
        // clamped to the size. The copy is shallow.
        if (beginIndex >= arrayList.size()) return null;

        ArrayList<E> newArrayList;
        if (endIndex > arrayList.size()) endIndex = arrayList.size();

        newArrayList = new ArrayList<>();
        for (int i = beginIndex; i < endIndex; i++) {
            E item = arrayList.get(i);
            newArrayList.add(item);
        }

        return newArrayList;
    }

    /**
     * Truncates the list in place to its first splice elements and returns the same list. For
     * example, size 5 with splice 2 leaves 2. Removing from the end avoids index shifts.
     */
    public static <E> ArrayList<E> arraySplice(int splice, ArrayList<E> array) {
        if (splice < array.size()) {
            for (int i = array.size() - 1; i >= splice; i--) {
                array.remove(i);
            }
        }

        return array;
    }

    /**
     * ["a","b"] joined with "\n" gives "a\nb". An empty list gives "".
     */
    public static String join(String separator, ArrayList<String> array) {
        String result = "";
        for (int i = 0; i < array.size(); i++) {
            result += array.get(i);
            if (i < array.size() - 1) result += separator;
        }
        return result;
    }

    /** Returns every match of the regex in the text as an ArrayList. */
    public static ArrayList<String> match(String regex, String match) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(match);
        ArrayList<String> matches = new ArrayList<>();
        while (m.find()) {
            int s = m.start();
            int e = m.end();
            String ss = match.substring(s, e);
            matches.add(ss);
        }
        return matches;
    }

    public static boolean test(String regex, String s) {
        return test(regex, s, 0);
    }

    public static boolean test(String regex, String s, int flags) {
        Pattern p = Pattern.compile(regex, flags);
        Matcher m = p.matcher(s);
        // find() accepts a match anywhere in s, not only the whole string.
        boolean result = m.find();
        return result;
    }

}
