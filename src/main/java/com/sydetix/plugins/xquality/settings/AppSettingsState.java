package com.sydetix.plugins.xquality.settings;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.sydetix.plugins.xquality.data.PromptData;
import com.sydetix.plugins.xquality.services.ActivityRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The assistant's application settings, stored in XpDevAssistant.xml: switches, prompts, code
 * templates, data sources and which files were reviewed. The public fields are the stored state.
 */
@State(
        name = "XpDevAssistant",
        storages = {@Storage("XpDevAssistant.xml")}
)
public class AppSettingsState implements PersistentStateComponent<AppSettingsState> {
    private static final String PLUGIN_ID = "com.sydetix.plugins.xp-dev-assistant";
    /** Asked when the config server named no agent. */
    private static final String DEFAULT_AGENT = "gpt-4o";

    /**
     * Chat agents (model names) to whether each is the default. Not stored: the config server
     * sends them at every start.
     */
    public static Map<String, Boolean> agents = new LinkedHashMap<>();

    public boolean firstTime = true;
    public boolean firstTipsOfVcsLog = true;
    public boolean autoUpgrade = true;
    /** Code review reports only serious defects. */
    public boolean onlySerious = false;
    /** Review changed files in the background when the IDE is idle. */
    public boolean reviewBackground = false;
    /** Impact analysis lists the web APIs, MQ listeners, scheduled tasks, and methods matching callOfXText. */
    public boolean callOfAPI = true;
    public boolean callOfAPIWithDetail = false;
    public boolean callOfMQ = true;
    public boolean callOfTimer = true;
    public boolean callOfX = false;
    public String callOfXText = "";
    /** Review prompts from the config server, by "serious" and "all". */
    public Map<String, String> prompts = new HashMap<>();
    /** The user's saved prompts by name. */
    public Map<String, PromptData> commonPromptConfigs = new LinkedHashMap<>();
    /** Paths of the files whose code the generators imitate. */
    public String controllerCodeTemplate = "";
    public String serviceCodeTemplate = "";
    public String iServiceCodeTemplate = "";
    public String entityCodeTemplate = "";
    public String daoCodeTemplate = "";
    public String mapperCodeTemplate = "";
    public String mapperXMLCodeTemplate = "";
    public String voCodeTemplate = "";
    /** Comma-separated package prefixes of the project's own classes; blank: all but java./javax. */
    public String includePackages = "";
    /** Reviewed file path to its length then. */
    public Map<String, Long> codeReviewedRecords = new HashMap<>();
    public List<DBConfig> dataSources = new ArrayList<>();

    public static AppSettingsState getInstance() {
        return ApplicationManager.getApplication().getService(AppSettingsState.class);
    }

    public static String getPluginVersion() {
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID));
        return plugin == null ? "" : plugin.getVersion();
    }

    /**
     * The agent marked default, else the first one.
     */
    public static String getDefaultAgent() {
        return agents.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).findFirst()
                .orElse(agents.isEmpty() ? DEFAULT_AGENT : agents.keySet().iterator().next());
    }

    /**
     * The user named in generated code, e.g. as author.
     */
    public String getUser(Project project) {
        return ActivityRecorder.getUserName(project);
    }

    /**
     * Whether a class (by qualified name) is one of the project's own; null is not.
     */
    public boolean isIncludePackage(String className) {
        if (className == null) {
            return false;
        }
        if (StringUtils.isBlank(includePackages)) {
            return !className.startsWith("java.") && !className.startsWith("javax.");
        }
        return Arrays.stream(includePackages.split(",")).anyMatch(p -> className.startsWith(p.trim()));
    }

    public List<DBConfig> getDataSources() {
        return dataSources;
    }

    @Override
    public AppSettingsState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull AppSettingsState state) {
        XmlSerializerUtil.copyBean(state, this);
    }
}
