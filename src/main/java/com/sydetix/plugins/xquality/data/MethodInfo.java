/*
 * Holds one method's source along with the sources of the models, other classes' methods and inner
 * methods it depends on, each kept in a map keyed by name. The add methods fill these maps and
 * keep only the first source stored for each key. getFullSourceCode then puts the method and its
 * inner helpers back into the text of its owning class.
 */
package com.sydetix.plugins.xquality.data;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MethodInfo {
    public ClassInfo ownerClass;
    //方法名称
    public String methodName;

    public String methodSignature;
    //源代码
    public String sourceCode;

    //引用Model的类常量名称or成员名称:源代码
    public Map<String, String> depModelSourceCode = new HashMap<>();
    //引用其它类的方法:方法名:源代码
    public Map<String, Map<String, String>> depMethodSourceCode = new HashMap<>();
    //引用内部类的方法:源代码
    public Map<String, String> depInnerMethodSourceCode = new HashMap<>();

    /**
     * Joins sourceCode with each inner-method source, one per new line, and puts the result in
     * place of every "##method##" marker in the owner class text. If there is no marker, the class
     * text comes back unchanged. ownerClass must be set before this is called.
     */
    public String getFullSourceCode(){
        String simpleSource = ownerClass.getSourceCodeWithoutMethod();
        StringBuffer method = new StringBuffer();
        method.append(sourceCode);
        for (String mSource : depInnerMethodSourceCode.values()){
            method.append("\n").append(mSource);
        }
        simpleSource = simpleSource.replace("##method##", method.toString());
        return simpleSource;
    }

    public void addDepModel(String modelName, String modelSource){
        // Blank names or sources are ignored. A key that is already present keeps its earlier
        // source, so adding the same dependency again does nothing.
        if (!StringUtils.isBlank(modelName) && !StringUtils.isBlank(modelSource)){
            if (depModelSourceCode.containsKey(modelName)){
                return;
            }
            depModelSourceCode.put(modelName, modelSource);
        }
    }

    public boolean containsDepMethod(String className, String methodName){
        if (depMethodSourceCode.containsKey(className)){
            Map<String, String> methodSourceCode = depMethodSourceCode.get(className);
            if (methodSourceCode.containsKey(methodName)){
                return true;
            }
        }
        return false;
    }

    public void addDepMethod(String className, String methodName, String methodSourceCode){
        // Only className and the source are checked for blank. methodName may be blank, or even
        // null, because HashMap accepts a null key.
        if (!StringUtils.isBlank(className) && !StringUtils.isBlank(methodSourceCode)){
            Map<String, String> classMethodSources = depMethodSourceCode.get(className);
            if (classMethodSources == null){
                classMethodSources = new HashMap<>();
                depMethodSourceCode.put(className, classMethodSources);
            }

            if (classMethodSources.containsKey(methodName)){
                return;
            }

            classMethodSources.put(methodName, methodSourceCode);
        }
    }

    public void addInnerMethod(String methodName, String source){
        if (!StringUtils.isBlank(methodName) && !StringUtils.isBlank(source)){
            if (depInnerMethodSourceCode.containsKey(methodName)){
                return;
            }
            depInnerMethodSourceCode.put(methodName, source);
        }
    }
}
