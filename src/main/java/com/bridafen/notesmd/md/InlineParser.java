package com.bridafen.notesmd.md;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline parser. Turns the text of a paragraph or header into a list of Inline nodes. Emphasis
 * and links are resolved with a delimiter stack and a bracket stack, as the CommonMark spec
 * describes in its appendix. Also reads link reference definitions for DocParser.
 */
public class InlineParser {
    private static final String TAG_NAME = "[A-Za-z][A-Za-z0-9-]*";
    private static final String ATTRIBUTE = "(?:\\s+[a-zA-Z_:][a-zA-Z0-9_.:-]*"
            + "(?:\\s*=\\s*(?:[^\"'=<>`\\x00-\\x20]+|'[^']*'|\"[^\"]*\"))?)";
    static final String OPEN_TAG = "<" + TAG_NAME + ATTRIBUTE + "*\\s*/?>";
    static final String CLOSE_TAG = "</" + TAG_NAME + "\\s*>";
    private static final Pattern HTML_TAG = Pattern.compile(OPEN_TAG + "|" + CLOSE_TAG
            + "|<!-->|<!--->|<!--[\\s\\S]*?-->|<\\?[\\s\\S]*?\\?>|<![A-Za-z][^>]*>"
            + "|<!\\[CDATA\\[[\\s\\S]*?\\]\\]>");
    private static final Pattern ENTITY =
            Pattern.compile("&(?:#[xX][0-9a-fA-F]{1,6}|#[0-9]{1,7}|[A-Za-z][A-Za-z0-9]{1,31});");
    private static final Pattern AUTOLINK = Pattern.compile("<[A-Za-z][A-Za-z0-9.+-]{1,31}:[^<>\\x00-\\x20]*>");
    private static final Pattern EMAIL_AUTOLINK = Pattern.compile("<[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+"
            + "@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*>");
    /** A run of characters with no special meaning. */
    private static final Pattern TEXT = Pattern.compile("[^\\n\\\\`*_\\[\\]!<&]+");
    private static final Pattern LINK_LABEL = Pattern.compile("\\[(?:[^\\\\\\[\\]]|\\\\[\\s\\S]){0,999}\\]");
    private static final Pattern DESTINATION_IN_BRACES = Pattern.compile("<(?:[^<>\\n\\\\]|\\\\.)*>");
    private static final Pattern TITLE = Pattern.compile("\"(?:\\\\[\\s\\S]|[^\"\\\\])*\""
            + "|'(?:\\\\[\\s\\S]|[^'\\\\])*'|\\((?:\\\\[\\s\\S]|[^()\\\\])*\\)");
    /** Spaces with at most one line ending among them. */
    private static final Pattern SPACES_NEWLINE = Pattern.compile(" *(?:\\n *)?");
    private static final Pattern ESCAPE_OR_NUMERIC_ENTITY =
            Pattern.compile("\\\\([!-/:-@\\[-`{-~])|&#(?:[xX]([0-9a-fA-F]{1,6})|([0-9]{1,7}));");

    private String subject;
    private int pos;
    private HashMap<String, Reference> refmap;
    private ArrayList<Inline> inlines;
    /** Top of the delimiter stack. */
    private Delimiter delimiters;
    /** Top of the bracket stack. */
    private Bracket brackets;

    public InlineParser() {
    }

    /**
     * Parses inline content.
     * @param text Text of a paragraph or header.
     * @param refmap Link reference definitions, keyed by normalized label.
     * @return The inline nodes, never null.
     */
    public ArrayList<Inline> parse(String text, HashMap<String, Reference> refmap) {
        subject = text.trim();
        pos = 0;
        this.refmap = refmap;
        inlines = new ArrayList<>();
        delimiters = null;
        brackets = null;
        while (pos < subject.length()) {
            parseInline();
        }
        processEmphasis(null);
        return inlines;
    }

