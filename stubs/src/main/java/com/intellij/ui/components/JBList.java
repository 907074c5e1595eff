package com.intellij.ui.components;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/** Stand-in for the IntelliJ IDE's JBList: a plain JList. */
public class JBList<E> extends JList<E> {
    public JBList(ListModel<E> model) {
        super(model);
    }

    public JBList(Collection<? extends E> items) {
        super(new Vector<>(items));
    }
}
