/*
 * Renders Markdown to HTML and wraps it in a page that links one stylesheet by relative href.
 */
package com.bridafen.notesmd;

import com.bridafen.notesmd.md.Markdown;

/**
 * Utility class that renders Markdown to HTML.
 */
public class MarkdownUtil {
    public static String renderHtml(String markdown, String stylesheet) {
        String parsedHtml = Markdown.render(markdown);
        // A null stylesheet gets style.css, the same file NMDPreferences returns for unknown
        // styles.
        if (stylesheet == null) {
            stylesheet = "style.css";
        }
        String output = "<html>" +
                "<head>" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheet + "\">" +
                "</head>" +
                "<body>" +
                parsedHtml +
                "</body>" +
                "</html>";
        return output;
    }
}