    private void parseInline() {
        char c = subject.charAt(pos);
        switch (c) {
            case '\n':
                pos++;
                Inline last = inlines.isEmpty() ? null : inlines.get(inlines.size() - 1);
                boolean hard = false;
                if (last != null && last.tag == Inline.TAG.STR && last.c.endsWith(" ")) {
                    // Two or more spaces before the line ending make a hard break.
                    hard = last.c.endsWith("  ");
                    last.c = last.c.replaceAll(" +$", "");
                }
                addLineBreak(hard);
                break;
            case '\\':
                pos++;
                if (pos < subject.length() && subject.charAt(pos) == '\n') {
                    pos++;
                    addLineBreak(true);
                } else if (pos < subject.length() && isAsciiPunctuation(subject.charAt(pos))) {
                    addText(String.valueOf(subject.charAt(pos++)));
                } else {
                    addText("\\");
                }
                break;
            case '`':
                parseCodeSpan();
                break;
            case '*':
            case '_':
                parseDelimiterRun(c);
                break;
            case '[':
                pos++;
                addBracket(addText("["), false);
                break;
            case '!':
                pos++;
                if (pos < subject.length() && subject.charAt(pos) == '[') {
                    pos++;
                    addBracket(addText("!["), true);
                } else {
                    addText("!");
                }
                break;
            case ']':
                parseCloseBracket();
                break;
            case '<':
                parseAngleBracket();
                break;
            case '&':
                String entity = match(ENTITY);
                if (entity != null) {
                    add(Inline.TAG.ENTITY).c = entity;
                } else {
                    pos++;
                    addText("&");
                }
                break;
            default:
                addText(match(TEXT));
                break;
        }
    }

    private Inline add(Inline.TAG tag) {
        Inline inline = new Inline();
        inline.tag = tag;
        inlines.add(inline);
        return inline;
    }

    private Inline addText(String text) {
        Inline inline = add(Inline.TAG.STR);
        inline.c = text;
        return inline;
    }

    /** Adds a break and skips the next line's leading spaces. */
    private void addLineBreak(boolean hard) {
        add(hard ? Inline.TAG.HARDBREAK : Inline.TAG.SOFTBREAK);
        while (pos < subject.length() && subject.charAt(pos) == ' ') {
            pos++;
        }
    }

    /**
     * Matches a pattern at the current position, moving past it.
     * @return The matched text, or null without moving.
     */
    private String match(Pattern pattern) {
        Matcher matcher = pattern.matcher(subject).region(pos, subject.length());
        if (!matcher.lookingAt()) {
            return null;
        }
        pos = matcher.end();
        return matcher.group();
    }

    private void parseCodeSpan() {
        int start = pos;
        while (pos < subject.length() && subject.charAt(pos) == '`') {
            pos++;
        }
        int length = pos - start;
        // The closing run must have exactly as many backticks.
        int end = Util.matchAt("(?<!`)`{" + length + "}(?!`)", subject, pos);
        if (end < 0) {
            addText(subject.substring(start, pos));
            return;
        }
        String code = subject.substring(pos, end).replace('\n', ' ');
        if (code.length() > 1 && code.startsWith(" ") && code.endsWith(" ") && !Util.isBlank(code)) {
            code = code.substring(1, code.length() - 1);
        }
        add(Inline.TAG.CODE).c = code;
        pos = end + length;
    }

    private void parseDelimiterRun(char c) {
        int start = pos;
        while (pos < subject.length() && subject.charAt(pos) == c) {
            pos++;
        }
        int before = start == 0 ? '\n' : subject.codePointBefore(start);
        int after = pos == subject.length() ? '\n' : subject.codePointAt(pos);
        boolean leftFlanking = !isWhitespace(after)
                && (!isPunctuation(after) || isWhitespace(before) || isPunctuation(before));
        boolean rightFlanking = !isWhitespace(before)
                && (!isPunctuation(before) || isWhitespace(after) || isPunctuation(after));
        Delimiter delimiter = new Delimiter();
        delimiter.node = addText(subject.substring(start, pos));
        delimiter.c = c;
        delimiter.count = pos - start;
        delimiter.original = delimiter.count;
        if (c == '_') {
            // An underscore inside a word neither opens nor closes.
            delimiter.canOpen = leftFlanking && (!rightFlanking || isPunctuation(before));
            delimiter.canClose = rightFlanking && (!leftFlanking || isPunctuation(after));
        } else {
            delimiter.canOpen = leftFlanking;
            delimiter.canClose = rightFlanking;
        }
        if (delimiter.canOpen || delimiter.canClose) {
            delimiter.prev = delimiters;
            if (delimiters != null) {
                delimiters.next = delimiter;
            }
            delimiters = delimiter;
        }
    }

