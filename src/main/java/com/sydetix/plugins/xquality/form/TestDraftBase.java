/*
 * Mirrors TestCaseInfo's fields and first-value-wins add logic as a base class with two ways to
 * build it: the byte constructor leaves everything at Java defaults, the four-argument one fills
 * in the strings and creates empty maps. Almost every accessor is private, so subclasses reach
 * state only through the public code field and the package-visible maps.
 */
package com.sydetix.plugins.xquality.form;

import com.sydetix.plugins.xquality.data.TestMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TestDraftBase {
    private String title;
    private String subject;
    private String target;
    private String path;
    /**
     * code and the two maps are the only fields visible outside this class: code to any package,
     * the maps only within this package.
     */
    public String code;
    Map<String, String> testCases;
    Map<String, String> inputs;

    private TestMessage message;
    private String description;

    // Leaves all fields unset; used by subclasses
    public TestDraftBase(byte unused) {
    }

    private TestDraftBase() {
        this((byte) 0);
    }

    /**
     * Only this constructor creates the maps and sets description to an empty string; after the
     * byte constructor those stay null.
     */
    public TestDraftBase(String title, String subject, String target, String path) {
        testCases = new HashMap<>();
        inputs = new HashMap<>();
        message = null;
        description = "";
        this.title = title;
        this.subject = subject;
        this.target = target;
        this.path = path;
    }

    /**
     * Keeps the first value per name and skips blank names or values; on an instance built with
     * the byte constructor inputs is null, so containsKey throws NullPointerException.
     */
    private void addInput(String varName, String value) {
        if (StringUtils.isBlank(varName) || StringUtils.isBlank(value)) {
            return;
        }
        if (inputs.containsKey(varName)) {
            // ignore, variable can assign by first one

        } else {
            inputs.put(varName, value);
        }
    }

    private void addTestCase(String varName, String value) {
        if (StringUtils.isBlank(varName) || StringUtils.isBlank(value)) {
            return;
        }
        if (testCases.containsKey(varName)) {
            // ignore, variable can assign by first one
        } else {
            testCases.put(varName, value);
        }
    }

    private String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private String getSubject() {
        return subject;
    }

    private void setSubject(String subject) {
        this.subject = subject;
    }

    private String getTarget() {
        return target;
    }

    private void setTarget(String target) {
        this.target = target;
    }

    private String getPath() {
        return path;
    }

    private void setPath(String path) {
        this.path = path;
    }

    private String getCode() {
        return code;
    }

    private void setCode(String code) {
        this.code = code;
    }

    private Map<String, String> getTestCases() {
        return testCases;
    }

    /**
     * Swaps in the given map instance instead of copying its entries, so later addTestCase calls
     * change the passed-in map.
     */
    private void setTestCases(Map<String, String> testCases) {
        this.testCases = testCases;
    }

    private Map<String, String> getInputs() {
        return inputs;
    }

    private void setInputs(Map<String, String> inputs) {
        this.inputs = inputs;
    }


    private String getDescription() {
        return description;
    }

    private TestMessage getMessage() {
        return message;
    }

    private void setMessage(TestMessage message) {
        this.message = message;
    }

    private void setDescription(String description) {
        this.description = description;
    }
}
