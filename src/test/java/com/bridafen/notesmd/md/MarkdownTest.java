/*
 * Pins the exact HTML that Markdown.render gives for CommonMark input, each check comparing one
 * whole string, newlines included. One test runs the full welcome note through
 * MarkdownUtil.renderHtml, which wraps the same body in a page linking the given stylesheet; the
 * others group small inputs by block rules, lists, code, inline rules and links. The expected
 * strings show the renderer's conventions: void tags are written as <hr />, <br /> and <img ...
 * />, a tight list item prints its text without <p>, and a list nested last in an item closes as
 * </ul></li> with no newline between.
 */
package com.bridafen.notesmd.md;

import static org.junit.Assert.assertEquals;

import com.bridafen.notesmd.MarkdownUtil;

import org.junit.Test;

/**
 * Checks the exact HTML that DocParser, InlineParser and HtmlRenderer make together.
 */
public class MarkdownTest {
    /**
     * assertEquals takes the expected string first, so a failure reports expected against actual
     * the right way round.
     */
    private static void check(String markdown, String html) {
        assertEquals(html, Markdown.render(markdown));
    }

    /** The welcome note that DbHelper stores on a fresh install. */
    @Test
    public void welcomeNote() {
        String markdown = "Notes.md is a simple text editor for Android devices that supports the [CommonMark](http://commonmark.org/) spec. " +
                "\n\n---\n\n### What is Markdown?\nMarkdown is a plain text formatting syntax that can be converted into an HTML structured document." +
                "\n\nIn fact, this text right *here* is written in Markdown! For some quick tips, **Edit** this note to see some of what you can do." +
                "\n\n### Headers\nStarting a line with a sequence of 1-6 `#` characters will create a header level that matches that number of `#` character." +
                "\n\n### Emphasis\nThe `*` and `_` characters indicate emphasis. Wrap them around text to make it **bold**, *italics*, or ***both***." +
                "\n\n### Horizontal Rules\nHorizontal lines can be created with any one of these:\n```\n***\n---\n___\n```" +
                "\n\n### Lists\nUse `-`, `+` or `*` characters to create unordered lists." +
                "\n\n**ex:**\n- Groceries to buy:\n  - Cereal\n  - Milk" +
                "\n\nUse numbers followed by a `.` or `)` to create ordered lists." +
                "\n\n**ex:**\n1. Pour cereal\n2. Pour milk\n3. Eat" +
                "\n\n### Links\nLinks can be created with a label and URL." +
                "\n\n[Cereals, Ranked](http://deadspin.com/cereals-ranked-1532733312)" +
                "\n\n### Images\nWith its URL, you can also insert images from the web." +
                "\n\n![Cereal](http://goo.gl/9dH0EZ)" +
                "\n\n### Questions or suggestions?\nEmail me at [feedback@notes.example](mailto:feedback@notes.example).\n";
        String html = "<p>Notes.md is a simple text editor for Android devices that supports the <a href=\"http://commonmark.org/\">CommonMark</a> spec.</p>\n"
                + "<hr />\n<h3>What is Markdown?</h3>\n"
                + "<p>Markdown is a plain text formatting syntax that can be converted into an HTML structured document.</p>\n"
                + "<p>In fact, this text right <em>here</em> is written in Markdown! For some quick tips, <strong>Edit</strong> this note to see some of what you can do.</p>\n"
                + "<h3>Headers</h3>\n<p>Starting a line with a sequence of 1-6 <code>#</code> characters will create a header level that matches that number of <code>#</code> character.</p>\n"
                + "<h3>Emphasis</h3>\n<p>The <code>*</code> and <code>_</code> characters indicate emphasis. Wrap them around text to make it <strong>bold</strong>, <em>italics</em>, or <em><strong>both</strong></em>.</p>\n"
                + "<h3>Horizontal Rules</h3>\n<p>Horizontal lines can be created with any one of these:</p>\n<pre><code>***\n---\n___\n</code></pre>\n"
                + "<h3>Lists</h3>\n<p>Use <code>-</code>, <code>+</code> or <code>*</code> characters to create unordered lists.</p>\n"
                + "<p><strong>ex:</strong></p>\n<ul>\n<li>Groceries to buy:\n<ul>\n<li>Cereal</li>\n<li>Milk</li>\n</ul></li>\n</ul>\n"
                + "<p>Use numbers followed by a <code>.</code> or <code>)</code> to create ordered lists.</p>\n"
                + "<p><strong>ex:</strong></p>\n<ol>\n<li>Pour cereal</li>\n<li>Pour milk</li>\n<li>Eat</li>\n</ol>\n"
                + "<h3>Links</h3>\n<p>Links can be created with a label and URL.</p>\n"
                + "<p><a href=\"http://deadspin.com/cereals-ranked-1532733312\">Cereals, Ranked</a></p>\n"
                + "<h3>Images</h3>\n<p>With its URL, you can also insert images from the web.</p>\n"
                + "<p><img src=\"http://goo.gl/9dH0EZ\" alt=\"Cereal\" /></p>\n"
                + "<h3>Questions or suggestions?</h3>\n"
                + "<p>Email me at <a href=\"mailto:feedback@notes.example\">feedback@notes.example</a>.</p>\n";
        // renderHtml must return the body exactly, inside html, head, link and body tags with no
        // whitespace between them.
        assertEquals("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"></head><body>"
                + html + "</body></html>", MarkdownUtil.renderHtml(markdown, "style.css"));
    }

