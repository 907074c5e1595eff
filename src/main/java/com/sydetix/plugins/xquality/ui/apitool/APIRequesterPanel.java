/*
 * Builds an IDE tool-window panel for composing an HTTP request (host, path, method, headers,
 * query parameters and a JSON body), sending it, and showing the response body, status code and
 * elapsed time. Toolbar actions do not act directly: each publishes its action code on the
 * project's RemovalListener topic, and the panel's own subscriber dispatches on that code to
 * clear, copy, import, show or save the request. loadData fills the editors from a CurlEntity and
 * records it in curlEntity, and getCurrentData copies that entity's uuid, boot and comment into
 * every entity it builds from the screen. reloadData generates a curl command for a PSI method off
 * the UI thread and loads the result back through loadData. Environment choices, whether from the
 * popup or from EnvChangeListener messages, write the chosen environment's host into the host
 * field.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiMethod;
import com.intellij.ui.JBColor;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.components.JBList;
import com.intellij.ui.content.AlertIcon;
import com.intellij.ui.popup.PopupState;
import com.intellij.ui.tabs.TabInfo;
import com.intellij.util.ui.JBUI;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.Icons;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.CurlRequest;
import com.sydetix.plugins.xquality.data.CurlResponse;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.data.HttpEnum;
import com.sydetix.plugins.xquality.data.UrlSplitResult;
import com.sydetix.plugins.xquality.listeners.EnvChangeListener;
import com.sydetix.plugins.xquality.listeners.RemovalListener;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.CurlUtils;
import com.sydetix.plugins.xquality.settings.XAPIConfig;
import com.sydetix.plugins.xquality.settings.XAPIListStorage;
import com.sydetix.plugins.xquality.ui2.ApiToolWindowFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import jdk.jfr.Description;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the request editors, the response area and the state of the last loaded case. The
 * constructor builds all widgets, toolbar actions, the send handler and both message-bus
 * subscriptions itself.
 */
