package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/** Stand-in for the IntelliJ IDE's CollectionComboBoxModel: a list/combo box model over a growing list of items. */
public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
    private final List<T> items = new ArrayList<>();
    private Object selected;

    public void add(T item) {
        items.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public void setSelectedItem(Object item) {
        selected = item;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