    private void removeDelimiter(Delimiter delimiter) {
        if (delimiter.prev != null) {
            delimiter.prev.next = delimiter.next;
        }
        if (delimiter.next != null) {
            delimiter.next.prev = delimiter.prev;
        } else {
            delimiters = delimiter.prev;
        }
    }

    /**
     * Matches closers with openers above the bottom of the delimiter stack into EMPH and STRONG
     * nodes, then removes those delimiters from the stack.
     */
    private void processEmphasis(Delimiter bottom) {
        // Where the search for an opener stopped, by closer character, can-open and length mod 3.
        Delimiter[] openersBottom = new Delimiter[12];
        Arrays.fill(openersBottom, bottom);
        Delimiter closer = delimiters;
        while (closer != null && closer.prev != bottom) {
            closer = closer.prev;
        }
        while (closer != null) {
            if (!closer.canClose) {
                closer = closer.next;
                continue;
            }
            int slot = (closer.c == '_' ? 6 : 0) + (closer.canOpen ? 3 : 0) + closer.original % 3;
            Delimiter opener = closer.prev;
            boolean found = false;
            while (opener != null && opener != bottom && opener != openersBottom[slot]) {
                // The "multiple of 3" rule for runs that can both open and close.
                boolean oddMatch = (opener.canClose || closer.canOpen)
                        && (opener.original + closer.original) % 3 == 0
                        && (opener.original % 3 != 0 || closer.original % 3 != 0);
                if (opener.c == closer.c && opener.canOpen && !oddMatch) {
                    found = true;
                    break;
                }
                opener = opener.prev;
            }
            if (!found) {
                openersBottom[slot] = closer.prev;
                Delimiter next = closer.next;
                if (!closer.canOpen) {
                    removeDelimiter(closer);
                }
                closer = next;
                continue;
            }
            int use = closer.count >= 2 && opener.count >= 2 ? 2 : 1;
            opener.count -= use;
            closer.count -= use;
            opener.node.c = opener.node.c.substring(use);
            closer.node.c = closer.node.c.substring(use);
            Inline emphasis = new Inline();
            emphasis.tag = use == 1 ? Inline.TAG.EMPH : Inline.TAG.STRONG;
            int from = inlines.indexOf(opener.node) + 1;
            int to = inlines.indexOf(closer.node);
            emphasis.emphC = Util.arraySlice(from, to, inlines);
            inlines.subList(from, to).clear();
            inlines.add(from, emphasis);
            // Delimiters between the two are now inside the new node.
            opener.next = closer;
            closer.prev = opener;
            if (opener.count == 0) {
                inlines.remove(opener.node);
                removeDelimiter(opener);
            }
            if (closer.count == 0) {
                inlines.remove(closer.node);
                Delimiter next = closer.next;
                removeDelimiter(closer);
                closer = next;
            }
        }
        while (delimiters != null && delimiters != bottom) {
            removeDelimiter(delimiters);
        }
    }

    private void addBracket(Inline node, boolean image) {
        Bracket bracket = new Bracket();
        bracket.node = node;
        bracket.index = pos;
        bracket.image = image;
        bracket.active = true;
        bracket.prev = brackets;
        bracket.prevDelimiter = delimiters;
        if (brackets != null) {
            brackets.bracketAfter = true;
        }
        brackets = bracket;
    }

