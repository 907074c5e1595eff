/*
 * A static initializer builds an attribute map for the Dialog family, extra-bold weight and size
 * 12, and asks Font.getFont for a matching font, which is kept only in a local variable.
 */
package com.sydetix.plugins.xquality.code;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

public final class FontUtils {
    private static Font dialogFont;

    private FontUtils() {
        // No instantiation
    }

    static {

        Map<TextAttribute,Object> fontMap = new HashMap<TextAttribute, Object>();
        fontMap.put(TextAttribute.FAMILY,"Dialog");
        fontMap.put(TextAttribute.WEIGHT,TextAttribute.WEIGHT_EXTRABOLD);
        fontMap.put(TextAttribute.SIZE, 12);
        Font f = Font.getFont(fontMap);

    }

}
