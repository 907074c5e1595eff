/*
 * Reads a config file into one flat map of dotted keys to string values, then picks the first
 * non-empty url, username and password under spring.datasource from it. YAML trees are flattened
 * first so both formats are searched the same way.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.settings.DBConfig;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads a data source (spring.datasource.*) from a module's application .yml or .properties.
 */
public final class DataSourceConfigs {

    /**
     * Index 0 names project in the message; any other index names filePath.
     */
    public static void throwIllegalArgument(int i) {
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                i == 0 ? "project" : "filePath", "com/sydetix/plugins/xquality/code/DataSourceConfigs", "parseDbConfigFile"));
    }

    /**
     * The project's name numbered after the data sources already configured, e.g. "shop_3".
     */
    public static String buildDbName(Project project) {
        // With two data sources already saved, project shop gives shop_3.
        return project.getName() + "_" + (AppSettingsState.getInstance().getDataSources().size() + 1);
    }

    /**
     * Finds url, username and password under spring.datasource at any depth, in nested or dotted
     * keys (e.g. spring.datasource.druid.url, spring.datasource.hikari.jdbc-url). Null when one of
     * them is missing.
     */
    public static DBConfig parseDbConfigFile(Project project, String filePath) throws IOException {
        Map<String, String> props = new LinkedHashMap<>();
        // Only a .yml suffix, in any case, selects YAML; every other path is read as a properties
        // file.
        if (filePath.toLowerCase().endsWith(".yml")) {
            try (InputStream in = new FileInputStream(filePath)) {
                // loadAll reads every document in a multi-document file. A key repeated in a later
                // document overwrites the value but keeps its first position.
                for (Object doc : new Yaml().loadAll(in)) {
                    flatten("", doc, props);
                }
            }
        } else {
            Properties p = new Properties();
            try (Reader r = new FileReader(filePath)) {
                p.load(r);
            }
            p.forEach((k, v) -> props.put(k.toString(), v.toString()));
        }
        String url = find(props, "url");
        String username = find(props, "username");
        String password = find(props, "password");
        return url == null || username == null || password == null ? null
                : new DBConfig(buildDbName(project), url, username, password);
    }

    /**
     * Each map level adds "key." to the prefix; the trailing dot is cut off at a leaf, so
     * {spring:{datasource:{url:x}}} gives spring.datasource.url. Null leaves are dropped, and a
     * list is stored as its toString.
     */
    private static void flatten(String prefix, Object node, Map<String, String> out) {
        if (node instanceof Map) {
            ((Map<?, ?>) node).forEach((k, v) -> flatten(prefix + k + ".", v, out));
        } else if (node != null) {
            out.put(prefix.substring(0, prefix.length() - 1), node.toString());
        }
    }

    private static String find(Map<String, String> props, String name) {
        // Only the key suffix is lower-cased, so spring.datasource.hikari.JDBC-URL still matches
        // url. The spring.datasource. prefix must match exactly, and empty values are passed over.
        return props.entrySet().stream()
                .filter(e -> e.getKey().startsWith("spring.datasource.") && e.getKey().toLowerCase().endsWith(name) && !e.getValue().isEmpty())
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
