/*
 * Mutable holder pairing an environment name and host with its header entries.
 */
package com.sydetix.plugins.xquality.data;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class EnvState {
    private String env;
    private String host;
    /**
     * Empty by default; the three-argument constructor replaces it with the caller's list, even
     * null.
     */
    private List<HeaderState> header = new LinkedList<>();

    public EnvState() {
    }

    public EnvState(String env, String host) {
        this.env = env;
        this.host = host;
    }

    public EnvState(String env, String host, List<HeaderState> header) {
        this.env = env;
        this.host = host;
        this.header = header;
    }
}
