/*
 * Collects the PsiMethods found as references and sorts them into four buckets: API endpoints,
 * message-queue handlers, timers and text matches. Adders keep each bucket in insertion order and
 * free of duplicates. Two renderers read the buckets: getPrettyFormatMessage builds a numbered,
 * sectioned summary, and getAPIPermissionConfigFormat builds one table row per API method. The
 * buckets are static, so every instance and the static getters share whatever lists the last
 * constructor created.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class ReferenceResult {

    /**
     * These lists are static. Each new ReferenceResult replaces them for every instance, and the
     * getters return the live lists rather than copies.
     */
    private static List<PsiMethod> apiReferences;
    private static List<PsiMethod> mqReferences;
    private static List<PsiMethod> timerReferences;
    private static List<PsiMethod> textReferences;

    public ReferenceResult(){
        apiReferences = new ArrayList<>();
        mqReferences = new ArrayList<>();
        timerReferences = new ArrayList<>();
        textReferences = new ArrayList<>();
    }

    /**
     * The duplicate check is a linear List.contains, which uses equals. The insertion order kept
     * here sets the numbering in both renderers.
     */
    public void addAPIReference(PsiMethod method){
        if (!apiReferences.contains(method)){
            apiReferences.add(method);
        }
    }

    public void addMQReference(PsiMethod method){
        if (!mqReferences.contains(method)){
            mqReferences.add(method);
        }
    }

    public void addTimerReference(PsiMethod method){
        if (!timerReferences.contains(method)){
            timerReferences.add(method);
        }
    }

    public void addTextReference(PsiMethod method){
        if (!textReferences.contains(method)){
            textReferences.add(method);
        }
    }

    public static List<PsiMethod> getApiReferences() {
        return apiReferences;
    }

    public static List<PsiMethod> getMqReferences() {
        return mqReferences;
    }

    public static List<PsiMethod> getTimerReferences() {
        return timerReferences;
    }

    public static List<PsiMethod> getTextReferences() {
        return textReferences;
    }

    @Override
    public String toString() {
        // Every name is followed by a comma, so two API methods a and b with nothing else give
        // "API References#API:[a,b,]MQ:[]Timer:[]Text:[]".
        StringBuilder builder = new StringBuilder("API References#");
        builder.append("API:[");
        apiReferences.forEach(m -> builder.append(m.getName()).append(","));
        builder.append("]");

        builder.append("MQ:[");
        mqReferences.forEach(m -> builder.append(m.getName()).append(","));
        builder.append("]");

        builder.append("Timer:[");
        timerReferences.forEach(m -> builder.append(m.getName()).append(","));
        builder.append("]");

        builder.append("Text:[");
        textReferences.forEach(m -> builder.append(m.getName()).append(","));
        builder.append("]");
        return builder.toString();
    }

    /**
     * Sections appear in the order API, timers, message queue, then text, and any empty section is
     * left out. If all four are empty, only the fixed "none found" message is returned. Otherwise
     * the output ends with a "------" separator.
     */
    public String getPrettyFormatMessage(){
        StringBuilder builder = new StringBuilder();
        if (isEmpty()){
            builder.append("没有找到相关的引用\n------\n");
            return builder.toString();
        }
        builder.append("请关注以下引用:\n");
        if (apiReferences.size() > 0){
            builder.append("# API:\n");
            // An AtomicInteger serves as a counter that the lambda can change. Numbering starts at
            // 1 again in each section.
            AtomicInteger counter = new AtomicInteger(1);
            apiReferences.forEach(m -> {
                builder.append(counter.getAndIncrement()).append(" ");
                PsiClass psiClass = m.getContainingClass();
                // The class path comes from the last class annotation that yields a non-blank
                // path. The HTTP method starts as GET.
                AtomicReference<String> clsPath = new AtomicReference<>("");
                AtomicReference<String> method = new AtomicReference<>("GET");
                Arrays.stream(psiClass.getAnnotations())
                        .forEach(psiAnnotation -> {
                            String path = PsiUtils.getAnnotationPath(psiAnnotation);
                            if (StringUtils.isNotBlank(path)){
                                clsPath.set(path);
                            }
                        });
                Arrays.stream(m.getAnnotations())
                        .forEach(psiAnnotation -> {
                            String path = PsiUtils.getAnnotationPath(psiAnnotation);
                            if (StringUtils.isNotBlank(path)){
                                // A leading slash is added when missing, so class path "/user"
                                // with method path "list" gives "/user/list". Several path
                                // annotations on one method are chained together.
                                clsPath.set(clsPath.get() + (path.startsWith("/") ? path : "/" + path));
                            }
                            // The HTTP method is read inside a platform read action. The last
                            // annotation that yields a non-blank method wins, and if none does,
                            // the method stays GET.
                            ApplicationManager.getApplication().runReadAction(() -> {
                                String curMethod = PsiUtils.getHttpMethod(psiAnnotation);
                                if (StringUtils.isNotBlank(curMethod)){
                                    method.set(curMethod);
                                }
                            });

                        });
                builder.append(clsPath.get()).append("[").append(method.get()).append("]");
                // When the detail setting is on, each non-blank operation description is added
                // after the "[METHOD]" part, each with a leading comma.
                if (AppSettingsState.getInstance().callOfAPIWithDetail){
                    Arrays.stream(m.getAnnotations())
                            .forEach(psiAnnotation -> {
                                String description = PsiUtils.getApiOperationDescription(psiAnnotation);
                                if (StringUtils.isNotBlank(description)){
                                    builder.append(",").append(description);
                                }
                            });
                }
                builder.append('\n');
            });
            builder.append("\n");
        }

        if (timerReferences.size() > 0){
            builder.append("# 定时任务:\n");
            AtomicInteger counter = new AtomicInteger(1);
            timerReferences.forEach(m -> {
                builder.append(counter.getAndIncrement()).append(" ");
                // Each timer line is "Class:method[...]". The attribute text of all the method's
                // annotations goes inside the brackets with no separator between them.
                builder.append(m.getContainingClass().getName()).append(":").append(m.getName()).append("[");
                Arrays.stream(m.getAnnotations())
                        .forEach(psiAnnotation -> {
                            builder.append(PsiUtils.annotationAttributesText(psiAnnotation));
                        });
                builder.append("]\n");
            });
            builder.append("\n");
        }

        if (mqReferences.size() > 0){
            builder.append("# 消息队列:\n");
            AtomicInteger counter = new AtomicInteger(1);
            mqReferences.forEach(m -> builder.append(counter.getAndIncrement()).append(" ")
                    .append(m.getContainingClass().getName()).append(":")
                    .append(m.getName()).append("\n"));
            builder.append("\n");
        }

        if (textReferences.size() > 0){
            // The heading for the text section is taken from the callOfXText setting.
            builder.append("# ").append(AppSettingsState.getInstance().callOfXText).append(":\n");
            AtomicInteger counter = new AtomicInteger(1);
            textReferences.forEach(m -> builder.append(counter.getAndIncrement()).append(" ")
                    .append(m.getContainingClass().getName()).append(":")
                    .append(m.getName()).append("\n"));
            builder.append("\n");
        }

        builder.append("\n------\n");
        return builder.toString();
    }

    /**
     * Returns true only when all four buckets are empty.
     */
    public boolean isEmpty(){
        if (apiReferences.isEmpty() && mqReferences.isEmpty() && timerReferences.isEmpty() && textReferences.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Builds a pipe-separated table with a 14-column header and one row per API method. If only
     * the MQ, timer or text buckets have entries, the result is the header with no rows.
     */
    public String getAPIPermissionConfigFormat(){
        StringBuilder builder = new StringBuilder();
        if (isEmpty()){
            builder.append("没有找到相关的引用\n------\n");
            return builder.toString();
        }
        // The date is computed once, so every row gets the same yyyyMMdd value.
        String currentDay = getCurrentDateString();
        builder.append("| 测试环境已导入 | 上线日期 | name | type | icon | route | remarks |" +
                " sort | parent_flag | state | flag | is_delete | is_hide | is_authorization |\n");
        if (apiReferences.size() > 0){
            apiReferences.forEach(m -> {
                builder.append("|是").append("|").append(currentDay).append("|");
                PsiClass psiClass = m.getContainingClass();
                AtomicReference<String> clsPath = new AtomicReference<>("");
                Arrays.stream(psiClass.getAnnotations())
                        .forEach(psiAnnotation -> {
                            String path = PsiUtils.getAnnotationPath(psiAnnotation);
                            if (StringUtils.isNotBlank(path)){
                                clsPath.set(path);
                            }
                        });
                AtomicReference<String> name = new AtomicReference<>("");
                AtomicReference<String> remarks = new AtomicReference<>("");
                Arrays.stream(m.getAnnotations())
                        .forEach(psiAnnotation -> {
                            String path = PsiUtils.getAnnotationPath(psiAnnotation);
                            if (StringUtils.isNotBlank(path)){
                                clsPath.set(clsPath.get() + (path.startsWith("/") ? path : "/" + path));
                            }
                            //获得注解上的描述
                            String description = PsiUtils.getApiOperationDescription(psiAnnotation);
                            if (StringUtils.isNotBlank(description)){
                                // A description counts only if splitting on ", " gives exactly two
                                // parts, which become name and remarks. For example, "Query users,
                                // list page" gives name "Query users" and remarks "list page". Any
                                // other description leaves both empty, and a later matching
                                // annotation overwrites an earlier one.
                                String[] split = description.split(", ");
                                if (split.length == 2){
                                    name.set(split[0]);
                                    remarks.set(split[1]);
                                }
                            }
                        });
                // The remaining columns have fixed values: type 2, icon empty, sort 99,
                // parent_flag empty, state 0, is_delete 0, is_hide 1, is_authorization 0. The
                // route and flag columns are filled from the path.
                builder.append(name.get()).append("|");
                builder.append(2).append("|");
                builder.append("|");
                builder.append(clsPath.get()).append("|");
                // This appends the AtomicReference itself; its toString gives the value it holds.
                builder.append(remarks).append("|");
                builder.append(99).append("|");
                builder.append("|");
                builder.append(0).append("|");
                // The flag is the route with each slash turned into an underscore, so "/user/list"
                // becomes "_user_list".
                builder.append(clsPath.get().replaceAll("/", "_")).append("|");
                builder.append(0).append("|");
                builder.append(1).append("|");
                builder.append(0).append("|");
                builder.append('\n');
            });
        }
        return builder.toString();
    }

    private String getCurrentDateString(){
        // The date is formatted in the JVM's default time zone.
        return DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd");
    }

}
