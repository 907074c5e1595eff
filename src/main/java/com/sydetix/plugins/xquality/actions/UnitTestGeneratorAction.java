/*
 * Editor action that turns a selected class or method into MethodInfo records and starts
 * UnitTestGenerationTask with them. Inside a read action it resolves the project, the module and a
 * fresh UnitTestConfig. It then builds one MethodInfo for the selected method, or one for each
 * method of the selected class. getMethodInfo fills a ClassInfo from the method's file and gathers
 * dependencies: custom types used by parameters, the return type and local variables, plus the
 * methods it calls. A type counts as custom only when AppSettingsState.isIncludePackage accepts
 * its qualified name, and callee methods are keyed by the signature text from buildSignature.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.ClassInfo;
import com.sydetix.plugins.xquality.data.MethodInfo;
import com.sydetix.plugins.xquality.data.PsiClassTypeInfo;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.settings.UnitTestConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 单元测试生成
 */
public class UnitTestGeneratorAction extends BaseAction implements DumbAware {
    /**
     * Shared with UnitTestGenerationTask, which logs its warnings through this logger.
     */
    static final NotificationLogger logger = new NotificationLogger(UnitTestGeneratorAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // TESTPOINT=生成平台单元测试
        Application app = ApplicationManager.getApplication();
        // All PSI reading and the task launch happen inside this read action; the task's run
        // method then executes on a background thread.
        app.runReadAction(
                () -> {
                    final Project project;
                    if ((project = ActionUtils.getProject(e)) == null) {
                        // Without a project nothing is built and no task is started.
                        return;
                    }

                    List<MethodInfo> methodInfos = new ArrayList<MethodInfo>();

                    PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
                    VirtualFile virtualFile = e.getDataContext().getData(CommonDataKeys.VIRTUAL_FILE);
                    Module module = ModuleUtilCore.findModuleForFile(virtualFile, project);
                    // 初始化配置
                    UnitTestConfig config = new UnitTestConfig();
                    config.init(project, module);
                    /**
                     * 项目 模块 包 类
                     *
                     * <p>1 单个类 单个方法
                     *
                     * <p>2 类 多个方法
                     */
                    if (psiElement instanceof PsiClass) {
                        // getMethods gives the methods declared in this class, constructors
                        // included, not inherited ones; a class with no methods yields an empty
                        // list, and the task is still launched.
                        PsiClass psiClass = (PsiClass) psiElement;
                        PsiMethod[] methods = psiClass.getMethods();
                        // 获取方法相关信息 具体见MethodInfo
                        for (PsiMethod method : methods) {
                            // Each method gets its own ClassInfo built from its own file, so a
                            // class with n methods reads that file's imports and fields n times.
                            MethodInfo info = getMethodInfo(e, app, method);
                            methodInfos.add(info);
                        }
                    }
                    // A method selection adds exactly one entry; any other element, such as a
                    // field, leaves the list empty but the task still runs.
                    if (psiElement instanceof PsiMethod) {
                        MethodInfo info = getMethodInfo(e, app, (PsiMethod) psiElement);
                        methodInfos.add(info);
                    }
                    // 后台任务启动
                    ProgressManager.getInstance()
                            .run(
                                    new UnitTestGenerationTask(
                                            project,
                                            "生成单元测试",
                                            config,
                                            methodInfos,
                                            project,
                                            app,
                                            psiElement));
                });
    }

