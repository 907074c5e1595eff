package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AI gateway (ai-gateway.example, POST /logger/api/ai/chat, multipart model,
 * message, stream). The message is a raw prompt or a JSON request (OpenAI chat options, the Luban
 * form with "isStream" and upper-case roles, DashScope's body with "input"); the answer comes from AnswerRules for the
 * last user text in it. stream=false answers the whole text; stream=true answers "data:" lines in
 * the chunk form the sender reads: Luban's for the Luban form, DashScope's for DashScope's body,
 * OpenAI chat-completion chunks ending with "data: [DONE]" for everything else.
 */
public final class AiGateway {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();
    /** While true the gateway is out of service: each request is received and answered 503. */
    public static volatile boolean down;

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        if (!r.path().equals("/logger/api/ai/chat")) {
            StandInServers.send(ex, 404, "text/plain", "no such path");
            return;
        }
        if (down) {
            StandInServers.send(ex, 503, "text/plain", "service unavailable");
            return;
        }
        String message = r.params().getOrDefault("message", "");
        JsonNode json = null;
        try {
            json = message.startsWith("{") ? StandInServers.JSON.readTree(message) : null;
        } catch (IOException e) {
            // not JSON: a raw prompt
        }
        String prompt = json == null ? message : promptOf(json);
        String answer = AnswerRules.answer(prompt);
        if (!"true".equals(r.params().get("stream"))) {
            StandInServers.send(ex, 200, "text/plain", answer);
            return;
        }
        String form = json == null ? "openai" : json.has("isStream") || message.contains("\"role\":\"USER\"") ? "luban"
                : json.has("input") ? "dashscope" : "openai";
        String id = UUID.randomUUID().toString();
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            String[] pieces = answer.split("(?<=\n)");
            for (int i = 0; i <= pieces.length; i++) {
                boolean last = i == pieces.length;
                ObjectNode chunk = chunk(form, id, last ? "" : pieces[i], last, r.params().get("model"), prompt.length(), answer.length());
                out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            if (form.equals("openai")) out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The text of the last user message (OpenAI or Luban "messages", DashScope "input.messages"). */
    private static String promptOf(JsonNode json) {
        JsonNode messages = json.has("input") ? json.path("input").path("messages") : json.path("messages");
        String prompt = json.path("input").path("prompt").asText("");
        for (JsonNode m : messages) {
            JsonNode content = m.path("content");
            String text = content.isArray() ? content.findValuesAsText("text").stream().reduce("", String::concat) : content.asText("");
            if (m.path("role").asText().equalsIgnoreCase("user") && !text.isEmpty()) prompt = text;
        }
        return prompt;
    }

    private static ObjectNode chunk(String form, String id, String text, boolean last, String model, int in, int out) {
        ObjectNode c = StandInServers.JSON.createObjectNode();
        switch (form) {
            case "luban" -> {
                c.put("content", text).put("finishReason", last ? "stop" : null).put("requestId", id);
                c.putObject("usage").put("inputTokens", in).put("outputTokens", out).put("totalTokens", in + out);
            }
            case "dashscope" -> {
                c.putObject("output").put("text", text).put("finish_reason", last ? "stop" : "null");
                c.putObject("usage").put("input_tokens", in).put("output_tokens", out).put("total_tokens", in + out);
                c.put("request_id", id);
            }
            default -> {
                c.put("id", id).put("object", "chat.completion.chunk").put("created", System.currentTimeMillis() / 1000).put("model", model);
                ObjectNode choice = c.putArray("choices").addObject().put("index", 0);
                choice.putObject("delta").put("role", "assistant").put("content", text);
                choice.put("finish_reason", last ? "stop" : null);
                if (last) c.putObject("usage").put("prompt_tokens", in).put("completion_tokens", out).put("total_tokens", in + out);
            }
        }
        return c;
    }
}
