/*
 * Returns sizes unchanged and builds borders from Swing's empty and matte borders, with arguments
 * in top, left, bottom, right order.
 */
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/** Stand-in for the IntelliJ IDE's JBUI: sizes and borders at scale 1 (no HiDPI scaling). */
public final class JBUI {
    private JBUI() {
    }

    public static int scale(int i) {
        return i;
    }

    public static final class Borders {
        private Borders() {
        }

        public static EmptyBorder empty(int offsets) {
            return new EmptyBorder(offsets, offsets, offsets, offsets);
        }

        public static EmptyBorder empty(int topAndBottom, int leftAndRight) {
            return new EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
        }

        public static EmptyBorder empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(top, left, bottom, right);
        }

        public static Border customLine(Color color, int top, int left, int bottom, int right) {
            return BorderFactory.createMatteBorder(top, left, bottom, right, color);
        }

        public static Border customLineTop(Color color) {
            return customLine(color, 1, 0, 0, 0);
        }
    }
}