    /**
     * Handles "]": makes a link or image of the text since the last open bracket when an inline
     * destination or a known reference follows, else adds a literal "]".
     */
    private void parseCloseBracket() {
        pos++;
        int afterBracket = pos;
        Bracket opener = brackets;
        if (opener == null || !opener.active) {
            if (opener != null) {
                brackets = opener.prev;
            }
            addText("]");
            return;
        }
        String destination = null;
        String title = null;
        boolean matched = false;
        if (pos < subject.length() && subject.charAt(pos) == '(') {
            pos++;
            match(SPACES_NEWLINE);
            destination = parseLinkDestination();
            if (destination != null) {
                int beforeTitle = pos;
                match(SPACES_NEWLINE);
                // The title must be set off from the destination by whitespace.
                if (pos > beforeTitle) {
                    title = parseLinkTitle();
                }
                match(SPACES_NEWLINE);
                matched = pos < subject.length() && subject.charAt(pos) == ')';
            }
            if (matched) {
                pos++;
            } else {
                pos = afterBracket;
                title = null;
            }
        }
        if (!matched) {
            // Full reference [text][label], else collapsed [text][] or shortcut [text].
            int length = parseLinkLabel();
            String label = null;
            if (length > 2) {
                label = subject.substring(afterBracket + 1, afterBracket + length - 1);
            } else if (!opener.bracketAfter) {
                label = subject.substring(opener.index, afterBracket - 1);
            }
            Reference reference = label == null ? null : refmap.get(Util.normalizeReference(label));
            if (reference != null) {
                destination = reference.destination;
                title = reference.title;
                matched = true;
            } else {
                pos = afterBracket;
            }
        }
        brackets = opener.prev;
        if (!matched) {
            addText("]");
            return;
        }
        Inline link = new Inline();
        link.tag = opener.image ? Inline.TAG.IMAGE : Inline.TAG.LINK;
        link.destination = destination;
        link.title = title;
        processEmphasis(opener.prevDelimiter);
        int at = inlines.indexOf(opener.node);
        link.label = Util.arraySlice(at + 1, inlines);
        if (link.label == null) {
            link.label = new ArrayList<>();
        }
        Util.arraySplice(at, inlines);
        inlines.add(link);
        if (!opener.image) {
            // No links inside links.
            for (Bracket earlier = brackets; earlier != null; earlier = earlier.prev) {
                if (!earlier.image) {
                    earlier.active = false;
                }
            }
        }
    }

    /** @return Length of a link label at the current position, moving past it, or 0. */
    private int parseLinkLabel() {
        String label = match(LINK_LABEL);
        return label == null ? 0 : label.length();
    }

    /**
     * Reads a link destination, in pointy brackets or with balanced parentheses.
     * @return The unescaped, percent-encoded destination, or null.
     */
    private String parseLinkDestination() {
        String braced = match(DESTINATION_IN_BRACES);
        if (braced != null) {
            return normalizeUri(unescape(braced.substring(1, braced.length() - 1)));
        }
        int start = pos;
        int depth = 0;
        if (pos < subject.length() && subject.charAt(pos) == '<') {
            return null;
        }
        while (pos < subject.length()) {
            char c = subject.charAt(pos);
            if (c == '\\' && pos + 1 < subject.length() && isAsciiPunctuation(subject.charAt(pos + 1))) {
                pos++;
            } else if (c == '(') {
                // Nesting is limited, as the spec allows, so unbalanced text is not scanned on.
                if (++depth > 32) {
                    break;
                }
            } else if (c == ')') {
                if (depth == 0) {
                    break;
                }
                depth--;
            } else if (c <= ' ') {
                break;
            }
            pos++;
        }
        if (depth != 0 || (pos == start && (pos == subject.length() || subject.charAt(pos) != ')'))) {
            pos = start;
            return null;
        }
        return normalizeUri(unescape(subject.substring(start, pos)));
    }

    /** @return The unescaped link title without its quotes, or null. */
    private String parseLinkTitle() {
        String title = match(TITLE);
        return title == null ? null : unescape(title.substring(1, title.length() - 1));
    }

    /** Handles "<": an autolink, raw HTML, or a literal "<". */
    private void parseAngleBracket() {
        String text;
        if ((text = match(EMAIL_AUTOLINK)) != null || (text = match(AUTOLINK)) != null) {
            String uri = text.substring(1, text.length() - 1);
            Inline link = add(Inline.TAG.LINK);
            link.destination = normalizeUri(uri.contains(":") ? uri : "mailto:" + uri);
            link.label = new ArrayList<>();
            Inline label = new Inline();
            label.tag = Inline.TAG.STR;
            label.c = uri;
            link.label.add(label);
        } else if ((text = match(HTML_TAG)) != null) {
            add(Inline.TAG.RAW_HTML).c = text;
        } else {
            pos++;
            addText("<");
        }
    }

