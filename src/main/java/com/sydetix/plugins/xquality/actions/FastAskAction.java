/*
 * Editor context-menu action that sends the selected text, with a fixed Chinese prefix asking how
 * to fix the problem, to the assistant chat. It also records the question. With no selection it
 * only brings the chat window forward, and only when the event carries a PSI file. update shows
 * the action only while the user session is valid.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FastAskAction extends BaseAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Stops unless there is a project, an editor and a popup menu place, so the editor read below
    // is non-null.
    if (!isPopupEditor(e)) return;

    var editor = getEditor(e);
    if (editor.getSelectionModel().hasSelection()) {
      //对选中内容进行提问
      var selectedText = editor.getSelectionModel().getSelectedText();
      // Both the chat call and the activity record run inside a read action.
      ReadAction.run(() -> {
        DevAssistantFactory.sendToChat(e.getProject(), "怎么解决如下问题，请用中文回复\n" + selectedText);
        //添加日志
        ActivityRecorder.recordQuestion(e.getProject(), selectedText);
      });
    } else {
      //没有选中内容时，激活对话窗口
      var psiFile = ActionUtils.getPsiFile(e);
      // With no selection and no PSI file the action does nothing.
      if (psiFile == null) {
        return;
      }
      DevAssistantFactory.activateChat(e.getProject());
    }
  }

  /**
   * 判断是否在编辑器的弹出菜单中
   *
   * @param e 事件
   * @return 是否在编辑器的弹出菜单中
   */
  private static boolean isPopupEditor(@NotNull AnActionEvent e) {
    var editor = getEditor(e);

    return e.getProject() != null && editor != null && ActionPlaces.isPopupPlace(e.getPlace());
  }


  @Nullable
  private static Editor getEditor(@NotNull AnActionEvent e) {
    return e.getData(CommonDataKeys.EDITOR);
  }

  @Override
  public void update(AnActionEvent e) {
    // Hidden, not merely disabled, while the session is invalid.
    e.getPresentation().setVisible(XpUserSession.isSessionValid());
  }
}
