/*
 * A filter text field that, on every filter event, passes its current text to a tree speed search,
 * which finds and selects a matching element.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.ui.FilterComponent;

@SuppressWarnings("all")
final class APIListFilterField extends FilterComponent {
    private APIListPanel.ApiTreeSpeedSearch search;
    private APIListPanel panel;

    APIListFilterField(String actionName, APIListPanel.ApiTreeSpeedSearch search) {
        super(actionName, 5);
        this.search = search;
    }

    @Override
    public final void filter() {
        search.findAndSelectElement(this.getFilter());
    }
}
