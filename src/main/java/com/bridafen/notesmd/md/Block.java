package com.bridafen.notesmd.md;

import java.util.ArrayList;

/**
 * Nodes in the block tree.
 */
public class Block
{
    /**
     * Nothing here keeps parent, next, prev, last_child and children in step; code that links or
     * unlinks a block must update them together.
     */
    public Block parent;
    public Block top;
    public Block next;
    public Block prev;

    /**
     * The current last child node
     */
    public Block last_child;

    /**
     * Types of block ast nodes
     */
    public enum TAG
    {
        DOCUMENT,
        BLOCK_QUOTE,
        LIST,
        LIST_ITEM,
        FENCED_CODE,
        INDENTED_CODE,
        HTML_BLOCK,
        PARAGRAPH,
        ATX_HEADER,
        SETEXT_HEADER,
        HRULE,
        REFERENCE_DEF
    }

    /**
     * The ast tag for this node
     */
    public TAG tag;

    /**
     * True if this is an open block, false otherwise
     */
    public boolean open;

    /**
     * True if this is a tight list
     */
    public boolean tight;

    /**
     * True if this is the last line and it is blank
     */
    public boolean last_line_blank;

    public int start_line;

    public int start_column;

    public int end_line;

    public int fence_offset;

    public char fence_char;

    public int fence_length;

    public String info;

    public ListData list_data;

    public int level;

    public String string_content;

    /**
     * These lists start as null until assigned, so readers must check before use.
     */
    public ArrayList<Inline> inline_content;

    public ArrayList<String> strings;

    public ArrayList<Block> children;
}
