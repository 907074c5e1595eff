package com.sydetix.plugins.xquality.request;

import com.sydetix.plugins.xquality.data.MethodInfo;
import com.sydetix.plugins.xquality.data.TestMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one test generation asks the model for, carried from round to round: the method and its
 * dependencies, and after a failed round the failing test code and its errors.
 */
public class GenerationRequest {
    /** "Class.method", shown in the progress text. */
    public String label;
    public String className;
    public String methodName;
    /** The method with its class outline and the same-class methods it calls. */
    public String methodCode;
    /** Data class name to its field outline. */
    public Map<String, String> dataClassCodes = new LinkedHashMap<>();
    /** Class name to the signatures of its methods the method calls. */
    public Map<String, String> dependentMethodCodes = new LinkedHashMap<>();
    /** The latest test code, before imports are added. */
    public String generatedCode;
    /** The test code that failed, sent back for repair together with message. */
    public String testCode;
    /** Null until a round fails; then the prompt asks for a repair. */
    public TestMessage message;
    /** Earlier exchange with the model; while null the system prompt is sent. */
    public String conversation;

    public static GenerationRequest fromMethod(MethodInfo methodInfo) {
        GenerationRequest req = new GenerationRequest();
        req.className = methodInfo.ownerClass.className;
        req.methodName = methodInfo.methodName;
        req.label = methodInfo.ownerClass.simpleClassName + "." + methodInfo.methodName;
        req.methodCode = methodInfo.getFullSourceCode();
        req.dataClassCodes.putAll(methodInfo.depModelSourceCode);
        methodInfo.depMethodSourceCode.forEach((cls, methods) ->
                req.dependentMethodCodes.put(cls, String.join("\n", methods.values())));
        return req;
    }
}
