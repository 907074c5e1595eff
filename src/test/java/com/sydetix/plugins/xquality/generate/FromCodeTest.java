/*
 * Tests three things: generating code from an open entity or controller file, generating code from
 * a text API definition, and saving an open file as a layer's code template. open clears every
 * template setting and sets only the layer and path pairs given. Each test therefore starts from a
 * known template set. box finds a dialog checkbox by its text. notified returns the first
 * notification with a title, counted from a given position. generateApi fills the API dialog,
 * where the auto-merge box decides whether existing files are merged at once or after a prompt for
 * each file.
 */
package com.sydetix.plugins.xquality.generate;

import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Code generation from existing code and from an API definition, and saving code templates. */
public class FromCodeTest {
    /**
     * Relative folder of the sample project's base package.
     */
    static final String SHOP = "src/main/java/com/example/shop/";

    /** Opens the IDE on the sample project with only the templates given (layer, path relative to the project). */
    static StandInIde open(Path dir, String... templates) {
        StandInIde ide = Sample.open(dir);
        AppSettingsState s = AppSettingsState.getInstance();
        s.controllerCodeTemplate = s.serviceCodeTemplate = s.iServiceCodeTemplate = s.entityCodeTemplate = "";
        s.daoCodeTemplate = s.mapperCodeTemplate = s.mapperXMLCodeTemplate = "";
        // Arguments come in pairs of layer and path; an odd count throws at templates[i + 1]. E.g.
        // open(dir, "controller", X) sets only controllerCodeTemplate.
        for (int i = 0; i < templates.length; i += 2) {
            String path = dir.resolve(templates[i + 1]).toString();
            switch (templates[i]) {
                case "controller" -> s.controllerCodeTemplate = path;
                case "service" -> s.serviceCodeTemplate = path;
                case "entity" -> s.entityCodeTemplate = path;
                // Any other layer name, "mapper" included, sets the mapper template; service
                // interface, dao and XML templates stay empty.
                default -> s.mapperCodeTemplate = path;
            }
        }
        return ide;
    }

    static JCheckBox box(Dialog d, String text) {
        return Sample.find(d, JCheckBox.class, b -> b.getText().equals(text));
    }

    /**
     * skip(after) ignores notifications already shown; waitFor retries while the lambda yields
     * null.
     */
    static String notified(StandInIde ide, String title, int after) {
        return Sample.waitFor(title, () -> ide.notifications().stream().skip(after)
                .filter(n -> n.getTitle().equals(title)).findFirst().map(n -> n.getContent()).orElse(null));
    }

