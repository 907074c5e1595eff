package com.intellij.ui.components;

import javax.swing.JTextArea;

/** Stand-in for the IntelliJ IDE's JBTextArea: a plain JTextArea. */
public class JBTextArea extends JTextArea {
}
