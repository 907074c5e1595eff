package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IntelliJ GUI designer's GridLayoutManager: a grid of rows and columns. Each cell
 * is as big as its largest component's preferred size (spanning components widen the last cell of
 * their span); extra room goes to the cells whose components want to grow (else can grow), missing
 * room is taken from what the cells can give down to their minimum sizes. Components fill their
 * cell or sit at their preferred size by the anchor.
 */
public final class GridLayoutManager implements LayoutManager2 {
    private final int rows;
    private final int columns;
    private final Insets margin;
    private final int hGap;
    private final int vGap;
    private final Map<Component, GridConstraints> constraints = new HashMap<>();

    /**
     * sameSizeHorizontally and sameSizeVertically are ignored, so each column and row keeps its
     * own size; the IDE's layout makes all columns (or rows) as big as the largest one when these
     * are set.
     */
    public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
                             boolean sameSizeHorizontally, boolean sameSizeVertically) {
        this.rows = rowCount;
        this.columns = columnCount;
        this.margin = margin;
        this.hGap = hGap < 0 ? 10 : hGap;
        this.vGap = vGap < 0 ? 5 : vGap;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        constraints.put(comp, (GridConstraints) constraint);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int[] x = place(parent, true, parent.getWidth() - in.left - in.right - margin.left - margin.right);
        int[] y = place(parent, false, parent.getHeight() - in.top - in.bottom - margin.top - margin.bottom);
        for (Component c : parent.getComponents()) {
            GridConstraints gc = constraints.get(c);
            if (gc == null || !c.isVisible()) {
                continue;
            }
            int cellX = x[2 * gc.column];
            int cellW = x[2 * (gc.column + gc.colSpan - 1) + 1] - cellX;
            int cellY = y[2 * gc.row];
            int cellH = y[2 * (gc.row + gc.rowSpan - 1) + 1] - cellY;
            int w = (gc.fill & GridConstraints.FILL_HORIZONTAL) != 0 ? cellW : Math.min(cellW, size(c, gc, true, false));
            int h = (gc.fill & GridConstraints.FILL_VERTICAL) != 0 ? cellH : Math.min(cellH, size(c, gc, false, false));
            int dx = (gc.anchor & GridConstraints.ANCHOR_WEST) != 0 ? 0
                    : (gc.anchor & GridConstraints.ANCHOR_EAST) != 0 ? cellW - w : (cellW - w) / 2;
            int dy = (gc.anchor & GridConstraints.ANCHOR_NORTH) != 0 ? 0
                    : (gc.anchor & GridConstraints.ANCHOR_SOUTH) != 0 ? cellH - h : (cellH - h) / 2;
            // The constraints' indent is ignored, so a component starts at its cell's edge plus
            // the anchor offset only; the IDE's layout shifts an indented component to the right
            // by its indent level.
            c.setBounds(in.left + margin.left + cellX + dx, in.top + margin.top + cellY + dy, w, h);
        }
    }

    private Dimension layoutSize(Container parent, boolean minimum) {
        Insets in = parent.getInsets();
        return new Dimension(
                total(parent, true, sizes(parent, true, minimum)) + in.left + in.right + margin.left + margin.right,
                total(parent, false, sizes(parent, false, minimum)) + in.top + in.bottom + margin.top + margin.bottom);
    }

    /** Start and end offset of each cell along one axis ({start0, end0, start1, end1, ...}) for the given room. */
    private int[] place(Container parent, boolean horizontal, int room) {
        int[] s = sizes(parent, horizontal, false);
        int extra = room - total(parent, horizontal, s);
        int n = s.length;
        int[] policy = new int[n];
        boolean[] single = new boolean[n];
        for (int pass = 0; pass < 2; pass++) {
            for (Component c : parent.getComponents()) {
                GridConstraints gc = constraints.get(c);
                if (gc == null || !c.isVisible()) {
                    continue;
                }
                int start = horizontal ? gc.column : gc.row;
                int span = horizontal ? gc.colSpan : gc.rowSpan;
                for (int i = start; i < start + span; i++) {
                    if ((pass == 0) == (span == 1) && !(pass == 1 && single[i])) {
                        policy[i] |= horizontal ? gc.hSizePolicy : gc.vSizePolicy;
                        single[i] |= span == 1;
                    }
                }
            }
        }
        if (extra > 0) {
            int flag = anyHas(policy, GridConstraints.SIZEPOLICY_WANT_GROW) ? GridConstraints.SIZEPOLICY_WANT_GROW
                    : GridConstraints.SIZEPOLICY_CAN_GROW;
            int count = 0;
            for (int p : policy) {
                count += (p & flag) != 0 ? 1 : 0;
            }
            for (int i = 0; i < n && count > 0; i++) {
                if ((policy[i] & flag) != 0) {
                    int share = extra / count--;
                    s[i] += share;
                    extra -= share;
                }
            }
        } else if (extra < 0) {
            int[] min = sizes(parent, horizontal, true);
            int slack = 0;
            for (int i = 0; i < n; i++) {
                slack += Math.max(0, s[i] - min[i]);
            }
            for (int i = 0; i < n && slack > 0; i++) {
                int give = Math.max(0, s[i] - min[i]);
                s[i] -= (int) Math.min(give, (long) -extra * give / slack);
            }
        }
        boolean[] used = used(parent, horizontal);
        int[] bounds = new int[2 * n];
        int pos = 0;
        boolean before = false;
        for (int i = 0; i < n; i++) {
            if (used[i] && before) {
                pos += horizontal ? hGap : vGap;
            }
            before |= used[i];
            bounds[2 * i] = pos;
            pos += s[i];
            bounds[2 * i + 1] = pos;
        }
        return bounds;
    }

    /** Preferred (or minimum) size of each cell along one axis. */
    private int[] sizes(Container parent, boolean horizontal, boolean minimum) {
        int[] s = new int[horizontal ? columns : rows];
        int gap = horizontal ? hGap : vGap;
        for (int pass = 0; pass < 2; pass++) {
            for (Component c : parent.getComponents()) {
                GridConstraints gc = constraints.get(c);
                if (gc == null || !c.isVisible()) {
                    continue;
                }
                int start = horizontal ? gc.column : gc.row;
                int span = horizontal ? gc.colSpan : gc.rowSpan;
                int size = size(c, gc, horizontal, minimum);
                if (pass == 0 && span == 1) {
                    s[start] = Math.max(s[start], size);
                } else if (pass == 1 && span > 1) {
                    int have = gap * (span - 1);
                    for (int i = start; i < start + span; i++) {
                        have += s[i];
                    }
                    s[start + span - 1] += Math.max(0, size - have);
                }
            }
        }
        return s;
    }

    private int total(Container parent, boolean horizontal, int[] s) {
        boolean[] used = used(parent, horizontal);
        int sum = 0;
        int count = 0;
        for (int i = 0; i < s.length; i++) {
            sum += s[i];
            count += used[i] ? 1 : 0;
        }
        return sum + Math.max(0, count - 1) * (horizontal ? hGap : vGap);
    }

    private boolean[] used(Container parent, boolean horizontal) {
        boolean[] used = new boolean[horizontal ? columns : rows];
        for (Component c : parent.getComponents()) {
            GridConstraints gc = constraints.get(c);
            if (gc != null && c.isVisible()) {
                int start = horizontal ? gc.column : gc.row;
                for (int i = start; i < start + (horizontal ? gc.colSpan : gc.rowSpan); i++) {
                    used[i] = true;
                }
            }
        }
        return used;
    }

    /** A component's size along one axis: the constraints' size where set, else the component's; fixed components do not shrink. */
    private static int size(Component c, GridConstraints gc, boolean horizontal, boolean minimum) {
        int policy = horizontal ? gc.hSizePolicy : gc.vSizePolicy;
        boolean shrink = minimum && (policy & GridConstraints.SIZEPOLICY_CAN_SHRINK) != 0;
        Dimension set = shrink ? gc.minimumSize : gc.preferredSize;
        int v = set == null ? -1 : horizontal ? set.width : set.height;
        if (v >= 0) {
            return v;
        }
        Dimension d = shrink ? c.getMinimumSize() : c.getPreferredSize();
        return horizontal ? d.width : d.height;
    }

    private static boolean anyHas(int[] policy, int flag) {
        for (int p : policy) {
            if ((p & flag) != 0) {
                return true;
            }
        }
        return false;
    }
}
