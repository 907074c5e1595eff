package com.intellij.util.diff;

import java.util.Objects;

/**
 * Stand-in for the IntelliJ IDE's line Diff, which kotlin-compiler's DocumentEventImpl calls but
 * the jar lacks: the change between two line arrays is the block left after their common head and
 * tail, which is all a document event needs to translate line numbers.
 */
public final class Diff {
    private Diff() {
    }

    public static String[] splitLines(CharSequence text) {
        return text.toString().split("\n", -1);
    }

    /** Returns null when both arrays hold the same lines. */
    public static Change buildChanges(Object[] before, Object[] after) throws FilesTooBigForDiffException {
        int head = 0;
        while (head < before.length && head < after.length && Objects.equals(before[head], after[head])) {
            head++;
        }
        int tail = 0;
        while (tail < before.length - head && tail < after.length - head
                && Objects.equals(before[before.length - 1 - tail], after[after.length - 1 - tail])) {
            tail++;
        }
        int deleted = before.length - head - tail;
        int inserted = after.length - head - tail;
        return deleted == 0 && inserted == 0 ? null : new Change(head, head, deleted, inserted, null);
    }

    /** Maps a line of the old text to the new one; -1 for a line inside a change. */
    public static int translateLine(Change change, int line) {
        int shift = 0;
        for (Change c = change; c != null; c = c.link) {
            if (line < c.line0) {
                break;
            }
            if (line < c.line0 + c.deleted) {
                return -1;
            }
            shift += c.inserted - c.deleted;
        }
        return line + shift;
    }

    /** One block of lines: deleted lines from line0 of the old text, inserted ones at line1. */
    public static class Change {
        public final int line0;
        public final int line1;
        public final int deleted;
        public final int inserted;
        public Change link;

        public Change(int line0, int line1, int deleted, int inserted, Change link) {
            this.line0 = line0;
            this.line1 = line1;
            this.deleted = deleted;
            this.inserted = inserted;
            this.link = link;
        }
    }
}
