/*
 * Runs once per opened project and starts several things. It attaches an exception-capturing
 * listener to processes started in that project, shows a one-time welcome notification and starts
 * the per-project background code review manager. On pooled threads it also queries a remote
 * version endpoint and a remote config endpoint. A version reply with a download URL can trigger
 * download and dynamic install of a new plugin zip, while a config reply updates prompts and
 * agents in the shared settings state. Network calls stay off the UI thread, and steps that touch
 * UI or merge prompt and agent maps are posted back with invokeLater. The project field set in
 * runActivity is read by every later step, including dispose.
 */
package com.sydetix.plugins.xquality.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.diagnostic.PluginException;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.marketplace.statistics.PluginManagerUsageCollector;
import com.intellij.ide.plugins.marketplace.statistics.enums.InstallationSourceEnum;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.sydetix.plugins.xquality.data.PromptData;
import com.sydetix.plugins.xquality.listeners.CodeReviewBackgroundManager;
import com.sydetix.plugins.xquality.listeners.ExceptionCapturingListener;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves as both the startup hook and a child disposable of the project it was
 * started for, so dispose runs when that project closes.
 */
@SuppressWarnings("UnstableApiUsage")
public class UpdateStartupActivity implements Disposable, StartupActivity {

    private final static NotificationLogger notifier = new NotificationLogger(UpdateStartupActivity.class);
    private final static Logger LOG = LoggerFactory.getLogger(UpdateStartupActivity.class);
    /**
     * The same encoded query string is appended to both endpoint URLs and is also sent as the POST
     * body.
     */
    private final static String VERSION_URL = "https://gateway.example/xp-logger/api/version";
    private final static String CONFIG_URL = "https://gateway.example/xp-logger/api/config/v2";
    /**
     * Assigned in runActivity before any task is scheduled, so the asynchronous steps and dispose
     * always see the project this activity was started for.
     */
    private Project project;

    @Override
    public void runActivity(@NotNull Project project) {
        // The field must be set before the tasks below are queued, because each of them reads it.
        this.project = project;
        // Registering with the project makes dispose run when the project is disposed, which stops
        // the code review manager for it.
        Disposer.register(project, this);
        subscribeExecutions();
        // Welcome and watcher run later on the UI thread, while the two network checks run
        // concurrently on pooled threads with no ordering between them, so a slow server cannot
        // stall startup.
        ApplicationManager.getApplication().invokeLater(this::showWelcome);
        ApplicationManager.getApplication().executeOnPooledThread(this::checkForUpdate);
        ApplicationManager.getApplication().executeOnPooledThread(this::checkForConfig);
        ApplicationManager.getApplication().invokeLater(this::startWatcher);
    }

    private void showWelcome() {
        if(AppSettingsState.getInstance().firstTime){
            notifier.showNotification(project, "欢迎使用XP开发助手", "代码评审功能默认提示较丰富，如果希望只看明显严重的缺陷，不提示建议性问题，请在设置中关闭相关选项。\n", false);
            // The flag is cleared right after the notification is queued, so later reads of the
            // same settings instance skip the welcome.
            AppSettingsState.getInstance().firstTime = false;
        }
    }
    
