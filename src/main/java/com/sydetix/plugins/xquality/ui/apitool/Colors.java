package com.sydetix.plugins.xquality.ui.apitool;

import java.awt.Color;

/**
 * Colour of the line left of the requester's response half.
 */
final class Colors {
    static final Color BORDER_COLOR = new Color(0xC9CCD6);
}