    /** Headers, paragraphs, rules, quotes, HTML blocks and reference definitions. */
    @Test
    public void blockRules() {
        // Empty input renders to an empty string, not a lone newline.
        check("", "");
        check("# Hi\n\n*a* **b**", "<h1>Hi</h1>\n<p><em>a</em> <strong>b</strong></p>\n");
        // Closing #s after a space are dropped, seven #s are not a header and stay text, and a
        // lone # is an empty h1.
        check("###### six ##\n#######\n#", "<h6>six</h6>\n<p>#######</p>\n<h1></h1>\n");
        // === under one line makes an h1; --- under two lines makes one h2 holding both.
        check("Top\n===\nSub\nline\n---", "<h1>Top</h1>\n<h2>Sub\nline</h2>\n");
        // Continuation lines lose their leading spaces; a blank line starts a new paragraph.
        check("a\n  b\n\nc", "<p>a\nb</p>\n<p>c</p>\n");
        // Three marks, spaces allowed between them, make a rule; two dashes stay text.
        check("***\n- - -\n___\n--", "<hr />\n<hr />\n<hr />\n<p>--</p>\n");
        // lazy has no > yet continues the innermost quote's paragraph.
        check("> a\n> > b\nlazy", "<blockquote>\n<p>a</p>\n<blockquote>\n<p>b\nlazy</p>\n</blockquote>\n</blockquote>\n");
        // Here --- is a rule, not an underline, because the paragraph above belongs to the quote.
        check("> a\n---", "<blockquote>\n<p>a</p>\n</blockquote>\n<hr />\n");
        // An HTML block passes through raw up to the blank line, so *x* inside it is not
        // emphasized.
        check("<div>\n*x*\n</div>\n\n*y*", "<div>\n*x*\n</div>\n<p><em>y</em></p>\n");
        // A comment block runs to -->, even across a blank line.
        check("<!-- c\n\nd -->\nz", "<!-- c\n\nd -->\n<p>z</p>\n");
        // The definition line prints nothing; [r] takes its URL and single-quoted title.
        check("[r]: /u 'T'\n[r]", "<p><a href=\"/u\" title=\"T\">r</a></p>\n");
    }

    /** Bullet and ordered lists, nesting, tight and loose. */
    @Test
    public void listRules() {
        check("- a\n- b", "<ul>\n<li>a</li>\n<li>b</li>\n</ul>\n");
        // A start number other than 1 is kept as the start attribute; the next case starts at 1
        // and has none.
        check("3. x", "<ol start=\"3\">\n<li>x</li>\n</ol>\n");
        check("1) x\n2) y", "<ol>\n<li>x</li>\n<li>y</li>\n</ol>\n");
        // Switching the bullet from + to * starts a new list.
        check("+ a\n* b", "<ul>\n<li>a</li>\n</ul>\n<ul>\n<li>b</li>\n</ul>\n");
        // * b nests under a, and c, indented four, continues b's paragraph.
        check("- a\n  * b\n    c", "<ul>\n<li>a\n<ul>\n<li>b\nc</li>\n</ul></li>\n</ul>\n");
        // A blank line between items makes the list loose, so each item's text is wrapped in <p>.
        check("- a\n\n- b", "<ul>\n<li><p>a</p></li>\n<li><p>b</p></li>\n</ul>\n");
        check("- a\n\n  b\n- c", "<ul>\n<li><p>a</p>\n<p>b</p></li>\n<li><p>c</p></li>\n</ul>\n");
        // Trailing blank lines after the last item don't make the list loose.
        check("- a\n- b\n\n", "<ul>\n<li>a</li>\n<li>b</li>\n</ul>\n");
        // After the blank line, b indented one space is short of the item's content indent of two,
        // so it ends the list and becomes a paragraph.
        check("- a\n\n b", "<ul>\n<li>a</li>\n</ul>\n<p>b</p>\n");
        // Inside a paragraph, 2. y can't start a list and a lone * stays text.
        check("x\n2. y\n*", "<p>x\n2. y\n*</p>\n");
    }

