package com.bridafen.notesmd.md;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Turns a parsed block tree into one HTML string. Blocks, inner content and soft breaks are all
 * separated by a single newline.
 */
public class HtmlRenderer {
    private final String blocksep;
    private final String innersep;
    private final String softbreak;

    public HtmlRenderer() {
        blocksep = "\n";
        innersep = "\n";
        softbreak = "\n";
    }

    /**
     * Renders one block. When in_tight_list is true, paragraphs lose their p tags, so tight list
     * items hold bare text. Unknown tags are logged and render as "".
     */
    public String renderBlock(Block block, boolean in_tight_list) {
        String tag;
        String info_words[];
        String whole_doc;
        String html;
        ArrayList<Attribute> attrs;
        attrs = new ArrayList<>();
        switch(block.tag) {
            case DOCUMENT:
                whole_doc = renderBlocks(block.children);
                // An empty document gives "" rather than a lone newline. Any other document ends
                // with exactly one newline.
                html = whole_doc.isEmpty() ? "" :  whole_doc + blocksep;
                return html;
            case PARAGRAPH:
                return in_tight_list ? renderInlines(block.inline_content) :
                        inTags("p", null, renderInlines(block.inline_content));
            // An empty quote still gets one newline inside, as "<blockquote>\n</blockquote>".
            case BLOCK_QUOTE:
                return inTags("blockquote", null, (renderBlocks(block.children).isEmpty() ? blocksep :
                        blocksep + renderBlocks(block.children) + blocksep));
            // The item keeps the tightness passed in by its list. Trimming strips the outer
            // newlines, so a tight one-paragraph item renders as "<li>text</li>".
            case LIST_ITEM:
                // Renders the item's children to HTML.
                return inTags("li", null, renderBlocks(block.children, in_tight_list).trim());
            case LIST:
                // A start attribute is only added for ordered lists not starting at 1.
                // In a tight list the children skip the paragraph tags.
                tag = block.list_data.type == ListData.TYPE.BULLET ? "ul" : "ol";
                // -1 is ListData's unset default. For example, start 3 gives <ol start="3">, while
                // 1 and -1 add no attribute.
                attrs = block.list_data.start != -1 && block.list_data.start != 1 ?
                        new ArrayList<Attribute>() {
                            {
                                add(new Attribute("start", String.valueOf(block.list_data.start)));
                            }
                        } : null;
                // Children take this list's own tight flag, not the caller's.
                return inTags(tag, attrs, blocksep + renderBlocks(block.children, block.tight) + blocksep);

            case ATX_HEADER:
            case SETEXT_HEADER:
                // For example, level 2 gives h2.
                tag = "h" + String.valueOf(block.level);
                return inTags(tag, null, renderInlines(block.inline_content));

            case INDENTED_CODE:
                return inTags("pre", null, (inTags("code", null, escape(block.string_content))));

            case FENCED_CODE:
                // Splits the string at 1+ spaces.
                // An empty info string splits to [""], so the length check on the first word keeps
                // out class="language-". A leading space also gives an empty first word, and so no
                // class.
                info_words = block.info.split(" +");

                // The first word of the info string becomes the language class.
                attrs = info_words.length != 0 && info_words[0].length() != 0 ?
                        new ArrayList<Attribute>() {
                            {
                                add(new Attribute("class", "language-" +
                                        escape(info_words[0], true)));
                            }
                        } : null;

                return inTags("pre", null, inTags("code", attrs, escape(block.string_content)));

            case HTML_BLOCK:
                // HTML blocks are just copied over.
                return block.string_content;

            case REFERENCE_DEF:
                // Skips references.
                return "";

            case HRULE:
                // With empty contents and selfclosing set, this gives "<hr />".
                return inTags("hr", null, "", true);

            default:
                Log.d("HtmlRenderer", "Unknown block type " + block.tag);
                return "";
        }
    }

    public String renderBlocks(ArrayList<Block> blocks) {
        return renderBlocks(blocks, false);
    }

