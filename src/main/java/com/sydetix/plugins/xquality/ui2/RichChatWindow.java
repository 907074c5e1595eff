/*
 * Hosts an AI chat inside a project tool window: a vertical toolbar of toggles, a scrolling column
 * of message bubbles, and an input area with send, image and file-attach buttons. Sending shows a
 * user bubble and a pending reply bubble, then runs a cancellable background task. That task may
 * first ask the AI whether code and history are needed, builds the prompt from the editor
 * selection and any attached files, and streams the reply through StreamReplyConsumer into the
 * bubble and the shared history list. The code and continuity toggles live in boolean fields
 * mirrored by swapping on/off action pairs in the toolbar group. showChatView must run before
 * anything is sent, since it creates the message container, input area and agent combo.
 */
package com.sydetix.plugins.xquality.ui2;

import com.alibaba.dashscope.exception.ApiException;
import com.azure.core.exception.HttpResponseException;
import com.intellij.find.SearchTextArea;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.sydetix.plugins.xquality.actions.PromptsManageAction;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.Icons;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.types.ActionType;
import com.sydetix.plugins.xquality.data.OneChat;
import com.sydetix.plugins.xquality.listeners.DeleteListener;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.AiProvider;
import com.sydetix.plugins.xquality.services.AuthService;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXComboBox;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RichChatWindow extends SimpleToolWindowPanel implements DeleteListener
{
  final static NotificationLogger log = new NotificationLogger(RichChatWindow.class);
  final static Logger logger = LoggerFactory.getLogger( RichChatWindow.class );

  /**
   * Cmd+Enter on macOS and Ctrl+Enter elsewhere; used both as the text area's key binding and as
   * SendAction's shortcut.
   */
  public static final KeyStroke sendKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                                                                       SystemInfo.isMac ? KeyEvent.META_DOWN_MASK :
                                                                       KeyEvent.CTRL_DOWN_MASK);

  /**
   * Plain Enter, bound to onNewLine so it inserts a line break instead of sending.
   */
  private static KeyStroke newLineKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

  /**
   * Shown as grey hint text; PlaceholderFocusListener only clears the area when its text equals
   * this exact string.
   */
  private static String defaultPrompt = "输入问题或者使用@调用'预设常用提示词'；输入自动会识别是否需要'关联当前代码或上下文'，如不准确请使用左侧按钮指定";

  final Project project;

  /** 聊天输入区 */
  SearchTextArea inputArea;

  /** 聊天记录区 */
  JBPanel chatPanel;
  private JScrollPane scrollPane;
  JPanel messageContainer;

  private JXComboBox agentComboBox;
  /**
   * When true, buildPrompt appends the editor's selected text to the query. Change it only through
   * setWithCode so the toolbar icon stays in step.
   */
  private boolean withCode = true;
  /**
   * When false, the background task clears history before each query, so the model sees no earlier
   * turns.
   */
  boolean continuous = true;

  /**
   * Filled by ImageAction. A non-empty list sends the query through the gateway image chat, and
   * the list is cleared only after that call returns.
   */
  List<String> imagePaths = new ArrayList<>();

  /**
   * Shared with each StreamReplyConsumer, which appends one entry per reply and trims old ones.
   */
  private List<OneChat> history = new ArrayList<>(); // 用户与AI的历史对话

  /**
   * Filled by CodeAttachAction's confirm button and emptied by buildPrompt, so an attachment
   * applies to the next query only.
   */
  List<VirtualFile> attachedFiles = new ArrayList<>();

  /**
   * Name of the selected agent, kept in step with the combo box and passed to AiProvider.create.
   */
  String agent = AppSettingsState.getDefaultAgent();

  private DefaultActionGroup actionGroup;
  // 是否关联代码动作，通过切换actionGroup.replaceAction实现
  private final WithCodeAction withCodeOnAction = new WithCodeAction(true);
  private final WithCodeAction withCodeOffAction = new WithCodeAction(false);

  // 关联上下文 动作
  private final FollowupAction followupOnAction = new FollowupAction( true);
  private final FollowupAction followupOffAction = new FollowupAction( false);

  // auto detect warp context
  final AiDetectAction aiDetectAction = new AiDetectAction();

  private ActionToolbar toolbar;

  public RichChatWindow(Project project) {
    super(false, true);

    AuthService.getInstance().addPanel( this );

    this.project = project;

    actionGroup = new DefaultActionGroup();
    actionGroup.add( new SignInAction() );
    actionGroup.add( new OpenSettingsAction() );
    actionGroup.addSeparator();
    actionGroup.add( new ClearAction() );
    // The "on" variants are added first because withCode and continuous both start as true; the
    // setters later swap in the matching "off" instance.
    actionGroup.add( withCodeOnAction );
    actionGroup.add( followupOnAction );
    actionGroup.add( aiDetectAction);
    actionGroup.addSeparator();
    actionGroup.add( new PromptsManageAction() ); // 预设常用提示词

    // 将动作组转换为工具栏
    toolbar = ActionManager.getInstance().createActionToolbar("bar", actionGroup, false);

    // Actions in the toolbar take their data context from this panel.
    toolbar.setTargetComponent(this);
    setToolbar(toolbar.getComponent());
    // Must follow the project assignment above, since subscription uses the project's message bus.
    subscribeMessages();
  }

  /**
   * Replaces the content with a centred sign-in notice. chatPanel now holds only the label; the
   * message container and input area are not built here.
   */
  public final void showLoginPrompt() {
    JBSplitter mainSplitter = new OnePixelSplitter(true, 0.95f);
    chatPanel = new JBPanel<>(new BorderLayout(0, 8));
    JLabel label = new JLabel("同学你还未登录，请点击开发助手左上角【用户】按钮登录");
    label.setHorizontalAlignment(SwingConstants.CENTER);
    chatPanel.add(label, BorderLayout.CENTER);
    mainSplitter.setFirstComponent(chatPanel);
    setContent(mainSplitter);
  }

  /**
   * The chat pane gets 95% of the height and the input pane the rest. refreshAgents must come
   * after buildInputPanel, which creates the combo box it fills.
   */
  public final void showChatView() {
    JBSplitter mainSplitter = new OnePixelSplitter(true, 0.95f);

    mainSplitter.setFirstComponent(buildChatPanel());
    mainSplitter.setSecondComponent(buildInputPanel());
    setContent(mainSplitter);
    refreshAgents();
  }

  /** 聊天应答气泡点击删除按钮广播监听 */
  private void subscribeMessages() {
    MessageBus bus = project.getMessageBus();
    // Bubble delete buttons publish on this topic, and onDelete removes the bubble from the
    // container.
    bus.connect().subscribe( DeleteListener.topic, this );
  }

  private void scrollToBottom() {
    // Deferred with invokeLater so the jump to the scrollbar's maximum happens after pending
    // layout work has grown the content.
    SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum()));
  }

  /** 构建聊天信息显示区 */
  private JPanel buildChatPanel() {
    chatPanel = new JBPanel<>(new BorderLayout(0, 8));
    chatPanel.setOpaque(true);
    chatPanel.setBorder(JBUI.Borders.empty(3, 5, 3, 5));
    // This layout replaces the one passed to the constructor, giving a scaled 7 px horizontal gap
    // and no vertical gap.
    chatPanel.setLayout(new BorderLayout(JBUI.scale(7), 0));
    chatPanel.setBackground(UIUtil.getListBackground());

    messageContainer = new JPanel(new VerticalLayout(10));
    messageContainer.setOpaque(true);
    messageContainer.setBackground(UIUtil.getListBackground());
    messageContainer.setBorder(JBUI.Borders.empty(2));

    scrollPane = new JBScrollPane(messageContainer,
        JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(JBUI.Borders.empty(0));
    scrollPane.getVerticalScrollBar().putClientProperty(JBScrollPane.IGNORE_SCROLLBAR_IN_INSETS, Boolean.TRUE);
    // With no constraint, BorderLayout places the scroll pane in the centre.
    chatPanel.add( scrollPane );

    return chatPanel;
  }

  private Project getProject() {
    return this.project;
  }

  /** 在输入区插入换行 */
  public void onNewLine(ActionEvent e) {
    // InsertBreakAction finds its target through the event source, so the event is rebuilt with
    // the inner text area as source and the break lands at its caret.
    new DefaultEditorKit.InsertBreakAction().actionPerformed(
        new ActionEvent(inputArea.getTextArea(), 0, "action"));
  }

  public void onSend(ActionEvent e) {
    sendMessage();
  }

  /**
   * The input is read before the read action. The user bubble shows the text plus one "[图片]"
   * marker per pending image, for example "why?" with two images becomes "why?[图片][图片]". The AI
   * receives only the raw input. Everything here runs on the calling thread, and only the AI call
   * moves to the background.
   */
  public final void sendMessage () {
    String input = getInputText();
    ApplicationManager.getApplication().runReadAction(() -> {
      StringBuilder imageList = new StringBuilder();
      if (imagePaths.size() > 0) {
        imagePaths.stream().forEach(img -> imageList.append("[图片]"));
      }
      String text = input + imageList;
      addUserMessage(text);
      setInputText("");
      scrollToBottom();
    });
    queryAi(project, ActionType.CHAT, history, input);
  }

  /** 根据现状判断是否需要附加代码、查看是否有关联文件 */
  public final String buildPrompt( String msg, Project project ) {
    if ( withCode ) {
      String code = CodeTextUtils.getSelectedEditorText(project);
      if (!StringUtil.isEmpty(code)) {
        code = "\n```code\n" + CodeTextUtils.addLineNumbers(code) + "\n```";
        msg += code;
      }
    }

    if ( attachedFiles.size() > 0) {
      StringBuilder code = new StringBuilder();
      final String current = msg;
      attachedFiles.forEach( f -> {
        String txt = CodeTextUtils.readSourceCode( f );
        txt = CodeTextUtils.addLineNumbers( txt );
        // Because both sides pass through the same addLineNumbers call, a file whose full text was
        // also the editor selection is not appended twice.
        if ( !current.contains( txt ) ) {
          code.append("\n```\n").append( txt ).append( "\n```" );
        }
      } );
      attachedFiles.clear();
      msg += code;
    }
    return msg;
  }

  /**
   * Performs the same attachment step as the second half of buildPrompt, including clearing
   * attachedFiles.
   */
  private String appendAttachedFiles( String msg ) {
    if ( attachedFiles.size() > 0) {
      StringBuilder code = new StringBuilder();
      final String current = msg;
      attachedFiles.forEach( f -> {
        String txt = CodeTextUtils.readSourceCode( f );
        txt = CodeTextUtils.addLineNumbers( txt );
        if ( !current.contains( txt ) ) {
          code.append("\n```\n").append( txt ).append( "\n```" );
        }
      } );
      attachedFiles.clear();
      msg += code;
    }
    return msg;
  }

  /**
   * Performs the same selection step as the first half of buildPrompt.
   */
  private static String appendCode( String msg, String code ) {
    if (!StringUtil.isEmpty(code)) {
      code = "\n```code\n" + CodeTextUtils.addLineNumbers( code ) + "\n```";
      msg += code;
    }
    return msg;
  }


  /**
   * 新建一个气泡用来流式显示Ai应答内容
   */
  private void queryAi( Project project, ActionType actionType, List<OneChat> history, String query) {
    Application application = ApplicationManager.getApplication();

    // A fresh flag for each query, so the consumer adds a history entry and switches the bubble to
    // answer mode once per reply.
    AtomicBoolean isFirst = new AtomicBoolean(true);
    // Created on the calling thread before the task starts, so the placeholder appears immediately
    // and is replaced when the first chunk arrives.
    MessageBubble pendingBubble = addResponseBubble("… thinking …");
    StreamReplyConsumer replyConsumer = new StreamReplyConsumer( isFirst, history, query, pendingBubble);

    Task.Backgroundable task =
      new Task.Backgroundable(project, "AI响应中...", true) {

        @Override
        public void run(@NotNull ProgressIndicator progressIndicator) {
          progressIndicator.setIndeterminate(true);
          // this method is called when modal progress has been started.
          // show some indefinite progress in status bar, it has no relation to our worker thread
          progressIndicator.setText(
              actionType == ActionType.FIX ? "FIX"                         :
              actionType == ActionType.DOCUMENTATION ? "DOCUMENTATION" :
              actionType == ActionType.EXPLAIN ? "EXPLAIN"             :
              actionType == ActionType.COMPLETE ? "COMPLETE"           :
              actionType == ActionType.CONVERT ? "CONVERT"             :
              actionType == ActionType.REVIEW ? "REVIEW"               :
              actionType == ActionType.TESTS ? "TESTS"                 :
              actionType == ActionType.OPTIMIZE ? "OPTIMIZE"           :
              actionType == ActionType.IMPROVE ? "IMPROVE"             :
              actionType == ActionType.EDIT ? "EDIT"                   :
              "OpenAI thinking …");
          if (!progressIndicator.isRunning()) {
            progressIndicator.start();
          }

          // The work runs here in run, so the indicator and its cancel last until the reply ends.
          // The finally block stops the indicator.
              long timeStart = System.currentTimeMillis();
              // Input is disabled for the whole streaming call and re-enabled in the finally
              // block, so a second query cannot start meanwhile from the keyboard.
              application.invokeLater(() -> inputArea.setEnabled(false));

              // Starts as the raw query so the failure records in the catch block have text even
              // if prompt building throws.
              String xPrompt = query;
              try {
              // May run a blocking AI call that flips withCode and continuous, so it must stay
              // before the history clear and buildPrompt, which read those flags.
              aiDetectAction.analyzeContext( query );

              // 组装上下文
              if (!continuous) history.clear(); // 清除历史对话记录
              xPrompt = buildPrompt(query, project);

                // The image path always uses the default gateway, whatever agent is selected in
                // the combo box.
                if ( imagePaths.size() > 0 ) {
                  GatewayProvider.createDefault().streamChatWithImages(history, xPrompt, imagePaths.toArray(new String[0]), replyConsumer, progressIndicator);
                  imagePaths.clear();
                } else
                  AiProvider.create(agent)
                      .streamChat(history, xPrompt, replyConsumer, progressIndicator);

                logger.info( "query: {}, get complete respond take {}ms", query, System.currentTimeMillis() - timeStart);
                  // Runs only when streaming returned normally. The spacer is added on the event
                  // thread, and relayout(false) leaves the scroll position alone.
                  pendingBubble.finish();
                  SwingUtilities.invokeLater(() -> messageContainer.add( Box.createVerticalStrut( 10 ) ));
                  relayout(false);

                ActivityRecorder.record(project, (System.currentTimeMillis() - timeStart) + "ms," + xPrompt, true);
              } catch ( Exception ex ) {
                // Azure's HttpResponseException is itself a RuntimeException, so the branches for
                // HttpResponseException and ApiException must stay ahead of the RuntimeException
                // branch, or those errors would be recorded as user aborts.
                if ( ex instanceof HttpResponseException) {
                  HttpResponseException responseException = (HttpResponseException) ex;
                  String message = ex.getMessage();
                  // A 400 response containing "context_length_exceeded" gets a message asking for
                  // a smaller code selection; other HTTP errors show the raw message.
                  if ( responseException.getResponse().getStatusCode() == 400 && responseException.getMessage().contains("context_length_exceeded")) {
                    message = "代码文件太大超过GPT限制的Token数量，请选择部分关心的代码";
                  }
                  log.warn( message );
                } else if ( ex instanceof TimeoutException) {
                  log.showProjectInfo( project, "GPT超时，可能是因为网络问题，可以尝试重试。" );
                  ActivityRecorder.record(project, xPrompt + ",GPT超时", false);
                } else if ( ex instanceof ApiException) {
                  log.showProjectInfo( project, "Ali超时/出错，可能是因为网络问题，可以尝试重试。" + ex.getMessage());
                  ActivityRecorder.record(project, xPrompt + ",Ali超时/出错", false);
                } else if ( ex instanceof RuntimeException) {
                  ActivityRecorder.record(project, xPrompt + ", 主动中止", false);
                } else {
                  log.warnIn( project, "发生异常:" + ex.getMessage() );
                  ActivityRecorder.record(project, xPrompt + ",发生异常:" + ex.getMessage(), false);
                }
              } finally {
                if (progressIndicator.isRunning()) {
                  progressIndicator.stop();
                }
                application.invokeLater(() -> inputArea.setEnabled(true));
              }
          }
        };

      // A Backgroundable task runs its run method off the event thread, with cancellation
      // available through the indicator.
      ProgressManager.getInstance().run( task );
  }

  /**
   * 返回用户输入的文本
   */
  final String getInputText() {
    // Returns whatever the area holds, including the hint text while the placeholder is shown.
    return  inputArea.getTextArea().getText();
  }

  /**
   * 替换输入区域文本
   */
  public final void replaceInputText( String text) {
    inputArea.getTextArea().setText(text);
  }

  private void setInputText( String text) {
    inputArea.getTextArea().setText(text);
  }

  /** 添加用户提问气泡 */
  private void addUserMessage( String text) {
    // Differs from addResponseBubble only in the second constructor flag, and it scrolls to the
    // bottom so the new question is visible.
    MessageBubble bubble = new MessageBubble(text, true, true);
    messageContainer.add(bubble);
    relayout(true);
  }

  private MessageBubble addResponseBubble( String text) {
    MessageBubble bubble = new MessageBubble(text, false, true);
    messageContainer.add(bubble);
    relayout(false);
    return bubble;
  }

  final void refresh() {
    relayout(true);
  }

  /**
   * 重新布局组件
   */
  final void relayout( boolean needScroll ) {
    SwingUtilities.invokeLater(() -> {
      LayoutManager converLayout = messageContainer.getLayout();
      int cnt = messageContainer.getComponentCount();
      for ( int i = 0; i < cnt; i++ ) {
        converLayout.removeLayoutComponent( messageContainer.getComponent( i ) );
        converLayout.addLayoutComponent( null, messageContainer.getComponent( i ) );
      }

      if ( needScroll ) scrollToBottom();

      chatPanel.revalidate();
      chatPanel.repaint();
      chatPanel.updateUI();
    });
  }

  /**
   * Performs the same re-registration loop as relayout, but synchronously and with no scroll or
   * repaint.
   */
  private void relayoutComponents() {
    LayoutManager converLayout = messageContainer.getLayout();
    int cnt = messageContainer.getComponentCount();
    for ( int i = 0; i < cnt; i++ ) {
      converLayout.removeLayoutComponent( messageContainer.getComponent( i ) );
      converLayout.addLayoutComponent( null, messageContainer.getComponent( i ) );
    }
  }

  /** 构建输入区 */
  private JPanel buildInputPanel() {
    JBTextArea textArea = new JBTextArea();
    textArea.setLineWrap(true);
    textArea.setAutoscrolls(true);
    textArea.setText(defaultPrompt);
    // Captured before the text turns grey so the focus listener can restore the real colour.
    Color defaultForeground = textArea.getForeground();
    textArea.setForeground(Color.GRAY);
    textArea.addFocusListener(new PlaceholderFocusListener(textArea, defaultForeground));
    textArea.putClientProperty("JTextArea.placeholderText", defaultPrompt); // for more JetBrains theme
    inputArea = new SearchTextArea( textArea, true);
    // The area is not laid out yet, so getWidth is 0 here and only the 500 px minimum height
    // matters.
    inputArea.setMinimumSize(new Dimension(inputArea.getWidth(),500));
    inputArea.setMultilineEnabled(true);
    inputArea.setAutoscrolls(true);

    SendAction sendAction = new SendAction();
    ImageAction imageAction = new ImageAction();
    CodeAttachAction codeAttachAction = new CodeAttachAction();
    inputArea.setExtraActions(sendAction, imageAction, codeAttachAction);
    // Ctrl/Cmd+Enter 发送
    textArea.registerKeyboardAction(e -> onSend(e), sendKeyStroke, JComponent.WHEN_FOCUSED);
    // 重新分配 Ctrl/Cmd+Shift+Enter 的按键动作
    KeymapUtil.reassignAction(textArea, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, (SystemInfo.isMac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK) | InputEvent.SHIFT_DOWN_MASK), newLineKeyStroke,JComponent.WHEN_FOCUSED);
    // Enter 换行
    textArea.registerKeyboardAction(e -> onNewLine(e), newLineKeyStroke, JComponent.WHEN_FOCUSED);

    // Resizes the area as lines change and opens the prompt menu on '@'.
    textArea.getDocument().addDocumentListener(new InputDocumentListener(this, textArea));

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(inputArea, BorderLayout.CENTER);
    panel.add( buildAgentCombo(), BorderLayout.WEST);

    return panel;
  }

  /**
   * 构建预设常用提示词菜单
   * @return JPopupMenu
   */
  final JPopupMenu buildPromptMenu() {
    JPopupMenu popupMenu = new JPopupMenu();
    AppSettingsState.getInstance().commonPromptConfigs.forEach( (name, prompt) -> {
      JMenuItem item = new JMenuItem(prompt.name);
      item.addActionListener(
        (e) -> {
          // 替换输入区文本
          String text = "" + inputArea.getTextArea().getText();
          if ( StringUtils.isNotBlank( text ) && text.startsWith( "@" ) )
            text = text.substring( 1 );
          inputArea.getTextArea().setText( prompt.prompt + text );
          // setWithCode is called only when the flag actually differs from the current state.
          if ( prompt.withCode != withCode ) setWithCode(prompt.withCode);
          ActivityRecorder.recordPrompt(project, prompt.name + "," + prompt.prompt);
        });

      popupMenu.add(item);
    });

    return popupMenu;
  }

  /**
   * The combo starts on the current agent, and every selection change writes the chosen name back
   * to agent.
   */
  private JXComboBox buildAgentCombo() {
    agentComboBox = new JXComboBox(AppSettingsState.agents.keySet().toArray());
    agentComboBox.setSelectedItem(agent);
    agentComboBox.addActionListener(e -> agent = (String) ((JXComboBox)e.getSource()).getSelectedItem());
    return agentComboBox;
  }

  /**
   * Does nothing without a valid session. Otherwise it reloads the items from settings and selects
   * the default agent. The combo box must already exist.
   */
  public final void refreshAgents() {
    if ( !XpUserSession.isSessionValid() ) return;
    WriteAction.run(() -> {
      if ( agentComboBox.getItemCount() > 0 ) agentComboBox.removeAllItems();
      AppSettingsState.getInstance().agents.keySet().forEach( agentComboBox::addItem );
      agentComboBox.setSelectedItem(AppSettingsState.getDefaultAgent());
      agentComboBox.updateUI();
      agentComboBox.repaint();
      agentComboBox.revalidate();
    });
  }

  /**
   * “清空”按钮的监听实现
   */
  final class ClearAction extends DumbAwareAction {

    private RichChatWindow owner;

    public ClearAction() {
      super("清空", "清空对话", Icons.clean);

      owner = RichChatWindow.this;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      owner.messageContainer.removeAll();
      owner.refresh();
    }
  }

  /**
   * 会话气泡包含的删除按钮发送广播事件
   */
  @Override
  public final void onDelete(MessageBubble bubble) {
    ApplicationManager.getApplication().invokeLater( () -> {
        messageContainer.remove( bubble );
        relayout(true);
    });
  }

  /**
   * Each instance has a fixed flag matching the state its icon shows. A click calls setWithCode
   * with the opposite flag, and setWithCode swaps in the other instance.
   */
  final class WithCodeAction extends DumbAwareAction {
    private boolean enabled = false;
    private RichChatWindow owner;
    public WithCodeAction( boolean enabled) {
      super(enabled ? "取消关联代码" : "关联当前代码",
            enabled ? "取消关联代码" : "关联当前代码", enabled ? Icons.showCodeOn : Icons.showCode);
      owner = RichChatWindow.this;
      this.enabled = enabled;
    }
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      owner.setWithCode(!enabled);
    }
  }

  /**
   * replaceAction expects the instance for the old state to be in the group. withCode and the
   * toolbar change together here.
   */
  public final void setWithCode( boolean enable) {
    withCode = enable;
    if ( withCode ) {
      actionGroup.replaceAction(withCodeOffAction, withCodeOnAction);
    } else
      actionGroup.replaceAction(withCodeOnAction, withCodeOffAction);
  }

  /**
   * Works like WithCodeAction, but for the continuous flag through setContinuous.
   */
  final class FollowupAction extends DumbAwareAction {
    private boolean enabled = false;
    private RichChatWindow owner;
    public FollowupAction( boolean enabled) {
      super(enabled ? "取消连续对话"      : "连续对话，节省token按需使用",
            enabled ? "取消关联上下文" : "关联上下文对话", enabled ? Icons.contextOn : Icons.context);
      owner = RichChatWindow.this;
      this.enabled = enabled;
    }
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      owner.setContinuous(!enabled);
    }
  }

  /**
   * Swaps the on/off follow-up actions in the same way setWithCode does.
   */
  public final void setContinuous( boolean enable) {
    continuous = enable;
    if ( continuous ) {
      actionGroup.replaceAction(followupOffAction, followupOnAction);
    } else
      actionGroup.replaceAction(followupOnAction, followupOffAction);
  }

  /**
   * AI自动识别是否需要关联代码和上下文 on/off
   */
  final class AiDetectAction extends DumbAwareAction {
    private boolean active = false;
    private RichChatWindow owner;
    public AiDetectAction() {
      super("AI自动识别上下文", "AI自动识别是否需要关联代码和上下文", Icons.aiDetectOn);
      owner = RichChatWindow.this;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      active = !active;
      if ( active )  {
        e.getPresentation().setIcon( Icons.aiDetectOn );
        e.getPresentation().setText( "关闭AI自动识别上下文" );
        e.getPresentation().setDescription("关闭AI自动识别是否需要关联代码和上下文");
      } else {
        e.getPresentation().setIcon( Icons.aiDetect );
        e.getPresentation().setText( "AI自动识别上下文" );
        e.getPresentation().setDescription("AI自动识别是否需要关联代码和上下文");
      }
    }

    /**
     * Does nothing unless active is set. It runs on the background thread and blocks on an AI call
     * asking for a reply such as "是|否". The reply is split on '|': an exact "是" in the first part
     * turns code on and anything else turns it off, and the second part sets continuity the same
     * way. For example, "否|是" gives withCode false and continuous true, while "是" alone leaves
     * continuous unchanged. invokeAndWait applies the toggles on the event thread before the
     * caller builds the prompt.
     */
    public final void analyzeContext( String query ) {
      if ( !active ) return;

      AiProvider provider = AiProvider.create(agent); // 走客户选定的Ai模型
      String prompt = String.format("用户对话内容有没有缺失上下文？\n" +
        "```\n%s\n" +
        "```\n\n" +
        "如果是缺失请判断是否需要补充集合中['源代码','历史对话内容']中哪些信息，请只回答需要哪部分信息，按[]里对应的顺序分别输出'是'或'否'，输出格式为4种情况之一：是|是,是|否,否|是,否|否\n", query );
      long timeStart = System.currentTimeMillis();
      String aiRet = provider.query( prompt );
      logger.info("判断是否需要关联代码和上下文，耗时：" + (System.currentTimeMillis() - timeStart) + "ms，" + aiRet);

      if (StringUtils.isNotBlank( aiRet )) {
        String[] matches = aiRet.split("\\|");
        ApplicationManager.getApplication().invokeAndWait(() -> {
        if (matches.length > 0) owner.setWithCode(matches[0].equals("是"));
        if (matches.length > 1) owner.setContinuous(matches[1].equals("是"));
        });
      }
    }
  }

  /**
   * Sends only when the input is non-empty. It carries the same keystroke as the text area
   * binding.
   */
  final class SendAction extends DumbAwareAction {
    private boolean enabled = false;
    private RichChatWindow owner;
    public SendAction() {
      super("发送", null, Icons.send);
      owner = RichChatWindow.this;
      CustomShortcutSet cs = new CustomShortcutSet(sendKeyStroke);
      this.setShortcutSet(cs);
    }
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      if ( !StringUtil.isEmpty(owner.getInputText()))
        owner.sendMessage();
    }
  }

  /**
   * Clears the previous attachments as soon as it opens. It lists only open editor files whose
   * type passes isCodeExtension and allows multiple selection. The confirm button adds the
   * selection and closes the popup; cancelling leaves attachedFiles empty.
   */
  final class CodeAttachAction extends DumbAwareAction {
    private RichChatWindow owner;
    public CodeAttachAction() {
      super("关联代码", "关联代码", Icons.attachCode);
      owner = RichChatWindow.this;
    }
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      owner.attachedFiles.clear();

      CollectionComboBoxModel openFiles = new CollectionComboBoxModel();
      JList<VirtualFile> list;
      list = new JBList<>( openFiles );

      Iterator iter = Arrays.stream( FileEditorManager.getInstance(owner.project).getOpenFiles()).iterator();
      iter.forEachRemaining( f -> {
          if ( CodeTextUtils.isCodeExtension(((VirtualFile)f).getFileType().getName()))
          openFiles.add( (VirtualFile)f  );
        }
        );

      list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
      list.setCellRenderer( new FileListCellRenderer() );
      // The warning appears on each selection change while more than 8 files are selected; the
      // selection itself is not limited.
      list.addListSelectionListener( e1 -> {
        if (list.getSelectedValuesList().size() > 8)
          JOptionPane.showMessageDialog(null,"关联代码文件不能超过8个，而且是越少越好", "提示", JOptionPane.WARNING_MESSAGE);
      });

      JBScrollPane scrollPane = new JBScrollPane(list);

      JPanel panel = new JPanel();
      panel.setPreferredSize( new Dimension( 500, 300 ) );
      panel.setOpaque(false);
      panel.setVisible(true);
      panel.setLayout(new BoxLayout( panel, BoxLayout.Y_AXIS ));
      panel.setBorder(JBUI.Borders.empty(4, 0));
      // BoxLayout ignores the constraint, so the scroll pane just stacks vertically.
      panel.add( scrollPane, BorderLayout.CENTER );

      // The button reaches the popup through the command-button slot, wrapped by
      // CodeAttachComponent.
      JButton btnComplete = new JButton("确定");
      JPanel bottomPanel = new JPanel( new BorderLayout() );
      bottomPanel.add(btnComplete, BorderLayout.WEST);

      JBPopup  popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, list)
        .setTitle( "选择关联文件" )
        .setFocusable(true)
        .setRequestFocus(true)
        .setResizable(true)
        .setMovable(true)
        .setCancelKeyEnabled(true)
        .setCancelOnClickOutside(true)
        .setCancelOnWindowDeactivation(true)
        .setCommandButton(new CodeAttachComponent( btnComplete))
        .createPopup();


      PointerInfo pointerInfo = MouseInfo.getPointerInfo();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      if ( pointerInfo != null && screenSize != null ) {
        Point mousePoint = pointerInfo.getLocation();
        // The popup is offset 510 px horizontally and 310 px vertically toward the screen centre.
        // For a 1920x1080 screen and the mouse at (1500, 300), the location is (990, 610).
        int x = mousePoint.x > screenSize.width / 2 ? mousePoint.x - 510 : mousePoint.x + 510;
        int y = mousePoint.y > screenSize.height / 2 ? mousePoint.y - 310 : mousePoint.y + 310;
        popup.setLocation( new Point( x, y) );
      }

      btnComplete.addActionListener(ev -> {
        owner.attachedFiles.addAll(list.getSelectedValuesList());
        popup.dispose();
      });

      popup.show( owner.chatPanel );
    }

  }

  /** 关联图片 */
  final class ImageAction extends DumbAwareAction {
    private RichChatWindow owner;
    public ImageAction() {
      super("图片", "插入图片", Icons.image);
      owner = RichChatWindow.this;
    }
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor();
      descriptor.withFileFilter( f -> ( "png".equalsIgnoreCase( f.getExtension() ) ||
        "jpg".equalsIgnoreCase( f.getExtension() ) || "jpeg".equalsIgnoreCase( f.getExtension() ) ));
      FileChooser.chooseFiles( descriptor, owner.project, null, files -> {
        files.stream().map( f -> f.getPath() ).forEach( owner.imagePaths::add );
      } );
    }
  }

}