    /** Indented and fenced code. */
    @Test
    public void codeRules() {
        // The four-space indent is stripped, leaving b two spaces; the inner blank line is kept
        // and trailing ones dropped.
        check("    a\n\n      b\n\n", "<pre><code>a\n\n  b\n</code></pre>\n");
        // Inside a fence, *** is literal.
        check("```\n***\n```", "<pre><code>***\n</code></pre>\n");
        // Only the first word of the info string becomes the language class, and the content is
        // HTML-escaped.
        check("~~~ js x\n<a>\n~~~", "<pre><code class=\"language-js\">&lt;a&gt;\n</code></pre>\n");
        // A fence closes only on at least as many of its own character, so the inner three
        // backticks are content.
        check("````\n```\n````", "<pre><code>```\n</code></pre>\n");
        // An unclosed fence runs to the end of input.
        check("```\nopen\n\n# x", "<pre><code>open\n\n# x\n</code></pre>\n");
        // The item's two-space indent is removed from the fenced content, and the pre block sits
        // directly inside li.
        check("- ```\n  c\n  ```", "<ul>\n<li><pre><code>c\n</code></pre></li>\n</ul>\n");
        // An indented line can't interrupt a paragraph, so it continues it with the indent
        // stripped.
        check("p\n    not code", "<p>p\nnot code</p>\n");
    }

    /** Breaks, escapes, entities, code spans, emphasis and raw HTML. */
    @Test
    public void inlineRules() {
        // Two trailing spaces or a backslash before the newline make a hard break; a plain newline
        // stays soft.
        check("a\nb  \nc\\\nd", "<p>a\nb<br />\nc<br />\nd</p>\n");
        // Only punctuation can be escaped, so \q keeps its backslash.
        check("\\*a\\* \\\\ \\q", "<p>*a* \\ \\q</p>\n");
        // Known named and numeric entities pass through; &x is not one, so its & is escaped, as is
        // a bare <.
        check("&amp; &copy; &#35; &x & <", "<p>&amp; &copy; &#35; &amp;x &amp; &lt;</p>\n");
        // A double-backtick span may hold a single backtick and is trimmed of one space each side;
        // an unmatched backtick stays literal.
        check("`a` `` b`c `` `x", "<p><code>a</code> <code>b`c</code> `x</p>\n");
        check("*a* _b_ **c** __d__", "<p><em>a</em> <em>b</em> <strong>c</strong> <strong>d</strong></p>\n");
        // In ***a*** em wraps strong; in the second case the closing *** ends strong first, then
        // em.
        check("***a*** *a **b***", "<p><em><strong>a</strong></em> <em>a <strong>b</strong></em></p>\n");
        // A delimiter followed by a space, or _ inside a word, opens no emphasis, and the unclosed
        // ** stays text.
        check("*a 2 * 3 snake_case_x **b", "<p>*a 2 * 3 snake_case_x **b</p>\n");
        // Inline raw HTML tags pass through with their attributes.
        check("a <span x=\"1\">b</span>", "<p>a <span x=\"1\">b</span></p>\n");
    }

    /** Inline, reference and auto links, and images. */
    @Test
    public void linkRules() {
        // An angle-bracket destination may hold a space, which is percent-encoded in the href.
        check("[a](/u \"t\") [b](<c d>)", "<p><a href=\"/u\" title=\"t\">a</a> <a href=\"c%20d\">b</a></p>\n");
        // The label is rendered first and that HTML is escaped into alt, so *j* appears as escaped
        // em tags.
        check("![i *j*](/p.png)", "<p><img src=\"/p.png\" alt=\"i &lt;em&gt;j&lt;/em&gt;\" /></p>\n");
        // Full, collapsed and shortcut references all resolve to the one definition, and labels
        // match regardless of case, so Y finds y.
        check("[x][Y] [y][] [y]\n\n[y]: /z", "<p><a href=\"/z\">x</a> <a href=\"/z\">y</a> <a href=\"/z\">y</a></p>\n");
        // Labels with no definition stay literal text.
        check("[no] [ref][none]", "<p>[no] [ref][none]</p>\n");
        // Autolinks escape & in both href and text; an email autolink gets a mailto: href.
        check("<http://a.b/c?d=1&e=2> <me@x.org>", "<p><a href=\"http://a.b/c?d=1&amp;e=2\">http://a.b/c?d=1&amp;e=2</a> "
                + "<a href=\"mailto:me@x.org\">me@x.org</a></p>\n");
        // Links can't contain links: the inner one wins and the outer brackets and destination
        // stay text.
        check("[a [b](/c)](/d)", "<p>[a <a href=\"/c\">b</a>](/d)</p>\n");
        // The * before the link can't pair with the * inside its text, so both stay literal.
        check("*[a*](/b)", "<p>*<a href=\"/b\">a*</a></p>\n");
    }
}
