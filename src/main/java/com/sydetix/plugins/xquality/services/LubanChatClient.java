/*
 * Talks to a chat gateway through the GatewayProvider base class, which supplies gatewayUrl, the
 * JSON serializer, the done markers and streamText. streamChatWithImages builds Azure OpenAI chat
 * messages from history, the user text and image data URLs. It serializes them, renames roles and
 * the stream flag to the gateway's spelling, and passes the JSON to streamText. readStream turns
 * each streamed line into a LubanChatResponse and forwards its text to the consumer until the body
 * ends. buildRequest defines the multipart form post for a single request.
 */
package com.sydetix.plugins.xquality.services;

import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatMessageContentItem;
import com.azure.ai.openai.models.ChatMessageImageContentItem;
import com.azure.ai.openai.models.ChatMessageImageUrl;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.azure.core.util.serializer.TypeReference;
import com.intellij.openapi.progress.ProgressIndicator;
import com.sydetix.plugins.xquality.data.LubanChatResponse;
import com.sydetix.plugins.xquality.data.OneChat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LubanChatClient extends GatewayProvider {

    private static final Logger logger = LoggerFactory.getLogger(LubanChatClient.class);

    private static LubanChatClient instance = null;
    private LubanChatClient(String model) {
        super(model);
    }

    /**
     * The first call creates the only instance; the model passed on any later call is ignored.
     */
    public static GatewayProvider getInstance(String model) {
        if (instance == null) {
            instance = new LubanChatClient(model);
        }
        return instance;
    }

    @Override
    public final void streamChatWithImages(List<OneChat> history, String content, String[] imageFiles, Consumer<String> contentConsumer, ProgressIndicator progressIndicator) {
        // Messages go in this order: prior history, then the user text, then one extra user
        // message carrying the images.
        List<ChatRequestMessage> messages = new ArrayList<>();

        appendHistory(history, messages);

        messages.addAll(getChatRequestUserMessages(content));

        // Files for which encodeDataUrl returns an empty value are dropped, so the image message
        // can carry no items at all.
        if(imageFiles!= null && imageFiles.length > 0){
            List<ChatMessageContentItem> chatRequestMessageContentItems = new ArrayList<>();
            messages.add(new ChatRequestUserMessage(chatRequestMessageContentItems));
            Arrays.stream(imageFiles).forEach(file -> {
                String imageUrl = encodeDataUrl(file);
                if(StringUtils.isEmpty(imageUrl)){
                    return;
                }
                chatRequestMessageContentItems.add(new ChatMessageImageContentItem(new ChatMessageImageUrl(imageUrl)));
            });
        }

        ChatCompletionsOptions chatCompletionsOptions = new ChatCompletionsOptions(messages);
        chatCompletionsOptions.setStream(Boolean.TRUE);

        try {
            String jsonString = chatCompletionsOptions.toJsonString();

            // The serialized roles and stream key are renamed to the gateway's field spelling. The
            // replacement runs over the whole JSON text, so a message whose content is exactly one
            // of these words is rewritten too.
            jsonString = jsonString.replaceAll("\"user\"", "\"USER\"")
                    .replaceAll("\"system\"", "\"SYSTEM\"")
                    .replaceAll("\"assistant\"", "\"ASSISTANT\"")
                    .replaceAll("\"stream\"", "\"isStream\"");
            streamText(jsonString, contentConsumer, progressIndicator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建请求体，可以指定是否使用流式生成。
     *
     * @param content 请求内容，即输入文本。
     * @param isStream 是否使用流式生成。
     * @return 创建好的请求。
     */
    @NotNull
    @Override
    protected final Request buildRequest(String content, boolean isStream) {
        // Sends the model, the message text and the stream flag as form fields; the Accept header
        // asks for server-sent events when streaming and JSON otherwise.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("model", getModel())
                .addFormDataPart("message", content)
                .addFormDataPart("stream", String.valueOf(isStream))
                .build();
        return new Request.Builder()
                .url(gatewayUrl)
                .header("Accept", isStream ? "text/event-stream" : "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * 读取流式响应，并将生成的内容通过回调返回。
     *
     * @param response 响应。
     * @param onNext 生成内容的回调。
     * @param progressIndicator 监听请求是否取消。
     */
    @Override
    protected final void readStream(Response response, Consumer<String> onNext, ProgressIndicator progressIndicator) throws IOException {
        // The time from here until the end of the body is logged with the request id and the token
        // total.
        long start = System.currentTimeMillis();
        // Parse the colon separated data chunks.
        String content;
        AtomicReference<String> requestId = new AtomicReference<>();
        AtomicReference<Integer> token = new AtomicReference<>();
        try {
            while (true) {
                // Cancellation is checked before each line, so a cancel ends the read with a
                // RuntimeException and the final log line is not written.
                if (progressIndicator.isCanceled()) {
                    throw new RuntimeException("canceled");
                }


                content = response.body().source().readUtf8Line();

                // A null line means the body is exhausted; this is the only normal exit from the
                // loop.
                if (content == null) {
                    break;
                }

                // Blank separator lines and the inherited done markers carry no JSON and are
                // passed over.
                if (content.isEmpty() || doneMarkers.contains(content)) {
                    continue;
                }

                // Limit 2 splits at the first colon only, so colons inside the JSON stay: data:
                // {"a":1} gives data and {"a":1}. A line with no colon stops the stream with an
                // exception.
                String[] dataChunk = content.split(":", 2);
                if (dataChunk.length != 2) {
                    throw new IllegalStateException("Invalid data format " + content);
                }

                content = dataChunk[1].trim();
                LubanChatResponse lubanChatResponse = jsonSerializer.deserializeFromBytes(content.getBytes(StandardCharsets.UTF_8),
                        TypeReference.createInstance(LubanChatResponse.class));

                // Only a chunk whose finish reason is stop records the request id and total
                // tokens; without such a chunk, the log shows null for both.
                if("stop".equals(lubanChatResponse.getFinishReason())){
                    requestId.set(lubanChatResponse.getRequestId());
                    token.set(lubanChatResponse.getUsage().getTotalTokens());
                }
                // Chunks with empty or null content send nothing to the consumer.
                if (StringUtils.isNotEmpty(lubanChatResponse.getContent())) {
                    onNext.accept(lubanChatResponse.getContent());
                }

            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("accept resp of {} take {}ms, {} tokens",requestId.get(), System.currentTimeMillis()-start,  token.get());
    }

}
