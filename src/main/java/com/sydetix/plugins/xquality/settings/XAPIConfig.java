/*
 * Application-level settings component that the IDE saves to X-API-Settings.xml. It holds named
 * request environments, each with a label, a base host and a default header list, plus the
 * selected environment and a RequestSettings object. The constructor seeds three environments and
 * selects test. When saved state exists, loadState copies it over those defaults. Callers reach
 * the shared instance through getInstance and then read the selected environment's host and
 * headers, or add, edit and remove environments by label. needAddModuleName passes the selected
 * host to CurlUtils' gateway-URL check.
 */
package com.sydetix.plugins.xquality.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.data.HeaderState;
import com.sydetix.plugins.xquality.data.RequestSettings;
import com.sydetix.plugins.xquality.code.CurlUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jdk.jfr.Description;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
@Setter
@Data
@State(
        name = "X-API",
        storages = {@Storage("X-API-Settings.xml")}
)

@Description("选择的配置数据")
public class XAPIConfig implements PersistentStateComponent<XAPIConfig>, Serializable {
    // Label of the active environment. setSelectedEnv only accepts labels present in envs, but
    // removeHost does not touch this field, so it can name a removed label; getSelectedEnvState
    // then returns null.
    private String selectedEnv;
    // Keyed by environment label. As built here, the LinkedHashMap keeps insertion order, so
    // getHostList and getDisplayList list local, test and pre first and later additions after
    // them.
    private Map<String, EnvState> envs = new LinkedHashMap<>();
    private RequestSettings requestSettings = new RequestSettings();

    public XAPIConfig() {
        initData(this);
    }

    // Puts the three default environments into the given config, replacing any entries with the
    // same labels, and selects test. The three common header objects are single instances added to
    // every list, so in memory a change to one, such as its enable flag, shows in all three
    // environments.
    public void initData(XAPIConfig xapiConfig) {
        String local = "local";
        String test = "test";
        String pre = "pre";

        HeaderState userAgent = new HeaderState(true, "User-Agent", "XAPI-Tool/3.8.0");
        HeaderState contentTypeJson = new HeaderState(true, "Content-Type", "application/json");
        HeaderState accept = new HeaderState(true, "Accept", "*/*");
        List<HeaderState> headerList;

        headerList = new LinkedList<>();
        headerList.add(contentTypeJson);
        headerList.add(userAgent);
        headerList.add(accept);
        xapiConfig.envs.put(local, new EnvState(local, "http://localhost:8080", headerList));

        headerList = new LinkedList<>();
        headerList.add(contentTypeJson);
        headerList.add(userAgent);
        headerList.add(accept);
        headerList.add(new HeaderState(true, "logan", "test"));
        headerList.add(new HeaderState(true, "record-appid", "YOUR_APP_ID"));
        headerList.add(new HeaderState(true, "record-emp-code", "YOUR_EMP_CODE_TEST"));
        headerList.add(new HeaderState(true, "record-role-id", "1321"));
        xapiConfig.envs.put(test, new EnvState(test, "http://gateway-test.example/", headerList));

        headerList = new LinkedList<>();
        headerList.add(contentTypeJson);
        headerList.add(userAgent);
        headerList.add(accept);
        headerList.add(new HeaderState(true, "record-appid", "YOUR_APP_ID"));
        headerList.add(new HeaderState(true, "record-emp-code", "YOUR_EMP_CODE_PRE"));
        headerList.add(new HeaderState(true, "record-role-id", "319"));
        xapiConfig.envs.put(pre, new EnvState(pre, "http://gateway-pre.example/", headerList));

        xapiConfig.selectedEnv = test;
    }

    public static XAPIConfig getInstance() {
        return ApplicationManager.getApplication().getService(XAPIConfig.class);
    }

    // Copies the deserialized state's properties onto this instance; getState hands back this same
    // object for the platform to save.
    @Override
    public void loadState(@NotNull XAPIConfig state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    @Nullable
    @Override
    public XAPIConfig getState() {
        return this;
    }

    public String getSelectedEnv() {
        return selectedEnv;
    }

    // An unknown label, including null, is ignored without error and the previous selection stays.
    public void setSelectedEnv(String selectedEnv) {
        if (envs.containsKey(selectedEnv)) {
            this.selectedEnv = selectedEnv;
        }
    }

    // Returns null for a label that is not present.
    public EnvState getEnv(String label) {
        if (envs.containsKey(label)) {
            return envs.get(label);
        }
        return null;
    }

    public EnvState getSelectedEnvState() {
        return envs.get(selectedEnv);
    }

    public List<String> getHostList() {
        return envs.values().stream().map(EnvState::getHost).collect(Collectors.toList());
    }

    public List<String> getDisplayList() {
        return envs.values().stream().map(envState -> String.join("|", envState.getEnv() + " ", " " + envState.getHost())).collect(Collectors.toList());
    }

    public List<HeaderState> getHeaders() {
        return getHeaders(selectedEnv);
    }

    // Returns null when the label is unknown; the no-argument overload passes the selected label.
    public List<HeaderState> getHeaders(String selectedEnv) {
        if (envs.containsKey(selectedEnv)) {
            return envs.get(selectedEnv).getHeader();
        }
        return null;
    }

    // Returns true only when the label existed and was removed; selectedEnv is left as it was even
    // if it named this label.
    public boolean removeHost(String label) {
        if (envs.containsKey(label)) {
            envs.remove(label);
            return true;
        }
        return false;
    }

    // An existing label makes this a no-op, so it never overwrites; headers of an existing
    // environment are changed through setHeaders instead.
    public void addEnv(String label, String host, List<HeaderState> header) {
        if (envs.containsKey(label)) {
            return;
        }

        EnvState envState = new EnvState();
        envState.setEnv(label);
        envState.setHost(host);
        envState.setHeader(header);
        envs.put(label, envState);
    }

    public HeaderState createHeader(boolean enable, String key, String value) {
        HeaderState headerState = new HeaderState();
        headerState.setEnable(enable);
        headerState.setKey(key);
        headerState.setValue(value);
        return headerState;
    }

    // Unknown labels are ignored.
    public void setHeaders(String label, List<HeaderState> header) {
        if (envs.containsKey(label)) {
            envs.get(label).setHeader(header);
        }
    }

    // An empty selection gives false. Otherwise the selected environment is looked up and passed
    // on, so an unknown label also ends as false through the null check below.
    public boolean needAddModuleName() {
        if ("".equals(selectedEnv)) {
            return false;
        }
        return needAddModuleName(this.getSelectedEnvState());
    }

    // True when CurlUtils classifies the environment's host as a gateway URL; a null state gives
    // false.
    public boolean needAddModuleName(EnvState state) {
        if (state == null) {
            return false;
        }
        return CurlUtils.isGatewayUrl(state.getHost());
    }

}