    // TESTPOINT=获取方法级代码关系完整路径
    private static MethodInfo getMethodInfo(
            @NotNull AnActionEvent e, Application app, PsiMethod method) {
        // Owner class data comes from the file the method is declared in, which need not be the
        // event's file: the caret may be on a call of a method declared elsewhere.
        MethodInfo methodInfo = new MethodInfo();
        // runWriteAction runs the block synchronously, so methodInfo is fully filled when it is
        // returned.
        app.runWriteAction(
                () -> {
                    PsiFile psiFile = method.getContainingFile();
                    // Requires the method to live in a Java file; any other file makes this cast
                    // throw ClassCastException.
                    PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
                    ClassInfo classInfo = new ClassInfo();
                    // 源文件分析
                    classInfo.packageName = psiJavaFile.getPackageName();
                    // Names come from the file name minus its last five characters, the length of
                    // ".java": Foo.java in package a.b gives simpleClassName Foo and className
                    // a.b.Foo.
                    classInfo.className =
                            psiJavaFile.getPackageName()
                                    + "."
                                    + psiJavaFile
                                            .getName()
                                            .substring(0, psiJavaFile.getName().length() - 5);
                    classInfo.simpleClassName =
                            psiJavaFile
                                    .getName()
                                    .substring(0, psiJavaFile.getName().length() - 5);
                    methodInfo.methodName = method.getName();
                    methodInfo.sourceCode = method.getText();
                    methodInfo.ownerClass = classInfo;
                    // 收集imports
                    PsiImportList importList = psiJavaFile.getImportList();
                    addImports(classInfo, importList);

                    // fieldMap, keyed by field name, is what lets a qualified call such as
                    // repo.save() be traced back to the field repo.
                    Map<String, PsiField> fieldMap = collectFields(classInfo, psiJavaFile);

                    addParameterDeps(methodInfo, method);

                    addReturnDep(methodInfo, method);

                    addLocalVarDeps(methodInfo, method);

                    // A fresh resolvedMethods map per selected method, so each MethodInfo collects
                    // callee bodies independently of the others.
                    addMethodCallDeps(methodInfo, method, fieldMap, new HashMap<>());
                });
        return methodInfo;
    }

    private static void addImports(ClassInfo classInfo, PsiImportList importList) {
        // imports keeps the whole import block as text, while importsList gets only the entries
        // returned by getImportStatements.
        classInfo.imports = importList.getText();
        for (PsiImportStatement importStatement : importList.getImportStatements()) {
            classInfo.importsList.add(importStatement.getText());
        }
    }

    private static Map<String, PsiField> collectFields(
            ClassInfo classInfo, PsiJavaFile psiJavaFile) {
        Map<String, PsiField> fieldMap = new HashMap<>();
        // 搜索当前类的所有字段（包括注解）===================================
        for (PsiClass psiClass : psiJavaFile.getClasses()) {
            // Only the top-level class whose name matches the file name contributes fields; other
            // top-level classes in the same file are ignored.
            if (psiClass.getName().equals(classInfo.simpleClassName)) {
                for (PsiField field : psiClass.getFields()) {
                    // A later field with the same name replaces the map entry, while addField
                    // still receives every field.
                    fieldMap.put(field.getName(), field);
                    classInfo.addField(field.getName(), field.getText());
                }
            }
        }
        return fieldMap;
    }

    /**
     * For each class-typed parameter, a generic type contributes only its first type argument
     * (List<Order> gives Order, Map<K,V> gives K) and a plain class type contributes itself;
     * primitive and array parameters add nothing.
     */
    private static void addParameterDeps(MethodInfo methodInfo, PsiMethod method) {
        // 依赖方法的行参===========================================================================
        PsiParameter[] parameters = method.getParameterList().getParameters();
        List<PsiClassTypeInfo> typeInfos = new ArrayList<>();
        for (PsiParameter parameter : parameters) {

            PsiType type = parameter.getType();

            if (type instanceof PsiClassType) {

                PsiClassType classType = (PsiClassType) type;

                PsiType[] psiTypes = classType.getParameters();
                if (psiTypes.length > 0) {
                    // A first type argument that is not a class type, such as a wildcard, adds
                    // nothing.
                    if (psiTypes[0] instanceof PsiClassType) {
                        typeInfos.add(toClassTypeInfo((PsiClassType) psiTypes[0]));
                    }
                } else {
                    typeInfos.add(toClassTypeInfo(classType));
                }
            }
        }
        for (PsiClassTypeInfo info : typeInfos) {
            if (info.isCustomType) {
                // Only types accepted as custom are recorded, under their qualified name, with the
                // field outline built by toClassTypeInfo.
                methodInfo.addDepModel(info.className, info.sourceCode);
            }
        }
    }

