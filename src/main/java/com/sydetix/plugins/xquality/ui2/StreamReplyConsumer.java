/*
 * Takes streamed reply chunks and writes each one to the pending bubble and the shared history. On
 * the first chunk it trims history, appends a new OneChat for the user's query and switches the
 * bubble to answer mode. Every chunk is then appended to that entry's answer and to the bubble.
 * The caller creates a fresh first-chunk flag for each query.
 */
package com.sydetix.plugins.xquality.ui2;

import com.sydetix.plugins.xquality.data.OneChat;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class StreamReplyConsumer implements Consumer {
  private AtomicBoolean firstChunk;
  private OneChat query;
  private List<OneChat> history;
  private String userQuery;
  private MessageBubble pendingBubble;
  private RichChatWindow owner;

  StreamReplyConsumer(AtomicBoolean firstChunk, List<OneChat> history, String userQuery, MessageBubble pendingBubble) {
    this.firstChunk = firstChunk;
    this.history = history;
    this.userQuery = userQuery;
    this.pendingBubble = pendingBubble;
  }

  /**
   * With 6 or more entries, or stored answers over 131072 characters in total, one oldest entry is
   * removed before the new one is added, so a full history stays at 6 entries. Only one entry is
   * dropped per reply even if the total is still over the limit.
   */
  private void appendChunk( String chunk ) {
    if (firstChunk.get()) {
      // 历史超过5条或回答总字符数超过128K时，移除最早的一条
      if (history.size() > 5 || history.stream().map(OneChat::getAnswer).mapToInt(String::length).sum() > 128*1024 )
        history.remove(0);

      query = new OneChat(userQuery, "");
      history.add( query );

      pendingBubble.startAnswer();

      firstChunk.set(false);
    }
    // query 可能为 null
    if (query != null)
      query.setAnswer( query.getAnswer() + chunk);

    pendingBubble.appendText(chunk);
  }

  @Override
  public void accept(Object chunk) {
    // The raw Consumer casts each chunk, so the provider must pass Strings or this throws
    // ClassCastException.
    appendChunk((String) chunk);
  }
}
