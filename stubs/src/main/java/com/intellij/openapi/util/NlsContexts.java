/*
 * Marker annotations only, kept in class files but not at run time.
 */
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the IntelliJ IDE's NlsContexts: annotations naming where a user-visible string is
 * shown.
 */
public final class NlsContexts {
    private NlsContexts() {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface Checkbox {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface Command {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface NotificationContent {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface PopupAdvertisement {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface PopupTitle {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface ProgressTitle {
    }
}
