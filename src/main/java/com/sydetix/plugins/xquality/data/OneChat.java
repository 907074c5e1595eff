package com.sydetix.plugins.xquality.data;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One turn of a chat: the user's query and the answer streamed back for it.
 */
@Data
@AllArgsConstructor
public class OneChat {
    private String query;
    private String answer;
}