    @Test
    public void entityOrControllerFileStartsTheGenerateDialog() throws Exception {
        Path dir = Sample.project();
        // The entity the second half starts from; its fields should reach the prompt.
        Sample.write(dir, SHOP + "entity/GoodsEntity.java", "package com.example.shop.entity;\n\npublic class GoodsEntity {\n    private Long id;\n    private String goodsName;\n}\n");
        Sample.write(dir, SHOP + "mapper/OrderMapper.java", "package com.example.shop.mapper;\n\npublic interface OrderMapper {\n}\n");
        StandInIde ide = open(dir, "controller", SHOP + "controller/OrderController.java", "service", SHOP + "service/OrderService.java",
                "entity", SHOP + "vo/OrderVO.java", "mapper", SHOP + "mapper/OrderMapper.java");
        ide.openFile(SHOP + "controller/OrderController.java");
        // The popup item's text names the type detected for the open file.
        assertTrue(ide.visibleActions("EditorPopupMenu").contains("AI完善Controller及相关代码"));
        ide.perform("XpDev.CodeGenerateByExisted");
        Dialog forController = Sample.dialog("AI生成代码");
        // Started from a controller, the Controller layer is unticked since that code already
        // exists, while Service is ticked.
        assertFalse(box(forController, "Controller").isSelected());
        assertTrue(box(forController, "Service").isSelected());
        Sample.click(forController, "Cancel");

        ide.openFile(SHOP + "entity/GoodsEntity.java");
        assertTrue(ide.visibleActions("EditorPopupMenu").contains("AI完善Entity及相关代码"));
        ide.perform("XpDev.CodeGenerateByExisted");
        Dialog d = Sample.dialog("AI生成代码");
        assertEquals("com.example.shop", Sample.find(d, JTextField.class, f -> true).getText());
        // Started from an entity, the Entity box is both unticked and disabled.
        assertFalse(box(d, "Entity").isSelected() || box(d, "Entity").isEnabled());
        assertFalse(Sample.find(d, JTextField.class, f -> !f.isEnabled()).isEnabled());
        Sample.click(d, "生成");
        // The names come from the class name as it stands: GoodsEntity keeps its suffix in
        // GoodsEntityService.
        assertEquals("GoodsEntityController.java\nGoodsEntityService.java\nGoodsEntityMapper.java\n", notified(ide, "代码生成成功", 0));
        // The last request's prompt carries the existing entity source.
        assertTrue(AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 1).params().get("message").contains("private String goodsName;"));
        String service = Files.readString(dir.resolve(SHOP + "GoodsEntityService.java"));
        // The generated service imports the entity from its own package, not the base package.
        assertTrue(service, service.contains("import com.example.shop.entity.GoodsEntity;") && service.contains("goodsEntityMapper.list()"));
        ide.close();
    }

    /** Runs the API action on the shop folder with the definition; autoMerge ticks the box that merges without asking. */
    static void generateApi(StandInIde ide, String definition, boolean autoMerge) throws Exception {
        ide.select("src/main/java/com/example/shop");
        ide.perform("XpDev.CodeGenerateAPI");
        Dialog d = Sample.dialog("AI生成代码");
        // Set on the event thread and waited for, so the click below sees the text and the box.
        SwingUtilities.invokeAndWait(() -> {
            Sample.find(d, JTextArea.class, t -> true).setText(definition);
            box(d, "文件已存在时自动合并").setSelected(autoMerge);
        });
        Sample.click(d, "生成");
    }

    @Test
    public void apiDefinitionBecomesCodeMergedIntoExistingFiles() throws Exception {
        Path dir = Sample.project();
        StandInIde ide = open(dir, "controller", SHOP + "controller/OrderController.java", "service", SHOP + "service/OrderService.java");
        // The controller is generated at the package root, while the service is merged into the
        // template file under service/.
        Path controller = dir.resolve(SHOP + "OrderController.java");
        Path service = dir.resolve(SHOP + "service/OrderService.java");
        // A definition starts with method, path and description, followed by rows for the request
        // fields.
        generateApi(ide, "POST /order/cancel 取消订单\norderId Long 是 订单ID", true);
        // Lists the new request class and the two existing files it was merged into.
        assertEquals("OrderCancelRequest.java\nOrderController.java\nOrderService.java\n", notified(ide, "API代码生成成功", 0));
        assertTrue(Files.readString(controller).contains("orderService.cancel(request);"));
        String merged = Files.readString(service);
        assertTrue(merged, merged.contains("public OrderVO find(Long id)") && merged.contains("public void cancel(OrderCancelRequest request)"));
        // Merging sends its own prompt, which starts with this instruction.
        assertTrue(AiGateway.RECEIVED.stream().anyMatch(r -> r.params().get("message").startsWith("用已存在的代码合并AI新生成的代码")));

        // asked for each existing file: Cancel skips the controller, Yes merges the service
        int shown = ide.notifications().size();
        String before = Files.readString(controller);
        generateApi(ide, "POST /order/refund 退款", false);
        // One prompt per existing file in turn: the first is the controller, which Cancel leaves
        // unchanged.
        Dialog first = Sample.dialog("文件已存在，是否合并？");
        Sample.click(first, UIManager.getString("OptionPane.cancelButtonText"));
        Sample.waitFor("answered", () -> !first.isShowing());
        // The second prompt is the service; Yes merges into it, so only that file is reported.
        Sample.click(Sample.dialog("文件已存在，是否合并？"), UIManager.getString("OptionPane.yesButtonText"));
        assertEquals("OrderService.java\n", notified(ide, "API代码生成成功", shown));
        assertEquals(before, Files.readString(controller));
        merged = Files.readString(service);
        assertTrue(merged, merged.contains("public void cancel(OrderCancelRequest request)") && merged.contains("public void refund()"));
        ide.close();
    }

    @Test
    public void cancelledPackageChooserLeavesTheApiDialogOpenWithoutGenerating() throws Exception {
        Path dir = Sample.project();
        StandInIde ide = open(dir, "controller", SHOP + "controller/OrderController.java");
        // src/main/java is not a package folder, so the action first asks for a package with a
        // chooser.
        ide.select("src/main/java");
        ide.perform("XpDev.CodeGenerateAPI");
        Sample.find(Sample.dialog("选择生成代码的Package"), JFileChooser.class, c -> true).cancelSelection();
        Dialog d = Sample.dialog("AI生成代码");
        // Remembered to prove that no request reaches AiGateway.
        int received = AiGateway.RECEIVED.size();
        Sample.click(d, "生成");
        // Generating without a package opens the chooser again; cancelling it keeps the dialog
        // open.
        JFileChooser chooser = Sample.find(Sample.dialog("选择生成代码的Package"), JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        Sample.waitFor("chooser closed", () -> !chooser.isShowing());
        assertTrue(d.isShowing());
        assertEquals(received, AiGateway.RECEIVED.size());
        Sample.click(d, "Cancel");
        ide.close();
    }

    @Test
    public void savedTemplateIsWhatTheGeneratorsLoad() throws Exception {
        Path dir = Sample.project();
        Sample.write(dir, SHOP + "service/IOrderService.java", "package com.example.shop.service;\n\npublic interface IOrderService {\n    void cancel(Long id);\n}\n");
        StandInIde ide = open(dir);
        // Each pair is a file and the type word its popup item should name.
        for (String[] file : new String[][]{{"service/IOrderService.java", "service interface"}, {"controller/OrderController.java", "controller"}}) {
            ide.openFile(SHOP + file[0]);
            assertTrue(ide.visibleActions("EditorPopupMenu").contains("保存为" + file[1] + "代码模版"));
            ide.perform("XpDev.SaveAsCodeTemplate");
            // Accepts the detected type in the untitled dialog.
            Sample.click(Sample.dialog(""), UIManager.getString("OptionPane.okButtonText"));
            // Notifications accumulate, so the second pass waits for two.
            Sample.waitFor("saved", () -> ide.notifications().stream().filter(n -> n.getContent().equals("保存成功")).count() == (file[1].equals("controller") ? 2 : 1));
        }
        AppSettingsState s = AppSettingsState.getInstance();
        assertEquals(dir.resolve(SHOP + "service/IOrderService.java").toString(), s.iServiceCodeTemplate);
        assertEquals(dir.resolve(SHOP + "controller/OrderController.java").toString(), s.controllerCodeTemplate);
        // the type dialog cancelled saves nothing, though the file's type (entity) was detected
        ide.openFile(SHOP + "vo/OrderVO.java");
        ide.perform("XpDev.SaveAsCodeTemplate");
        Dialog type = Sample.dialog("");
        Sample.click(type, UIManager.getString("OptionPane.cancelButtonText"));
        Sample.waitFor("cancelled", () -> !type.isShowing());
        // Still the empty value open set, since cancelling the type dialog saved nothing.
        assertEquals("", s.entityCodeTemplate);

        ide.select("src/main/java/com/example/shop");
        ide.perform("XpDev.CodeGenerateAPI");
        Dialog d = Sample.dialog("AI生成代码");
        // The API dialog ticks only the layers that have templates: the controller and service
        // interface saved above, not the service.
        assertTrue(box(d, "Controller").isSelected() && box(d, "Service Interface").isSelected() && !box(d, "Service").isSelected());
        Sample.click(d, "Cancel");
        ide.close();
    }
}