    /**
     * Reads a link reference definition at the start of the text, and adds it to the refmap
     * unless its label is there already.
     * @return The length read in result (0 when there is no definition), and the refmap.
     */
    ParseReferenceResult parseReference(String text, HashMap<String, Reference> refmap) {
        ParseReferenceResult parsed = new ParseReferenceResult();
        parsed.refmap = refmap;
        subject = text;
        pos = 0;
        int length = parseLinkLabel();
        if (length == 0 || pos >= subject.length() || subject.charAt(pos) != ':') {
            return parsed;
        }
        String label = Util.normalizeReference(subject.substring(1, length - 1));
        pos++;
        match(SPACES_NEWLINE);
        String destination = parseLinkDestination();
        if (destination == null || label.isEmpty()) {
            return parsed;
        }
        int beforeTitle = pos;
        match(SPACES_NEWLINE);
        String title = pos > beforeTitle ? parseLinkTitle() : null;
        if (title == null || !atLineEnd()) {
            // Without a title, the definition must still end its line.
            title = null;
            pos = beforeTitle;
            if (!atLineEnd()) {
                return parsed;
            }
        }
        if (!refmap.containsKey(label)) {
            Reference reference = new Reference();
            reference.destination = destination;
            reference.title = title;
            refmap.put(label, reference);
        }
        parsed.result = pos;
        return parsed;
    }

    /** Skips spaces and one line ending. @return False if other text comes first. */
    private boolean atLineEnd() {
        while (pos < subject.length() && subject.charAt(pos) == ' ') {
            pos++;
        }
        if (pos < subject.length() && subject.charAt(pos) != '\n') {
            return false;
        }
        pos = Math.min(pos + 1, subject.length());
        return true;
    }

    /** Resolves backslash escapes and numeric character references; named ones stay as written. */
    static String unescape(String text) {
        Matcher matcher = ESCAPE_OR_NUMERIC_ENTITY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group(1);
            if (replacement == null) {
                int codePoint = matcher.group(2) != null ? Integer.parseInt(matcher.group(2), 16)
                        : Integer.parseInt(matcher.group(3));
                replacement = codePoint == 0 || codePoint > 0x10FFFF
                        || (codePoint >= 0xD800 && codePoint <= 0xDFFF) ? "\uFFFD"
                        : new String(Character.toChars(codePoint));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Percent-encodes what may not stand in a URL, keeping existing %XX escapes. */
    private static String normalizeUri(String uri) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if ((c == '%' && Util.test("^%[0-9a-fA-F]{2}", uri.substring(i)))
                    || (c < 128 && (Character.isLetterOrDigit(c) || ";/?:@&=+$,-_.!~*'()#".indexOf(c) >= 0))) {
                result.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < uri.length() ? i + 2 : i + 1;
                for (byte b : uri.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    result.append(String.format("%%%02X", b & 0xff));
                }
                i = end - 1;
            }
        }
        return result.toString();
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r'
                || Character.getType(c) == Character.SPACE_SEPARATOR;
    }

    /** Unicode punctuation and symbols (general categories P and S). */
    private static boolean isPunctuation(int c) {
        int type = Character.getType(c);
        return type >= Character.DASH_PUNCTUATION && type <= Character.FINAL_QUOTE_PUNCTUATION;
    }

    private static boolean isAsciiPunctuation(char c) {
        return c < 128 && isPunctuation(c);
    }

    /** A run of * or _ that may open or close emphasis. */
    private static class Delimiter {
        Inline node;
        char c;
        /** Characters left in the run. */
        int count;
        /** Length of the run as written. */
        int original;
        boolean canOpen;
        boolean canClose;
        Delimiter prev;
        Delimiter next;
    }

    /** A "[" or "![" that may start a link or image. */
    private static class Bracket {
        Inline node;
        /** Position after the bracket. */
        int index;
        boolean image;
        /** False once inside a link, as links cannot nest. */
        boolean active;
        /** True once another bracket opens after this one. */
        boolean bracketAfter;
        Bracket prev;
        Delimiter prevDelimiter;
    }
}
