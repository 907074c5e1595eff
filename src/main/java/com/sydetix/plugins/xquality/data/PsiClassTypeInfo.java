package com.sydetix.plugins.xquality.data;

//类引用信息
public class PsiClassTypeInfo {
    //是否为自定义类型
    public boolean isCustomType = false;

    //类名
    public String className;

    //代码等信息
    public String sourceCode;
}
