/*
 * Base for the chat back ends: callers get an instance through create, then ask for a whole reply
 * with query or for streamed text, either alone or after earlier chat turns.
 */
package com.sydetix.plugins.xquality.services;

import com.intellij.openapi.progress.ProgressIndicator;
import com.sydetix.plugins.xquality.data.OneChat;

import java.util.List;
import java.util.function.Consumer;

public abstract class AiProvider {
    /**
     * Two fixed model names each select their own client; any other name goes to the gateway
     * client, which reuses one instance per name. A null model throws NullPointerException from
     * the switch.
     */
    public static AiProvider create(String model) {
        switch (model) {
            case "\u8c46\u5305128K":
                return LubanChatClient.getInstance(model);
            case "\u901a\u4e49\u5343\u95ee":
                return BailianService.create(model);
            default:
                return GatewayProvider.create(model);
        }
    }

    public abstract String query(String prompt);

    public abstract void streamText(String prompt, Consumer<String> consumer, ProgressIndicator indicator);

    public abstract void streamChat(List<OneChat> histories, String message, Consumer<String> consumer, ProgressIndicator indicator);

    private static boolean isJsonLike(String str) {
        return (str.startsWith("[") && str.endsWith("]"))
                || (str.startsWith("{") && str.endsWith("}"));
    }
}
