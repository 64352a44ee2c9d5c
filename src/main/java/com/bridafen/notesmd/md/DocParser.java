package com.bridafen.notesmd.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Block parser. Reads Markdown line by line into a tree of Blocks, as the CommonMark spec
 * describes: each line first walks the open blocks to see which of them it continues, then may
 * start new blocks, and what is left of it goes into the deepest open block. Blocks that a line
 * does not continue are finalized. At the end every paragraph and header gets its inline content.
 */
public class DocParser {
    private static final Pattern ATX_HEADER = Pattern.compile("#{1,6}(?: +|$)");
    private static final Pattern FENCE_OPEN = Pattern.compile("`{3,}(?!.*`)|~{3,}");
    private static final Pattern FENCE_CLOSE = Pattern.compile("(?:`{3,}|~{3,})(?= *$)");
    private static final Pattern ORDERED_MARKER = Pattern.compile("(\\d{1,9})([.)])");
    private static final String HRULE = "^(?:(?:\\* *){3,}|(?:_ *){3,}|(?:- *){3,})$";
    private static final String SETEXT_UNDERLINE = "^(?:=+|-+) *$";

    /**
     * Start conditions of the seven kinds of HTML block; the index is the kind. Kind 7 may not
     * interrupt a paragraph.
     */
    private static final Pattern[] HTML_BLOCK_OPEN = {
            null,
            Pattern.compile("^<(?:script|pre|textarea|style)(?:\\s|>|$)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^<!--"),
            Pattern.compile("^<[?]"),
            Pattern.compile("^<![A-Za-z]"),
            Pattern.compile("^<!\\[CDATA\\["),
            Pattern.compile("^</?(?:address|article|aside|base|basefont|blockquote|body|caption|center"
                    + "|col|colgroup|dd|details|dialog|dir|div|dl|dt|fieldset|figcaption|figure|footer"
                    + "|form|frame|frameset|h[1-6]|head|header|hr|html|iframe|legend|li|link|main|menu"
                    + "|menuitem|nav|noframes|ol|optgroup|option|p|param|search|section|summary|table"
                    + "|tbody|td|tfoot|th|thead|title|tr|track|ul)(?:\\s|/?>|$)",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("^(?:" + InlineParser.OPEN_TAG + "|" + InlineParser.CLOSE_TAG + ")\\s*$")
    };

    /**
     * End conditions of HTML block kinds 1 to 5, searched for in each line. Kinds 6 and 7 end
     * before a blank line instead.
     */
    private static final String[] HTML_BLOCK_CLOSE = {
            null, "</(?:script|pre|textarea|style)>", "-->", "\\?>", ">", "\\]\\]>"
    };

    private final InlineParser inlineParser = new InlineParser();
    private HashMap<String, Reference> refmap;
    private Block doc;
    /** The deepest open block. */
    private Block tip;
    /** The tip when the current line began. */
    private Block oldtip;
    /** The deepest block that the current line continued. */
    private Block lastMatchedContainer;
    /** False while blocks the current line did not continue are still open. */
    private boolean allClosed;
    private String line;
    private int lineNumber;
    /** Position in the line up to which container markers and indentation are consumed. */
    private int offset;
    private int nextNonspace;
    private int indent;
    private boolean blank;

    public DocParser() {
    }

    /**
     * Parses a whole Markdown text.
     * @param markdown Text to parse.
     * @return The DOCUMENT block, with inline content filled in.
     */
    public Block parse(String markdown) {
        refmap = new HashMap<>();
        lineNumber = 0;
        doc = newBlock(Block.TAG.DOCUMENT, 1);
        tip = doc;
        String[] lines = markdown.replace('\0', '\uFFFD').split("\r\n|\r|\n", -1);
        // A final line ending does not start another line.
        int count = markdown.endsWith("\n") || markdown.endsWith("\r") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            incorporateLine(Util.detabLine(lines[i]));
        }
        while (tip != null) {
            finalize(tip);
        }
        processInlines(doc);
        return doc;
    }

    private Block newBlock(Block.TAG tag, int column) {
        Block block = new Block();
        block.tag = tag;
        block.open = true;
        block.start_line = lineNumber;
        block.start_column = column;
        block.strings = new ArrayList<>();
        block.children = new ArrayList<>();
        return block;
    }

    /**
     * Adds a new block as the last child of the tip, first finalizing blocks that cannot hold it.
     */
    private Block addChild(Block.TAG tag, int at) {
        while (!canContain(tip.tag, tag)) {
            finalize(tip);
        }
        Block block = newBlock(tag, at + 1);
        block.parent = tip;
        block.prev = tip.last_child;
        if (tip.last_child != null) {
            tip.last_child.next = block;
        }
        tip.children.add(block);
        tip.last_child = block;
        tip = block;
        return block;
    }