    private void subscribeExecutions() {
        // Every process started in this project gets its own new ExceptionCapturingListener
        // attached when it starts.
        project.getMessageBus().connect().subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {
            @Override
            public final void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
                handler.addProcessListener(new ExceptionCapturingListener());
            }
        });
    }

    private void startWatcher() {
        var codeReviewManager = CodeReviewBackgroundManager.getInstance(project);
        codeReviewManager.start();
    }

    private void checkForUpdate() {
        final HttpClient client = HttpClient.newHttpClient();
        try {
            StringBuilder postData = new StringBuilder();
            // Builds the query, for example user "a b" and ver "1.0" giving
            // "user=a+b&ver=1.0&idea=" followed by the IDE version. URLEncoder turns the space
            // into "+", while the IDE version is appended as it is.
            postData.append("user=")
                    .append(URLEncoder.encode(ActivityRecorder.getUserName(project), StandardCharsets.UTF_8))
                    .append("&ver=")
                    .append(URLEncoder.encode(AppSettingsState.getPluginVersion(), StandardCharsets.UTF_8))
                    .append("&idea=")
                    .append(ActivityRecorder.getIdeVersion());
            URI requestURI = new URI(VERSION_URL + "?" + postData);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(requestURI)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(postData.toString()))
                    .timeout(Duration.ofSeconds(3))
                    .build();
            HttpResponse<String> httpResponse;
            // Non-200 replies and empty bodies are ignored without any notice.
            if ((httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString())).statusCode() == 200) {
                String body;
                if(StringUtils.isNotEmpty(body = httpResponse.body())){
                    // The literal "no update", in any letter case, means there is nothing to do;
                    // any other body must be JSON.
                    if(!"no update".equalsIgnoreCase(body)) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            JsonNode rootNode = objectMapper.readTree(body);
                            // JsonNode.get returns null for an absent field, so a missing Version,
                            // Content or DownloadUrl throws NullPointerException, handled by the
                            // catch below. Tips is optional.
                            String version = rootNode.get("Version").asText();
                            String text = rootNode.get("Content").asText();
                            if(rootNode.has("Tips")){
                                // The notice appears only when Tips exists and is true; the
                                // upgrade decision below does not depend on it.
                                if(rootNode.get("Tips").asBoolean()){
                                    notifier.createTitledNotificationInternal(project, "发现新版本将自动更新："+ version, text);
                                }
                            }
                            String downloadUrl = rootNode.get("DownloadUrl").asText();
                            // An empty DownloadUrl yields at most the notice. A download happens
                            // only when autoUpgrade is on, on a separate pooled thread so this
                            // check can finish.
                            if(StringUtils.isNotEmpty(downloadUrl)){
                                if(AppSettingsState.getInstance().autoUpgrade){
                                    ApplicationManager.getApplication().executeOnPooledThread(()->{
                                        downloadAndUpgrade(downloadUrl, project);
                                    });
                                }
                            }
                        } catch (JsonProcessingException | NullPointerException e) {
                            notifier.error("checkForUpdate,"+body+"解析返回的JSON出错："+e.getMessage());
                            ActivityRecorder.recordActivity(project, "[checkForUpdate]解析返回的JSON出错");
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException | URISyntaxException e) {
            LOG.warn("访问更新出错：" + e.getMessage());
        }
    }

    private void checkForConfig() {
        final HttpClient client = HttpClient.newHttpClient();
        try {
            StringBuilder postData = new StringBuilder();
            postData.append("user=")
                    .append(URLEncoder.encode(ActivityRecorder.getUserName(project), StandardCharsets.UTF_8))
                    .append("&ver=")
                    .append(URLEncoder.encode(AppSettingsState.getPluginVersion(), StandardCharsets.UTF_8))
                    .append("&idea=")
                    .append(ActivityRecorder.getIdeVersion());
            URI requestURI = new URI(CONFIG_URL + "?" + postData);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(requestURI)
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(postData.toString()))
                    .timeout(Duration.ofSeconds(3))
                    .build();
            HttpResponse<String> httpResponse;
            if ((httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString())).statusCode() == 200) {
                String body;
                if(StringUtils.isNotEmpty(body = httpResponse.body())){
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        JsonNode config = objectMapper.readTree(body);
                        JsonNode prompts;
                        // The prompts object is optional, but inside it Serious and All are
                        // required; a missing one throws NullPointerException, caught at the outer
                        // handler.
                        if ((prompts = config.get("prompts")) != null) {
                            String serious = prompts.get("Serious").asText();
                            String all = prompts.get("All").asText();
                            // Both values must be non-empty before either is stored, so the two
                            // keys are always replaced together.
                            if(StringUtils.isNotEmpty(serious) && StringUtils.isNotEmpty(all)){
                                AppSettingsState.getInstance().prompts.put("serious", serious);
                                AppSettingsState.getInstance().prompts.put("all", all);
                            }
                            if(prompts.has("Commons")){
                                // The merge runs on the UI thread. Commons holds JSON array text
                                // inside a string, so it is parsed a second time here.
                                ApplicationManager.getApplication().invokeLater(()->{
                                    try {
                                            notifier.debug("config prompts: "+AppSettingsState.getInstance().commonPromptConfigs);
                                            ObjectMapper om = new ObjectMapper();
                                            String commonText = prompts.get("Commons").asText();
                                            // only add prompts the user does not have yet
                                            for (JsonNode node : om.readTree(commonText)) {
                                                String name = node.get("name").asText();
                                                String prompt = node.get("prompt").asText();
                                                boolean withCode = node.get("withCode").asBoolean();
                                                if(AppSettingsState.getInstance().commonPromptConfigs.isEmpty() ||
                                                        !AppSettingsState.getInstance().commonPromptConfigs.containsKey(name)){
                                                    PromptData promptData = new PromptData(name, prompt, withCode);
                                                    AppSettingsState.getInstance().commonPromptConfigs.put(name, promptData);
                                                }
                                            }
                                    }catch (JsonProcessingException e){
                                        notifier.error("checkForConfig, "+body+"解析默认提示出错："+e.getMessage());
                                    }
                                });
                            }
                        }
                        JsonNode agents;
                        if ((agents = config.get("agents")) != null) {
                            // Each agent's name maps to its default flag and overwrites any
                            // earlier value. The chat panel is refreshed after all entries are
                            // written so it shows the full set.
                            ApplicationManager.getApplication().invokeLater(()->{
                                try {
                            agents.elements().forEachRemaining(a->{
                                AppSettingsState.getInstance().agents.put(a.get("name").asText(), a.get("default").asBoolean());
                            });
                            DevAssistantFactory.getChatPanel(project).refreshAgents();
                                } catch (NullPointerException e) {
                                    notifier.error("checkForConfig, "+body+"解析返回的JSON出错："+e.getMessage());
                                }
                            });
                        }
                    } catch (JsonProcessingException | NullPointerException e) {
                        notifier.error("checkForConfig, "+body+"解析返回的JSON出错："+e.getMessage());
                    }
                }
            }
        } catch (IOException | InterruptedException | URISyntaxException e) {
            LOG.warn("访问配置出错：" + e.getMessage());
        }
    }

    private boolean upgradeFrom(Project project, String downloadUrl){
        ApplicationManager.getApplication().executeOnPooledThread(()->{
            downloadAndUpgrade(downloadUrl, project);
        });
        return true;
    }

    private static void installPlugin(Project project, Path file) throws IOException {
        PluginId pluginId;
        if ((pluginId = PluginId.findId("com.sydetix.plugins.xp-dev-assistant")) != null) {
            com.intellij.ide.plugins.IdeaPluginDescriptorImpl descriptor;
            if ((descriptor = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> PluginDescriptorLoader.loadDescriptorFromArtifact(file, null), "upgrading", true, project)) != null) {
                    ApplicationManager.getApplication().invokeLater(()->{
                        try {
                            PluginInstaller.installAndLoadDynamicPlugin(file, descriptor);
                            ActivityRecorder.recordActivity(project, "[installPlugin]安装成功");
                        } catch (PluginException e){
                            notifier.warnIn(project,"Error during default install plugin: "+e.getMessage());
                            ActivityRecorder.recordActivity(project, "[installPlugin]安装异常");
                        }catch (Exception e1) {
                            try {
                                IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(descriptor.getPluginId());
                                PluginManagerUsageCollector.pluginInstallationStarted(descriptor, InstallationSourceEnum.FROM_DISK, plugin != null ? plugin.getVersion() : null);
                                ActivityRecorder.recordActivity(project, "[installPlugin]本地安装成功 " );
                            } catch (Exception e2) {
                                notifier.warnIn(project,"Error during disk install plugin: "+e2.getMessage());
                                ActivityRecorder.recordActivity(project, "[installPlugin]本地安装异常");
                            }
                        }
                    });
            }
        }
    }

    private static Path downloadPlugin(String url) throws IOException {
        // The scheme is checked before any connection opens; a non-https URL throws IOException,
        // and a malformed one throws IllegalArgumentException from URI.create. The caller's catch
        // handles both.
        if (!"https".equalsIgnoreCase(URI.create(url).getScheme())) {
            throw new IOException("not an https address: " + url);
        }
        // The zip goes to a new temp file named with the "plugin" prefix and ".zip" suffix, and
        // the returned path is the caller's to use.
        Path plugin = Files.createTempFile("plugin", ".zip");
        try (final BufferedInputStream inputStream = new BufferedInputStream(new URL(url).openStream());
             final FileOutputStream fileOS = new FileOutputStream(plugin.toFile())) {
            byte data[] = new byte[1024];
            int byteContent;
            // read returns -1 at end of stream, and only the bytes actually read are written. For
            // example, a 2500-byte file is copied as 1024, 1024 and 452 bytes.
            while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                fileOS.write(data, 0, byteContent);
            }
        }
        return plugin;
    }

    @Nullable
    private Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> continuation) {
        runActivity(project);
        return this;
    }

    @Override
    public void dispose() {
        // Uses the project stored by runActivity, so it relies on runActivity having run first.
        CodeReviewBackgroundManager.dispose(project);
    }

    /**
     * Downloads the zip, then proceeds only if the IDE knows this plugin's id. It reads the
     * descriptor from the zip under a cancellable modal progress named "upgrading" and hands the
     * install to the UI thread.
     */
    private void downloadAndUpgrade(String url, Project project) {
        try {
            Path plugin = downloadPlugin(url);
            PluginId pluginId;
            if ((pluginId = PluginId.findId("com.sydetix.plugins.xp-dev-assistant")) != null) {
                com.intellij.ide.plugins.IdeaPluginDescriptorImpl descriptor;
                // runProcessWithProgressSynchronously returns the loaded descriptor, and a null
                // result skips installation.
                if ((descriptor = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> PluginDescriptorLoader.loadDescriptorFromArtifact(plugin, null), "upgrading", true, project)) != null) {
                    ApplicationManager.getApplication().invokeLater(()->{
                        try {
                            // Installs and loads the new plugin in place, recording the outcome as
                            // an activity.
                            PluginInstaller.installAndLoadDynamicPlugin(plugin, descriptor);
                            ActivityRecorder.recordActivity(project, "[installPlugin]安装成功");
                        } catch (PluginException e){
                            notifier.warnIn(project,"Error during default install plugin: "+e.getMessage());
                            ActivityRecorder.recordActivity(project, "[installPlugin]安装异常");
                        }catch (Exception e1) {
                            try {
                                IdeaPluginDescriptor installedPlugin = PluginManagerCore.getPlugin(descriptor.getPluginId());
                                PluginManagerUsageCollector.pluginInstallationStarted(descriptor, InstallationSourceEnum.FROM_DISK, installedPlugin != null ? installedPlugin.getVersion() : null);
                                ActivityRecorder.recordActivity(project, "[installPlugin]本地安装成功 " );
                            } catch (Exception e2) {
                                notifier.warnIn(project,"Error during disk install plugin: "+e2.getMessage());
                                ActivityRecorder.recordActivity(project, "[installPlugin]本地安装异常");
                            }
                        }
                    });
                }
            }
            // Queued after the install task from the same thread, so the UI thread runs the
            // install first and then offers a restart action in the notification.
            ApplicationManager.getApplication().invokeLater(()->notifier.createTipNotification(project, "插件已升级", "插件已安装到最新版本，需要重启IDE将生效",true, Arrays.asList(NotificationAction.createSimple("重启 IDE", () -> ApplicationManager.getApplication().restart())),15000));
        } catch (Exception e) {
            // Any failure in download, the scheme check or descriptor loading is reported on the
            // UI thread and recorded as an activity.
            ApplicationManager.getApplication().invokeLater(()-> {
                notifier.errorIn(project, "Error during downloaded or extract: " + e.getMessage());
                ActivityRecorder.recordActivity(project, "[autoUpgrade]升级过程异常");
            });
        }
    }
}