public class APIRequesterPanel extends SimpleToolWindowPanel {
    /**
     * Shared by every instance. info and infoThrowable record progress and failures, and showInfo
     * reports the outcome of saves and copies.
     */
    static final NotificationLogger LOG = new NotificationLogger(APIRequesterPanel.class);
    /**
     * Project whose message bus carries the toolbar codes and environment changes, and which every
     * dialog and editor here is created for.
     */
    final Project project;
    /**
     * Holds the host field, path field, method box, environment slot and send button.
     * getCurrentData reads it, and loadData and the environment handlers write it.
     */
    APIRequesterHeaderPanel headerPanel;
    /**
     * Holds the header, parameter and body editors, the example field read by reloadData, and the
     * status label that the send handlers colour.
     */
    private RequestParamsPanel bodyPanel;
    /**
     * Editor that shows the response body or error text, with its file type chosen from the
     * response's Content-Type.
     */
    @Description("响应体类型")
    CellEditorPanel responsePanel;
    /**
     * Shows the request's cost in milliseconds, e.g. "153ms". clearAll and the curl-detail action
     * empty it.
     */
    @Description("请求结果文本")
    final JLabel resultLabel = new JLabel();
    @Description("是否需要选择响应体的类型")
    private boolean selectResponseType;
    /**
     * PSI method the current case was generated for. loadData or reloadData's lookup sets it, and
     * the refresh action clears it. It stays null until one of them runs.
     */
    PsiMethod method;
    /**
     * Entity last passed to loadData, or null after clearAll. Its uuid, boot and comment are
     * carried into entities built from the screen and into saves, and the save dialog can update
     * its boot and comment.
     */
    CurlEntity curlEntity;
    /**
     * Together with methodName, reloadData uses it to find the PSI method while method is null. In
     * this class both are set only through their private setters.
     */
    String className;
    String methodName;
    /**
     * Source tag checked by the save handler. When it equals the import action's English name, a
     * save only adds a tree node and skips persistent storage. In this class only the import
     * handler and setLoadFrom assign it, and clearAll leaves it as it is.
     */
    @Description("从哪里load的数据")
    public String loadFrom;
    /**
     * Toolbar action that runs reloadData. It is rebuilt whenever a toolbar is built, and loadData
     * enables it once a method is known.
     */
    private CustomMenuAction regenerateAction;
    /**
     * Each pattern is matched with find, so the media type may sit anywhere in a Content-Type
     * value, case ignored. For example, "Application/JSON; charset=utf-8" matches this pattern.
     */
    private static final Pattern JSON_PATTERN = Pattern.compile("application/json", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_PATTERN = Pattern.compile("text/html", Pattern.CASE_INSENSITIVE);
    private static final Pattern XML_PATTERN = Pattern.compile("text/xml", Pattern.CASE_INSENSITIVE);

    /**
     * Private, so code outside this class reaches loadFrom only through the public field.
     */
    private void setLoadFrom(final String loadFrom) {
        this.loadFrom = loadFrom;
    }

    /**
     * Lays out the header above a splitter whose first half edits the request and whose second
     * half shows the response. It then builds the toolbar, environment button and send handler,
     * and registers the EnvChangeListener and RemovalListener subscriptions on the project's bus.
     */
    public APIRequesterPanel(Project project) {
        super(true, true);
        this.project = project;

        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        headerPanel = new APIRequesterHeaderPanel(project);
        mainPanel.add(headerPanel.mainPanel, BorderLayout.NORTH);

        // true stacks the two halves vertically, 0.5 starts them at equal size, and the class name
        // of java.awt.Window serves as the key under which the proportion is stored.
        JBSplitter mainVerticalSplitter = new JBSplitter(true, Window.class.getName(), 0.5f);
        bodyPanel = new RequestParamsPanel(project);
        mainVerticalSplitter.setFirstComponent(bodyPanel);

        JPanel rightHalf = new JPanel(new BorderLayout(0, 0));
        rightHalf.setPreferredSize(new Dimension(850, 420));
        // Draws a 3-pixel line on the left edge only; the arguments are top, left, bottom, right =
        // 0, 3, 0, 0.
        rightHalf.setBorder(JBUI.Borders.customLine(Colors.BORDER_COLOR, 0, 3, 0, 0));
        // The constructor's editor. createRespondPanel would replace it with another instance.
        responsePanel = new CellEditorPanel(project);
        rightHalf.add(responsePanel, BorderLayout.CENTER);

        JPanel responseControlsPanel = new JPanel(new BorderLayout(0, 0));
        CustomMenuAction editResponseAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_RESPONSE_DIALOG);
        // Opens the response text in a dialog with the editor's current file type, so a JSON
        // response keeps JSON highlighting there.
        editResponseAction.handler = event -> new EditDialog(project, "Edit Response Dialog", responsePanel.getFileType(), responsePanel.getText()).show();
        DefaultActionGroup editResponseActionGroup = new DefaultActionGroup();
        editResponseActionGroup.add(editResponseAction);
        // The cast to ActionToolbarImpl exposes setReservePlaceAutoPopupIcon. Turning it off stops
        // the one-button toolbar from keeping room for an overflow arrow.
        ActionToolbarImpl toolbarComponent = (ActionToolbarImpl) ActionManager.getInstance().createActionToolbar("编辑", editResponseActionGroup, true).getComponent();
        toolbarComponent.setReservePlaceAutoPopupIcon(false);
        // Actions in this small toolbar take their data context from the response editor rather
        // than from the whole panel.
        toolbarComponent.setTargetComponent(responsePanel);
        // The elapsed-time label sits on the left of the controls row and the edit button on the
        // right.
        responseControlsPanel.add(resultLabel, BorderLayout.WEST);
        responseControlsPanel.add(toolbarComponent, BorderLayout.EAST);
        rightHalf.add(responseControlsPanel, BorderLayout.SOUTH);

        mainVerticalSplitter.setSecondComponent(rightHalf);
        mainPanel.add(mainVerticalSplitter, BorderLayout.CENTER);

        DefaultActionGroup group = new DefaultActionGroup();
        // method has not been assigned yet during construction, so this first branch runs and the
        // action keeps CustomMenuAction's default enabled state. loadData enables it once a method
        // is loaded.
        if (method == null) {
            regenerateAction = new CustomMenuAction("AI重新生成Curl", "", Icons.aiDetectOn);
        } else {
            regenerateAction = new CustomMenuAction("AI重新生成" + method.getName() + "Curl", "", Icons.aiDetectOn);
            regenerateAction.enabled = true;
        }
        // Regeneration calls reloadData directly instead of going through the message bus like the
        // other actions.
        regenerateAction.handler = event -> reloadData();

        // ✨ 清空数据
        CustomMenuAction refreshAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_REFRESH);
        // syncPublisher delivers the code to every subscriber before it returns, so clearAll has
        // already run when method is dropped and regeneration is disabled.
        refreshAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_REFRESH.getCode());
            method = null;
            regenerateAction.enabled = false;
        };
        group.add(refreshAction);
        // ✨ 复制真实链接
        CustomMenuAction normalCopyAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_NORMAL_COPY);
        // This action only publishes its code, and the RemovalListener subscriber at the end of
        // this constructor does the work. Every panel subscribed on this project's bus receives
        // the same code and reacts to it.
        normalCopyAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_NORMAL_COPY.getCode());
        group.add(normalCopyAction);
        // ✨ 复制havok链接
        CustomMenuAction havokCopyAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_HAVOK_COPY);
        havokCopyAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_HAVOK_COPY.getCode());
        group.add(havokCopyAction);
        // ✨ 显示curl命令
        CustomMenuAction showCurlDetailAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_SHOW_DETAIL);
        showCurlDetailAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_SHOW_DETAIL.getCode());
        group.add(showCurlDetailAction);
        // ✨ 导入curl命令
        CustomMenuAction importCurlAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_IMPORT);
        // Import opens its dialog from the subscriber, so the dialog appears once for each
        // subscribed panel.
        importCurlAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_IMPORT.getCode());
        };
        group.add(importCurlAction);
        // ✨ 保存curl
        CustomMenuAction exportCurlAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_SAVE);
        exportCurlAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_SAVE.getCode());
        };
        group.add(exportCurlAction);

        group.add(regenerateAction);
        // The regenerate action is added last, so it sits at the right end of the toolbar after
        // the six bus-driven actions.
        ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("toolbar", group, true);
        // Actions take their data context from this panel.
        actionToolbar.setTargetComponent(this);
        setToolbar(actionToolbar.getComponent());
        // Called once here. A second call would add each HTTP method to the box again.
        fillMethodTypes();

        // Prefills the host from the selected environment. An empty selection or an unknown
        // environment name leaves the field as the header panel built it.
        XAPIConfig instance = XAPIConfig.getInstance();
        if (StringUtils.isNotEmpty(instance.getSelectedEnv())) {
            EnvState env = instance.getEnv(instance.getSelectedEnv());
            if (env != null) {
                headerPanel.hostField.setText(env.getHost());
            }
        }
        headerPanel.envPanel.setLayout(new BorderLayout(0, 0));
        // The chooser button fills envPanel, which gets a BorderLayout first so the button takes
        // the whole slot.
        ActionButton innerButton = ActionUtils.createActionButton(new EnvSelectAction("选择环境", "", AllIcons.Actions.InSelection));
        innerButton.setEnabled(true);
        headerPanel.envPanel.add(innerButton);

        // getCurrentData fails on an empty host or path, or on a body that is not JSON. The
        // message then appears as a popup and nothing is sent.
        headerPanel.sendButton.addActionListener(event -> {
            CurlEntity currentData;
            try {
                currentData = getCurrentData();
            } catch (Exception e) {
                showPopupMessage(e.getMessage());
                e.printStackTrace();
                return;
            }
            CurlRequest curlRequest = new CurlRequest();
            curlRequest.setCurlEntity(currentData);
            // Index and count are both 1, marking this as a lone request rather than one row of a
            // batch.
            curlRequest.setRowIndex(1);
            curlRequest.setRowCount(1);
            // The single future is wrapped in a list so that the waiting loop below can handle one
            // or many futures alike.
            List<CompletableFuture<CurlResponse>> completableFutures = List.of(CurlUtils.sendCurlRequest(curlRequest));
            // The answer is awaited on a pooled thread and shown on the UI thread, so a slow server
            // does not freeze the IDE.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // The loop runs on the pooled thread, and the future is awaited there.
                for (CompletableFuture<CurlResponse> future : completableFutures) {
                    try {
                        // A null response is logged and skipped, which leaves the previous result
                        // on screen.
                        CurlResponse ret = future.get();
                        if (ret == null) {
                            System.out.println("[doAfterSendHttp]accept coming, but response is null");
                            continue;
                        }
                        System.out.println("[doAfterSendHttp]accept coming normal");
                        // Swing widgets are changed only inside invokeLater, on the UI thread,
                        // after the answer has arrived.
                        ApplicationManager.getApplication().invokeLater(() -> {
                            // An empty error message means the body is shown with a file type
                            // taken from the Content-Type. Otherwise the error text is shown as
                            // plain text.
                            if (StringUtils.isEmpty(ret.getErrorMsg())) {
                                // The checks run JSON first, then HTML, then XML, and the first
                                // match wins. A null or unmatched Content-Type stays plain text.
                                String responseType = ret.getContentType();
                                FileType fileType = ResponseFileType.PLAIN_TEXT;
                                if (responseType != null) {
                                    if (JSON_PATTERN.matcher(responseType).find()) {
                                        fileType = ResponseFileType.JSON;
                                    } else if (HTML_PATTERN.matcher(responseType).find()) {
                                        fileType = ResponseFileType.HTML;
                                    } else if (XML_PATTERN.matcher(responseType).find()) {
                                        fileType = ResponseFileType.XML;
                                    }
                                }
                                responsePanel.setContent(ret.getResponseBody(), fileType);
                            } else {
                                responsePanel.setContent(ret.getErrorMsg(), ResponseFileType.PLAIN_TEXT);
                            }
                            // A missing status code becomes 0 and is coloured red like any code
                            // outside 200–399. For example, 204 is green, 302 is yellow, and 404
                            // and 0 are red.
                            int code = Optional.ofNullable(ret.getCode()).orElse(0);
                            bodyPanel.statusLabel.setText(MessageFormat.format("STATUS: {0}", code));
                            if (code >= 200 && code < 300) {
                                bodyPanel.statusLabel.setForeground(JBColor.GREEN);
                            } else if (code >= 300 && code < 400) {
                                bodyPanel.statusLabel.setForeground(JBColor.YELLOW);
                            } else {
                                bodyPanel.statusLabel.setForeground(JBColor.RED);
                            }
                            // The elapsed time reported by the response is shown with a "ms"
                            // suffix, e.g. 153 becomes "153ms".
                            resultLabel.setText(ret.getCostTime() + "ms");
                        });

                    } catch (ExecutionException e) {
                        // A failed future is printed and the loop moves on, so the panel keeps its
                        // previous response and status.
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        // An interrupt surfaces as a RuntimeException on the pooled thread and
                        // ends the loop before later futures are read.
                        throw new RuntimeException(e);
                    }
                }

                System.out.println("[doAfterSendHttp]HTTP calls completed.");
            });
        });
        // The header and splitter become the tool window's content, beneath the toolbar set above.
        setContent(mainPanel);
        // subscribe to env changes
        project.getMessageBus().connect().subscribe(EnvChangeListener.topic, new EnvChangeListener() {
            @Override
            public void onEnvChange(String env) {
                System.out.println("[setEnv]" + env);
                // Any EnvChangeListener message on this project, including the one the environment
                // popup sends, replaces the host field with that environment's host. An unknown
                // name changes nothing.
                EnvState envState = XAPIConfig.getInstance().getEnv(env);
                if (envState != null) {
                    headerPanel.hostField.setText(envState.getHost());
                }
            }
        });

        // Handles the codes published by the toolbar actions. If ActionTypeEnum cannot resolve a
        // code, requireNonNull throws a NullPointerException in the publisher's call. Enum values
        // without a case here are ignored.
        project.getMessageBus().connect().subscribe(RemovalListener.topic, new RemovalListener() {
            @Override
            public void onRemoved(String item) {
                ActionTypeEnum typeEnum = ActionTypeEnum.getActionTypeEnum(item);
                switch (Objects.requireNonNull(typeEnum)) {
                    case XAPI_REQUEST_REFRESH: {
                        clearAll();
                        break;
                    }
                    case XAPI_REQUEST_NORMAL_COPY: {
                        String currentDataStr;
                        try {
                            // The curl text follows the verbose setting read in getCurrentDataStr.
                            // A build failure is shown as a popup and the clipboard is left
                            // unchanged.
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        // convertLineSeparators turns CR and CRLF into LF, so the copied command
                        // has the same line breaks on every platform.
                        String replaced = StringUtil.convertLineSeparators(currentDataStr);
                        StringSelection stringSelection = new StringSelection(replaced);
                        CopyPasteManager.getInstance().setContents(stringSelection);
                        LOG.showInfo("复制成功");
                        showPopupMessage("复制成功");
                        break;
                    }
                    case XAPI_REQUEST_HAVOK_COPY: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        // This check and the rewrite use the CurlUtils of the code package, not
                        // the imported services one. A command that is not a gateway URL gets a
                        // popup, and nothing is copied.
                        if (!com.sydetix.plugins.xquality.code.CurlUtils.isGatewayUrl(currentDataStr)) {
                            showPopupMessage("当前环境不支持复制havok命令, 请切换到logan环境");
                            break;
                        }
                        // The rewritten command, not the original, goes through the same
                        // line-separator conversion and onto the clipboard.
                        String havokUrl = com.sydetix.plugins.xquality.code.CurlUtils.rewriteGatewayUrl(currentDataStr);
                        String replaced = StringUtil.convertLineSeparators(havokUrl);
                        StringSelection stringSelection = new StringSelection(replaced);
                        CopyPasteManager.getInstance().setContents(stringSelection);
                        showPopupMessage("复制成功");
                        break;
                    }
                    case XAPI_REQUEST_IMPORT: {
                        // The dialog starts empty as plain text. Its submit handler receives
                        // whatever text the user confirms.
                        EditDialog editDialog = new EditDialog(project, "输入Curl命令", PlainTextFileType.INSTANCE, "");
                        editDialog.submitHandler = curlCommand -> {
                            // Empty input does nothing, so cancelling or submitting a blank dialog
                            // leaves the panel unchanged.
                            if (StringUtils.isNotEmpty(curlCommand)) {
                                LOG.info("import, curlString:" + curlCommand);
                                // The parsed entity still holds the full URL. The split below
                                // moves the host out of it before loading.
                                CurlEntity curlEntity = CurlUtils.parseCurl(curlCommand);
                                // 先切分url
                                UrlSplitResult data = null;
                                try {
                                    // The host part is split off using the configured
                                    // environments, and the entity keeps only the path. If an
                                    // environment matched, it becomes the selected one and the
                                    // listeners (this panel's host field among them) are told.
                                    // Otherwise the host taken from the command goes straight
                                    // into the host field. A splitting error is logged and
                                    // rethrown, so nothing is loaded.
                                    data = CurlUtils.splitUrlByEnv(curlEntity);
                                    // A null split result keeps the parsed URL whole in the path
                                    // field, and the host field is left alone.
                                    if (data != null) {
                                        // 更新entity的url
                                        curlEntity.setUrl(data.getPath());
                                        if (StringUtils.isNotEmpty(data.getMatchedEnvName())) {
                                            // 设置当前环境为匹配到的环境
                                            XAPIConfig.getInstance().setSelectedEnv(data.getMatchedEnvName());
                                            // Publishing after setSelectedEnv lets this panel's
                                            // own EnvChangeListener read the new selection and set
                                            // the host.
                                            project.getMessageBus().syncPublisher(EnvChangeListener.topic).onEnvChange(data.getMatchedEnvName());
                                        } else {
                                            // Without a matching environment, the command's own
                                            // host goes straight into the field, so sending
                                            // reaches the same server.
                                            headerPanel.hostField.setText(data.getHost());
                                        }
                                    }
                                } catch (Exception e) {
                                    LOG.infoThrowable("import, 切分url报错[" + curlEntity.getUrl() + "]", e);
                                    // Rethrowing skips the lines below, so neither loadFrom nor
                                    // the editors change when splitting fails.
                                    throw new RuntimeException(e);
                                }
                                // 加载数据
                                loadFrom = ActionTypeEnum.XAPI_REQUEST_IMPORT.getNameEn();
                                // loadFrom was set just above, and loadData leaves it untouched,
                                // so the next save treats this case as imported. Passing the held
                                // method keeps regeneration tied to the method loaded before.
                                loadData(curlEntity, method);
                            }
                        };
                        editDialog.show();
                        break;
                    }
                    case XAPI_REQUEST_SHOW_DETAIL: {
                        String currentDataStr;
                        try {
                            // Builds the text the user would copy. When building fails, the detail
                            // dialog does not open.
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            LOG.infoThrowable("import, getCurrentDataStr为空", e);
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        // The response area and time label are emptied before the dialog opens, so
                        // an old response is not read as belonging to the shown command.
                        responsePanel.setText("");
                        resultLabel.setText("");
                        EditDialog detailDialog = new EditDialog(project, "当前数据对应的Curl命令", PlainTextFileType.INSTANCE, currentDataStr, "showApiCurlDetail");
                        // The detail dialog only displays text. Its submit handler does nothing.
                        detailDialog.submitHandler = s -> {
                        };
                        detailDialog.show();
                        break;
                    }
                    case XAPI_REQUEST_SAVE: {
                        CurlEntity currentData;
                        try {
                            // The entity is rebuilt from the screen, so unsaved edits are what
                            // gets saved. On error only the popup appears, without a stack trace.
                            currentData = getCurrentData();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            break;
                        }

                        // These default to empty strings. With a loaded entity they take its
                        // comment, boot and uuid, any of which may be null.
                        String currentComment = "";
                        String currentBootName = "";
                        String currentUuid = "";
                        if (null != curlEntity) {
                            currentComment = curlEntity.getComment();
                            currentBootName = curlEntity.getBoot();
                            currentUuid = curlEntity.getUuid();
                            System.out.println("currentComment:" + currentComment + ", currentBootName:" + currentBootName
                                    + ", currentUuid:" + currentUuid + ", loadFrom:" + loadFrom);
                        }
                        try {
                            // splitUrl uses the boot name to cut the full URL and fill uri. Any
                            // failure is rethrown, and the save dialog does not open.
                            UrlSplitResult data = CurlUtils.splitUrl(currentData.getUrl(), currentBootName);
                            if (data != null) {
                                // 更新entity的uri
                                currentData.setUri(data.getPath());
                            }

                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // The dialog is prefilled with the loaded case's comment and boot, both
                        // empty for a case that was never loaded.
                        SaveDialog saveDialog = new SaveDialog(project, "保存确认", currentComment, currentBootName);
                        CurlEntity entity = currentData;
                        final String finalBootName = currentBootName;
                        final String finalComment = currentComment;
                        final String finalUuid = currentUuid;
                        // The dialog returns "caseName|bootName", split on "|". split drops
                        // trailing empty pieces, so "Login|" yields one piece and is refused.
                        // "|svc-a" yields an empty case name with boot svc-a, and "a|b|c" yields
                        // three pieces and is refused.
                        saveDialog.confirmHandler = arg -> {
                            String[] split = arg.split("\\|");
                            if (split.length != 2) {
                                System.out.println(arg);
                                LOG.showInfo("保存失败");
                            } else {
                                String caseName = split[0];
                                String bootName = split[1];
                                System.out.println("caseName:" + caseName + ", bootName:" + bootName);
                                // 如果修改了bootName，那么需要替换url中的bootName
                                if (StringUtils.isNotEmpty(finalBootName) && StringUtils.isNotEmpty(entity.getUrl())) {
                                    // replace changes every occurrence. With old boot svc-a and
                                    // new boot svc-b, URL host/svc-a/list becomes host/svc-b/list.
                                    // An unchanged boot leaves the URL as it was, and an empty old
                                    // boot skips the step.
                                    entity.setUrl(entity.getUrl().replace(finalBootName, bootName));
                                }
                                // 如果newCurlEntity的bootName和curlEntity的不一样，需要更新bootName
                                if (!StringUtils.equals(finalBootName, bootName)) {
                                    // The loaded entity is updated too, so a later save from the
                                    // same screen starts from the new boot and comment.
                                    if (curlEntity != null) {
                                        curlEntity.setBoot(bootName);
                                    }
                                    entity.setBoot(bootName);
                                }
                                // 如果newCurlEntity的comment和curlEntity的不一样，需要更新comment
                                if (!StringUtils.equals(finalComment, caseName)) {
                                    if (curlEntity != null) {
                                        curlEntity.setComment(caseName);
                                    }
                                    entity.setComment(caseName);
                                }
                                // The uuid comes from the loaded entity, or is empty when nothing
                                // was loaded, so a saved case keeps its identity across edits.
                                entity.setUuid(finalUuid);
                                // The stored command text is rebuilt after the URL, boot and
                                // comment changes so that it matches them.
                                entity.setCurlCommandStr(CurlUtils.toCurlString(entity, false));
                                // 导入的数据只加入树，其余的还要持久化保存
                                boolean isImport = ActionTypeEnum.XAPI_REQUEST_IMPORT.getNameEn().equals(loadFrom);
                                // Tree changes are queued for the UI thread, while storage below
                                // is written at once, so the case is persisted before its node
                                // appears.
                                ApplicationManager.getApplication().invokeLater(() -> {
                                    // The cast expects the X-API content to be an ApiListPanel.
                                    // When the lookup yields null, the tree is left alone but
                                    // storage is still written.
                                    ApiListPanel contentComponent = (ApiListPanel) ApiToolWindowFactory.findContentComponent(project, "X-API");
                                    if (contentComponent != null) {
                                        APIListPanel listPanel = contentComponent.listPanel;
                                        if (isImport) {
                                            APINodeData data = new APINodeData(entity, null);
                                            // Imported entries become a node marked with save
                                            // status 1 and are added with both extra arguments
                                            // null. They never reach XAPIListStorage.
                                            data.setSaveStatus(1);
                                            APINode apiNode = new APINode(data);
                                            listPanel.tree.addNode(apiNode, null, null);
                                        } else {
                                            // Other entries go through addEntity, and the storage
                                            // call below persists them.
                                            listPanel.tree.addEntity(entity);
                                        }
                                    }
                                });
                                if (!isImport) {
                                    XAPIListStorage.getInstance().save(entity);
                                }
                                // Reported after the storage write, which runs synchronously,
                                // while the tree update may still be pending.
                                LOG.showInfo("保存成功");
                            }
                        };
                        saveDialog.show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds the same layout, toolbar, send handler and subscriptions as the constructor, with two
     * differences. The send handler waits for the response on the thread that delivers the button
     * event and updates widgets there directly. On import, a matched environment is stored as
     * selected but not announced, so the host field keeps its text.
     */
    private void buildUi() {
        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        headerPanel = new APIRequesterHeaderPanel(project);
        mainPanel.add(headerPanel.mainPanel, BorderLayout.NORTH);

        JBSplitter mainVerticalSplitter = new JBSplitter(true, Window.class.getName(), 0.5f);
        bodyPanel = new RequestParamsPanel(project);
        mainVerticalSplitter.setFirstComponent(bodyPanel);

        JPanel rightHalf = new JPanel(new BorderLayout(0, 0));
        rightHalf.setPreferredSize(new Dimension(850, 420));
        rightHalf.setBorder(JBUI.Borders.customLine(Colors.BORDER_COLOR, 0, 3, 0, 0));
        responsePanel = new CellEditorPanel(project);
        rightHalf.add(responsePanel, BorderLayout.CENTER);

        JPanel responseControlsPanel = new JPanel(new BorderLayout(0, 0));
        CustomMenuAction editResponseAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_RESPONSE_DIALOG);
        // Same response dialog as the constructor's, bound to the responsePanel created a few
        // lines above.
        editResponseAction.handler = event -> new EditDialog(project, "Edit Response Dialog", responsePanel.getFileType(), responsePanel.getText()).show();
        DefaultActionGroup editResponseActionGroup = new DefaultActionGroup();
        editResponseActionGroup.add(editResponseAction);
        ActionToolbarImpl toolbarComponent = (ActionToolbarImpl) ActionManager.getInstance().createActionToolbar("编辑", editResponseActionGroup, true).getComponent();
        toolbarComponent.setReservePlaceAutoPopupIcon(false);
        toolbarComponent.setTargetComponent(responsePanel);
        responseControlsPanel.add(resultLabel, BorderLayout.WEST);
        responseControlsPanel.add(toolbarComponent, BorderLayout.EAST);
        rightHalf.add(responseControlsPanel, BorderLayout.SOUTH);

        mainVerticalSplitter.setSecondComponent(rightHalf);
        mainPanel.add(mainVerticalSplitter, BorderLayout.CENTER);

        DefaultActionGroup group = new DefaultActionGroup();
        if (method == null) {
            regenerateAction = new CustomMenuAction("AI重新生成Curl", "", Icons.aiDetectOn);
        } else {
            regenerateAction = new CustomMenuAction("AI重新生成" + method.getName() + "Curl", "", Icons.aiDetectOn);
            regenerateAction.enabled = true;
        }
        regenerateAction.handler = event -> reloadData();

        // ✨ 清空数据
        CustomMenuAction refreshAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_REFRESH);
        refreshAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_REFRESH.getCode());
            method = null;
            regenerateAction.enabled = false;
        };
        group.add(refreshAction);
        // ✨ 复制真实链接
        CustomMenuAction normalCopyAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_NORMAL_COPY);
        normalCopyAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_NORMAL_COPY.getCode());
        group.add(normalCopyAction);
        // ✨ 复制havok链接
        CustomMenuAction havokCopyAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_HAVOK_COPY);
        havokCopyAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_HAVOK_COPY.getCode());
        group.add(havokCopyAction);
        // ✨ 显示curl命令
        CustomMenuAction showCurlDetailAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_SHOW_DETAIL);
        showCurlDetailAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_SHOW_DETAIL.getCode());
        group.add(showCurlDetailAction);
        // ✨ 导入curl命令
        CustomMenuAction importCurlAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_IMPORT);
        importCurlAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_IMPORT.getCode());
        };
        group.add(importCurlAction);
        // ✨ 保存curl
        CustomMenuAction exportCurlAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_SAVE);
        exportCurlAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_SAVE.getCode());
        };
        group.add(exportCurlAction);

        group.add(regenerateAction);
        ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("toolbar", group, true);
        actionToolbar.setTargetComponent(this);
        setToolbar(actionToolbar.getComponent());
        fillMethodTypes();

        XAPIConfig instance = XAPIConfig.getInstance();
        if (StringUtils.isNotEmpty(instance.getSelectedEnv())) {
            EnvState env = instance.getEnv(instance.getSelectedEnv());
            if (env != null) {
                headerPanel.hostField.setText(env.getHost());
            }
        }
        headerPanel.envPanel.setLayout(new BorderLayout(0, 0));
        ActionButton innerButton = ActionUtils.createActionButton(new EnvSelectAction("选择环境", "", AllIcons.Actions.InSelection));
        innerButton.setEnabled(true);
        headerPanel.envPanel.add(innerButton);

        // Same validation and single-row request as the constructor's handler, but without a
        // pooled thread.
        headerPanel.sendButton.addActionListener(event -> {
            CurlEntity currentData;
            try {
                currentData = getCurrentData();
            } catch (Exception e) {
                showPopupMessage(e.getMessage());
                e.printStackTrace();
                return;
            }
            CurlRequest curlRequest = new CurlRequest();
            curlRequest.setCurlEntity(currentData);
            curlRequest.setRowIndex(1);
            curlRequest.setRowCount(1);
            List<CompletableFuture<CurlResponse>> completableFutures = List.of(CurlUtils.sendCurlRequest(curlRequest));
            // future.get waits here on the thread that delivers the button's action event, and the
            // widgets below are set on that same thread without invokeLater.
            for (CompletableFuture<CurlResponse> future : completableFutures) {
                try {
                    CurlResponse ret = future.get();
                    if (ret == null) {
                        System.out.println("[doAfterSendHttp]accept coming, but response is null");
                        continue;
                    }
                    System.out.println("[doAfterSendHttp]accept coming normal");
                    if (StringUtils.isEmpty(ret.getErrorMsg())) {
                        String responseType = ret.getContentType();
                        FileType fileType = ResponseFileType.PLAIN_TEXT;
                        if (responseType != null) {
                            if (JSON_PATTERN.matcher(responseType).find()) {
                                fileType = ResponseFileType.JSON;
                            } else if (HTML_PATTERN.matcher(responseType).find()) {
                                fileType = ResponseFileType.HTML;
                            } else if (XML_PATTERN.matcher(responseType).find()) {
                                fileType = ResponseFileType.XML;
                            }
                        }
                        responsePanel.setContent(ret.getResponseBody(), fileType);
                    } else {
                        responsePanel.setContent(ret.getErrorMsg(), ResponseFileType.PLAIN_TEXT);
                    }
                    int code = Optional.ofNullable(ret.getCode()).orElse(0);
                    bodyPanel.statusLabel.setText(MessageFormat.format("STATUS: {0}", code));
                    if (code >= 200 && code < 300) {
                        bodyPanel.statusLabel.setForeground(JBColor.GREEN);
                    } else if (code >= 300 && code < 400) {
                        bodyPanel.statusLabel.setForeground(JBColor.YELLOW);
                    } else {
                        bodyPanel.statusLabel.setForeground(JBColor.RED);
                    }
                    resultLabel.setText(ret.getCostTime() + "ms");

                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            System.out.println("[doAfterSendHttp]HTTP calls completed.");
        });
        // Replaces the panel content with the newly built layout.
        setContent(mainPanel);
        // subscribe to env changes
        project.getMessageBus().connect().subscribe(EnvChangeListener.topic, new EnvChangeListener() {
            // Same host refresh as the constructor's subscription. Each registration adds another
            // receiver on the project bus.
            @Override
            public void onEnvChange(String env) {
                System.out.println("[setEnv]" + env);
                EnvState envState = XAPIConfig.getInstance().getEnv(env);
                if (envState != null) {
                    headerPanel.hostField.setText(envState.getHost());
                }
            }
        });

        // Same dispatch as the constructor's subscriber. Registering it too makes each toolbar
        // code handled twice by this panel.
        project.getMessageBus().connect().subscribe(RemovalListener.topic, new RemovalListener() {
            @Override
            public void onRemoved(String item) {
                ActionTypeEnum typeEnum = ActionTypeEnum.getActionTypeEnum(item);
                switch (Objects.requireNonNull(typeEnum)) {
                    case XAPI_REQUEST_REFRESH: {
                        clearAll();
                        break;
                    }
                    case XAPI_REQUEST_NORMAL_COPY: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        String replaced = StringUtil.convertLineSeparators(currentDataStr);
                        StringSelection stringSelection = new StringSelection(replaced);
                        CopyPasteManager.getInstance().setContents(stringSelection);
                        LOG.showInfo("复制成功");
                        showPopupMessage("复制成功");
                        break;
                    }
                    case XAPI_REQUEST_HAVOK_COPY: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        if (!com.sydetix.plugins.xquality.code.CurlUtils.isGatewayUrl(currentDataStr)) {
                            showPopupMessage("当前环境不支持复制havok命令, 请切换到logan环境");
                            break;
                        }
                        String havokUrl = com.sydetix.plugins.xquality.code.CurlUtils.rewriteGatewayUrl(currentDataStr);
                        String replaced = StringUtil.convertLineSeparators(havokUrl);
                        StringSelection stringSelection = new StringSelection(replaced);
                        CopyPasteManager.getInstance().setContents(stringSelection);
                        showPopupMessage("复制成功");
                        break;
                    }
                    case XAPI_REQUEST_IMPORT: {
                        EditDialog editDialog = new EditDialog(project, "输入Curl命令", PlainTextFileType.INSTANCE, "");
                        editDialog.submitHandler = curlCommand -> {
                            if (StringUtils.isNotEmpty(curlCommand)) {
                                LOG.info("import, curlString:" + curlCommand);
                                CurlEntity curlEntity = CurlUtils.parseCurl(curlCommand);
                                // 先切分url
                                UrlSplitResult data = null;
                                try {
                                    data = CurlUtils.splitUrlByEnv(curlEntity);
                                    if (data != null) {
                                        // 更新entity的url
                                        curlEntity.setUrl(data.getPath());
                                        // Only the configuration's selection changes here. No
                                        // EnvChangeListener message is published, so the host
                                        // field keeps whatever it held.
                                        if (StringUtils.isNotEmpty(data.getMatchedEnvName())) {
                                            // 设置当前环境为匹配到的环境
                                            XAPIConfig.getInstance().setSelectedEnv(data.getMatchedEnvName());
                                        } else {
                                            // The host taken from the command is still written
                                            // directly when no environment matched.
                                            headerPanel.hostField.setText(data.getHost());
                                        }
                                    }
                                } catch (Exception e) {
                                    LOG.infoThrowable("import, 切分url报错[" + curlEntity.getUrl() + "]", e);
                                    throw new RuntimeException(e);
                                }
                                // 加载数据
                                loadFrom = ActionTypeEnum.XAPI_REQUEST_IMPORT.getNameEn();
                                // loadFrom is set just before, so a following save from this panel
                                // counts as an import.
                                loadData(curlEntity, method);
                            }
                        };
                        editDialog.show();
                        break;
                    }
                    case XAPI_REQUEST_SHOW_DETAIL: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            LOG.infoThrowable("import, getCurrentDataStr为空", e);
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        responsePanel.setText("");
                        resultLabel.setText("");
                        EditDialog detailDialog = new EditDialog(project, "当前数据对应的Curl命令", PlainTextFileType.INSTANCE, currentDataStr, "showApiCurlDetail");
                        detailDialog.submitHandler = s -> {
                        };
                        detailDialog.show();
                        break;
                    }
                    // Rebuilds the entity and confirms through a dialog exactly as the
                    // constructor's save case does.
                    case XAPI_REQUEST_SAVE: {
                        CurlEntity currentData;
                        try {
                            currentData = getCurrentData();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            break;
                        }

                        String currentComment = "";
                        String currentBootName = "";
                        String currentUuid = "";
                        if (null != curlEntity) {
                            currentComment = curlEntity.getComment();
                            currentBootName = curlEntity.getBoot();
                            currentUuid = curlEntity.getUuid();
                            System.out.println("currentComment:" + currentComment + ", currentBootName:" + currentBootName
                                    + ", currentUuid:" + currentUuid + ", loadFrom:" + loadFrom);
                        }
                        try {
                            UrlSplitResult data = CurlUtils.splitUrl(currentData.getUrl(), currentBootName);
                            if (data != null) {
                                // 更新entity的uri
                                currentData.setUri(data.getPath());
                            }

                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        SaveDialog saveDialog = new SaveDialog(project, "保存确认", currentComment, currentBootName);
                        CurlEntity entity = currentData;
                        final String finalBootName = currentBootName;
                        final String finalComment = currentComment;
                        final String finalUuid = currentUuid;
                        // Same "caseName|bootName" parsing, boot replacement and
                        // import-versus-storage choice as the constructor's handler.
                        saveDialog.confirmHandler = arg -> {
                            String[] split = arg.split("\\|");
                            if (split.length != 2) {
                                System.out.println(arg);
                                LOG.showInfo("保存失败");
                            } else {
                                String caseName = split[0];
                                String bootName = split[1];
                                System.out.println("caseName:" + caseName + ", bootName:" + bootName);
                                // 如果修改了bootName，那么需要替换url中的bootName
                                if (StringUtils.isNotEmpty(finalBootName) && StringUtils.isNotEmpty(entity.getUrl())) {
                                    entity.setUrl(entity.getUrl().replace(finalBootName, bootName));
                                }
                                // 如果newCurlEntity的bootName和curlEntity的不一样，需要更新bootName
                                if (!StringUtils.equals(finalBootName, bootName)) {
                                    if (curlEntity != null) {
                                        curlEntity.setBoot(bootName);
                                    }
                                    entity.setBoot(bootName);
                                }
                                // 如果newCurlEntity的comment和curlEntity的不一样，需要更新comment
                                if (!StringUtils.equals(finalComment, caseName)) {
                                    if (curlEntity != null) {
                                        curlEntity.setComment(caseName);
                                    }
                                    entity.setComment(caseName);
                                }
                                entity.setUuid(finalUuid);
                                entity.setCurlCommandStr(CurlUtils.toCurlString(entity, false));
                                // 导入的数据只加入树，其余的还要持久化保存
                                boolean isImport = ActionTypeEnum.XAPI_REQUEST_IMPORT.getNameEn().equals(loadFrom);
                                ApplicationManager.getApplication().invokeLater(() -> {
                                    ApiListPanel contentComponent = (ApiListPanel) ApiToolWindowFactory.findContentComponent(project, "X-API");
                                    if (contentComponent != null) {
                                        APIListPanel listPanel = contentComponent.listPanel;
                                        if (isImport) {
                                            APINodeData data = new APINodeData(entity, null);
                                            data.setSaveStatus(1);
                                            APINode apiNode = new APINode(data);
                                            listPanel.tree.addNode(apiNode, null, null);
                                        } else {
                                            listPanel.tree.addEntity(entity);
                                        }
                                    }
                                });
                                if (!isImport) {
                                    XAPIListStorage.getInstance().save(entity);
                                }
                                LOG.showInfo("保存成功");
                            }
                        };
                        saveDialog.show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds the same seven-action group as the constructor and returns a toolbar targeted at this
     * panel without installing it. It also replaces regenerateAction with a new instance, so
     * loadData and the refresh action then act on this toolbar's action.
     */
    private ActionToolbar createToolbar() {
        DefaultActionGroup group = new DefaultActionGroup();
        if (method == null) {
            regenerateAction = new CustomMenuAction("AI重新生成Curl", "", Icons.aiDetectOn);
        } else {
            // With a method held, the label carries the method's name between the fixed prefix and
            // "Curl", and the action starts enabled.
            regenerateAction = new CustomMenuAction("AI重新生成" + method.getName() + "Curl", "", Icons.aiDetectOn);
            regenerateAction.enabled = true;
        }
        regenerateAction.handler = event -> reloadData();

        // ✨ 清空数据
        CustomMenuAction refreshAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_REFRESH);
        refreshAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_REFRESH.getCode());
            method = null;
            regenerateAction.enabled = false;
        };
        group.add(refreshAction);
        // ✨ 复制真实链接
        CustomMenuAction normalCopyAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_NORMAL_COPY);
        normalCopyAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_NORMAL_COPY.getCode());
        group.add(normalCopyAction);
        // ✨ 复制havok链接
        CustomMenuAction havokCopyAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_HAVOK_COPY);
        havokCopyAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_HAVOK_COPY.getCode());
        group.add(havokCopyAction);
        // ✨ 显示curl命令
        CustomMenuAction showCurlDetailAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_SHOW_DETAIL);
        showCurlDetailAction.handler = event -> project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_SHOW_DETAIL.getCode());
        group.add(showCurlDetailAction);
        // ✨ 导入curl命令
        CustomMenuAction importCurlAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_IMPORT);
        importCurlAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_IMPORT.getCode());
        };
        group.add(importCurlAction);
        // ✨ 保存curl
        CustomMenuAction exportCurlAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_SAVE);
        exportCurlAction.handler = event -> {
            project.getMessageBus().syncPublisher(RemovalListener.topic).onRemoved(ActionTypeEnum.XAPI_REQUEST_SAVE.getCode());
        };
        group.add(exportCurlAction);

        group.add(regenerateAction);
        ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("toolbar", group, true);
        actionToolbar.setTargetComponent(this);
        // The caller has to install the result, for example through setToolbar, for the actions to
        // show.
        return actionToolbar;
    }

    /**
     * Replaces everything on screen with the entity. It clears first, then fills the URL, method,
     * merged headers, GET parameters and body, flags the filled tabs, and records the entity last.
     * A null entity only logs and leaves the screen as it was.
     */
    public final void loadData(CurlEntity curlEntity, PsiMethod method) {
        if (curlEntity == null) {
            LOG.info("loadData, curlEntity is null");
            return;
        }
        // Clearing first sets curlEntity to null, so until the last step nothing recorded belongs
        // to the old case.
        clearAll();
        LOG.info("loadData, curlEntity:" + curlEntity);
        // Set the URI in the URI field.
        if (headerPanel != null) {
            if (null != headerPanel.urlField) {
                // The entity's url goes into the path field as it is. The host field is not
                // touched, so a full URL would end up joined to the current host when sent.
                String uri = curlEntity.getUrl();
                headerPanel.urlField.setText(uri);
            } else {
                LOG.info("loadData, headerPanel.getUrl() is null");
            }

            // Set the HTTP method in the method box.
            String httpMethodName = curlEntity.getMethod();
            // Matching is exact and case-sensitive, so "post" selects nothing. A name without a
            // matching constant leaves the box on its previous selection, since clearAll does not
            // reset it.
            for (HttpEnum.HttpMethod httpMethodItem : HttpEnum.HttpMethod.values()) {
                if (httpMethodItem.name().equals(httpMethodName)) {
                    headerPanel.methodBox.setSelectedItem(httpMethodItem);
                }
            }
        } else {
            LOG.info("loadData, headerPanel is null");
        }

        // Fill headers in the header editor.
        List headers = CurlUtils.toHeaderStates(curlEntity.getHeaders());
        // 将XAPIConfig.getInstance().getHeaders()中的header添加到headers中
        List configHeaders = XAPIConfig.getInstance().getHeaders();
        // The entity's headers are converted to editor rows, and the configured global headers are
        // merged into that same list before the editor receives it.
        CurlUtils.mergeHeaders(headers, configHeaders);
        // The header tab is flagged even when the list is empty.
        bodyPanel.headerEditor.setHeaders(headers);
        // Mark the header tab.
        markTabAlert(bodyPanel.headerTab);

        // Fill GET parameters in the parameter editor.
        // A null GET-parameter map leaves the parameter editor as clearAll left it, and the tab
        // unflagged.
        if (null != curlEntity.getGetParams()) {
            // GET parameters use the same row conversion as headers before going into the
            // parameter editor.
            List params = CurlUtils.toHeaderStates(curlEntity.getGetParams());
            bodyPanel.paramEditor.setParams(params);
            // Mark the parameter tab if there are parameters.
            markTabAlert(bodyPanel.paramTab);
        }
        // Handle POST body data.
        if (null != curlEntity.getBody()) {
            // A JSON body switches the body type to JSON and is shown pretty-printed over several
            // lines rather than on the single line it may have arrived in.
            bodyPanel.bodyTypeBox.setSelectedItem(ResponseFileType.JSON);
            bodyPanel.bodyEditor.setContent(curlEntity.getBody().toPrettyString(), ResponseFileType.JSON);
            // Mark the body tab if there is POST data.
            markTabAlert(bodyPanel.bodyTab);
        } else {
            // Without a body, the type goes back to plain text and the editor is emptied, so a
            // previous case's body cannot linger.
            bodyPanel.bodyTypeBox.setSelectedItem(ResponseFileType.PLAIN_TEXT);
            bodyPanel.bodyEditor.setContent("", ResponseFileType.PLAIN_TEXT);
        }

        // A null method argument keeps the method already held; a case loaded for a method can be
        // regenerated again.
        if (method != null) {
            // A non-null method replaces the held one and enables regeneration, so the toolbar
            // action can regenerate this case.
            this.method = method;
            regenerateAction.enabled = true;
        }
        // Recorded only after the editors are filled. If a step above throws, curlEntity stays
        // null from clearAll.
        this.curlEntity = curlEntity;
        LOG.info("loadData, end");
    }

    /**
     * Builds a fresh entity from what is on screen. Throws when host or path is empty or the body is
     * not JSON, and callers show the message as a popup.
     */
    public final CurlEntity getCurrentData() throws Exception {
        // Called for every send, copy, detail view and save, so each one sees exactly what is on
        // screen.
        LOG.info("[getCurrentData]start");
        String host = headerPanel.hostField.getText();
        String path = headerPanel.urlField.getText();
        // The cast expects an HttpMethod in the box. fillMethodTypes selects POST at construction,
        // so a freshly built panel has a selection.
        HttpEnum.HttpMethod selectedMethod = (HttpEnum.HttpMethod) headerPanel.methodBox.getSelectedItem();
        // Checked before any editor is read, so an empty host or path fails fast with the popup
        // message.
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(path)) {
            throw new Exception("请输入host和path");
        }
        // 1. 从header tab中获取数据
        Map headers = bodyPanel.headerEditor.getHeaders();
        // 2. 从param tab中获取数据
        Map getParams = bodyPanel.paramEditor.getParams();
        String bodyData = bodyPanel.bodyEditor.getText();
        // Resets the body panel's footer as a side effect each time data is read, including for
        // copy, save and send.
        bodyPanel.footerPanel.reset();
        bodyPanel.aliasField.getText();

        // 拼接url
        String url = com.sydetix.plugins.xquality.code.CurlUtils.joinUrl(host, path);
        // The entity is always new, so editing it never changes the loaded curlEntity.
        CurlEntity entity = new CurlEntity();
        entity.setUrl(url);
        // name() of the enum constant becomes the method string, e.g. POST becomes "POST", which
        // is the form loadData matches on.
        entity.setMethod(selectedMethod.name());
        entity.setHeaders(headers);
        entity.setGetParams(getParams);
        // 判断bodyData是否为json
        if (StringUtils.isEmpty(bodyData)) {
            // An empty body editor means no body at all, not an empty JSON value.
            entity.setBody(null);
        } else {
            // A new ObjectMapper is made on each call. readTree accepts any JSON value, so "[1,2]"
            // or "42" pass just as objects do, while "a=1" is refused with the message below.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                JsonNode jsonNode = objectMapper.readTree(bodyData);
                entity.setBody(jsonNode);
            } catch (IOException e) {
                LOG.info("[getCurrentData]bodyText is not json," + bodyData);
                e.printStackTrace();
                // Only a JSON body can be held, so other text is refused rather than dropped.
                throw new Exception("body不是json格式");
            }
        }

        // Copying identity from the loaded entity lets a save of an edited case keep its uuid,
        // boot and comment.
        if (curlEntity != null) {
            // 复制旧的UUID bootName caseName
            entity.setUuid(curlEntity.getUuid());
            entity.setBoot(curlEntity.getBoot());
            entity.setComment(curlEntity.getComment());
        }
        // The stored command is built with false, while getCurrentDataStr passes true for the text
        // it returns to the clipboard and the detail dialog.
        entity.setCurlCommandStr(CurlUtils.toCurlString(entity, false));
        LOG.info("[getCurrentData]end, " + entity);
        return entity;
    }

    /**
     * Returns the curl text for the screen: the formatted form when the addCurlVerbose request
     * setting is on, and otherwise toCurlString with true. Exceptions from getCurrentData pass
     * through, and callers turn their message into a popup.
     */
    public final String getCurrentDataStr() throws Exception {
        CurlEntity currentData = getCurrentData();
        String curlString;
        if (XAPIConfig.getInstance().getRequestSettings().isAddCurlVerbose()) {
            curlString = CurlUtils.toFormattedCurl(currentData);
        } else {
            curlString = CurlUtils.toCurlString(currentData, true);
        }
        LOG.info("[getCurrentDataStr]curlString:" + curlString);
        return curlString;
    }

    /**
     * Puts the bright alert icon on the tab, offset by 0 horizontally and -2 vertically, then
     * makes it blink twice.
     */
    private static void markTabAlert(TabInfo tabInfo) {
        tabInfo.getComponent().getPreferredSize();
        tabInfo.setAlertIcon(new AlertIcon(Icons.bright, 0, -2));
        tabInfo.setBlinkCount(2);
        tabInfo.fireAlert();
    }

    /**
     * 用于重新生成数据的方法。
     */
    private void reloadData() {
        // Runs on a pooled thread, since generating waits for the AI; the PSI reads take the read
        // lock each, and the result is loaded on the UI thread. The lookup by className and
        // methodName happens only while method is null. If either name is empty, or the lookup
        // finds nothing, it returns without touching the panel.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // 第一次触发此action时，需要先去寻找对应的method
            if (method == null) {
                // Without both names there is nothing to look up, so the run ends with the panel
                // unchanged.
                if (StringUtils.isEmpty(className) || StringUtils.isEmpty(methodName)) {
                    LOG.info("reloadData, all param is empty");
                    return;
                }
                // The found method is stored in the field, so later regenerations skip the lookup.
                method = PsiUtils.findMethod(project, className, methodName);
                if (method == null) {
                    LOG.info("reloadData, can't get method");
                    return;
                }
            }
            // generateCurl receives the method and the example field's text. An empty result ends
            // the run with the panel unchanged.
            String curlString = CurlUtils.generateCurl(method, bodyPanel.exampleField.getText());
            if (StringUtils.isEmpty(curlString)) {
                return;
            }
            // The generated text is parsed as JSON into an entity, whose URL then receives the
            // module name under a read lock.
            CurlEntity curlEntity = CurlUtils.parseCurlJson(curlString);
            ReadAction.run(() -> CurlUtils.addModuleNameToUrl(project, method, curlEntity));
            // 获取boot
            Module module = ReadAction.compute(() -> PsiUtils.getModuleOf(project, method));
            // boot stays empty when the method belongs to no module.
            String boot = "";
            if (module != null) {
                boot = module.getName();
            }
            // A null entity skips boot and uuid, and loadData then logs and returns without
            // clearing the screen.
            if (curlEntity != null) {
                curlEntity.setBoot(boot);
                // Each regenerated case gets a uuid here, and later saves keep that uuid through
                // getCurrentData.
                CurlUtils.assignUuid(curlEntity);
            }
            // loadData runs later on the UI thread with the method used here, which enables
            // regeneration again.
            ApplicationManager.getApplication().invokeLater(() -> loadData(curlEntity, method));
        });
    }

    /**
     * 用于绑定发送按钮的事件处理器。
     */
    private void bindSendListener() {
        // Attaches another send handler that performs the constructor's steps, except that the
        // response is awaited and shown on the thread delivering the button event. Adding it on
        // top of the constructor's handler would make each click send the request twice.
        headerPanel.sendButton.addActionListener(event -> {
            CurlEntity currentData;
            try {
                currentData = getCurrentData();
            } catch (Exception e) {
                showPopupMessage(e.getMessage());
                e.printStackTrace();
                return;
            }
            CurlRequest curlRequest = new CurlRequest();
            curlRequest.setCurlEntity(currentData);
            curlRequest.setRowIndex(1);
            curlRequest.setRowCount(1);
            List<CompletableFuture<CurlResponse>> completableFutures = List.of(CurlUtils.sendCurlRequest(curlRequest));
            for (CompletableFuture<CurlResponse> future : completableFutures) {
                try {
                    CurlResponse ret = future.get();
                    if (ret == null) {
                        System.out.println("[doAfterSendHttp]accept coming, but response is null");
                        continue;
                    }
                    System.out.println("[doAfterSendHttp]accept coming normal");
                    if (StringUtils.isEmpty(ret.getErrorMsg())) {
                        String responseType = ret.getContentType();
                        FileType fileType = ResponseFileType.PLAIN_TEXT;
                        if (responseType != null) {
                            if (JSON_PATTERN.matcher(responseType).find()) {
                                fileType = ResponseFileType.JSON;
                            } else if (HTML_PATTERN.matcher(responseType).find()) {
                                fileType = ResponseFileType.HTML;
                            } else if (XML_PATTERN.matcher(responseType).find()) {
                                fileType = ResponseFileType.XML;
                            }
                        }
                        responsePanel.setContent(ret.getResponseBody(), fileType);
                    } else {
                        responsePanel.setContent(ret.getErrorMsg(), ResponseFileType.PLAIN_TEXT);
                    }
                    int code = Optional.ofNullable(ret.getCode()).orElse(0);
                    bodyPanel.statusLabel.setText(MessageFormat.format("STATUS: {0}", code));
                    if (code >= 200 && code < 300) {
                        bodyPanel.statusLabel.setForeground(JBColor.GREEN);
                    } else if (code >= 300 && code < 400) {
                        bodyPanel.statusLabel.setForeground(JBColor.YELLOW);
                    } else {
                        bodyPanel.statusLabel.setForeground(JBColor.RED);
                    }
                    resultLabel.setText(ret.getCostTime() + "ms");

                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            System.out.println("[doAfterSendHttp]HTTP calls completed.");
        });
    }

    /**
     * 处理发送HTTP请求后得到的响应。
     *
     * @param completableFutures 请求结果的CompletableFuture列表。
     */
    private void doAfterSendHttp(List<CompletableFuture<CurlResponse>> completableFutures) {
        // Waits for each future in turn on the calling thread and writes its outcome to the
        // response editor, status label and time label. With several futures, the last non-null
        // response stays on screen.
        for (CompletableFuture<CurlResponse> future : completableFutures) {
            try {
                CurlResponse ret = future.get();
                if (ret == null) {
                    System.out.println("[doAfterSendHttp]accept coming, but response is null");
                    continue;
                }
                System.out.println("[doAfterSendHttp]accept coming normal");
                if (StringUtils.isEmpty(ret.getErrorMsg())) {
                    // resolveFileType holds the Content-Type check that the send handlers spell
                    // out inline.
                    FileType fileType = resolveFileType(ret.getContentType());
                    responsePanel.setContent(ret.getResponseBody(), fileType);
                } else {
                    responsePanel.setContent(ret.getErrorMsg(), ResponseFileType.PLAIN_TEXT);
                }

                // A null code is shown as "STATUS: 0" in red, e.g. when a request failed before
                // any answer.
                int code = Optional.ofNullable(ret.getCode()).orElse(0);
                bodyPanel.statusLabel.setText(MessageFormat.format("STATUS: {0}", code));
                if (code >= 200 && code < 300) {
                    bodyPanel.statusLabel.setForeground(JBColor.GREEN);
                } else if (code >= 300 && code < 400) {
                    bodyPanel.statusLabel.setForeground(JBColor.YELLOW);
                } else {
                    bodyPanel.statusLabel.setForeground(JBColor.RED);
                }
                resultLabel.setText(ret.getCostTime() + "ms");

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        System.out.println("[doAfterSendHttp]HTTP calls completed.");
    }

    private static void noOp() {
        // No-op
    }

    /**
     * 基于HTTP内容类型解析FileType的方法。
     *
     * @param responseType HTTP响应的内容类型。
     * @return 确定的FileType。
     */
    private static FileType resolveFileType(String responseType) {
        // Checks JSON, then HTML, then XML, and the first match wins. "text/html; charset=UTF-8"
        // gives HTML. "application/xml" matches none of the patterns and gives plain text, as does
        // null.
        FileType fileType = ResponseFileType.PLAIN_TEXT;
        if (responseType != null) {
            if (JSON_PATTERN.matcher(responseType).find()) {
                fileType = ResponseFileType.JSON;
            } else if (HTML_PATTERN.matcher(responseType).find()) {
                fileType = ResponseFileType.HTML;
            } else if (XML_PATTERN.matcher(responseType).find()) {
                fileType = ResponseFileType.XML;
            }
        }
        return fileType;
    }

    /**
     * Prefills the host from the selected environment and puts the environment chooser button into
     * envPanel, as the constructor does.
     */
    private void initEnvSelector() {
        XAPIConfig instance = XAPIConfig.getInstance();
        if (StringUtils.isNotEmpty(instance.getSelectedEnv())) {
            EnvState env = instance.getEnv(instance.getSelectedEnv());
            if (env != null) {
                headerPanel.hostField.setText(env.getHost());
            }
        }
        headerPanel.envPanel.setLayout(new BorderLayout(0, 0));
        ActionButton innerButton = ActionUtils.createActionButton(new EnvSelectAction("选择环境", "", AllIcons.Actions.InSelection));
        innerButton.setEnabled(true);
        headerPanel.envPanel.add(innerButton);
    }

    /**
     * A DumbAwareAction, so the chooser stays available while the IDE is indexing.
     */
    final class EnvSelectAction extends DumbAwareAction {
        /**
         * Tracks this action's popup so a click that closes it can be told apart from a click that
         * should open it.
         */
        private final PopupState<JBPopup> popupState = PopupState.forPopup();
        public EnvSelectAction(String text, String description, Icon icon) {
            super(text, description, icon);
        }

        @Override
        public final void actionPerformed(AnActionEvent e) {
            // isRecentlyHidden catches the click that has just closed the popup, so that same
            // click does not reopen it at once.
            if (popupState.isRecentlyHidden()) return;
            // The list shows the configuration's display names, one per environment, read afresh
            // on each click.
            JList<String> list = new JBList<>(XAPIConfig.getInstance().getDisplayList());
            // No caption or advertisement text is passed, and the popup opens under envPanel.
            showEnvPopup(headerPanel.envPanel, list, null, headerPanel.hostField, null, popupState);
        }
    }

    /**
     * Shows a list popup of environment display names under component, or under textField when
     * component is null. Choosing one writes its host into textField. If an environment with that
     * exact host exists, it is also selected, its headers are loaded and the change is announced.
     */
    public final void showEnvPopup(final JComponent component, final JList list, final @NlsContexts.PopupTitle @Nullable String caption,
                                   final JTextComponent textField,
                                   final @NlsContexts.PopupAdvertisement @Nullable String advertiser,
                                   final @Nullable PopupState<JBPopup> popupState
    ) {
        final Runnable runnable = () -> {
            // Nothing happens when no item is selected at the time the callback runs.
            String envDisplayName = (String) list.getSelectedValue();
            if (envDisplayName != null) {
                // The host is the second "|"-separated piece, trimmed: "dev | host-a" gives
                // "host-a". A name without "|" throws here.
                String host = envDisplayName.split("\\|")[1].trim();
                textField.setText(host);
                IdeFocusManager.getGlobalInstance().requestFocus(textField, false);
                // The first environment whose host equals that text exactly wins. When none does,
                // only the host field changes and the headers stay as they were.
                XAPIConfig.getInstance().getEnvs().values().stream().filter(e -> e.getHost().equals(host)).findFirst().ifPresent(e -> {
                    XAPIConfig.getInstance().setSelectedEnv(e.getEnv());
                    List header = e.getHeader();
                    // The editor's headers are replaced with the environment's own, discarding
                    // rows typed before.
                    bodyPanel.headerEditor.setHeaders(header);
                    // The message also reaches this panel's own EnvChangeListener, which sets the
                    // host field again from the configuration.
                    project.getMessageBus().syncPublisher(EnvChangeListener.topic).onEnvChange(e.getEnv());
                });

            }
        };
        final PopupChooserBuilder<?> builder = JBPopupFactory.getInstance().createListPopupBuilder(list);
        if (caption != null) {
            builder.setTitle(caption);
        }
        // A fixed-size, fixed-position popup that takes focus, so keyboard selection works at
        // once.
        final JBPopup envSelectPopup = builder
                .setMovable(false)
                .setResizable(false)
                .setRequestFocus(true)
                .setItemChoosenCallback(runnable).createPopup();

        if (advertiser != null) {
            envSelectPopup.setAdText(advertiser, SwingConstants.LEFT);
        }
        // Registers the popup with popupState so EnvSelectAction can tell when it has just been
        // hidden.
        if (popupState != null) popupState.prepareToShow(envSelectPopup);

        if (component != null) {
            envSelectPopup.showUnderneathOf(component);
        } else {
            envSelectPopup.showUnderneathOf(textField);
        }
    }

    /**
     * Adds every HttpMethod constant in declaration order and selects POST, so a new panel starts
     * on POST.
     */
    private void fillMethodTypes() {
        for (HttpEnum.HttpMethod httpMethod : HttpEnum.HttpMethod.values()) {
            headerPanel.methodBox.addItem(httpMethod);
            if (httpMethod.equals(HttpEnum.HttpMethod.POST)) {
                headerPanel.methodBox.setSelectedItem(httpMethod);
            }
        }
    }

    /**
     * Exact, case-sensitive match. An unknown name leaves the selection unchanged.
     */
    private void selectMethodByName(String name) {
        for (HttpEnum.HttpMethod httpMethod : HttpEnum.HttpMethod.values()) {
            if (httpMethod.name().equals(name)) {
                headerPanel.methodBox.setSelectedItem(httpMethod);
            }
        }
    }


    /**
     * Builds a response area like the constructor's but assigns a new editor to responsePanel. The
     * shared resultLabel moves into the new controls row, since a Swing component has only one
     * parent.
     */
    @NotNull
    private JPanel createRespondPanel() {
        JPanel jPanel = new JPanel(new BorderLayout(0, 0));
        jPanel.setPreferredSize(new Dimension(850, 420));
        jPanel.setBorder(JBUI.Borders.customLine(Colors.BORDER_COLOR, 0, 3, 0, 0));
        responsePanel = new CellEditorPanel(project);
        jPanel.add(responsePanel, BorderLayout.CENTER);

        JPanel responseControlsComponent = new JPanel(new BorderLayout(0, 0));
        CustomMenuAction editResponseAction = new CustomMenuAction(ActionTypeEnum.XAPI_REQUEST_RESPONSE_DIALOG);
        editResponseAction.handler = event -> new EditDialog(project, "Edit Response Dialog", responsePanel.getFileType(), responsePanel.getText()).show();
        DefaultActionGroup editResponseActionGroup = new DefaultActionGroup();
        editResponseActionGroup.add(editResponseAction);
        ActionToolbarImpl toolbarComponent = (ActionToolbarImpl) ActionManager.getInstance().createActionToolbar("编辑", editResponseActionGroup, true).getComponent();
        toolbarComponent.setReservePlaceAutoPopupIcon(false);
        toolbarComponent.setTargetComponent(responsePanel);
        responseControlsComponent.add(resultLabel, BorderLayout.WEST);
        responseControlsComponent.add(toolbarComponent, BorderLayout.EAST);
        jPanel.add(responseControlsComponent, BorderLayout.SOUTH);
        return jPanel;
    }

    /**
     * Leaves the host field, the method box, method and loadFrom as they are. The loaded entity is
     * dropped, so a save after clearing is a new entry, not the earlier entity's uuid, boot and
     * comment.
     */
    public final void clearAll() {
        // The host field, method box, method and loadFrom keep their values, so the next case is
        // sent to the same server with the same method.
        headerPanel.urlField.setText("");
        bodyPanel.clear();
        responsePanel.setText("");
        resultLabel.setText("");
        curlEntity = null;
    }

    /**
     * Same host update as the EnvChangeListener subscriptions. An unknown environment name leaves
     * the field unchanged.
     */
    private void setEnv(String env) {
        System.out.println("[setEnv]" + env);
        EnvState envState = XAPIConfig.getInstance().getEnv(env);
        if (envState != null) {
            headerPanel.hostField.setText(envState.getHost());
        }
    }

    /**
     * Registers the same two subscriptions as the constructor. Each registration adds another
     * receiver, so calling this too makes every message handled twice by this panel.
     */
    private void subscribeBus() {
        project.getMessageBus().connect().subscribe(EnvChangeListener.topic, new EnvChangeListener() {
            @Override
            public void onEnvChange(String env) {
                System.out.println("[setEnv]" + env);
                EnvState envState = XAPIConfig.getInstance().getEnv(env);
                if (envState != null) {
                    headerPanel.hostField.setText(envState.getHost());
                }
            }
        });

        project.getMessageBus().connect().subscribe(RemovalListener.topic, new RemovalListener() {
            @Override
            public void onRemoved(String item) {
                ActionTypeEnum typeEnum = ActionTypeEnum.getActionTypeEnum(item);
                switch (Objects.requireNonNull(typeEnum)) {
                    case XAPI_REQUEST_REFRESH: {
                        clearAll();
                        break;
                    }
                    case XAPI_REQUEST_NORMAL_COPY: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        String replaced = StringUtil.convertLineSeparators(currentDataStr);
                        StringSelection stringSelection = new StringSelection(replaced);
                        CopyPasteManager.getInstance().setContents(stringSelection);
                        LOG.showInfo("复制成功");
                        showPopupMessage("复制成功");
                        break;
                    }
                    case XAPI_REQUEST_HAVOK_COPY: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        if (!com.sydetix.plugins.xquality.code.CurlUtils.isGatewayUrl(currentDataStr)) {
                            showPopupMessage("当前环境不支持复制havok命令, 请切换到logan环境");
                            break;
                        }
                        String havokUrl = com.sydetix.plugins.xquality.code.CurlUtils.rewriteGatewayUrl(currentDataStr);
                        String replaced = StringUtil.convertLineSeparators(havokUrl);
                        StringSelection stringSelection = new StringSelection(replaced);
                        CopyPasteManager.getInstance().setContents(stringSelection);
                        showPopupMessage("复制成功");
                        break;
                    }
                    case XAPI_REQUEST_IMPORT: {
                        EditDialog editDialog = new EditDialog(project, "输入Curl命令", PlainTextFileType.INSTANCE, "");
                        editDialog.submitHandler = curlCommand -> {
                            if (StringUtils.isNotEmpty(curlCommand)) {
                                LOG.info("import, curlString:" + curlCommand);
                                CurlEntity curlEntity = CurlUtils.parseCurl(curlCommand);
                                // 先切分url
                                UrlSplitResult data = null;
                                try {
                                    // Same environment-based split as the constructor's import,
                                    // with the host moved out of the URL.
                                    data = CurlUtils.splitUrlByEnv(curlEntity);
                                    if (data != null) {
                                        // 更新entity的url
                                        curlEntity.setUrl(data.getPath());
                                        // As in buildUi, a matched environment is only stored as
                                        // selected and not announced, so the host field is not
                                        // refreshed.
                                        if (StringUtils.isNotEmpty(data.getMatchedEnvName())) {
                                            // 设置当前环境为匹配到的环境
                                            XAPIConfig.getInstance().setSelectedEnv(data.getMatchedEnvName());
                                        } else {
                                            headerPanel.hostField.setText(data.getHost());
                                        }
                                    }
                                } catch (Exception e) {
                                    LOG.infoThrowable("import, 切分url报错[" + curlEntity.getUrl() + "]", e);
                                    throw new RuntimeException(e);
                                }
                                // 加载数据
                                loadFrom = ActionTypeEnum.XAPI_REQUEST_IMPORT.getNameEn();
                                loadData(curlEntity, method);
                            }
                        };
                        editDialog.show();
                        break;
                    }
                    case XAPI_REQUEST_SHOW_DETAIL: {
                        String currentDataStr;
                        try {
                            currentDataStr = getCurrentDataStr();
                        } catch (Exception e) {
                            LOG.infoThrowable("import, getCurrentDataStr为空", e);
                            showPopupMessage(e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        responsePanel.setText("");
                        resultLabel.setText("");
                        EditDialog detailDialog = new EditDialog(project, "当前数据对应的Curl命令", PlainTextFileType.INSTANCE, currentDataStr, "showApiCurlDetail");
                        detailDialog.submitHandler = s -> {
                        };
                        detailDialog.show();
                        break;
                    }
                    case XAPI_REQUEST_SAVE: {
                        CurlEntity currentData;
                        try {
                            currentData = getCurrentData();
                        } catch (Exception e) {
                            showPopupMessage(e.getMessage());
                            break;
                        }

                        String currentComment = "";
                        String currentBootName = "";
                        String currentUuid = "";
                        if (null != curlEntity) {
                            currentComment = curlEntity.getComment();
                            currentBootName = curlEntity.getBoot();
                            currentUuid = curlEntity.getUuid();
                            System.out.println("currentComment:" + currentComment + ", currentBootName:" + currentBootName
                                    + ", currentUuid:" + currentUuid + ", loadFrom:" + loadFrom);
                        }
                        try {
                            // Same uri computation from the boot name as the constructor's save
                            // case. A failure is rethrown before the dialog opens.
                            UrlSplitResult data = CurlUtils.splitUrl(currentData.getUrl(), currentBootName);
                            if (data != null) {
                                // 更新entity的uri
                                currentData.setUri(data.getPath());
                            }

                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        SaveDialog saveDialog = new SaveDialog(project, "保存确认", currentComment, currentBootName);
                        CurlEntity entity = currentData;
                        final String finalBootName = currentBootName;
                        final String finalComment = currentComment;
                        final String finalUuid = currentUuid;
                        // Same confirm handling as the constructor's save case: exactly two "|"
                        // pieces, boot replacement in the URL, and storage only for entries that
                        // were not imported.
                        saveDialog.confirmHandler = arg -> {
                            String[] split = arg.split("\\|");
                            if (split.length != 2) {
                                System.out.println(arg);
                                LOG.showInfo("保存失败");
                            } else {
                                String caseName = split[0];
                                String bootName = split[1];
                                System.out.println("caseName:" + caseName + ", bootName:" + bootName);
                                // 如果修改了bootName，那么需要替换url中的bootName
                                if (StringUtils.isNotEmpty(finalBootName) && StringUtils.isNotEmpty(entity.getUrl())) {
                                    entity.setUrl(entity.getUrl().replace(finalBootName, bootName));
                                }
                                // 如果newCurlEntity的bootName和curlEntity的不一样，需要更新bootName
                                if (!StringUtils.equals(finalBootName, bootName)) {
                                    if (curlEntity != null) {
                                        curlEntity.setBoot(bootName);
                                    }
                                    entity.setBoot(bootName);
                                }
                                // 如果newCurlEntity的comment和curlEntity的不一样，需要更新comment
                                if (!StringUtils.equals(finalComment, caseName)) {
                                    if (curlEntity != null) {
                                        curlEntity.setComment(caseName);
                                    }
                                    entity.setComment(caseName);
                                }
                                entity.setUuid(finalUuid);
                                entity.setCurlCommandStr(CurlUtils.toCurlString(entity, false));
                                // 导入的数据只加入树，其余的还要持久化保存
                                boolean isImport = ActionTypeEnum.XAPI_REQUEST_IMPORT.getNameEn().equals(loadFrom);
                                ApplicationManager.getApplication().invokeLater(() -> {
                                    ApiListPanel contentComponent = (ApiListPanel) ApiToolWindowFactory.findContentComponent(project, "X-API");
                                    if (contentComponent != null) {
                                        APIListPanel listPanel = contentComponent.listPanel;
                                        if (isImport) {
                                            APINodeData data = new APINodeData(entity, null);
                                            data.setSaveStatus(1);
                                            APINode apiNode = new APINode(data);
                                            listPanel.tree.addNode(apiNode, null, null);
                                        } else {
                                            listPanel.tree.addEntity(entity);
                                        }
                                    }
                                });
                                if (!isImport) {
                                    XAPIListStorage.getInstance().save(entity);
                                }
                                LOG.showInfo("保存成功");
                            }
                        };
                        saveDialog.show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shows the message as a one-label popup menu 25 pixels below the top-left corner of the X-API
     * content component.
     */
    final void showPopupMessage(String message){
        JLabel label = new JLabel(message);
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(label);
        popupMenu.show(ApiToolWindowFactory.findContentComponent(project, "X-API"), 0, 25);
    }
    /**
     * Adds an environment named "newEnv-" followed by the current time in milliseconds, with the
     * entity's URL as its host and the entity's headers, and then selects it. This is skipped when
     * an environment's host already equals that URL, case ignored. The map returned by getEnvs is
     * written to directly.
     */
    private static void saveEnvFromCurl(CurlEntity curlEntity) {
        // 检查当前Envs中是否已存在此host
        boolean isNewHost = true;
        // The whole URL is compared with each host, so a URL carrying a path only matches a host
        // stored with that same path.
        if (XAPIConfig.getInstance().getEnvs().values().stream().filter(e -> e.getHost().equalsIgnoreCase(curlEntity.getUrl())).findFirst().isPresent()) {
            isNewHost = false;
            System.out.println("already exist env");
        }
        if (isNewHost) {
            // 生成一个新的env
            String newEnv = "newEnv-" + System.currentTimeMillis();
            List headers = CurlUtils.toHeaderStates(curlEntity.getHeaders());
            // The new environment gets header rows converted the same way loadData converts them
            // for the editor.
            XAPIConfig.getInstance().getEnvs().put(newEnv, new EnvState(newEnv, curlEntity.getUrl(), headers));
            // 设置为当前环境
            XAPIConfig.getInstance().setSelectedEnv(newEnv);
        }
    }

    /**
     * Item listener for a file-type selector. Only the first selected object counts, and it must
     * be a FileType to change the response editor's type. A null source or an empty selection does
     * nothing.
     */
    private void onFileTypeChanged(ItemEvent itemEvent) {
        ItemSelectable source = itemEvent.getItemSelectable();
        if (Objects.isNull(source)) {
            return;
        }
        Object[] objects = source.getSelectedObjects();
        if (Objects.isNull(objects) || objects.length <= 0) {
            return;
        }
        // A non-FileType selection is ignored, so the editor keeps its current type.
        if (objects[0] instanceof FileType) {
            // 更新编辑器的FileType
            FileType newFileType = (FileType) objects[0];
            responsePanel.setFileType(newFileType);
        }
    }

    /**
     * Private, so other classes reach the header panel through the package-visible field instead.
     */
    private APIRequesterHeaderPanel getHeaderPanel() {
        return this.headerPanel;
    }

    private void setClassName(String className) {
        this.className = className;
    }

    private void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Compares the superclass result, selectResponseType and every reference field, each
     * null-safely. Because method, curlEntity and loadFrom change with use, the result for a given
     * pair of panels can change after a load, clear or import.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof APIRequesterPanel)) return false;
        APIRequesterPanel other = (APIRequesterPanel) o;
        // super.equals runs before any field, so the field checks matter only when the superclass
        // already accepts o.
        if (!super.equals(o)) return false;
        // The primitive flag is compared by value. All the other fields go through the null-safe
        // pattern that follows.
        if (this.selectResponseType != other.selectResponseType) return false;
        final Object this$project = this.project;
        final Object other$project = other.project;
        if (this$project == null ? other$project != null : !this$project.equals(other$project)) return false;
        final Object this$headerPanel = this.headerPanel;
        final Object other$headerPanel = other.headerPanel;
        if (this$headerPanel == null ? other$headerPanel != null : !this$headerPanel.equals(other$headerPanel))
            return false;
        final Object this$bodyPanel = this.bodyPanel;
        final Object other$bodyPanel = other.bodyPanel;
        if (this$bodyPanel == null ? other$bodyPanel != null : !this$bodyPanel.equals(other$bodyPanel)) return false;
        final Object this$responsePanel = this.responsePanel;
        final Object other$responsePanel = other.responsePanel;
        if (this$responsePanel == null ? other$responsePanel != null : !this$responsePanel.equals(other$responsePanel))
            return false;
        final Object this$resultLabel = this.resultLabel;
        final Object other$resultLabel = other.resultLabel;
        if (this$resultLabel == null ? other$resultLabel != null : !this$resultLabel.equals(other$resultLabel))
            return false;
        final Object this$method = this.method;
        final Object other$method = other.method;
        if (this$method == null ? other$method != null : !this$method.equals(other$method)) return false;
        final Object this$curlEntity = this.curlEntity;
        final Object other$curlEntity = other.curlEntity;
        if (this$curlEntity == null ? other$curlEntity != null : !this$curlEntity.equals(other$curlEntity))
            return false;
        final Object this$className = this.className;
        final Object other$className = other.className;
        if (this$className == null ? other$className != null : !this$className.equals(other$className)) return false;
        final Object this$methodName = this.methodName;
        final Object other$methodName = other.methodName;
        if (this$methodName == null ? other$methodName != null : !this$methodName.equals(other$methodName))
            return false;
        final Object this$loadFrom = this.loadFrom;
        final Object other$loadFrom = other.loadFrom;
        if (this$loadFrom == null ? other$loadFrom != null : !this$loadFrom.equals(other$loadFrom)) return false;
        final Object this$regenerateAction = this.regenerateAction;
        final Object other$regenerateAction = other.regenerateAction;
        if (this$regenerateAction == null ? other$regenerateAction != null : !this$regenerateAction.equals(other$regenerateAction))
            return false;
        return true;
    }

    /**
     * Private and static, so subclasses cannot change how it decides.
     */
    private static boolean canEqual(Object other) {
        return other instanceof APIRequesterPanel;
    }

    /**
     * Kept in step with equals: every field equals compares is mixed in here, in the same order.
     */
    @Override
    public int hashCode() {
        // Mixes the superclass hash with each field as result*59+value. A false selectResponseType
        // adds 97, true adds 79, and any null field adds 43. For example, a super hash of 1 with a
        // false flag gives 1*59+97 = 156 before project is mixed in.
        final int PRIME = 59;
        int result = super.hashCode();
        // The value shifts whenever method, curlEntity or loadFrom changes, which matters for a
        // panel kept in a hash-based collection.
        result = result * PRIME + (this.selectResponseType ? 79 : 97);
        final Object $project = this.project;
        result = result * PRIME + ($project == null ? 43 : $project.hashCode());
        final Object $headerPanel = this.headerPanel;
        result = result * PRIME + ($headerPanel == null ? 43 : $headerPanel.hashCode());
        final Object $bodyPanel = this.bodyPanel;
        result = result * PRIME + ($bodyPanel == null ? 43 : $bodyPanel.hashCode());
        final Object $responsePanel = this.responsePanel;
        result = result * PRIME + ($responsePanel == null ? 43 : $responsePanel.hashCode());
        final Object $resultLabel = this.resultLabel;
        result = result * PRIME + ($resultLabel == null ? 43 : $resultLabel.hashCode());
        final Object $method = this.method;
        result = result * PRIME + ($method == null ? 43 : $method.hashCode());
        final Object $curlEntity = this.curlEntity;
        result = result * PRIME + ($curlEntity == null ? 43 : $curlEntity.hashCode());
        final Object $className = this.className;
        result = result * PRIME + ($className == null ? 43 : $className.hashCode());
        final Object $methodName = this.methodName;
        result = result * PRIME + ($methodName == null ? 43 : $methodName.hashCode());
        final Object $loadFrom = this.loadFrom;
        result = result * PRIME + ($loadFrom == null ? 43 : $loadFrom.hashCode());
        final Object $regenerateAction = this.regenerateAction;
        result = result * PRIME + ($regenerateAction == null ? 43 : $regenerateAction.hashCode());
        return result;
    }
}
