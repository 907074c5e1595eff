package com.sydetix.plugins.xquality.ui.apitool;

import java.awt.Color;

/**
 * Colour of the line above the API tree.
 */
final class ApiToolColors {
    static final Color BORDER = new Color(0xC9CCD6);
}
