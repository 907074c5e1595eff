/*
 * Exercises what the plug-in does on IDE start against a configurable version and config server.
 * The server is primed through static fields before each open. A newer version is announced, its
 * package is downloaded and unpacked into the config plug-ins folder, and a restart is offered.
 * The config fills the prompt settings and the chat's model box. The same folder is reopened
 * twice, once with a missing package and once with a plain-HTTP download address, and each must
 * end in an ERROR notification. pluginZip builds the package the server serves: a zip whose lib
 * folder holds a jar containing only a plugin.xml.
 */
package com.sydetix.plugins.xquality.assistant;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.PathManager;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.VersionConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartupTest {

    @Test
    public void newVersionIsAnnouncedDownloadedAndInstalledAndConfigFilled() throws IOException {
        VersionConfigServer.version = "9.9.9";
        VersionConfigServer.content = "新增单元测试生成";
        // The package is registered under the file name that downloadUrl ends with, so the first
        // start can fetch it.
        VersionConfigServer.PACKAGES.put("xp-dev-assistant-9.9.9.zip", Files.readAllBytes(pluginZip()));
        VersionConfigServer.downloadUrl = "https://gateway.example/xp-logger/download/xp-dev-assistant-9.9.9.zip";
        // A 2000 ms answer delay keeps requests pending. WAITING above zero shows a request being
        // held while the test still runs, and the delay is then set to 0 so the rest proceeds.
        VersionConfigServer.delayMillis = 2000;
        Path dir = Sample.project();
        StandInIde ide = Sample.open(dir);
        // a slow service does not hold up the IDE: it is free while the version and config are asked
        Sample.waitFor("IDE free while the service answers", () -> VersionConfigServer.WAITING.get() > 0);
        VersionConfigServer.delayMillis = 0;
        Notification titled = notification(ide, "发现新版本将自动更新：9.9.9");
        assertEquals("新增单元测试生成", titled.getContent());
        Notification restart = notification(ide, "插件已升级");
        assertEquals("重启 IDE", restart.getActions().get(0).getTemplatePresentation().getText());
        // The jar lands in plugins/xp-dev-assistant/lib because the zip entry path already starts
        // with that folder name.
        assertTrue(Files.exists(Path.of(PathManager.getConfigPath(), "plugins", "xp-dev-assistant", "lib", "xp.jar")));
        // The version sent with the first request is the running plug-in's 1.0.0, not the offered
        // 9.9.9.
        assertEquals("1.0.0", VersionConfigServer.RECEIVED.get(0).params().get("ver"));

        AppSettingsState settings = AppSettingsState.getInstance();
        assertEquals(VersionConfigServer.serious, settings.prompts.get("serious"));
        // Key order is compared too, because List.copyOf keeps the map's iteration order.
        assertEquals(List.of("解释代码", "优化建议"), List.copyOf(settings.commonPromptConfigs.keySet()));
        JComboBox<?> agents = ChatTest.all(ChatTest.chat(ide), JComboBox.class).get(0);
        // Polled, since the model box fills only after the config arrives: three entries with
        // gpt-4o selected.
        Sample.waitFor("agents", () -> agents.getItemCount() == 3 && "gpt-4o".equals(agents.getSelectedItem()));

        // the welcome tip goes away after a while, the titled notifications stay
        Notification welcome = notification(ide, "欢迎使用XP开发助手");
        assertEquals(NotificationType.INFORMATION, welcome.getType());
        Sample.waitFor("welcome expired", welcome::isExpired);
        assertFalse(titled.isExpired() || restart.isExpired());
        ide.close();

        // no welcome again; a package that cannot be downloaded is an error
        VersionConfigServer.downloadUrl = "https://gateway.example/xp-logger/download/missing.zip";
        // Same folder as before, so the welcome notification from the first start must not show up
        // again unexpired.
        StandInIde again = Sample.open(dir);
        Notification error = notification(again, "ERROR");
        assertEquals(NotificationType.ERROR, error.getType());
        assertTrue(error.getContent().startsWith("Error during downloaded or extract: "));
        assertTrue(again.notifications().stream().noneMatch(n -> n.getTitle().equals("欢迎使用XP开发助手") && !n.isExpired()));
        again.close();

        // a package offered at a plain http address is not downloaded; every request went over https
        VersionConfigServer.downloadUrl = "http://gateway.example/xp-logger/download/xp-dev-assistant-9.9.9.zip";
        StandInIde third = Sample.open(dir);
        assertTrue(notification(third, "ERROR").getContent().startsWith("Error during downloaded or extract: "));
        // An empty PLAIN list shows that no request, including the package download from the http
        // address, reached the server over plain HTTP.
        assertEquals(List.of(), VersionConfigServer.PLAIN);
        third.close();
    }

    /**
     * The supplier yields null until a notification with exactly this title exists, then the first
     * such notification is returned.
     */
    private static Notification notification(StandInIde ide, String title) {
        return Sample.waitFor(title, () -> ide.notifications().stream().filter(n -> title.equals(n.getTitle())).findFirst().orElse(null));
    }

    /** A plug-in package as the version service offers it: a zip with the plug-in's jar in its lib folder. */
    private static Path pluginZip() throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(jar)) {
            entry(out, "META-INF/plugin.xml", "<idea-plugin><id>com.sydetix.plugins.xp-dev-assistant</id><name>XP Dev Assistant</name>"
                    + "<version>9.9.9</version><vendor>Sydetix</vendor></idea-plugin>");
        }
        // The outer zip goes to a temp file because the server is primed with that file's bytes.
        Path zip = Files.createTempFile("xp-dev-assistant", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("xp-dev-assistant/lib/xp.jar"));
            out.write(jar.toByteArray());
        }
        return zip;
    }

    /**
     * Leaves the entry open, so the next putNextEntry or the stream's close finishes it.
     */
    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
