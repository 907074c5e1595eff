/*
 * Sends chat requests to DashScope generation models through the shared GatewayProvider base.
 * streamChatWithImages builds a GenerationParam from the history, the prompt and optional images,
 * then hands its serialized HTTP body to the inherited streamText. readStream overrides the base
 * class's reading hook: it parses server-sent event lines and passes each text fragment to the
 * consumer, with a cancel check between lines. consumeStream repeats that parsing as a static
 * method.
 */
package com.sydetix.plugins.xquality.services;

import com.alibaba.dashscope.aigc.generation.GenerationParam;
import com.alibaba.dashscope.common.ImageURL;
import com.alibaba.dashscope.common.Message;
import com.alibaba.dashscope.common.MessageContentBase;
import com.alibaba.dashscope.common.MessageContentImageURL;
import com.alibaba.dashscope.common.Role;
import com.azure.core.util.serializer.TypeReference;
import com.intellij.openapi.progress.ProgressIndicator;
import com.sydetix.plugins.xquality.data.DashScopeRespond;
import com.sydetix.plugins.xquality.data.OneChat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BailianService extends GatewayProvider {
    private static final Logger log = LoggerFactory.getLogger(BailianService.class);

    private static BailianService instance;
    private BailianService(String model) {
        super(model);
    }

    /**
     * One instance is kept, tied to the last model requested. Asking for a different model
     * replaces it, so alternating between two models builds a new service on each switch.
     */
    public static BailianService create(String model) {
        if (instance == null || !instance.getModel().equals(model)) {
            instance = new BailianService(model);
        }
        return instance;
    }

    @Override
    public final void streamChatWithImages(List<OneChat> histories, String promptInput, String[] images,
                                     Consumer<String> consumer, ProgressIndicator indicator) {
        // A null system prompt means the messages hold only the user prompt, and the history is
        // attached separately.
        GenerationParam param = createCallParam(null, promptInput);
        param.setHistory(toHistories(histories));
        // As the other providers do, the images go in one extra user message after the prompt.
        if (images != null && images.length > 0) {
            // Images that encodeDataUrl turns into empty strings are dropped. The extra user
            // message is added even if none survive.
            List<MessageContentBase> contents = new ArrayList<>();
            param.getMessages().add(Message.builder().role(Role.USER.getValue()).contents(contents).build());
            Arrays.stream(images).map(GatewayProvider::encodeDataUrl).filter(StringUtils::isNotEmpty).forEach(url ->
                    contents.add(MessageContentImageURL.builder().imageURL(ImageURL.builder().url(url).build()).build()));
        }

        try {
            // Every failure, cancellation included, reaches the caller as an unchecked
            // RuntimeException.
            streamText(param.getHttpBody().toString(), consumer, indicator);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    private GenerationParam createCallParam(String systemPrompt, @NotNull String promptInput){
        List<Message> messages = new ArrayList<>();
        if (StringUtils.isNotBlank(systemPrompt)) {
            messages.add(Message.builder().role(Role.SYSTEM.getValue())
                    .content(systemPrompt).build());
        }
        messages.add(Message.builder().role(Role.USER.getValue())
                .content(promptInput).build());
        // incrementalOutput(true) makes each streamed chunk carry only the new text, not the whole
        // answer so far. That is why readStream can pass every fragment straight to the consumer.
        return GenerationParam.builder().model(getModel()).messages(messages).incrementalOutput(true).build();
    }

    @Override
    protected final void readStream(Response response, Consumer<String> consumer, ProgressIndicator indicator) throws IOException {
        // Cancellation is checked before each line is read, so a read that is blocked waiting for
        // data does not stop until the next line arrives.
        long start = System.currentTimeMillis();
        AtomicReference<String> rspId = new AtomicReference<>();
        AtomicReference<Integer> token = new AtomicReference<>();
        String line;
        try {
            while (true) {
                if (indicator.isCanceled()) {
                    throw new RuntimeException("canceled");
                }
                if ((line = response.body().source().readUtf8Line()) == null) {
                    break;
                }
                // The line is split at the first colon only, so colons inside the JSON stay in
                // chunk[1]. For example, "data:{"output":{}}" gives "data" and "{"output":{}}". A
                // blank line gives one empty part and is skipped, and lines such as "id:..." or
                // "event:..." are ignored.
                String[] chunk = line.split(":", 2);
                if (chunk[0].isEmpty()) {
                    continue;
                }
                if ("data".equals(chunk[0])) { // 消息体
                    String body = chunk[1].trim();
                    DashScopeRespond respond = jsonSerializer.deserializeFromBytes(body.getBytes(StandardCharsets.UTF_8), TypeReference.createInstance(DashScopeRespond.class));
                    // A finish reason of "stop" marks the last chunk. Its request id and total
                    // tokens are recorded for the log line only.
                    if ("stop".equals(respond.getOutput().getFinishReason())) {
                        rspId.set(respond.getRequestId());
                        token.set(respond.getUsage().getTotalTokens());
                    }
                    if (StringUtils.isNotEmpty(respond.getOutput().getText())) {
                        consumer.accept(respond.getOutput().getText());
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // If no "stop" chunk ever arrived, both the id and the token count are logged as null.
        log.info("accept resp of {} take {}ms, {} tokens", rspId.get(), System.currentTimeMillis() - start, token.get());
    }


    /**
     * Parses the stream exactly like readStream, but as a static method that needs no instance.
     */
    private static void consumeStream(Response response, Consumer<String> consumer, ProgressIndicator indicator) {
        long start = System.currentTimeMillis();
        AtomicReference<String> rspId = new AtomicReference<>();
        AtomicReference<Integer> token = new AtomicReference<>();
        String line;
        try {
            while (true) {
                if (indicator.isCanceled()) {
                    throw new RuntimeException("canceled");
                }
                if ((line = response.body().source().readUtf8Line()) == null) {
                    break;
                }
                String[] chunk = line.split(":", 2);
                if (chunk[0].isEmpty()) {
                    continue;
                }
                if ("data".equals(chunk[0])) { // 消息体
                    String body = chunk[1].trim();
                    DashScopeRespond respond = jsonSerializer.deserializeFromBytes(body.getBytes(StandardCharsets.UTF_8), TypeReference.createInstance(DashScopeRespond.class));
                    if ("stop".equals(respond.getOutput().getFinishReason())) {
                        rspId.set(respond.getRequestId());
                        token.set(respond.getUsage().getTotalTokens());
                    }
                    if (StringUtils.isNotEmpty(respond.getOutput().getText())) {
                        consumer.accept(respond.getOutput().getText());
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The elapsed time covers the whole read loop, from the first line to the end of the
        // stream.
        log.info("accept resp of {} take {}ms, {} tokens", rspId.get(), System.currentTimeMillis() - start, token.get());
    }
}
