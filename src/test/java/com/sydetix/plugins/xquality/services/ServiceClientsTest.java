/*
 * Checks the plug-in's AI provider clients and its session rules against an IDE and local servers
 * opened once for the whole class. SignInServer is switched to enforced sign-in before the IDE
 * opens, so every test here runs with guests refused. The single IDE is shared by all four tests
 * and closed after the last one. The stream tests compare the joined chunks of each client with
 * one whole-answer query, and the image test reads back the request AiGateway received.
 */
package com.sydetix.plugins.xquality.services;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.settings.XpUserStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;
import standin.server.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The plug-in's own clients where their rules branch: the AI stream forms and the sign-in states. */
public class ServiceClientsTest {
    private static StandInIde ide;

    @BeforeClass
    public static void open() {
        // Must be set before Sample.open, so the IDE starts with sign-in enforced; the session
        // test below relies on guests being refused.
        SignInServer.enforced = true;
        ide = Sample.open(Sample.project());
    }

    @AfterClass
    public static void close() {
        ide.close();
    }

    @Test
    public void eachModelsStreamFormJoinsToTheWholeAnswerAndStopsOnCancel() {
        // The whole answer is expected to quote `run()` and span several lines, and it is the
        // reference that each streamed answer must rebuild exactly.
        String prompt = "这段代码做什么？\n```java\nclass A {\n    void run() {}\n}\n```";
        String whole = AiProvider.create("gpt-4o").query(prompt);
        assertTrue(whole, whole.contains("`run()`") && whole.contains("\n"));
        // Each model name maps to the client class AiProvider.create must return for it; Map.of
        // gives no fixed order, so each model's check must not depend on the others.
        Map.of("gpt-4o", GatewayProvider.class, "\u8c46\u5305128K", LubanChatClient.class, "\u901a\u4e49\u5343\u95ee", BailianService.class)
                .forEach((model, client) -> {
                    AiProvider provider = AiProvider.create(model);
                    assertEquals(client, provider.getClass());
                    List<String> pieces = new ArrayList<>();
                    // With an empty history every chunk is added to pieces; more than one chunk
                    // shows the answer really streamed, and their join must equal the whole
                    // answer.
                    provider.streamChat(List.of(), prompt, pieces::add, new EmptyProgressIndicator());
                    assertTrue(model, pieces.size() > 1);
                    assertEquals(model, whole, String.join("", pieces));
                    // An indicator cancelled before the call must make streamChat throw a
                    // RuntimeException rather than return chunks.
                    EmptyProgressIndicator canceled = new EmptyProgressIndicator();
                    canceled.cancel();
                    assertThrows(RuntimeException.class, () -> provider.streamChat(List.of(), prompt, pieces::add, canceled));
                });
    }

    @Test
    public void aQuestionThatIsJsonIsSentAsItsText() {
        // Both a JSON object and a JSON array are tried, and the reply must begin with the
        // question's exact text in quotes.
        for (String json : List.of("{\"orderId\": 1, \"status\": \"PAID\"}", "[{\"orderId\": 1}]")) {
            List<String> pieces = new ArrayList<>();
            AiProvider.create("gpt-4o").streamChat(List.of(), json, pieces::add, new EmptyProgressIndicator());
            assertTrue(json, String.join("", pieces).startsWith("关于“" + json + "”"));
        }
    }

    @Test
    public void qwenSendsTheImagesWithThePrompt() throws IOException {
        // A 2x2 RGB image written as PNG to a temp file is enough to be sent.
        File png = File.createTempFile("shot", ".png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ((GatewayProvider) AiProvider.create("\u901a\u4e49\u5343\u95ee")).streamChatWithImages(List.of(), "图里是什么",
                new String[]{png.getPath()}, s -> { }, new EmptyProgressIndicator());
        // The last request AiGateway received is the one just made; its message parameter must
        // hold both the prompt and the image as a PNG data URL.
        String message = AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 1).params().get("message");
        assertTrue(message, message.contains("图里是什么") && message.contains("data:image/png;base64,"));
    }

    @Test
    public void enforcedSignInRefusesGuestsKeepsTheIssuedTokensAndEndsAfterFiveIdleDays() {
        // Under enforced sign-in there is no session at first, and loginAsGuest neither makes one
        // nor stores a user.
        assertFalse(XpUserSession.isSessionValid());
        XpUserSession.loginAsGuest();
        assertFalse(XpUserSession.isSessionValid());
        assertNull(XpUserStorage.getInstance().getXpUser());

        // login completes asynchronously through SignInServer, so the test waits for a valid
        // session instead of checking at once.
        AuthService.getInstance().login();
        Sample.waitFor("signed in", XpUserSession::isSessionValid);
        XpUserEntity user = XpUserSession.loadCurrentUser();
        assertEquals("zhangsan", user.getEnName());
        assertTrue(!user.getAccessToken().isEmpty() && !user.getRefreshToken().isEmpty());
        assertEquals(SignInServer.expiresIn, user.getExpiresIn());
        // Six days of 86,400,000 ms each back from now is past the five idle days the test name
        // gives, so the same signed-in user is no longer valid.
        user.setLastOprTime(System.currentTimeMillis() - 6 * 86_400_000L);
        assertFalse(XpUserSession.isSessionValid());
    }
}