    /**
     * Reference definitions are dropped before joining, so they leave no extra separator line.
     */
    public String renderBlocks(ArrayList<Block> blocks, boolean in_tight_list) {
        ArrayList<String> elements = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            // Skips reference definitions.
            if (blocks.get(i).tag != Block.TAG.REFERENCE_DEF) {
                elements.add(renderBlock(blocks.get(i), in_tight_list));
            }
        }
        return Util.join(blocksep, elements);
    }

    /**
     * Renders one inline node. STR and CODE text is escaped, while RAW_HTML and ENTITY text passes
     * through unchanged.
     */
    public String renderInline(Inline inline) {
        String result;
        switch(inline.tag) {
            case STR:
                return escape(inline.c);

            case SOFTBREAK:
                // Renders this as a newline.
                return softbreak;

            case HARDBREAK:
                // Renders a hard line break: two or more spaces followed by a newline.
                // The html includes a self-closing line break tag and newline character.
                return inTags("br", null, "", true) + "\n";

            case EMPH:
                return inTags("em", null, renderInlines(inline.emphC));

            case STRONG:
                return inTags("strong", null, renderInlines(inline.emphC));

            case RAW_HTML:
                return inline.c;

            case ENTITY:
                return inline.c;

            case LINK:
                ArrayList<Attribute> attrsLink = new ArrayList<>();
                // Attribute values are escaped with entities kept, so an existing "&amp;" in a URL
                // is not escaped twice.
                attrsLink.add(new Attribute("href", escape(inline.destination, true)));
                if(inline.title != null && !inline.title.isEmpty()) {
                    attrsLink.add(new Attribute("title", escape(inline.title, true)));
                }
                result = inTags("a", attrsLink, renderInlines(inline.label));
                return result;

            case IMAGE:
                ArrayList<Attribute> attrsImage = new ArrayList<>();
                attrsImage.add(new Attribute("src", escape(inline.destination, true)));
                // The label is first rendered to HTML and then escaped, so "<em>x</em>" shows as
                // "&lt;em&gt;x&lt;/em&gt;" in alt.
                attrsImage.add(new Attribute("alt", escape(renderInlines(inline.label), true)));
                if(inline.title != null && !inline.title.isEmpty()) {
                    attrsImage.add(new Attribute("title", escape(inline.title, true)));
                }
                result = inTags("img", attrsImage, "", true);
                return result;

            case CODE:
                result = inTags("code", null, escape(inline.c));
                return result;

            default:
                Log.d("HtmlRenderer", "Unknown inline type " + inline.tag);
                return "";
        }
    }

    /**
     * An empty list gives "".
     */
    public String renderInlines(ArrayList<Inline> inlines) {
        String result = "";
        for (int i = 0; i < inlines.size(); i++) {
            result += renderInline(inlines.get(i));
        }
        return result;
    }

    public String inTags(String tag, ArrayList<Attribute> attribs, String contents) {
        return inTags(tag, attribs, contents, false);
    }

    /**
     * Attribute values are inserted as given, so callers must escape them first. Non-empty
     * contents always get an open and close pair, even when selfclosing is set. Empty contents
     * give "<tag />" if selfclosing, else "<tag></tag>".
     */
    public String inTags(String tag, ArrayList<Attribute> attribs, String contents, boolean selfclosing) {
        String result = "<" + tag;
        if (attribs != null && attribs.size() > 0) {
            for(int i = 0; i < attribs.size(); i++) {
                result += " " + attribs.get(i).name + "=\"" + attribs.get(i).value + "\"";
            }
        }
        if(contents != null && !contents.isEmpty()) {
            result += ">" + contents + "</" + tag + ">";
        } else if(selfclosing) {
            result += " />";
        } else {
            result += "></" + tag + ">";
        }
        return result;
    }



    /**
     * Sanitizes input.
     * @param s Input to sanitize.
     * @return Sanitized input.
     */
    private String escape(String s) {
        return escape(s, false);
    }

    /**
     * Sanitizes input, can preserve entities.
     * @param s Input to sanitize.
     * @param preserve_entities Whether to preserve entities.
     * @return Sanitized input.
     */
    private String escape(String s, boolean preserve_entities) {
        String tmp;
        if (preserve_entities) {
            // An & is left as is only when it begins a decimal or hex character reference of up to
            // 8 digits, or a named one, ending in ";". For example, "&copy; & x" becomes "&copy;
            // &amp; x".
            Pattern p = Pattern.compile("[&](?![#](x[a-f0-9]{1,8}|[0-9]{1,8});|[a-z][a-z0-9]{1,31};)",
                    Pattern.CASE_INSENSITIVE);
            tmp = p.matcher(s).replaceAll("&amp;")
                    .replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;")
                    .replaceAll("[\"]", "&quot;");
        } else {
            // & must be replaced first, or the & in the later &lt;, &gt; and &quot; would be
            // escaped again.
            tmp = s.replaceAll("[&]", "&amp;")
                    .replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;")
                    .replaceAll("[\"]", "&quot;");
        }
        return tmp;
    }

    /**
     * Name and value of an HTML tag attribute.
     */
    private class Attribute {
        public String name;
        public String value;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
