package com.bridafen.notesmd;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * A short Markdown reference, rendered the way the preview renders notes.
 */
public class NoteHelpActivity extends ToolbarActivity {
    private static final String HELP_ASSET = "markdown_help.md";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_note_help);

        String markdown;
        try (InputStream in = getAssets().open(HELP_ASSET);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            markdown = scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            markdown = "";
        }
        int style = getSharedPreferences(NMDPreferences.NAME, Context.MODE_PRIVATE)
                .getInt(NMDPreferences.STYLE, 0);
        String html = MarkdownUtil.renderHtml(markdown, NMDPreferences.getStylesheet(style));
        WebView webView = (WebView) findViewById(R.id.help_webview);
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }
}
