package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

/** Stand-in for the IntelliJ IDE's TableSpeedSearch: speed search over the table's cells, row by row (elements are {row, column}). */
public class TableSpeedSearch extends SpeedSearchBase<JTable> {
    public TableSpeedSearch(JTable table) {
        super(table);
    }

    @Override
    protected List<Object> getAllElements() {
        List<Object> cells = new ArrayList<>();
        for (int row = 0; row < myComponent.getRowCount(); row++) {
            for (int column = 0; column < myComponent.getColumnCount(); column++) {
                cells.add(new int[] {row, column});
            }
        }
        return cells;
    }

    @Override
    protected int getSelectedIndex() {
        return myComponent.getSelectedRow() * myComponent.getColumnCount() + Math.max(0, myComponent.getSelectedColumn());
    }

    @Override
    protected void selectElement(Object element) {
        int[] cell = (int[]) element;
        myComponent.changeSelection(cell[0], cell[1], false, false);
    }

    @Override
    protected String getElementText(Object element) {
        int[] cell = (int[]) element;
        Object value = myComponent.getValueAt(cell[0], cell[1]);
        return value == null ? null : value.toString();
    }
}