    private static boolean canContain(Block.TAG parent, Block.TAG child) {
        switch (parent) {
            case DOCUMENT:
            case BLOCK_QUOTE:
            case LIST_ITEM:
                return child != Block.TAG.LIST_ITEM;
            case LIST:
                return child == Block.TAG.LIST_ITEM;
            default:
                return false;
        }
    }

    private static boolean acceptsLines(Block.TAG tag) {
        return tag == Block.TAG.PARAGRAPH || tag == Block.TAG.INDENTED_CODE
                || tag == Block.TAG.FENCED_CODE || tag == Block.TAG.HTML_BLOCK;
    }

    private void findNextNonspace() {
        nextNonspace = offset;
        while (nextNonspace < line.length() && line.charAt(nextNonspace) == ' ') {
            nextNonspace++;
        }
        indent = nextNonspace - offset;
        blank = nextNonspace == line.length();
    }

    private void addLine() {
        tip.strings.add(line.substring(offset));
    }

    /** Finalizes the blocks that the current line did not continue, once. */
    private void closeUnmatchedBlocks() {
        if (!allClosed) {
            while (oldtip != lastMatchedContainer) {
                Block parent = oldtip.parent;
                finalize(oldtip);
                oldtip = parent;
            }
            allClosed = true;
        }
    }

    private void incorporateLine(String text) {
        line = text;
        lineNumber++;
        offset = 0;
        oldtip = tip;
        Block container = doc;
        // Which open blocks does this line continue?
        while (container.last_child != null && container.last_child.open) {
            container = container.last_child;
            findNextNonspace();
            int matched = continues(container);
            if (matched == 2) {
                return;
            }
            if (matched == 1) {
                container = container.parent;
                break;
            }
        }
        allClosed = container == oldtip;
        lastMatchedContainer = container;
        // New block starts, until a leaf block starts or none does.
        boolean matchedLeaf = container.tag != Block.TAG.PARAGRAPH && acceptsLines(container.tag);
        while (!matchedLeaf) {
            findNextNonspace();
            int started = blockStart(container);
            if (started == 0) {
                offset = nextNonspace;
                break;
            }
            container = tip;
            matchedLeaf = started == 2;
        }
        if (!allClosed && !blank && tip.tag == Block.TAG.PARAGRAPH) {
            // Lazy paragraph continuation.
            addLine();
            return;
        }
        closeUnmatchedBlocks();
        if (blank && container.last_child != null) {
            container.last_child.last_line_blank = true;
        }
        Block.TAG tag = container.tag;
        // A blank line in a quote, in a fenced block, or right after an empty item's marker does
        // not count towards a loose list.
        boolean lastLineBlank = blank && !(tag == Block.TAG.BLOCK_QUOTE || tag == Block.TAG.FENCED_CODE
                || (tag == Block.TAG.LIST_ITEM && container.children.isEmpty()
                && container.start_line == lineNumber));
        for (Block block = container; block != null; block = block.parent) {
            block.last_line_blank = lastLineBlank;
        }
        if (acceptsLines(tag)) {
            addLine();
            int kind = tag == Block.TAG.HTML_BLOCK ? htmlBlockKind(container) : 0;
            if (kind >= 1 && kind <= 5 && Util.test(HTML_BLOCK_CLOSE[kind], line.substring(offset),
                    Pattern.CASE_INSENSITIVE)) {
                finalize(container);
            }
        } else if (offset < line.length() && !blank) {
            addChild(Block.TAG.PARAGRAPH, offset);
            addLine();
        }
    }

