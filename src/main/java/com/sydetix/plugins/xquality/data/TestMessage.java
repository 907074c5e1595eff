package com.sydetix.plugins.xquality.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The errors of a failed compile or run of a generated test, one message per error.
 */
@Data
@AllArgsConstructor
public class TestMessage {
    private List<String> errorMessage;
}
