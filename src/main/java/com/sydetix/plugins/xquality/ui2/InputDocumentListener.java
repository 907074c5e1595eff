/*
 * Keeps the chat input area sized to its text and opens the preset-prompt menu when '@' is typed.
 * Every insert, removal or attribute change recomputes the area's preferred height and asks the
 * owning RichChatWindow to revalidate and repaint. An insert whose first character is '@' also
 * asks the owner to build its prompt menu and shows it near the caret.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.ui.components.JBTextArea;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

final class InputDocumentListener implements DocumentListener {
  private JBTextArea area;
  private RichChatWindow owner;

  InputDocumentListener(RichChatWindow owner, JBTextArea area) {
    this.owner = owner;
    this.area = area;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    String text = area.getText();
    int position = e.getOffset();
    // Only the first inserted character is tested: at offset 0 the whole text must start with '@',
    // elsewhere the character at the insert offset must be '@'. Pasting "a@" at offset 3 therefore
    // opens no menu.
    if ((position > 0 && text.charAt(position) == '@') || (position == 0 && text.startsWith("@"))) {
      // 处理@符号的情况
      // 弹出“预设提示词”列表
      try {
        Rectangle rect = area.modelToView(e.getOffset());
        JPopupMenu popupMenu = owner.buildPromptMenu();
        // The y value is the caret row's top minus one row height minus the menu's current height,
        // which aims the menu above the caret line.
        popupMenu.show(area, rect.x, rect.y - rect.height - popupMenu.getHeight());
      } catch (BadLocationException ex) {
        // BadLocationException is rethrown unchecked because DocumentListener methods cannot throw
        // checked exceptions.
        throw new RuntimeException(ex);
      }
    }
    adjustHeight();
  }

  /**
   * Uses the same lookup and placement as insertUpdate, for the offset of the given event.
   */
  private void showPromptMenu(DocumentEvent e) {
    try {
      Rectangle rect = area.modelToView(e.getOffset());
      JPopupMenu popupMenu = owner.buildPromptMenu();
      popupMenu.show(area, rect.x, rect.y - rect.height - popupMenu.getHeight());
    } catch (BadLocationException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    adjustHeight();
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    adjustHeight();
  }

  /**
   * getLineCount counts lines split by newlines, not wrapped rows. The height is font line height
   * times that count, for example 17 px times 3 lines gives 51 px. The width of the current
   * preferred size is kept, and the owner is revalidated so the enclosing layout picks up the new
   * height.
   */
  private void adjustHeight() {
    FontMetrics fontMetrics = area.getFontMetrics(area.getFont());
    int lineHeight = fontMetrics.getHeight();
    int lineCount = area.getLineCount();
    int newHeight = lineHeight * lineCount;

    Dimension preferredSize = area.getPreferredSize();
    preferredSize.height = newHeight;
    area.setPreferredSize(preferredSize);

    owner.revalidate();
    owner.repaint();
  }
}
