/*
 * A named prompt with a flag for whether code goes with it. The @Property fields and the
 * no-argument constructor let the platform's XML serializer store and restore it.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.util.xmlb.annotations.Property;

import java.io.Serializable;

public class PromptData implements Serializable {
    @Property
    public String name;

    @Property
    public String prompt;

    //是否关联代码
    @Property
    public boolean withCode;

    public PromptData() {
    }

    public PromptData(String name, String prompt, boolean withCode) {
        this.name = name;
        this.prompt = prompt;
        this.withCode = withCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public boolean getWithCode() {
        return withCode;
    }

    public void setWithCode(boolean withCode) {
        this.withCode = withCode;
    }

    @Override
    public String toString() {
        // A null prompt previews as empty, and any other prompt is cut to 15 characters. For
        // example, name "A" with a 20-character prompt gives "A, " plus its first 15 characters.
        String p = prompt == null ? "" : prompt;
        String preview = p.length() > 0 ? p.substring(0, Math.min(p.length(), 15)) : "";
        return this.name + ", " + preview + (withCode ? ", 关联代码" : "");
    }
}
