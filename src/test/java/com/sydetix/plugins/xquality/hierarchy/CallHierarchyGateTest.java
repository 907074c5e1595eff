/*
 * Checks that the printable call hierarchy action is hidden from the editor popup and refuses to
 * run until the user clicks the sign-in button on the user tab of the plugin's tool window. Once
 * signed in, the test runs the action on a package name and checks that the Hierarchy window gets
 * no content.
 */
package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.Container;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Its own class: the sign-in setting is read once per JVM. */
public class CallHierarchyGateTest {

    @Test
    public void hiddenUntilSignedInAndNoHierarchyOfANonMember() throws Exception {
        // Set before the project is opened, so that the IDE opened next sees sign-in as required.
        SignInServer.enforced = true;
        StandInIde ide = Sample.open(Sample.project());
        // "OrderVO " is 8 characters, so shift 9 puts the caret on the 'o' of load, inside the
        // method name.
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "OrderVO load", 9);
        assertFalse(ide.visibleActions("EditorPopupMenu").contains("调用层级(可打印)"));
        assertFalse(ide.perform("XpDev.BrowseCallHierarchy"));

        Container user = (Container) ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-API-Tools")
                .getContentManager().findContent("用户").getComponent();
        Sample.click(user, "登录");
        // Polls until the popup entry appears, because it only appears once the click has taken
        // effect.
        Sample.waitFor("signed in", () -> ide.visibleActions("EditorPopupMenu").contains("调用层级(可打印)"));

        // the package name resolves to a package, which has no callers
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "package com", 10);
        // The action is enabled and runs, but a package has no callers, so no hierarchy content is
        // added.
        assertTrue(ide.perform("XpDev.BrowseCallHierarchy"));
        assertEquals(0, ToolWindowManager.getInstance(ide.project()).getToolWindow("Hierarchy").getContentManager().getContentCount());
        ide.close();
    }
}
