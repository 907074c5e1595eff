package com.intellij.openapi.diagnostic;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the IntelliJ IDE's IdeaLoggingEvent: a logged error with its message, throwable
 * and data (an AbstractMessage in the IDE's error list).
 */
public class IdeaLoggingEvent {
    private final String message;
    private final Throwable throwable;
    private final Object data;

    public IdeaLoggingEvent(String message, Throwable throwable, Object data) {
        this.message = message;
        this.throwable = throwable;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /** The stack trace, as printed; empty without a throwable. */
    public String getThrowableText() {
        if (throwable == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public Object getData() {
        return data;
    }
}
