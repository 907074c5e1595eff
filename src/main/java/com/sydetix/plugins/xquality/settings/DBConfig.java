package com.sydetix.plugins.xquality.settings;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A MySQL data source the code generator reads table DDL from; listed by its name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBConfig {
    private String name;
    private String url;
    private String username;
    private String password;

    @Override
    public String toString() {
        return name;
    }
}
