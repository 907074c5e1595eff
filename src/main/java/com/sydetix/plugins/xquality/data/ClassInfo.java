package com.sydetix.plugins.xquality.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The class that owns a method under test: package, names, imports and fields.
 */
public class ClassInfo {
    public String packageName;
    //全限定类名
    public String className;
    public String simpleClassName;
    //import 语句块原文
    public String imports;
    //单条 import 语句
    public List<String> importsList = new ArrayList<>();
    //字段名:字段源代码
    public Map<String, String> fields = new LinkedHashMap<>();

    public void addField(String name, String source) {
        fields.put(name, source);
    }

    /**
     * The class outline: package, imports, fields, and the "##method##" marker where the method
     * code goes (see MethodInfo.getFullSourceCode).
     */
    public String getSourceCodeWithoutMethod() {
        StringBuilder sb = new StringBuilder("package ").append(packageName).append(";\n\n");
        sb.append(imports).append("\n\npublic class ").append(simpleClassName).append(" {\n");
        fields.values().forEach(f -> sb.append("    ").append(f).append("\n"));
        return sb.append("\n##method##\n}\n").toString();
    }
}
