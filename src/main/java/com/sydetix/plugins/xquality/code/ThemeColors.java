/*
 * Decides whether a colour, or the editor's default background, counts as light, and caches the
 * editor answer once it has been computed.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.editor.colors.EditorColorsUtil;

import java.awt.Color;

public final class ThemeColors {
    /**
     * Null until isLightTheme first runs. After that it holds the cached answer, so later changes
     * to the colour scheme are not seen.
     */
    private static Boolean lightTheme;

    // 根据背景亮度选择两组配色之一
    private static Color[] getThemeColors(Color bgColor) {
         // Element 0 is the accent colour and element 1 is the user-message background.
         Color accentColor;
         Color userMsgBg;
        if (isLightColor(bgColor)) {
            // 浅色背景
             accentColor = new Color(99, 118, 145);
             userMsgBg = new Color(244, 246, 248);
        } else {
            // 深色背景
             accentColor = new Color(86, 98, 115);
             userMsgBg = new Color(46, 47, 48);
        }
        return new Color[]{accentColor, userMsgBg};
    }


    public static boolean isLightTheme() {
        if (lightTheme != null) {
            return lightTheme;
        }
        return lightTheme = isLightColor(EditorColorsUtil.getGlobalOrDefaultColorScheme().getDefaultBackground());
    }

    public static boolean isLightColor(Color color) {
        int[] rgb = {color.getRed(), color.getGreen(), color.getBlue()};
        // Weighted RGB brightness, truncated to an int. For example, (46,47,48) gives
        // sqrt(2192.1), which is 46, so it counts as dark, while white gives 255, which counts as
        // light.
        int brightness = (int) Math.sqrt(
                rgb[0] * rgb[0] * 0.299 +
                        rgb[1] * rgb[1] * 0.587 +
                        rgb[2] * rgb[2] * 0.114);
        return brightness > 130;
    }
}
