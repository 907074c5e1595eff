/*
 * Wraps a plain button as an ActiveComponent so the file-picker popup in RichChatWindow can show
 * it as its command button; setActive does nothing and getComponent always returns that button.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.ui.ActiveComponent;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

final class CodeAttachComponent implements ActiveComponent {

  private JButton button;
  private RichChatWindow.CodeAttachAction owner;
  CodeAttachComponent( JButton button) {
    this.button = button;
  }

  @Override
  public void setActive(boolean active) {
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return button;
  }
}