    /**
     * Tries to continue an open block with the current line, consuming its markers.
     * @return 0 if continued, 1 if not, 2 if the line closed a fence and is used up.
     */
    private int continues(Block container) {
        switch (container.tag) {
            case BLOCK_QUOTE:
                if (indent <= 3 && !blank && line.charAt(nextNonspace) == '>') {
                    offset = nextNonspace + 1;
                    if (offset < line.length() && line.charAt(offset) == ' ') {
                        offset++;
                    }
                    return 0;
                }
                return 1;
            case LIST_ITEM:
                if (blank) {
                    // An item can begin with at most one blank line.
                    if (container.children.isEmpty()) {
                        return 1;
                    }
                    offset = nextNonspace;
                    return 0;
                }
                int width = container.list_data.marker_offset + container.list_data.padding;
                if (indent >= width) {
                    offset += width;
                    return 0;
                }
                return 1;
            case FENCED_CODE:
                Matcher fence = FENCE_CLOSE.matcher(line.substring(nextNonspace));
                if (indent <= 3 && fence.lookingAt() && line.charAt(nextNonspace) == container.fence_char
                        && fence.end() >= container.fence_length) {
                    finalize(container);
                    return 2;
                }
                for (int i = container.fence_offset; i > 0 && offset < line.length()
                        && line.charAt(offset) == ' '; i--) {
                    offset++;
                }
                return 0;
            case INDENTED_CODE:
                if (indent >= 4) {
                    offset += 4;
                } else if (blank) {
                    offset = nextNonspace;
                } else {
                    return 1;
                }
                return 0;
            case HTML_BLOCK:
                return blank && htmlBlockKind(container) >= 6 ? 1 : 0;
            case PARAGRAPH:
                return blank ? 1 : 0;
            case ATX_HEADER:
            case SETEXT_HEADER:
            case HRULE:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Tries to start a new block at the current position.
     * @return 0 if none starts, 1 for a container block, 2 for a leaf block.
     */
    private int blockStart(Block container) {
        if (indent >= 4) {
            // Indented code cannot interrupt a paragraph.
            if (tip.tag == Block.TAG.PARAGRAPH || blank) {
                return 0;
            }
            offset += 4;
            closeUnmatchedBlocks();
            addChild(Block.TAG.INDENTED_CODE, offset);
            return 2;
        }
        if (blank) {
            return 0;
        }
        String rest = line.substring(nextNonspace);
        if (rest.charAt(0) == '>') {
            offset = nextNonspace + 1;
            if (offset < line.length() && line.charAt(offset) == ' ') {
                offset++;
            }
            closeUnmatchedBlocks();
            addChild(Block.TAG.BLOCK_QUOTE, nextNonspace);
            return 1;
        }
        Matcher matcher = ATX_HEADER.matcher(rest);
        if (matcher.lookingAt()) {
            closeUnmatchedBlocks();
            Block header = addChild(Block.TAG.ATX_HEADER, nextNonspace);
            header.level = matcher.group().trim().length();
            // Drops an optional closing sequence of #s.
            header.strings.add(rest.substring(matcher.end()).replaceAll("^ *#+ *$", "")
                    .replaceAll(" +#+ *$", ""));
            offset = line.length();
            return 2;
        }
        matcher = FENCE_OPEN.matcher(rest);
        if (matcher.lookingAt()) {
            closeUnmatchedBlocks();
            Block fence = addChild(Block.TAG.FENCED_CODE, nextNonspace);
            fence.fence_char = rest.charAt(0);
            fence.fence_length = matcher.end();
            fence.fence_offset = indent;
            // The rest of this line, the info string, becomes the first of the block's strings.
            offset = nextNonspace + matcher.end();
            return 2;
        }
        if (rest.charAt(0) == '<') {
            for (int kind = 1; kind <= 7; kind++) {
                if (HTML_BLOCK_OPEN[kind].matcher(rest).find() && (kind < 7
                        || (container.tag != Block.TAG.PARAGRAPH
                        && (allClosed || tip.tag != Block.TAG.PARAGRAPH)))) {
                    closeUnmatchedBlocks();
                    // The indentation is kept as part of the block's text.
                    addChild(Block.TAG.HTML_BLOCK, offset);
                    return 2;
                }
            }
        }
        if (container.tag == Block.TAG.PARAGRAPH && Util.test(SETEXT_UNDERLINE, rest)) {
            closeUnmatchedBlocks();
            String content = extractReferences(Util.join("\n", container.strings));
            // Reference definitions alone do not make a header; the line is then read again
            // below.
            if (!Util.isBlank(content)) {
                container.tag = Block.TAG.SETEXT_HEADER;
                container.level = rest.charAt(0) == '=' ? 1 : 2;
                container.strings = new ArrayList<>();
                container.strings.add(content);
                offset = line.length();
                return 2;
            }
        }
        if (Util.test(HRULE, rest)) {
            closeUnmatchedBlocks();
            addChild(Block.TAG.HRULE, nextNonspace);
            offset = line.length();
            return 2;
        }
        ListData data = parseListMarker(container, rest);
        if (data != null) {
            closeUnmatchedBlocks();
            if (tip.tag != Block.TAG.LIST || !listsMatch(tip.list_data, data)) {
                addChild(Block.TAG.LIST, nextNonspace).list_data = data;
            }
            addChild(Block.TAG.LIST_ITEM, nextNonspace).list_data = data;
            return 1;
        }
        return 0;
    }

    /**
     * Reads a list marker at the next nonspace position, and on success moves the offset past
     * the marker and the spaces that belong to it.
     * @return The item's list data, or null if no item starts here.
     */
    private ListData parseListMarker(Block container, String rest) {
        ListData data = new ListData();
        data.marker_offset = indent;
        int markerLength = 1;
        char first = rest.charAt(0);
        Matcher ordered = ORDERED_MARKER.matcher(rest);
        if (first == '*' || first == '+' || first == '-') {
            data.type = ListData.TYPE.BULLET;
            data.bullet_char = first;
        } else if (ordered.lookingAt() && (container.tag != Block.TAG.PARAGRAPH
                || Integer.parseInt(ordered.group(1)) == 1)) {
            // Only a list starting at 1 can interrupt a paragraph.
            data.type = ListData.TYPE.ORDERED;
            data.start = Integer.parseInt(ordered.group(1));
            data.delimiter = ordered.group(2);
            markerLength = ordered.end();
        } else {
            return null;
        }
        int after = nextNonspace + markerLength;
        if (after < line.length() && line.charAt(after) != ' ') {
            return null;
        }
        // An empty item cannot interrupt a paragraph.
        if (container.tag == Block.TAG.PARAGRAPH && Util.isBlank(line.substring(after))) {
            return null;
        }
        int spaces = 0;
        while (after + spaces < line.length() && line.charAt(after + spaces) == ' ') {
            spaces++;
        }
        if (spaces >= 5 || spaces < 1 || after + spaces == line.length()) {
            // Blank after the marker, or indented code inside the item: one space belongs to it.
            data.padding = markerLength + 1;
            offset = after + Math.min(spaces, 1);
        } else {
            data.padding = markerLength + spaces;
            offset = after + spaces;
        }
        return data;
    }

    private static boolean listsMatch(ListData list, ListData item) {
        return list.type == item.type && list.bullet_char == item.bullet_char
                && (list.delimiter == null ? item.delimiter == null : list.delimiter.equals(item.delimiter));
    }

    /**
     * Kind of an HTML block, found again from its first line.
     */
    private static int htmlBlockKind(Block block) {
        String first = block.strings.get(0).trim();
        for (int kind = 1; kind < 7; kind++) {
            if (HTML_BLOCK_OPEN[kind].matcher(first).find()) {
                return kind;
            }
        }
        return 7;
    }

    /**
     * Takes the link reference definitions off the start of a paragraph's text into the refmap.
     * @return The text after them.
     */
    private String extractReferences(String text) {
        ParseReferenceResult parsed;
        while (text.startsWith("[") && (parsed = inlineParser.parseReference(text, refmap)).result > 0) {
            refmap = parsed.refmap;
            text = text.substring(parsed.result);
        }
        return text;
    }

    private void finalize(Block block) {
        Block above = block.parent;
        block.open = false;
        block.end_line = lineNumber;
        ArrayList<String> strings = block.strings;
        switch (block.tag) {
            case PARAGRAPH:
                String text = Util.join("\n", strings);
                block.string_content = extractReferences(text);
                // A paragraph of definitions only is kept as REFERENCE_DEF, which renders as "".
                if (!block.string_content.equals(text) && Util.isBlank(block.string_content)) {
                    block.tag = Block.TAG.REFERENCE_DEF;
                }
                break;
            case ATX_HEADER:
            case SETEXT_HEADER:
                block.string_content = Util.join("\n", strings).trim();
                break;
            case INDENTED_CODE:
                while (!strings.isEmpty() && Util.isBlank(strings.get(strings.size() - 1))) {
                    strings.remove(strings.size() - 1);
                }
                block.string_content = Util.join("\n", strings) + "\n";
                break;
            case FENCED_CODE:
                block.info = InlineParser.unescape(strings.get(0).trim());
                ArrayList<String> content = Util.arraySlice(1, strings);
                block.string_content = content == null ? "" : Util.join("\n", content) + "\n";
                break;
            case HTML_BLOCK:
                block.string_content = Util.join("\n", strings).replaceAll("(\n *)+$", "");
                break;
            case LIST:
                block.tight = true;
                // Loose if an item, or a block in an item, that is followed by another ends with
                // a blank line.
                for (Block item : block.children) {
                    if (item.next != null && endsWithBlankLine(item)) {
                        block.tight = false;
                    }
                    for (Block sub : item.children) {
                        if ((item.next != null || sub.next != null) && endsWithBlankLine(sub)) {
                            block.tight = false;
                        }
                    }
                }
                block.list_data.tight = block.tight;
                break;
            default:
                break;
        }
        tip = above;
    }

    private static boolean endsWithBlankLine(Block block) {
        while (block != null) {
            if (block.last_line_blank) {
                return true;
            }
            if (block.tag != Block.TAG.LIST && block.tag != Block.TAG.LIST_ITEM) {
                return false;
            }
            block = block.last_child;
        }
        return false;
    }

    /** Parses the inline content of every paragraph and header under the block. */
    private void processInlines(Block block) {
        if (block.tag == Block.TAG.PARAGRAPH || block.tag == Block.TAG.ATX_HEADER
                || block.tag == Block.TAG.SETEXT_HEADER) {
            block.inline_content = inlineParser.parse(block.string_content, refmap);
        }
        for (Block child : block.children) {
            processInlines(child);
        }
    }
}
