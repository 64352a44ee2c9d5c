package com.bridafen.notesmd.md;

public class Markdown {
    /**
     * Converts markdown to html.
     *
     * @param markdown String in markdown to convert.
     * @return String in html.
     */
    public static String render(String markdown) {
        DocParser parser = new DocParser();
        Block doc = parser.parse(markdown);
        HtmlRenderer renderer = new HtmlRenderer();
        // The root renders outside any tight list. An empty document renders as "".
        String html = renderer.renderBlock(doc, false);
        if (html == null) {
            html = "";
        }
        return html;
    }
}
