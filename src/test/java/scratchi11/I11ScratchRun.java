package scratchi11;

import com.intellij.diagnostic.AbstractMessage;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.sydetix.plugins.xquality.actions.ErrorReporter;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.services.AuthService;
import com.sydetix.plugins.xquality.services.FeishuProjectClient;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.ErrorReportServer;
import standin.server.SignInServer;
import standin.server.VersionConfigServer;

public class I11ScratchRun {
    @Test
    public void run() throws Exception {
        Sample.freshConfig();
        SignInServer.enforced = true;
        SignInServer.expiresIn = 60;
        VersionConfigServer.version = "99.0";
        VersionConfigServer.content = "新版本说明";
        StandInIde ide = Sample.open(Sample.project());
        Sample.waitFor("version+config", () -> VersionConfigServer.RECEIVED.size() >= 2);
        VersionConfigServer.RECEIVED.forEach(r -> System.out.println("VC " + r.path() + " " + r.params()));
        AuthService.getInstance().login();
        Sample.waitFor("signed in", XpUserSession::isSessionValid);
        System.out.println("PLUGIN TOKEN " + FeishuProjectClient.fetchPluginToken());
        AbstractMessage m = new AbstractMessage() { };
        m.setAdditionalInfo("scratch info");
        new ErrorReporter().submit(new IdeaLoggingEvent[] {new IdeaLoggingEvent("boom", new IllegalStateException("boom"), m)}, "scratch info",
                ide.frame(), r -> System.out.println("REPORT " + r.getStatus()));
        Sample.waitFor("report", () -> !ErrorReportServer.RECEIVED.isEmpty());
        System.out.println("ER " + ErrorReportServer.RECEIVED.get(0).params().keySet() + " " + ErrorReportServer.RECEIVED.get(0).params().get("content"));
        ide.notifications().forEach(n -> System.out.println("NOTE " + n.getTitle() + " | " + n.getContent()));
        for (int i = 0; i < 4 && SignInServer.RECEIVED.stream().noneMatch(r -> r.path().endsWith("refreshToken")); i++) {
            Thread.sleep(45_000);
        }
        SignInServer.RECEIVED.forEach(r -> System.out.println("SI " + r.path()));
        System.out.println("USER " + XpUserSession.loadCurrentUser());
        ide.close();
    }
}
