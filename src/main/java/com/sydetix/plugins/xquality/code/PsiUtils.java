/*
 * Collects static helpers over the IntelliJ PSI: locating files, classes and methods, building
 * method signature strings, classifying methods by their annotations and names, and reading Spring
 * MVC mapping annotations for paths and HTTP methods. toApiNodeData stores a signature built by
 * SignatureCallable, and findMethod later finds the method again by comparing that text with
 * methodSignature, so the two builders must produce identical text. Some helpers take read access
 * themselves or hand their PSI reads to a pooled thread and block on its Future; the
 * classification and annotation helpers read the PSI directly, so their callers need read access.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.lang.jvm.annotation.JvmAnnotationConstantValue;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiFieldImpl;
import com.sydetix.plugins.xquality.data.APINodeData;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import jdk.jfr.Description;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiUtils {
    private static final String[] MAPPING_ANNOTATION_NAMES = {"RequestMapping", "GetMapping", "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping"};
    private static final String SCHEDULED_ANNOTATION_NAME = "org.springframework.scheduling.annotation.Scheduled";

    /**
     * All members are static; the private constructor prevents instances.
     */
    private PsiUtils() {
    }


    /**
     * 在读操作中查找 VirtualFile 对应的 PsiFile。
     */
    public static PsiFile findPsiFile(@NotNull final Project project, final VirtualFile file) {
        // ReadAction.compute takes read access itself, so this can be called from any thread; the
        // result is null when the file has no PSI.
        return ReadAction.compute(() -> {
            return PsiManager.getInstance(project).findFile(file);
        });
    }

    /**
     * Looks the class up by qualified name in project scope, then compares
     * each method's signature string with methodSig exactly. Returns null when no class or method
     * matches, or when the pooled task fails.
     */
    public static PsiMethod findMethod(@NotNull Project project, String classQname, String methodSig) {
        // The lookup runs in a read action on the calling thread and searches only project
        // sources, so a library class gives null here.
        PsiClass aClass = ApplicationManager.getApplication().runReadAction(new ProjectClassFinder(project, classQname));
        if (aClass == null) {
            return null;
        }

        // A one-element array lets the lambda on the pooled thread hand the match back; it stays
        // null when no signature equals methodSig.
        PsiMethod[] methods = {null};
        // The pooled thread holds no read lock, so the scan reads the PSI inside a read action.
        Future<?> future = ApplicationManager.getApplication().executeOnPooledThread(() -> ApplicationManager.getApplication().runReadAction(() -> {
            // Methods are scanned in declaration order and the first exact match wins, e.g.
            // methodSig "find(int): void" matches find(int id) returning void but not find(long
            // id).
            for (var method : aClass.getMethods()) {
                String signature = methodSignature(method);
                if (methodSig.equals(signature)) {
                    methods[0] = method;
                    break;
                }
            }
        }));
        try {
            // Blocks until the scan has finished, so methods[0] is read only after the pooled
            // thread has written it; a failed or interrupted scan is printed and the result stays
            // null.
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return methods[0];
    }

    /**
     * Builds "name(", then the parameter types separated by ", ", then ")" and, when there is a
     * return type, ": " and that type. For String find(int id, String name) this gives "find(int,
     * java.lang.String): java.lang.String", and a constructor Foo(int) gives "Foo(int)".
     * SignatureCallable builds the same text, so findMethod can match a signature taken from
     * toApiNodeData; change both together.
     */
    private static String methodSignature(PsiMethod method) {
        // These three reads happen before the read action below, so the caller must already hold
        // read access, as findMethod's scan does.
        String methodName = method.getName();
        PsiParameter[] parameters = method.getParameterList().getParameters();
        PsiType psiType = method.getReturnType();
        StringBuilder stringBuilder = new StringBuilder(methodName + "(");
        ApplicationManager.getApplication().runReadAction(() -> {
            for (var parameter : parameters) {
                stringBuilder.append(parameter.getType().getCanonicalText()).append(", ");
            }
            // Drops the ", " after the last type, e.g. "find(int, java.lang.String, " becomes
            // "find(int, java.lang.String"; without parameters nothing was appended and the text
            // stays "find(".
            if (parameters.length > 0) stringBuilder.setLength(stringBuilder.length() - 2);

            stringBuilder.append(")");
            if (psiType != null) {
                stringBuilder.append(": ").append(psiType.getCanonicalText());
            }
        });
        return stringBuilder.toString();
    }


    public static APINodeData toApiNodeData(PsiMethod psiMethod) {
        APINodeData node = new APINodeData();
        // The signature is built on a pooled thread and awaited; if that fails the method text
        // becomes "" and findMethod cannot match it.
        String sig = methodSignatureInBackground(psiMethod);
        PsiClass psiClass = psiMethod.getContainingClass();
        String classQualifiedName = "";
        if (psiClass != null) {
            // getQualifiedName gives null for anonymous and local classes, so the node can hold
            // null here, while a method with no containing class keeps "".
            classQualifiedName = psiClass.getQualifiedName();
        }
        node.setClassQualifiedName(classQualifiedName);
        node.setMethodText(sig);

        return node;
    }

    private static String methodSignatureInBackground(PsiMethod method) {
        // Blocks the calling thread until SignatureCallable finishes; any exception, including one
        // thrown while building the signature, is printed and turned into "".
        Future<String> future = ApplicationManager.getApplication().executeOnPooledThread(new SignatureCallable(method));
        try {
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    private static Future<String> submitMethodSignature(PsiMethod method) {
        // Unlike methodSignatureInBackground this does not wait; the caller decides when to call
        // get and must handle its exceptions.
        return ApplicationManager.getApplication().executeOnPooledThread(new SignatureCallable(method));
    }

    /**
     * 无需遍历项目，获取当前用户打开的文件
     */
    private static Optional<PsiFile> getSelectedPsiFile(@NotNull Project project) {
        // Several files can be selected when editors are split; only the first is used, and an
        // empty array gives an empty Optional.
        VirtualFile[] virtualFiles = FileEditorManager.getInstance(project).getSelectedFiles();
        if (virtualFiles.length == 0) {
            return Optional.empty();
        }
        VirtualFile virtualFile = virtualFiles[0];
        return Optional.ofNullable(PsiManager.getInstance(project).findFile(virtualFile));
    }

    /**
     * 获取当前用户打开的文件的文本内容
     */
    private static Optional<String> getSelectedFileText(@NotNull Project project) {
        // Empty when no file is selected or the selected file has no PSI; otherwise the whole file
        // text.
        return PsiUtils.getSelectedPsiFile(project).map(PsiElement::getText);
    }


    /**
     * 返回PsiFile相关的路径。
     */
    public static Path toNioPath(@NotNull PsiFile psiFile) {
        // A null psiFile or a file without a virtual file fails here with NullPointerException,
        // before the null check on the path below.
        String filePath = Objects.requireNonNull(Objects.requireNonNull(psiFile).getVirtualFile()).getCanonicalPath();
        if (filePath == null) {
            throw new IllegalStateException("Unable to get the path because the canonical path to the PSI virtual file is null.");
        } else {
            return Paths.get(filePath);
        }
    }


    public static PsiFile findPsiFileByPath(Project project, String filePath) {
        PsiManager psiManager = PsiManager.getInstance(project);
        // The string is first tried as given; if it does not resolve, it is appended to the
        // project base path, e.g. "src/Main.java" becomes base + "/src/Main.java". Null comes back
        // when neither resolves.
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(new File(filePath));
        if (virtualFile == null) {
            // 如果路径不是完整的，则尝试作为相对路径处理
            virtualFile = LocalFileSystem.getInstance().findFileByIoFile(new File(project.getBasePath() + "/" + filePath));
        }
        if (virtualFile != null) {
            return psiManager.findFile(virtualFile);
        } else {
            return null;
        }
    }

    /**
     * 判断类成员是否不属于用户代码：没有所属类，或所属类来自 IntelliJ、JetBrains 或 JDK 时返回 true
     */
    public static boolean isNonUserClassMember(PsiMember member) {
        PsiClass containingClass = member.getContainingClass();
        // A member with no containing class, or whose class has no name such as an anonymous
        // class, counts as non-user and gives true.
        if (containingClass != null && containingClass.getName() != null) {
            // A null qualified name becomes "", which matches no prefix, so a named class without
            // a qualified name counts as user code. "java." and "javax." keep their dot, so
            // "javafx.scene.Node" is not matched.
            String qualifiedName = StringUtils.defaultString(containingClass.getQualifiedName());
            return qualifiedName.startsWith("com.intellij") || qualifiedName.startsWith("org" +
                    ".jetbrains") || qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax" +
                    ".");
        }

        return true;
    }

    /**
     * is this method a scheduled task?
     */
    public static boolean isScheduledTask(PsiClass psiClass, PsiMethod psiMethod) {
        // 获取方法中的所有注解
        PsiAnnotation[] annotations = psiMethod.getModifierList().getAnnotations();
        boolean isScheduled = false;

        // 检查是否有@Scheduled注解
        for (PsiAnnotation annotation : annotations) {
            PsiJavaCodeReferenceElement referenceCode = annotation.getNameReferenceElement();
            // The annotation reference is compared as written, ignoring case, so @scheduled and
            // @XxlJob match while a qualified @org.springframework.scheduling.annotation.Scheduled
            // does not.
            if (referenceCode != null && (referenceCode.getText().equalsIgnoreCase("Scheduled") ||
                    referenceCode.getText().equalsIgnoreCase("ScheduledTask") ||
                    referenceCode.getText().equalsIgnoreCase("ScheduledJob") ||
                    referenceCode.getText().equalsIgnoreCase("ScheduledTimer") ||
                    referenceCode.getText().equalsIgnoreCase("XxlJob"))) {
                isScheduled = true;
                break;
            }
        }

        // Besides the annotations, a substring search over the whole method text, comments
        // included, decides: any "Job", as in "JobRunner", is enough, while "jobRunner" is not
        // because contains is case-sensitive. A class named ReportTask or NightlyJob makes each of
        // its methods a task.
        if (isScheduled || psiMethod.getText().contains("TimerTask") ||
                psiMethod.getText().contains("ScheduledExecutorService") ||
                psiMethod.getText().contains("Job") ||
                classNameEndsWith(psiClass, "Timer") ||
                classNameEndsWith(psiClass, "Task") ||
                classNameEndsWith(psiClass, "Job")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * A null name, as for anonymous classes, never matches.
     */
    private static boolean classNameEndsWith(PsiClass psiClass, String suffix) {
        String name = psiClass.getName();
        return name != null && name.endsWith(suffix);
    }

    /**
     * 判断方法是否带有定时任务注解，或方法体中是否使用了定时任务相关的类
     */
    private static boolean hasScheduledAnnotation(PsiMethod psiMethod) {
        // 获取方法中的所有注解
        PsiAnnotation[] annotations = psiMethod.getModifierList().getAnnotations();

        // 检查是否有@Scheduled注解
        for (PsiAnnotation annotation : annotations) {
            PsiJavaCodeReferenceElement referenceCode = annotation.getNameReferenceElement();
            if (referenceCode != null && (referenceCode.getText().equalsIgnoreCase("Scheduled") ||
                    referenceCode.getText().equalsIgnoreCase("ScheduledTask") ||
                    referenceCode.getText().equalsIgnoreCase("ScheduledJob") ||
                    referenceCode.getText().equalsIgnoreCase("ScheduledTimer") ||
                    referenceCode.getText().equalsIgnoreCase("XxlJob"))) {
                return true;
            }
        }

        // Same tests as isScheduledTask minus the class-name suffixes, so a method in a class
        // named ReportTask gives false here unless the method itself qualifies.
        return psiMethod.getText().contains("TimerTask") ||
                psiMethod.getText().contains("ScheduledExecutorService") ||
                psiMethod.getText().contains("Job");

    }


    /**
     * is this method a message listener?
     */
    public static boolean isMessageListener(PsiClass psiClass, PsiMethod psiMethod) {
        // 消息监听注解，或类名、方法名以 Producer / Consumer 结尾

        PsiAnnotation[] annotations = psiMethod.getModifierList().getAnnotations();
        boolean isListener = false;

        // 检查是否有消息监听注解
        for (PsiAnnotation annotation : annotations) {
            PsiJavaCodeReferenceElement referenceCode = annotation.getNameReferenceElement();

            // Matches @RabbitListener, @KafkaListener or @JmsListener in short form, ignoring
            // case.
            if (referenceCode != null && (referenceCode.getText().equalsIgnoreCase("RabbitListener") ||
                    referenceCode.getText().equalsIgnoreCase("KafkaListener") ||
                    referenceCode.getText().equalsIgnoreCase("JmsListener"))) {
                isListener = true;
                break;
            }
        }

        // The name suffixes are case-sensitive: each method of a class named OrderConsumer counts,
        // as does a method named kafkaProducer in any class.
        if (isListener || classNameEndsWith(psiClass, "Producer") ||
                classNameEndsWith(psiClass, "Consumer") ||
                psiMethod.getName().endsWith("Producer") ||
                psiMethod.getName().endsWith("Consumer")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否包含消息监听的注解
     */
    private static boolean hasListenerAnnotation(PsiMethod psiMethod) {
        PsiAnnotation[] annotations = psiMethod.getModifierList().getAnnotations();

        for (PsiAnnotation annotation : annotations) {
            PsiJavaCodeReferenceElement referenceCode = annotation.getNameReferenceElement();
            // Same annotation test as isMessageListener, without the class and method name
            // suffixes.
            if (referenceCode != null && (referenceCode.getText().equalsIgnoreCase("RabbitListener") ||
                    referenceCode.getText().equalsIgnoreCase("KafkaListener") ||
                    referenceCode.getText().equalsIgnoreCase("JmsListener"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * is this method an endpoint of web?
     */
    public static boolean isWebEndpoint(PsiClass psiClass, PsiMethod psiMethod) {
        // A controller class makes each of its methods an endpoint, private helpers included,
        // because the method's own annotations are then not looked at.
        if (isController(psiClass) || hasMappingAnnotation(psiMethod)) {
            return true;
        }
        return false;
    }

    /**
     * Controller必须包含：RestController,RequestMapping,*Controller 某个注解
     */
    public static boolean isController(PsiClass psiClass) {
        PsiAnnotation[] annotations = psiClass.getAnnotations();

        for (PsiAnnotation annotation : annotations) {
            PsiJavaCodeReferenceElement referenceCode = annotation.getNameReferenceElement();
            // endsWith is case-sensitive and covers both @Controller and @RestController; a
            // class-level @RequestMapping alone also makes the class a controller.
            if (referenceCode != null && (referenceCode.getText().equalsIgnoreCase("RestController") ||
                    referenceCode.getText().equalsIgnoreCase("RequestMapping") ||
                    referenceCode.getText().endsWith("Controller"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compared ignoring case in getApiOperationDescription.
     */
    private static final String SWAGGER_API_OPERATION_NAME = "ApiOperation";

    /**
     * 判断Api的注解
     */
    public static boolean hasMappingAnnotation(PsiMethod psiMethod) {
        for (PsiAnnotation annotation : psiMethod.getModifierList().getAnnotations()) {
            if (isMappingAnnotation(annotation)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isMappingAnnotation(PsiAnnotation annotation) {
        // Null gives false, which lets getHttpMethodOf pass the result of findMappingAnnotation
        // straight through.
        if (annotation == null) {
            return false;
        }
        PsiJavaCodeReferenceElement referenceElement = annotation.getNameReferenceElement();
        if (referenceElement != null) {
            return Arrays.asList(MAPPING_ANNOTATION_NAMES).contains(referenceElement.getText());
        }
        return false;
    }

    public static String getAnnotationPath(PsiAnnotation annotation) {
        if (!isMappingAnnotation(annotation)) {
            return null;
        }
        // findAttributeValue can return an attribute's declared default, which for value is the
        // empty array written "{}", so @GetMapping(path = "/users") skips value and takes path.
        PsiAnnotationMemberValue mappingValue = annotation.findAttributeValue("value");

        if (mappingValue != null && !"{}".equals(mappingValue.getText())) {
            // The trimmed source text, quotes included, is handed to
            // CodeTextUtils.stripQuotesAndBraces.
            return CodeTextUtils.stripQuotesAndBraces(mappingValue.getText().trim());
        }
        mappingValue = annotation.findAttributeValue("path");
        if (mappingValue != null) {
            return CodeTextUtils.stripQuotesAndBraces(mappingValue.getText().trim());
        }
        // Null when neither value nor path yields a value.
        return null;
    }

    public static String getHttpMethod(PsiAnnotation annotation) {
        if (!isMappingAnnotation(annotation)) {
            return null;
        }
        String method = "";
        PsiJavaCodeReferenceElement element = annotation.getNameReferenceElement();
        if (element != null) {
            method = element.getText();
        }


        String res = "";

        if (method != null) {
            switch (method) {
                // For RequestMapping the method attribute's source text is returned as written,
                // e.g. "RequestMethod.POST", or "{}" for the empty default, and "" when no value
                // is found.
                case "RequestMapping":
                    PsiAnnotationMemberValue value = annotation.findAttributeValue("method");
                    if (value != null) {
                        res = value.getText();
                    }
                    break;
                case "PostMapping":
                    res = "POST";
                    break;
                case "PutMapping":
                    res = "PUT";
                    break;
                case "DeleteMapping":
                    res = "DELETE";
                    break;
                case "PatchMapping":
                    res = "PATCH";
                    break;
                // Only GetMapping reaches this branch, because isMappingAnnotation has already
                // limited the name to the six mapping names.
                default:
                    res = "GET";

            }
        }


        return res;
    }

    public static String getApiOperationDescription(PsiAnnotation annotation) {
        if (annotation == null) {
            return "";
        }
        PsiJavaCodeReferenceElement element = annotation.getNameReferenceElement();
        // For @ApiOperation(value = "List users", notes = "Paged") the result is "List users,
        // Paged"; any other annotation gives "".
        if (element != null && element.getText().equalsIgnoreCase(SWAGGER_API_OPERATION_NAME)) {
            StringBuilder res = new StringBuilder();
            PsiAnnotationMemberValue value = annotation.findAttributeValue("value");
            if (value != null) {
                res.append(getUnquotedText(value));
            }
            PsiAnnotationMemberValue notes = annotation.findAttributeValue("notes");
            if (notes != null) {
                res.append(", ").append(getUnquotedText(notes));
            }
            return res.toString();
        }
        return "";
    }

    @Nullable
    private static String getUnquotedText(PsiAnnotationMemberValue value) {
        String text = value.getText();
        // Only text starting with a quote is changed, and then every quote character is removed,
        // not just the outer pair; a constant reference such as Docs.LIST stays as written.
        if (StringUtils.isNotBlank(text) && text.startsWith("\"")) {
            text = text.replace("\"", "");
        }
        return text;
    }


    public static String annotationAttributesText(PsiAnnotation annotation) {
        StringBuilder sb = new StringBuilder();
        annotation.resolveAnnotationType();
        // Each attribute adds "name:value," so the text ends with a comma; constant values print
        // their Java value, other kinds print the attribute value object's toString.
        annotation.getAttributes().forEach(attr -> {
            sb.append(attr.getAttributeName()).append(":");
            if (attr.getAttributeValue() instanceof JvmAnnotationConstantValue) {
                sb.append(((JvmAnnotationConstantValue) attr.getAttributeValue()).getConstantValue()).append(",");
            } else {
                sb.append(attr.getAttributeValue()).append(",");
            }
        });
        return sb.toString();
    }


    public static boolean matchesPattern(PsiClass psiClass, PsiMethod psiMethod, String pattern) {
        // String.matches needs the whole text to match, and without the (?s) flag a dot does not
        // cross line breaks, so finding a word in multi-line source needs a pattern like
        // "(?s).*Job.*". A class match makes the result true for each of its methods.
        return psiClass.getText().matches(pattern) || psiMethod.getText().matches(pattern);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Annotation
    ///////////////////////////////////////////////////////////////////////////


    @Description("获取指定注解上指定属性中的值")
    private static String getAnnotationValue(PsiAnnotation annotation, String[] attributes) {
        // 由于 attributes 的元素可能会同时存在，因此使用 List 收集获用到属性
        List<PsiAnnotationMemberValue> memberValues = new ArrayList<>();
        // Attributes are checked in the order given and all found values are collected, so with
        // {"value", "path"} an entry under value wins over path.
        for (var attr : attributes) {
            PsiAnnotationMemberValue value = annotation.findAttributeValue(attr);

            // Array values are flattened; an empty initializer such as the default {} adds
            // nothing, letting a later attribute supply the value.
            if (value instanceof PsiArrayInitializerMemberValue) {
                var initializers = ((PsiArrayInitializerMemberValue) value).getInitializers();
                if (initializers.length > 0) {
                    memberValues.addAll(List.of(initializers));
                }
            } else if (value != null) {
                memberValues.add(value);
            }
        }

        if (memberValues.isEmpty()) {
            return "";
        }
        // Only the first collected value is used, e.g. path = {"/a", "/b"} gives "/a".
        PsiAnnotationMemberValue memberValue = memberValues.get(0);

        if (memberValue instanceof PsiReferenceExpression) {
            PsiReferenceExpression expression = (PsiReferenceExpression) memberValue;
            // A reference to a field, e.g. a constant USERS = "/users", is replaced by the field's
            // initializer text; a field without initializer falls through to the reference text
            // below.
            if (expression.resolve() instanceof PsiFieldImpl) {
                String init = getFieldInitializerText((PsiFieldImpl) expression.resolve());
                if (Objects.nonNull(init)) {
                    return init;
                }
            }
        }
        String mappingPath = memberValue.getText();
        // Quotes are removed only when both ends have one; text such as BASE + "/x" is returned
        // unchanged.
        if (mappingPath.startsWith("\"") && mappingPath.endsWith("\"")) {
            // 去除首尾的引号
            mappingPath = mappingPath.substring(1, mappingPath.length() - 1);
        }
        return mappingPath;
    }


    private static String getFieldInitializerText(PsiFieldImpl psiField) {
        PsiExpression initializerExpression = psiField.getInitializer();
        // Null tells getAnnotationValue that the field has no initializer, so it falls back to the
        // reference text.
        if (Objects.nonNull(initializerExpression)) {
            String mappingPath = initializerExpression.getText();
            if (mappingPath.startsWith("\"") && mappingPath.endsWith("\"")) {
                // 去除首尾的引号
                return mappingPath.substring(1, mappingPath.length() - 1);
            }
            return mappingPath;
        }
        return null;
    }


    private static String getMemberMappingPath(PsiMember member) {
        PsiAnnotation mappingAnnotation = findMappingAnnotation(member);

        // No mapping annotation gives ""; otherwise the result of getAnnotationPath, which can be
        // null.
        if (mappingAnnotation == null) {
            return "";
        }

        return PsiUtils.getAnnotationPath(mappingAnnotation);
    }


    /**
     * 查找 SpringMVC 的注解
     */
    @Nullable
    private static PsiAnnotation findMappingAnnotation(PsiMember member) {
        // Only classes and methods are looked at; fields and other members give null.
        if (!(member instanceof PsiClass) && !(member instanceof PsiMethod)) {
            return null;
        }
        PsiModifierList modifierList = member.getModifierList();
        if (Objects.isNull(modifierList)) {
            return null;
        }

        List<String> mappingAnnotationNames = Arrays.asList(MAPPING_ANNOTATION_NAMES);
        // 查找第一个匹配的注解
        PsiAnnotation mappingAnnotation = Stream.of(modifierList.getAnnotations())
                .filter(annotation -> mappingAnnotationNames.contains(annotation.getNameReferenceElement().getText()))
                .findFirst()
                .orElse(null);

        if (Objects.isNull(mappingAnnotation)) {
            return null;
        }

        return mappingAnnotation;
    }

    /**
     * 获取类方法的路径, 去除首尾的引号， 参考：{@link #findMappingAnnotation(PsiMember)}
     * 要求 PsiMethod 必须写在 PsiClass 中
     */
    public static String getFullMappingPath(PsiMethod psiMethod) {
        // The class part comes from the method's containing class; a class without a mapping
        // annotation gives "".
        String classMappingPath = getMemberMappingPath(psiMethod.getContainingClass());
        String methodMappingPath = StringUtils.defaultString(getMemberMappingPath(psiMethod));

        /// 判断是否以 "/" 结尾
        StringBuilder path = new StringBuilder(classMappingPath);
        // A "/" is inserted only when the class path does not end with one and the method path is
        // non-empty without a leading one: "/api" + "users" gives "/api/users", "/api" + "/users"
        // gives "/api/users", "/api" + "" gives "/api", and "" + "list" gives "/list".
        if (!path.toString().endsWith("/")) {
            // 判断是否以 "/" 开头
            if (!methodMappingPath.isEmpty() && !methodMappingPath.startsWith("/")) {
                path.append("/").append(methodMappingPath);
            } else {
                path.append(methodMappingPath);
            }
        } else {
            path.append(methodMappingPath);
        }

        return path.toString();
    }


    /**
     * 获取 HTTP 的请求方法
     */
    public static String getHttpMethodOf(PsiMethod psiMethod) {
        // When the method has no mapping annotation this passes null on, and getHttpMethod returns
        // null for it.
        PsiAnnotation mappingAnnotation = PsiUtils.findMappingAnnotation(psiMethod);

        return PsiUtils.getHttpMethod(mappingAnnotation);
    }


    public static Module getModuleOf(Project project, PsiMethod psiMethod) {
        if (Objects.nonNull(project) && Objects.nonNull(psiMethod)) {
            // The module owning the method's file is looked up in the project file index; null
            // when either argument is null.
            return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(psiMethod.getContainingFile().getVirtualFile());
        }
        return null;
    }

    /**
     * 获取编辑器光标处的目标元素
     */
    @Nullable
    public static PsiElement getTargetElementAtCaret(AnActionEvent event) {
        DataContext dataContext = event.getDataContext();
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        // Null when the action's data context carries no editor.
        if (editor == null) {
            return null;
        }
        int flags = 11;

        return TargetElementUtil.findTargetElement(editor, flags);
    }
}
