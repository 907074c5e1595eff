/*
 * Renders list entries that are IntelliJ VirtualFiles as a panel with the file type's icon and the
 * file name in the centre, and a shortened parent path in grey on the right. Each call builds a
 * fresh panel, styled by applyCellStyle from the list's selection colours, font, enabled state and
 * focus. Values that are null or not a VirtualFile produce an empty panel with no styling applied.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class FileListCellRenderer extends DefaultListCellRenderer {

    public FileListCellRenderer() {
    }

    public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JPanel component = new JPanel(new BorderLayout());
        if (Objects.nonNull(value) && value instanceof VirtualFile) {
            JLabel label = new JLabel();
            VirtualFile file = (VirtualFile) value;
            label.setIcon(FileTypeManager.getInstance().getFileTypeByFile(file).getIcon());
            label.setText(file.getName());
            label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            component.add(label, BorderLayout.CENTER);

            // Files without a parent show only their name.
            if (file.getParent() != null) {
                String path = file.getParent().getPath();
                // Keeps only the last 20 characters: a 35-character path becomes substring(15,
                // 35). A path of 20 or fewer characters is kept whole, yet still gets the "..."
                // prefix.
                path = path.substring(path.length() > 20 ? path.length() - 20 : 0, path.length());
                JLabel pathLabel = new JLabel("..." + path);

                pathLabel.setFont(pathLabel.getFont().deriveFont(10f));
                pathLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
                pathLabel.setForeground(Color.GRAY);
                component.add(pathLabel, BorderLayout.EAST);
            }

            applyCellStyle(component, list, isSelected, cellHasFocus);
        }

        component.setOpaque(false);
        return component;
    }

    /**
     * Copies the list's colours for the selected or normal state, along with its enabled state and
     * font.
     */
    private static void applyCellStyle(JComponent component, JList<?> list, boolean isSelected, boolean cellHasFocus) {
        if (isSelected) {
            component.setBackground(list.getSelectionBackground());
            component.setForeground(list.getSelectionForeground());
        } else {
            component.setBackground(list.getBackground());
            component.setForeground(list.getForeground());
        }

        component.setEnabled(list.isEnabled());
        component.setFont(list.getFont());
        Border border = null;
        // A focused cell uses the look and feel's focus border, preferring the selected variant
        // when the cell is selected and falling back to the plain key if that one is absent. An
        // unfocused cell gets a 1-pixel empty border.
        if (cellHasFocus) {
            if (isSelected) {
                border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
            }

            if (border == null) {
                border = UIManager.getBorder("List.focusCellHighlightBorder");
            }
        } else {
            border = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        }

        component.setBorder(border);
    }
}
