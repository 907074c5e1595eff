package com.intellij.util.xmlb;

/**
 * Stand-in for the IntelliJ IDE's Converter: kotlin-compiler's copy (fromString) plus toString,
 * which gives the text a value is stored as.
 */
public abstract class Converter<T> {
    public abstract T fromString(String value);

    public abstract String toString(T value);
}
