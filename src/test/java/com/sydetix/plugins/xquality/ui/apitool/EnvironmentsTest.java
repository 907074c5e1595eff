/*
 * Exercises the environment table of the API tool's "环境" tab: listing, adding, copying, editing,
 * deleting and choosing the default environment. The helpers read the rows as text, select a row
 * by name before pressing a toolbar action, and fill and confirm the add or edit dialog, with each
 * Swing change run through edt. The first test is one sequence in which each step builds on the
 * table left by the previous one; the second checks that a duplicate name is refused and that the
 * first environment added to an empty table becomes the default.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.data.HeaderState;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static com.sydetix.plugins.xquality.ui.apitool.XApi.edt;
import static com.sydetix.plugins.xquality.ui.apitool.XApi.press;
import static org.junit.Assert.assertEquals;

public class EnvironmentsTest {

    /** The table's rows as "default|name|host". */
    static List<String> rows(EnvironmentListTable envs) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < envs.table.getRowCount(); i++) {
            out.add(envs.table.getValueAt(i, 0) + "|" + envs.table.getValueAt(i, 1) + "|" + envs.table.getValueAt(i, 2));
        }
        return out;
    }

    /** Selects the environment's row and presses the toolbar action. */
    static void onRow(EnvironmentListTable envs, String name, String action) {
        edt(() -> {
            // Every row is scanned and the last one with that name stays selected; when no name
            // matches, the selection is left as it was.
            for (int i = 0; i < envs.table.getRowCount(); i++) {
                if (name.equals(envs.table.getValueAt(i, 1))) {
                    envs.table.setRowSelectionInterval(i, i);
                }
            }
        });
        press(envs, action);
    }

    /** Fills the environment dialog's empty name field (when given) and host field, and presses OK. */
    static void fill(String title, String name, String host) {
        Dialog dialog = Sample.dialog(title);
        edt(() -> {
            // The first text field found is taken as the name field and any other one as the host
            // field; with a null name, as in the edit dialog, the name is left unchanged.
            JTextField first = Sample.find(dialog, JTextField.class, f -> true);
            if (name != null) {
                first.setText(name);
            }
            Sample.find(dialog, JTextField.class, f -> f != first).setText(host);
        });
        // This dialog's confirm button is labelled "Ok", not "OK" as in the API tree dialogs.
        Sample.click(dialog, "Ok");
    }

    @Test
    public void environmentsAreListedAddedCopiedEditedDeletedAndMadeDefault() {
        StandInIde ide = XApi.open();
        APIRequesterPanel requester = XApi.tab(ide).requesterPanel;
        EnvironmentListTable envs = Sample.find(XApi.tab(ide, "环境"), EnvironmentListTable.class, t -> true);
        // The starting table holds three environments, with test as the default.
        assertEquals(List.of("|local|http://localhost:8080", "是|test|http://gateway-test.example/", "|pre|http://gateway-pre.example/"), rows(envs));

        press(envs, "新增环境");
        fill("新建", "dev", "http://localhost:8080/dev");
        onRow(envs, "pre", "复制新增环境");
        // The copy dialog's title names the source environment, and pre2 must end up with exactly
        // the headers of pre.
        fill("新建(从pre复制)", "pre2", "http://gateway-pre.example/v2");
        assertEquals(XAPIConfig.getInstance().getHeaders("pre"), Sample.waitFor("copy", () -> XAPIConfig.getInstance().getHeaders("pre2")));

        onRow(envs, "pre2", "编辑环境");
        Dialog edit = Sample.dialog("编辑");
        HeaderEditPanel headers = Sample.find(edit, HeaderEditPanel.class, h -> true);
        edt(() -> {
            // The value column of the last header row is set to "999" and the dialog's single
            // checkbox is ticked; pre2 is the default row afterwards.
            headers.table.setValueAt("999", headers.table.getRowCount() - 1, 2);
            Sample.find(edit, JCheckBox.class, c -> true).setSelected(true);
        });
        fill("编辑", null, "http://gateway-pre.example/v3");
        // Changing the host of the default environment must show up in the requester's host field.
        Sample.waitFor("host follows", () -> requester.headerPanel.hostField.getText().equals("http://gateway-pre.example/v3"));
        onRow(envs, "local", "删除环境");
        // After local is deleted the others keep their order of creation, with pre2 as the
        // default.
        Sample.waitFor("rows", () -> rows(envs).equals(List.of("|test|http://gateway-test.example/", "|pre|http://gateway-pre.example/",
                "|dev|http://localhost:8080/dev", "是|pre2|http://gateway-pre.example/v3")));
        EnvState pre2 = XAPIConfig.getInstance().getEnv("pre2");
        // The edited last header of pre2 must be saved enabled, with the name "record-role-id" and
        // the value "999".
        assertEquals(new HeaderState(true, "record-role-id", "999"), pre2.getHeader().get(pre2.getHeader().size() - 1));
        ide.close();
    }

    @Test
    public void duplicateNamesAreRefusedAndTheFirstEnvironmentIsTheDefault() {
        StandInIde ide = XApi.open();
        EnvironmentListTable envs = Sample.find(XApi.tab(ide, "环境"), EnvironmentListTable.class, t -> true);
        press(envs, "新增环境");
        fill("新建", "test", "http://localhost:8080/x");
        // A duplicate name is refused with a notification and the dialog stays open, so it is
        // cancelled by hand.
        Sample.waitFor("refused", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("名字已经存在")));
        Sample.click(Sample.dialog("新建"), "Cancel");
        // Deleting all three starting environments leaves the table empty.
        for (String name : List.of("local", "test", "pre")) {
            onRow(envs, name, "删除环境");
        }
        Sample.waitFor("empty", () -> rows(envs).isEmpty());
        press(envs, "新增环境");
        fill("新建", "only", "http://localhost:8080");
        // The first environment added to an empty table becomes the default.
        Sample.waitFor("default", () -> rows(envs).equals(List.of("是|only|http://localhost:8080")));
        ide.close();
    }
}
