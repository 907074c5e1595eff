/*
 * Converts a text fragment's markdown into HTML with table support, turning soft line breaks into
 * <br>. The markdown is HTML-escaped before parsing so raw tags show as text. Because the renderer
 * escapes code content a second time, a post-pass removes one escaping layer inside each code
 * element. Parser and renderer are built on first use and then reused by this application service.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.sequence.Escaping;
import com.sydetix.plugins.xquality.data.TextFragment;

import java.util.List;

@Service
public final class MarkdownRenderer {
    /**
     * Left null until the getters below build them on first use.
     */
    public Parser parser;
    public HtmlRenderer htmlRenderer;

    public static MarkdownRenderer getInstance() {
        return ApplicationManager.getApplication().getService(MarkdownRenderer.class);
    }

    private Parser getParser() {
        if (parser == null) {
            parser = Parser.builder().extensions(List.of(TablesExtension.create())).build();
        }
        return parser;
    }

    private HtmlRenderer getHtmlRenderer() {
        if (htmlRenderer == null) {
            htmlRenderer = HtmlRenderer.builder().softBreak("<br>").extensions(List.of(TablesExtension.create())).build();
        }
        return htmlRenderer;
    }

    private String toHtml(TextFragment fragment) {
        // After this step "<b>" reads as "&lt;b&gt;", which displays literally outside code but
        // becomes "&amp;lt;b&amp;gt;" inside code spans.
        var content = Escaping.escapeHtml(fragment.markdown(), false);
        var document = this.getParser().parse(content);
        var html = this.getHtmlRenderer().render(document);
        html = unescapeCodeBlocks(html);

        return html;
    }

    // 将<code>标签内已转义的内容还原
    public static String unescapeCodeBlocks(String htmlString) {
        StringBuilder result = new StringBuilder();
        int currentPos = 0;
        int codeStart = 0, codeStop = 0;

        while ((codeStart = htmlString.indexOf("<code", currentPos)) != -1) {
            codeStart = htmlString.indexOf(">", codeStart);
            // A tag with no closing '>' or no "</code>" ends the scan, and the rest is copied
            // unchanged.
            if (codeStart == -1) {
                break;
            }
            codeStop = htmlString.indexOf("</code>", codeStart);
            if (codeStop == -1) {
                break;
            }

            // Copies up to and including the '>' of the opening tag; currentPos then sits on
            // "</code>", which the next round or the final append copies. Example: "<code>a
            // &amp;amp; b</code>" becomes "<code>a &amp; b</code>".
            result.append(htmlString, currentPos, codeStart + 1);
            result.append(Escaping.unescapeHtml(htmlString.substring(codeStart + 1, codeStop)));
            currentPos = codeStop;
        }

        result.append(htmlString.substring(currentPos));

        return result.toString();
    }

}
