package com.sydetix.plugins.xquality.unittest;

import com.intellij.openapi.editor.Editor;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnitTestGenerationTest {

    @Test
    public void methodAtCaretGetsATestThatCompilesAndPasses() throws Exception {
        Path dir = Sample.project();
        StandInIde ide = Sample.open(dir);
        generateAt(ide, "controller/OrderController.java", "save(@");
        Sample.waitFor("success", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("[Success]Test for method  save")));
        String test = Files.readString(dir.resolve("src/test/java/com/example/shop/controller/OrderController_save_ai_Test.java"));
        assertTrue(test.startsWith("package com.example.shop.controller;\nimport com.example.shop.service.OrderService;\nimport com.example.shop.vo.OrderVO;"));
        assertTrue(test.contains("import org.junit.Test;") && test.contains("public class OrderController_save_ai_Test {"));
        assertTrue(test.contains("OrderController.class.getDeclaredMethod(\"save\", OrderVO.class)"));
        // round 1 asked for JUnit 5, which is not there: its errors went to the error file and into round 2's prompt
        assertTrue(Files.readString(dir.resolve(".xquality-ut/errors/OrderController_save_ai_Test_CompilationError_1.txt"))
                .contains("package org.junit.jupiter.api does not exist"));
        List<String> prompts = prompts("save");
        assertEquals(2, prompts.size());
        assertTrue(prompts.get(0).contains("待测方法依赖的数据类 `OrderVO`"));
        assertTrue(prompts.get(0).contains("`OrderService` 类中的如下方法：\\n```void save(com.example.shop.vo.OrderVO order)```"));
        assertTrue(prompts.get(1).contains("请修复单元测试代码") && prompts.get(1).contains("package org.junit.jupiter.api does not exist"));
        ide.close();
    }

    /** Every method of the class, a wildcard type argument, a run failure repaired, the package filter, .gitignore. */
    @Test
    public void classAtCaretGetsATestPerMethod() throws Exception {
        Path dir = Sample.project();
        Sample.write(dir, ".gitignore", "target/\n");
        Sample.write(dir, "src/main/java/com/example/shop/service/PriceService.java", """
                package com.example.shop.service;

                import com.example.shop.vo.OrderVO;
                import java.util.List;

                public class PriceService {
                    private OrderService orderService = new OrderService();

                    public int discount(int amount, int percent) {
                        return amount * percent / 100;
                    }

                    public String describe(OrderVO order) {
                        return orderService.find(1L) + order.toString();
                    }

                    public List<? extends OrderVO> recent() {
                        return List.of(orderService.find(1L));
                    }
                }
                """);
        StandInIde ide = Sample.open(dir);
        AppSettingsState.getInstance().includePackages = "com.example.shop.service";
        generateAt(ide, "service/PriceService.java", "PriceService {");
        Sample.waitFor("3 tests", () -> ide.notifications().stream().filter(n -> n.getContent().contains("[Success]")).count() == 3);
        Path out = dir.resolve("src/test/java/com/example/shop/service");
        assertTrue(Files.exists(out.resolve("PriceService_discount_ai_Test.java")) && Files.exists(out.resolve("PriceService_recent_ai_Test.java")));
        // describe(null) throws: the run's error goes to the error file and round 3 expects it
        assertTrue(Files.readString(out.resolve("PriceService_describe_ai_Test.java")).contains("@Test(expected = java.lang.reflect.InvocationTargetException.class)"));
        assertTrue(Files.readString(dir.resolve(".xquality-ut/errors/PriceService_describe_ai_Test_ExecutionError_2.txt"))
                .contains("testDescribe(com.example.shop.service.PriceService_describe_ai_Test): java.lang.reflect.InvocationTargetException"));
        List<String> prompts = prompts("describe");
        assertEquals(3, prompts.size());
        assertTrue(prompts.get(2).contains("InvocationTargetException"));
        // OrderVO lies outside the included packages, OrderService inside
        assertFalse(prompts.get(0).contains("OrderVO`"));
        assertTrue(prompts.get(0).contains("`OrderService` 类中的如下方法：\\n```com.example.shop.vo.OrderVO find(java.lang.Long id)```"));
        Sample.waitFor(".gitignore", () -> read(dir.resolve(".gitignore")).equals("target/\n\n.xquality-ut/\n"));
        AppSettingsState.getInstance().includePackages = "";
        ide.close();
    }

    /** The caret on a call of a method declared in another class, whose helper calls it back. */
    @Test
    public void calledMethodOfAnotherClassWithMutualRecursion() throws Exception {
        Path dir = Sample.project();
        Sample.write(dir, "src/main/java/com/example/shop/service/CountService.java", """
                package com.example.shop.service;

                public class CountService {
                    public boolean even(int n) {
                        return n == 0 || odd(n - 1);
                    }

                    boolean odd(int n) {
                        return n != 0 && even(n - 1);
                    }
                }
                """);
        Sample.write(dir, "src/main/java/com/example/shop/controller/CountController.java",
                "package com.example.shop.controller;\n\nimport com.example.shop.service.CountService;\n\n"
                        + "public class CountController {\n    public boolean check(int n) {\n        return new CountService().even(n);\n    }\n}\n");
        StandInIde ide = Sample.open(dir);
        generateAt(ide, "controller/CountController.java", "even(");
        Sample.waitFor("success", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("[Success]Test for method  even")));
        assertTrue(Files.exists(dir.resolve("src/test/java/com/example/shop/service/CountService_even_ai_Test.java")));
        assertTrue(prompts("even").get(0).contains("boolean odd(int n)"));
        ide.close();
    }

    private static void generateAt(StandInIde ide, String file, String caretAt) throws Exception {
        AiGateway.RECEIVED.clear();
        Editor editor = ide.openFile("src/main/java/com/example/shop/" + file);
        SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf(caretAt) + 1));
        assertTrue(ide.perform("XpDev.UnitTestGenerator"));
    }

    /** The messages the AI gateway got for the method, in order. */
    private static List<String> prompts(String method) {
        return AiGateway.RECEIVED.stream().map(r -> r.params().get("message")).filter(m -> m.contains("`" + method + "`") || m.contains(" " + method + "方法")).toList();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
