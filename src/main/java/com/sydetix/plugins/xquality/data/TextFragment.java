package com.sydetix.plugins.xquality.data;

/**
 * A piece of reply text in markdown, as MarkdownRenderer renders it.
 */
public record TextFragment(String markdown) {
}
