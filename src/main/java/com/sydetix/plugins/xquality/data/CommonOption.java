package com.sydetix.plugins.xquality.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A combo box item: shows its label, carries an id.
 */
@Getter
@AllArgsConstructor
public class CommonOption {
    private final String label;
    private final String id;

    @Override
    public String toString() {
        return label;
    }
}
