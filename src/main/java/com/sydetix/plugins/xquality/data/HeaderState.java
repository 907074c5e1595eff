/*
 * Mutable header entry with a key, a value and an enable flag; the no-arg constructor leaves the
 * flag false and both strings null.
 */
package com.sydetix.plugins.xquality.data;

import lombok.Data;

@Data
public class HeaderState {
    private boolean enable;
    private String key;
    private String value;

    public HeaderState() {
    }

    public HeaderState(boolean enable, String key, String value) {
        this.enable = enable;
        this.key = key;
        this.value = value;
    }
}
