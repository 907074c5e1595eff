/*
 * Holds one generated test's title, subject, target, path and code, plus two name-to-value maps
 * for test cases and inputs, and an optional TestMessage and description. The add methods keep the
 * first value per name and skip blank entries, while the map setters replace the maps outright.
 */
package com.sydetix.plugins.xquality.form;

import com.sydetix.plugins.xquality.data.TestMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class TestCaseInfo {
    private String title;
    private String subject;
    private String target;
    private String path;
    private String code;
    /**
     * Both maps start empty, so the add methods work right after construction; the getters return
     * these same live maps rather than copies.
     */
    private Map<String, String> testCases = new HashMap<>();
    private Map<String, String> inputs = new HashMap<>();

    /**
     * Stays null until setMessage is called; description starts as an empty string rather than
     * null.
     */
    private TestMessage message = null;
    private String description = "";

    private TestCaseInfo(String title, String subject, String target, String path) {
        this.title = title;
        this.subject = subject;
        this.target = target;
        this.path = path;
    }

    /**
     * StringUtils.isBlank drops null, empty or whitespace-only names and values; e.g.
     * addInput("x", "1") then addInput("x", "2") leaves x mapped to "1".
     */
    public final void addInput(String varName, String value) {
        if (StringUtils.isBlank(varName) || StringUtils.isBlank(value)) {
            return;
        }
        if (inputs.containsKey(varName)) {
            // ignore, variable can assign by first one

        } else {
            inputs.put(varName, value);
        }
    }

    public final void addTestCase(String varName, String value) {
        if (StringUtils.isBlank(varName) || StringUtils.isBlank(value)) {
            return;
        }
        if (testCases.containsKey(varName)) {
            // ignore, variable can assign by first one
        } else {
            testCases.put(varName, value);
        }
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final String getTarget() {
        return target;
    }

    public final void setTarget(String target) {
        this.target = target;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getCode() {
        return code;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final Map<String, String> getTestCases() {
        return testCases;
    }

    /**
     * Replaces the map instance, so later addTestCase calls write into the caller's map, and a
     * null argument makes addTestCase fail with NullPointerException.
     */
    public final void setTestCases(Map<String, String> testCases) {
        this.testCases = testCases;
    }

    public final Map<String, String> getInputs() {
        return inputs;
    }

    public final void setInputs(Map<String, String> inputs) {
        this.inputs = inputs;
    }


    public final String getDescription() {
        return description;
    }

    public final TestMessage getMessage() {
        return message;
    }

    public final void setMessage(TestMessage message) {
        this.message = message;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}
