/*
 * Makes the chat input show a grey hint while it is empty and unfocused. On focus gain, text
 * exactly equal to the hint is cleared and the original colour is restored. On focus loss, an
 * empty area gets the hint back in grey. The hint literal must match the one RichChatWindow puts
 * in the area, or it is never cleared.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.ui.components.JBTextArea;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PlaceholderFocusListener extends FocusAdapter {
  private JBTextArea area;
  private Color originalColor;
  private RichChatWindow owner;

  PlaceholderFocusListener(JBTextArea area, Color originalColor) {
    this.area = area;
    this.originalColor = originalColor;
  }

  @Override
  public void focusGained(FocusEvent e) {
    if (area.getText().equals("输入问题或者使用@调用'预设常用提示词'；输入自动会识别是否需要'关联当前代码或上下文'，如不准确请使用左侧按钮指定") ) {
      area.setText("");
      area.setForeground(originalColor);
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
    if (area.getText().isEmpty()) {
      area.setForeground(Color.GRAY);
      area.setText("输入问题或者使用@调用'预设常用提示词'；输入自动会识别是否需要'关联当前代码或上下文'，如不准确请使用左侧按钮指定");
    }
  }
}
