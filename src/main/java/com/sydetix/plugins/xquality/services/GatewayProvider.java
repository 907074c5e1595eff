/*
 * Sends prompts for one model to a fixed HTTP gateway as multipart form posts, either waiting for
 * the whole reply or reading it as a server-sent event stream. Instances are cached per model name
 * in a static map and share one HTTP client with a 5-second connect and 120-second read timeout.
 * Chat calls turn past question/answer pairs, the new message and optional image files into
 * OpenAI-style chat messages, serialize them to JSON and send that JSON through streamText as the
 * prompt. readStream then parses each event line into a completion chunk and passes its text to
 * the caller's consumer.
 */
package com.sydetix.plugins.xquality.services;

import com.alibaba.dashscope.common.History;
import com.azure.ai.openai.models.ChatCompletions;
import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatMessageContentItem;
import com.azure.ai.openai.models.ChatMessageImageContentItem;
import com.azure.ai.openai.models.ChatMessageImageUrl;
import com.azure.ai.openai.models.ChatRequestAssistantMessage;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.azure.ai.openai.models.CompletionsUsage;
import com.azure.core.util.serializer.JsonSerializer;
import com.azure.core.util.serializer.JsonSerializerProviders;
import com.azure.json.JsonProviders;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.progress.ProgressIndicator;
import com.sydetix.plugins.xquality.data.OneChat;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayProvider extends AiProvider {
    private static final Logger log = LoggerFactory.getLogger(GatewayProvider.class);
    /**
     * Static and non-final, so every instance posts to the same address, both for single replies
     * and for streams.
     */
    protected static String gatewayUrl = "http://ai-gateway.example/logger/api/ai/chat";
    /**
     * Shared by all instances; a reply that stays silent for longer than the 120-second read
     * timeout fails with a SocketTimeoutException, which query reports with its own message and
     * streamText rethrows wrapped in a RuntimeException.
     */
    private static OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build();
    /**
     * Cache behind create: the first call for a model name builds the instance, and every later
     * call with the same name returns that same object.
     */
    private static Map<String, GatewayProvider> instances = new HashMap<>();
    private String model;

    public GatewayProvider(String model) {
        this.model = model;
    }

    /**
     * Uses the default agent from the settings as the model and, unlike create, builds a new
     * uncached instance on every call.
     */
    public static GatewayProvider createDefault() {
        return new GatewayProvider(AppSettingsState.getDefaultAgent());
    }

    public static GatewayProvider create(String model) {
        if (!instances.containsKey(model)) {
            instances.put(model, new GatewayProvider(model));
        }
        return instances.get(model);
    }

    /**
     * Blocks until the whole reply has arrived and returns the raw body text unparsed; a
     * non-success status becomes a RuntimeException carrying the status code and message.
     */
    @Override
    public final String query(String prompt) {
        Request request = buildRequest(prompt, false);
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to query AI service: " + response.code() + ", " + response.message());
            } else {
                return response.body().string();
            }
        } catch (SocketTimeoutException e) {
            throw new RuntimeException("请求超时，请稍后再试", e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The prompt travels as the form field message, beside model and stream; stream is the text
     * true or false, and the Accept header asks for an event stream or for JSON to match.
     * Subclasses can override this to change the request that both query and streamText send.
     */
    @NotNull
    protected Request buildRequest(String prompt, boolean stream) {
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("model", model)
                .addFormDataPart("message", prompt)
                .addFormDataPart("stream", String.valueOf(stream))
                .build();
        return new Request.Builder()
                .url(gatewayUrl)
                .header("Accept", stream ? "text/event-stream" : "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * Throws a RuntimeException on a non-success status; otherwise it blocks on the calling thread
     * until readStream has consumed the whole stream or the indicator is canceled.
     */
    @Override
    public final void streamText(String prompt, Consumer<String> consumer, ProgressIndicator indicator) {
        Request request = buildRequest(prompt, true);
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to query AI service: " + response.code() + ", " + response.message());
            }
            String contentType = response.body().contentType().toString();
            // Only event-stream bodies reach the consumer; a response of any other content type is
            // closed without output. The response is closed on every path, failures included.
            if (contentType.contains("text/event-stream")) {
                readStream(response, consumer, indicator);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the body line by line until end of stream, checking the indicator before each line, so
     * a cancel throws a RuntimeException and skips the closing log entry.
     */
    protected void readStream(Response response, Consumer<String> consumer, ProgressIndicator indicator) throws IOException {
        long t = System.currentTimeMillis();
        AtomicReference<String> id = new AtomicReference<>();
        AtomicReference<Integer> totalTokens = new AtomicReference<>();
        try {
            while (true) {
                if (indicator.isCanceled()) {
                    throw new RuntimeException("canceled");
                }
                String data = response.body().source().readUtf8Line();
                if (data == null) {
                    break;
                }
                // Blank separator lines and the end marker, with or without a space after the
                // colon, carry no chunk.
                if ("".equals(data) || doneMarkers.contains(data)) continue;
                // Splits at the first colon only, so colons inside the JSON survive: data:
                // {"id":"a"} gives the field name data and, after trimming, the payload
                // {"id":"a"}; a line with no colon at all aborts the whole stream.
                String[] kv = data.split(":", 2);
                if (kv.length != 2) {
                    throw new IllegalStateException("Invalid data format " + data);
                }
                var msg = ChatCompletions.fromJson(JsonProviders.createReader(kv[1].trim()));
                // Chunks without choices, such as a usage-only chunk, are skipped before the delta
                // is read, so they do not update the id or the token count.
                if (msg.getChoices().isEmpty()) continue;
                var chunk = msg.getChoices().get(0).getDelta();
                if (StringUtils.isNotEmpty(chunk.getContent())) {
                    consumer.accept(chunk.getContent());
                }
                // Overwritten for each chunk, so the log below reports the id and token total of
                // the last chunk that had choices; a chunk without usage sets the total to 0.
                id.set(msg.getId());
                totalTokens.set(Optional.ofNullable(msg.getUsage()).map(CompletionsUsage::getTotalTokens).orElse(0));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.info("accept resp of {} take {}ms, {} tokens", id.get(), System.currentTimeMillis() - t, totalTokens.get());
    }

    private static void consumeStream(Response response, Consumer<String> consumer, ProgressIndicator indicator) {
        long t = System.currentTimeMillis();
        AtomicReference<String> id = new AtomicReference<>();
        AtomicReference<Integer> totalTokens = new AtomicReference<>();
        try {
            while (true) {
                if (indicator.isCanceled()) {
                    throw new RuntimeException("canceled");
                }
                String data = response.body().source().readUtf8Line();
                if (data == null) {
                    break;
                }
                if ("".equals(data) || doneMarkers.contains(data)) continue;
                String[] kv = data.split(":", 2);
                if (kv.length != 2) {
                    throw new IllegalStateException("Invalid data format " + data);
                }
                var msg = ChatCompletions.fromJson(JsonProviders.createReader(kv[1].trim()));
                if (msg.getChoices().isEmpty()) continue;
                var chunk = msg.getChoices().get(0).getDelta();
                if (StringUtils.isNotEmpty(chunk.getContent())) {
                    consumer.accept(chunk.getContent());
                }
                id.set(msg.getId());
                totalTokens.set(Optional.ofNullable(msg.getUsage()).map(CompletionsUsage::getTotalTokens).orElse(0));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.info("accept resp of {} take {}ms, {} tokens", id.get(), System.currentTimeMillis() - t, totalTokens.get());
    }

    /**
     * Plain chat is the image variant called with no images.
     */
    @Override
    public final void streamChat(List<OneChat> histories, String message, Consumer<String> consumer, ProgressIndicator indicator) {
        streamChatWithImages(histories, message, null, consumer, indicator);
    }

    /**
     * Message order is the history pairs, then the new message, then at most one extra user
     * message holding all images. Each image path is read and inlined as a base64 data URL, and a
     * path that cannot be read is left out. The request is sent with streaming on, this instance's
     * model and temperature 0.
     */
    public void streamChatWithImages(List<OneChat> histories, String message, String[] images, Consumer<String> consumer, ProgressIndicator indicator) {
        List<ChatRequestMessage> messages = new ArrayList<>();
        appendHistory(histories, messages);
        messages.addAll(getChatRequestUserMessages(message));
        if (images != null && images.length > 0) {
            var contents = new ArrayList<ChatMessageContentItem>();
            messages.add(new ChatRequestUserMessage(contents));
            Arrays.stream(images).forEach(one -> {
                var dataUrl = encodeDataUrl(one);
                if (StringUtils.isEmpty(dataUrl)) {
                    return;
                }
                contents.add(new ChatMessageImageContentItem(new ChatMessageImageUrl(dataUrl)));

            });
        }

        ChatCompletionsOptions chatCompletionsOptions = new ChatCompletionsOptions(messages);
        chatCompletionsOptions.setStream(true).setModel(this.model).setTemperature(0.0);
        try {
            // The serialized options JSON becomes the prompt, so the gateway gets the full chat
            // request inside the message form field; toJsonString is what can throw the
            // IOException caught here.
            streamText(chatCompletionsOptions.toJsonString(), consumer, indicator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each past exchange to a History with the answer as bot and the query as user, keeping
     * list order; null or empty input gives an empty list.
     */
    @NotNull
    protected static List<History> toHistories(List<OneChat> histories) {
        List<History> res = new ArrayList<>();
        if (histories == null || histories.isEmpty()) return res;
        histories.forEach(one -> res.add(History.builder().bot(one.getAnswer()).user(one.getQuery()).build()));
        return res;
    }

    /**
     * Builds data:<type>;base64,<bytes> from the file's probed content type and its whole contents
     * read into memory; a read failure gives null, which streamChatWithImages treats as no image.
     */
    protected static String encodeDataUrl(String imagePath) {
        try {
            Path path = Path.of(imagePath);
            String contentType = Files.probeContentType(path);
            byte[] encoded = Files.readAllBytes(path);
            return "data:" +
                    contentType +
                    ";base64," +
                    Base64.getEncoder().encodeToString(encoded);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each exchange adds its query as one or more user messages, then its answer as one assistant
     * message, in list order; a null history adds nothing.
     */
    protected static void appendHistory(List<OneChat> histories, List<ChatRequestMessage> messages) {
        if (histories == null) return;
        histories.forEach(one -> {
            messages.addAll(getChatRequestUserMessages(one.getQuery()));
            messages.add(new ChatRequestAssistantMessage(one.getAnswer()));
        });
    }

    /**
     * Text that starts and ends with matching brackets or braces is tried as JSON. An array of
     * message objects, e.g. [{"content":"a"},{"content":"b"}], becomes one user message per item
     * that has content; anything else, including {"a":1} or broken JSON, becomes a single user
     * message holding the text unchanged. The returned list always has at least one entry.
     */
    @NotNull
    protected static List<ChatRequestUserMessage> getChatRequestUserMessages(String str) {
        var contents = new ArrayList<ChatRequestUserMessage>();
        if ((str.startsWith("[") && str.endsWith("]"))
                || (str.startsWith("{") && str.endsWith("}"))) {
            try {
                var tree = new ObjectMapper().readTree(str);
                if (tree.isArray()) {
                    tree.forEach(node -> {
                        try {
                            addUserMessage(node.toString(), contents);
                        } catch (IOException e) {
                            // items that cannot be parsed are skipped
                        }
                    });
                }
                // a JSON object, or an array with no message in it, is sent as plain text below
                if (!contents.isEmpty()) return contents;
            } catch (Exception e) {
                // not valid JSON: fall back to a plain text message
            }
        }
        contents.add(new ChatRequestUserMessage(str));
        return contents;
    }

    private static void addUserMessage(String item, List<ChatRequestUserMessage> res) throws IOException {
        var message = ChatRequestUserMessage.fromJson(JsonProviders.createReader(item));
        // an item with no content is not a message and is skipped
        if (message.getContent() != null) res.add(message);
    }

    protected final static JsonSerializer jsonSerializer = JsonSerializerProviders.createInstance(true);
    /**
     * Both spellings of the stream's end line, with and without a space after data:, matched only
     * as whole lines.
     */
    protected final static List<String> doneMarkers = Arrays.asList("data: [DONE]", "data:[DONE]");

    public final String getModel() {
        return model;
    }
}
