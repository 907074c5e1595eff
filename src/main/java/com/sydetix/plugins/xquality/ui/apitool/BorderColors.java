package com.sydetix.plugins.xquality.ui.apitool;

import java.awt.Color;

/**
 * Line colours between the toolbars and panels of the API tool's tabs.
 */
final class BorderColors {
    static final Color TOOLBAR_LINE = new Color(0xC9CCD6);
    static final Color PANEL_LINE = new Color(0xC9CCD6);
}