    /**
     * Resolves a class type and, when isIncludePackage accepts its qualified name, builds an
     * outline: the name, an opening brace, each field's text stripped of doc comment and
     * annotations on its own line, then a closing brace. For com.x.Order with fields id and total
     * this gives "com.x.Order{", the two declarations, then "}". Types that are not class types or
     * do not resolve come back unfilled; exceptions are printed and the partly filled info is
     * returned.
     */
    private static PsiClassTypeInfo toClassTypeInfo(PsiType classType) {
        PsiClassTypeInfo classTypeInfo = new PsiClassTypeInfo();
        try {
            if (classType instanceof PsiClassType) {
                PsiClass psiClass = ((PsiClassType) classType).resolve();
                if (psiClass != null) {
                    String clsName = psiClass.getQualifiedName();
                    classTypeInfo.className = clsName;
                    classTypeInfo.isCustomType =
                            AppSettingsState.getInstance().isIncludePackage(clsName);
                    // Local classes have no qualified name, so the simple name is used as
                    // className instead.
                    if (clsName == null) {
                        classTypeInfo.className = psiClass.getName();
                    }
                    if (classTypeInfo.isCustomType) {
                        StringBuffer sourceCode = new StringBuffer(clsName).append("{");
                        for (PsiField f : psiClass.getFields()) {
                            String code = f.getText();
                            // 去掉注释和注解
                            if (f.getDocComment() != null) {
                                // The doc comment is part of the field's text, so it is cut out by
                                // string replacement, as the annotations are below.
                                code = code.replace(f.getDocComment().getText(), "");
                            }
                            if (f.getAnnotations() != null) {
                                for (PsiAnnotation annotation : f.getAnnotations()) {
                                    code = code.replace(annotation.getText(), "");
                                }
                            }
                            sourceCode.append(code + "\n");
                        }
                        sourceCode.append("}");
                        classTypeInfo.sourceCode = sourceCode.toString();
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return classTypeInfo;
    }

    /**
     * Unlike addParameterDeps, the first type argument is passed on even when it is not a class
     * type, leaving toClassTypeInfo to resolve nothing; constructors and void or primitive return
     * types leave typeInfo null and add nothing.
     */
    private static void addReturnDep(MethodInfo methodInfo, PsiMethod method) {
        // 方法返回类型的依赖===============================
        PsiType returnType = method.getReturnType();
        PsiClassTypeInfo typeInfo = null;

        if (returnType instanceof PsiClassType) {
            PsiClassType classType = (PsiClassType) returnType;

            PsiType[] psiTypes = classType.getParameters();

            if (psiTypes.length > 0) {
                typeInfo = toClassTypeInfo(psiTypes[0]);
            } else {
                typeInfo = toClassTypeInfo(returnType);
            }
        }

        if (typeInfo != null) {
            if (typeInfo.isCustomType) {
                methodInfo.addDepModel(typeInfo.className, typeInfo.sourceCode);
            }
        }
    }

    /**
     * Collects every local variable declared anywhere in the method, nested blocks and lambda
     * bodies included, and applies the same first-type-argument rule as addReturnDep.
     */
    private static void addLocalVarDeps(MethodInfo methodInfo, PsiMethod method) {
        // 依赖方法的内部变量声明===========================================
        Collection<PsiLocalVariable> psiLocalVariables =
                PsiTreeUtil.collectElementsOfType(method, PsiLocalVariable.class);
        List<PsiClassTypeInfo> types = new ArrayList<>();
        for (PsiLocalVariable localVariable : psiLocalVariables) {
            PsiType type = localVariable.getType();
            if (type instanceof PsiClassType) {

                PsiClassType classType = (PsiClassType) type;

                PsiType[] psiTypes = classType.getParameters();

                if (psiTypes.length > 0) {

                    types.add(toClassTypeInfo(psiTypes[0]));
                } else {

                    types.add(toClassTypeInfo(type));
                }
            }
        }
        for (PsiClassTypeInfo info : types) {
            if (info.isCustomType) {
                methodInfo.addDepModel(info.className, info.sourceCode);
            }
        }
    }

    /**
     * Unqualified calls pull in the callee's code and, recursively, its own dependencies.
     * Qualified calls are recorded only when the qualifier names a field of the owner class.
     * resolvedMethods holds the methods already walked, so mutual recursion stops.
     */
    private static void addMethodCallDeps(
            MethodInfo methodInfo, PsiMethod method, Map<String, PsiField> fieldMap,
            Map<String, PsiMethod> resolvedMethods) {
        // 依赖方法内部调用的其他方法===============================================
        resolvedMethods.put(buildSignature(method), method);
        // The search covers the whole body, so calls inside lambdas and nested calls such as
        // a(b()) are each visited.
        Collection<PsiMethodCallExpression> psiMethodCallExpressions =
                PsiTreeUtil.collectElementsOfType(method, PsiMethodCallExpression.class);

        for (PsiMethodCallExpression call : psiMethodCallExpressions) {
            if (call.getMethodExpression().getQualifier() == null) {
                // 没有限定词 那么就是属于本类的方法调用
                PsiMethod psiMethod = call.resolveMethod();
                // 无法解析或递归调用自身时跳过
                if (psiMethod == null || psiMethod.equals(method)
                        || resolvedMethods.containsKey(buildSignature(psiMethod))) {
                    continue;
                }
                // 解析成功，获取方法名
                if (psiMethod.getDocComment() != null) {
                    // The Javadoc is stripped from the callee's text before it is stored under the
                    // callee's signature.
                    String docComments = psiMethod.getDocComment().getText();
                    String innerMethodCode = psiMethod.getText().replace(docComments, "");
                    methodInfo.addInnerMethod(buildSignature(psiMethod), innerMethodCode);
                } else {
                    methodInfo.addInnerMethod(buildSignature(psiMethod), psiMethod.getText());
                }

                // 实体类型也可能在这里边      获取依赖的方法的方法返回类型
                // 获取方法内声明的变量  添加如列===========================================================================
                addReturnDep(methodInfo, psiMethod);

                addLocalVarDeps(methodInfo, psiMethod);
                // 依赖方法的行参===========================================================================
                addParameterDeps(methodInfo, psiMethod);

                // The recursion shares resolvedMethods, so when a calls b and b calls a, a is
                // skipped on the second visit; an unqualified call that resolves into another
                // class, such as an inherited method, is walked the same way.
                addMethodCallDeps(methodInfo, psiMethod, fieldMap, resolvedMethods);
            } else {

                // Only a bare field name matches: for repo.save() the qualifier text is repo,
                // while a qualifier such as this.repo is not a key of fieldMap.
                String qualifierName = call.getMethodExpression().getQualifier().getText();
                if (fieldMap.containsKey(qualifierName)) {
                    // 以来类的变量
                    PsiMethod psiMethod = call.resolveMethod();
                    PsiTypeElement typeElement = fieldMap.get(qualifierName).getTypeElement();
                    if (psiMethod != null
                            && typeElement != null
                            && typeElement.getType() instanceof PsiClassType) {

                        // The class comes from the field's declared type, not the resolved
                        // method's own class, so an inherited method is recorded under the field's
                        // type.
                        PsiClass psiClass =
                                ((PsiClassType)
                                                fieldMap.get(qualifierName)
                                                        .getTypeElement()
                                                        .getType())
                                        .resolve();
                        AppSettingsState appSettingsState = AppSettingsState.getInstance();
                        if (psiClass != null
                                && appSettingsState.isIncludePackage(
                                        psiClass.getQualifiedName())) {
                            if (psiClass.getName() != null) {
                                String name = psiClass.getQualifiedName();
                                // Deduplicates by class and method name, so when overloads of one
                                // name are called on a field type, only the first signature seen
                                // is kept.
                                if (!methodInfo.containsDepMethod(name, psiMethod.getName())) {
                                    methodInfo.addDepMethod(
                                            name,
                                            psiMethod.getName(),
                                            buildSignature(psiMethod));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds text such as "java.util.List<java.lang.String> find(java.lang.String name, int limit)
     * throws java.io.IOException" from canonical type names, with "void" when there is no return
     * type; parameter names are part of the text, so methods that differ only in parameter names
     * give different keys.
     */
    private static String buildSignature(PsiMethod method) {
        String methodName = method.getName();
        PsiType type = method.getReturnType();
        String returnType = type != null ? type.getCanonicalText() : "void";
        PsiParameter[] parameterList = method.getParameterList().getParameters();
        StringBuilder paramsBuilder = new StringBuilder();
        for (int i = 0; i < parameterList.length; i++) {
            PsiParameter parameter = parameterList[i];
            if (i > 0) {
                paramsBuilder.append(", ");
            }
            paramsBuilder.append(parameter.getType().getCanonicalText()).append(" ").append(parameter.getName());
        }
        String parameterTypes = paramsBuilder.toString();
        PsiReferenceList exceptions = method.getThrowsList();
        StringBuilder exceptionsBuilder = new StringBuilder();
        PsiJavaCodeReferenceElement[] elements = exceptions.getReferenceElements();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                exceptionsBuilder.append(", ");
            }

            exceptionsBuilder.append(elements[i].getCanonicalText());
        }
        String exceptionsString = exceptionsBuilder.toString();
        String signature = returnType + " " + methodName + "(" + parameterTypes + ")";
        if (!exceptionsString.isEmpty()) {
            signature += " throws " + exceptionsString;
        }

        return signature;
    }

    @Override
    public boolean isDumbAware() {
        return super.isDumbAware();
    }

    @Override
    public void update(final AnActionEvent e) {
        // The action is shown only while XpUserSession reports a valid session.
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }
}
