package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** Stand-in for the IntelliJ IDE's JBTable: a plain JTable. */
public class JBTable extends JTable {
    /** How many rows the IDE's table would measure when sizing columns; Swing's JTable measures none. */
    private int maxItemsForSizeCalculation = Integer.MAX_VALUE;

    public JBTable() {
    }

    public JBTable(TableModel model) {
        super(model);
    }

    public void setMaxItemsForSizeCalculation(int num) {
        maxItemsForSizeCalculation = num;
    }
}
