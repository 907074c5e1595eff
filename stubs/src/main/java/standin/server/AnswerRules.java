/*
 * Builds each answer to a gateway prompt from fixed text rules rather than by generating it, so
 * the same prompt always gets the same answer. answer removes the fenced blocks, checks the RULES
 * markers in insertion order and passes the whole prompt to the first rule whose marker is left,
 * or else to chat. Each rule pulls what it needs out of the prompt through the block, blockAfter,
 * value and find helpers. Several rules share the parsers fields, params, rows and columns, and
 * render through declare, table, imports and javaFile. RULES and the patterns are filled once at
 * class load and never changed afterwards, so no state carries over from one call to the next.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the language model behind the AI gateway: not a model, but rules that build each
 * answer from the prompt it got, in the shape the plug-in parses. A rule is picked by a marker
 * phrase of the prompt kind (looked for outside fenced blocks); the first matching rule answers,
 * any other prompt gets the chat rule. Add a prompt kind by putting a marker and a rule in RULES.
 */
public final class AnswerRules {
    /**
     * Marker order decides which rule answers, which a language model does not do: a prompt whose
     * unfenced text holds both "API定义" and "git diff" always goes to apiCode, because apiCode's
     * entry was put first.
     */
    private static final Map<String, Function<String, String>> RULES = new LinkedHashMap<>();

    static {
        RULES.put("用户对话内容有没有缺失上下文", AnswerRules::contextNeeded);
        RULES.put("Java Application runtime的部分日志", AnswerRules::autoFix);
        RULES.put("待测试方法为`", AnswerRules::unitTest);
        RULES.put("请修复单元测试代码", AnswerRules::unitTest);
        RULES.put("合并AI新生成的代码", AnswerRules::merge);
        RULES.put("的接口文档", AnswerRules::apiDocs);
        RULES.put("转换为接口文档的`字段定义`", AnswerRules::fieldDocs);
        RULES.put("完成代码的字段定义", AnswerRules::fieldCode);
        RULES.put("模仿生成Java Entity代码", AnswerRules::entity);
        RULES.put("模仿生成Mapper XML", AnswerRules::mapperXml);
        RULES.put("API定义", AnswerRules::apiCode);
        RULES.put("模仿生成Java [", AnswerRules::layerCode);
        RULES.put("git diff", AnswerRules::commitMessage);
        RULES.put("JSON对象格式", AnswerRules::curlJson);
        RULES.put("的CURL", AnswerRules::curlLines);
        RULES.put("一般潜在缺陷", p -> review(p, true));
        RULES.put("严重缺陷", p -> review(p, false));
    }

    private static final Pattern FENCE = Pattern.compile("```(?:[\\w-]*\\n)?([\\s\\S]*?)```");
    /** Types a generated file may use without naming them in its own candidates. */
    private static final String COMMON_TYPES = "java.math.BigDecimal\njava.util.Date\njava.util.List\njava.util.Map\njava.time.LocalDate\njava.time.LocalDateTime";
    /** A parameter list in parentheses, allowing annotations with arguments: group 1 is the list. */
    private static final String PARAMS = "\\s*\\(((?:[^()]|\\([^()]*\\))*)\\)";

    /** A field of a class, a column of a table or a row of a field definition. */
    record Field(String name, String type, boolean required, String desc) {
    }

    public static String answer(String prompt) {
        String outside = FENCE.matcher(prompt).replaceAll("");
        return RULES.entrySet().stream().filter(e -> outside.contains(e.getKey())).findFirst()
                .map(e -> e.getValue().apply(prompt)).orElseGet(() -> chat(prompt));
    }

    // ---- rules ----

    /** AI-detect: "是|否" for whether the question needs the code and the history. */
    static String contextNeeded(String p) {
        String q = block(p, 0);
        return (find(q, "代码|这段|方法|函数|类|报错|异常|bug|code") != null ? "是" : "否") + "|"
                + (find(q, "上面|刚才|之前|继续|还有|再|它") != null ? "是" : "否");
    }

    /** Stack-trace auto-fix: "不需要修复", "需提供代码：<path of the top frame's class>" or a fix for the attached class. */
    static String autoFix(String p) {
        // The advice comes from a fixed table keyed on the exception's simple name, not from
        // reading the attached code. Any exception whose text mentions validation, connection,
        // timeout, host or authentication words is answered "不需要修复", and so is a log with no
        // exception or no "at" frame.
        String log = block(p, 0);
        Matcher frame = Pattern.compile("at\\s+([\\w$.]+)\\.([\\w$<>]+)\\((\\w+\\.java):(\\d+)\\)").matcher(log);
        String ex = find(log, "\\b[a-z][\\w$]*(?:\\.[\\w$]+)+(?:Exception|Error)\\b(?::[^\\n]*)?|\\b\\w+(?:Exception|Error)\\b(?::[^\\n]*)?");
        if (ex == null || !frame.find() || ex.matches("(?s).*(IllegalArgument|Validat|NotValid|Connect|Timeout|UnknownHost|Auth|AccessDenied).*")) {
            return "不需要修复";
        }
        String cls = frame.group(1).replaceFirst("\\$.*", "");
        if (!p.contains("```java")) return "需提供代码：" + cls.replace('.', '/') + ".java";
        String type = ex.replaceFirst(":.*", "").replaceFirst(".*\\.", "");
        String advice = switch (type) {
            case "NullPointerException" -> "使用前判空，为空时提前返回或给出默认值";
            case "IndexOutOfBoundsException", "ArrayIndexOutOfBoundsException" -> "访问下标前检查集合或数组的长度";
            case "ClassCastException" -> "转换前用instanceof检查类型";
            case "NumberFormatException" -> "解析数字前校验格式";
            case "ArithmeticException" -> "做除法前检查除数是否为0";
            case "ConcurrentModificationException" -> "遍历时用Iterator.remove删除元素";
            default -> "检查该处的输入与状态，避免触发" + type;
        };
        return "解决方案：`" + cls.replaceFirst(".*\\.", "") + "." + frame.group(2) + "`（" + frame.group(3) + ":"
                + frame.group(4) + "）抛出" + ex.trim() + "，修复：" + advice + "。";
    }

    /**
     * Unit test: a JUnit 5 class for the class and method named, calling the method by reflection.
     * A repair takes its errors into account: JUnit 4 once JUnit 5 was missing (and from then on),
     * and the exception a run failed with becomes the expected one.
     */
    static String unitTest(String p) {
        // The test is always one method that calls the target by reflection with fixed sample
        // arguments from sample. It checks only that the call does not throw (JUnit 5), or that it
        // throws the exception a failed run reported (JUnit 4). It never asserts anything about
        // the method's result.
        Matcher m = Pattern.compile("(?:待测试方法为`([\\w.]+)`类中的`(\\w+)`|测试的是 ([\\w.]+) 类中的 (\\w+))").matcher(p);
        m.find();
        String cls = (m.group(1) != null ? m.group(1) : m.group(3)).replaceFirst(".*\\.", "");
        String method = m.group(2) != null ? m.group(2) : m.group(4);
        String code = p.contains("请修复单元测试") ? blockAfter(p, "方法,代码如下") : block(p, 0);
        String errors = blockAfter(p, "错误提示信息如下");
        boolean junit4 = errors.contains("org.junit.jupiter") || blockAfter(p, "单元测试代码如下").contains("import org.junit.Test;");
        String thrown = find(errors, "(?<=\\): )[\\w.$]+(?:Exception|Error)\\b");
        Matcher sig = Pattern.compile("([\\w.<>\\[\\], ]+)\\s" + method + PARAMS).matcher(code);
        boolean found = sig.find();
        boolean isStatic = found && sig.group(1).contains("static ");
        List<Field> params = found ? params(sig.group(2)) : List.of();
        String types = params.stream().map(f -> ", " + f.type().replaceAll("<.*>", "").replace("...", "[]") + ".class").collect(Collectors.joining());
        String call = "method.invoke(target" + params.stream().map(f -> ", " + sample(f.type(), f.name()).replaceFirst("^null$", "(Object) null")).collect(Collectors.joining()) + ")";
        return "```java\nimport java.lang.reflect.Method;\n\n" + (junit4 ? "import org.junit.Test;\n\n" : "import org.junit.jupiter.api.Test;\n\n"
                + "import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;\n\n")
                + "/**\n * " + cls + "." + method + " 的单元测试\n */\npublic class " + cls + "Test {\n    @Test"
                + (thrown == null ? "" : "(expected = " + thrown + ".class)") + "\n    " + (junit4 ? "public " : "")
                + "void test" + upper(method) + "() throws Exception {\n"
                + "        Method method = " + cls + ".class.getDeclaredMethod(\"" + method + "\"" + types + ");\n"
                + "        method.setAccessible(true);\n"
                + "        Object target = " + (isStatic ? "null" : cls + ".class.getDeclaredConstructor().newInstance()") + ";\n"
                + "        " + (junit4 ? call + ";" : "assertDoesNotThrow(() -> " + call + ");") + "\n    }\n}\n```";
    }

    /** Merge: the existing code plus the imports and members only the generated code has. */
    static String merge(String p) {
        String existing = blockAfter(p, "已存在代码");
        String generated = blockAfter(p, "生成代码");
        StringBuilder imports = new StringBuilder();
        for (String imp : all(generated, "import [^;]+;")) {
            if (!existing.contains(imp)) imports.append(imp).append("\n");
        }
        StringBuilder members = new StringBuilder();
        for (String member : members(generated)) {
            String head = member.replaceAll("(?s)\\s*(//[^\\n]*|/\\*.*?\\*/|@\\w+(\\([^)]*\\))?)\\s*", " ").replaceFirst("(?s)[{;=].*", "").trim();
            if (!existing.replaceAll("\\s+", " ").contains(head.replaceAll("\\s+", " "))) members.append("\n").append(member).append("\n");
        }
        String merged = existing.replaceFirst("(?m)^(import [^;]+;)", imports + "$1");
        int end = merged.lastIndexOf('}');
        return "```java\n" + merged.substring(0, end) + members + merged.substring(end) + "\n```";
    }

    /** API docs: title, basic info and a field table for every class in the code. */
    static String apiDocs(String p) {
        String code = block(p, 0);
        String name = find(p, "(?<=生成API )\\w+");
        Matcher sig = Pattern.compile("([\\w.<>\\[\\], ]+)\\s" + name + PARAMS).matcher(code);
        boolean found = sig.find();
        String in = found ? sig.group(2) : "";
        String ret = found ? sig.group(1) : "";
        String desc = find(code, "(?<=/\\*\\*)[\\s*]*[^\\s*][^\\n]*");
        StringBuilder out = new StringBuilder("### 接口:" + (desc == null ? name : desc.replaceFirst("\\*/.*", "").replaceAll("[\\s*]+", " ").trim())
                + ":" + value(p, "url") + "\n所属服务: " + value(p, "所属服务是") + "\n请求方法: " + value(p, "method") + "\n");
        List<String> classes = all(code, "(?<=class )\\w+");
        if (classes.isEmpty() && found) out.append("\n入参:\n\n").append(table(params(in)));
        for (int i = 0; i < classes.size(); i++) {
            String c = classes.get(i);
            int end = i + 1 < classes.size() ? code.indexOf("class " + classes.get(i + 1)) : code.length();
            out.append("\n").append(in.contains(c) ? "入参 " : ret.contains(c) ? "出参 " : "对象 ").append(c).append(":\n\n")
                    .append(table(fields(code.substring(code.indexOf("class " + c), end))));
        }
        return out.toString();
    }

    /** Field docs: the table of the code's fields. */
    static String fieldDocs(String p) {
        return table(fields(block(p, 0)));
    }

    /** Field code from docs: the existing code with the described fields added. */
    static String fieldCode(String p) {
        String old = blockAfter(p, "已有代码");
        StringBuilder add = new StringBuilder();
        for (Field f : rows(blockAfter(p, "字段定义描述"))) {
            if (!old.matches("(?s).*\\s" + f.name() + "\\s*[;=].*")) add.append(declare(f));
        }
        int end = old.lastIndexOf('}');
        String extra = imports(add.toString(), COMMON_TYPES).lines().filter(l -> !l.isBlank() && !old.contains(l)).collect(Collectors.joining("\n"));
        String code = old.substring(0, end) + add + old.substring(end);
        return "```java\n" + (extra.isEmpty() ? code : code.replaceFirst("(?m)^(package [^;]+;\\n)", "$1\n" + extra + "\n")) + "\n```";
    }

    /** Entity from DDL: a class named after the table with a field per column. */
    static String entity(String p) {
        String sql = blockAfter(p, "建表SQL");
        String template = blockAfter(p, "代码模版:");
        String base = find(template, "(?<=extends )\\w+");
        String cls = upper(camel(table(sql).replaceFirst("^(t|tb)_", "")));
        StringBuilder body = new StringBuilder();
        boolean lombok = template.contains("@Data");
        for (Field c : columns(sql)) {
            Field f = new Field(camel(c.name()), c.type(), c.required(), c.desc());
            if (base != null && f.name().matches("id|createTime|updateTime|createBy|updateBy|deleted|isDeleted")) continue;
            body.append(declare(f));
            if (!lombok) {
                body.append("\n    public ").append(f.type()).append(" get").append(upper(f.name())).append("() {\n        return ")
                        .append(f.name()).append(";\n    }\n\n    public void set").append(upper(f.name())).append("(")
                        .append(f.type()).append(" ").append(f.name()).append(") {\n        this.").append(f.name())
                        .append(" = ").append(f.name()).append(";\n    }\n");
            }
        }
        String comment = find(sql.substring(sql.lastIndexOf(')') + 1), "(?i)(?<=COMMENT\\s{0,3}=?\\s{0,3}')[^']*");
        String text = "/**\n * " + (comment == null ? table(sql) : comment) + "\n */\n" + (lombok ? "@Data\n" : "")
                + "public class " + cls + (base == null ? "" : " extends " + base) + " {\n" + body + "}\n";
        return "```java\npackage " + find(p, "(?<=package’：‘)[\\w.]+") + ";\n\n"
                + imports(text, template + "\nlombok.Data\n" + COMMON_TYPES) + text + "```";
    }

    /** Mapper XML: a result map and a select of the table's columns (from the DDL, else the entity). */
    static String mapperXml(String p) {
        String entity = blockAfter(p, "对应Entity代码");
        String sql = blockAfter(p, "建表SQL");
        String cls = find(entity, "(?<=class )\\w+");
        String pkg = find(p, "(?<=通用package’：‘)[\\w.]+");
        List<Field> cols = sql.isEmpty() ? fields(entity).stream().map(f -> new Field(snake(f.name()), f.type(), false, f.desc())).toList() : columns(sql);
        StringBuilder xml = new StringBuilder("```xml\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n"
                + "<mapper namespace=\"" + (pkg == null ? packageOf(entity) : pkg) + "." + cls + "Mapper\">\n"
                + "    <resultMap id=\"BaseResultMap\" type=\"" + packageOf(entity) + "." + cls + "\">\n");
        for (Field c : cols) {
            xml.append("        <result column=\"").append(c.name()).append("\" property=\"").append(camel(c.name())).append("\"/>\n");
        }
        return xml + "    </resultMap>\n\n    <select id=\"list\" resultMap=\"BaseResultMap\">\n        SELECT "
                + cols.stream().map(Field::name).collect(Collectors.joining(", ")) + "\n        FROM "
                + (sql.isEmpty() ? snake(cls) : table(sql)) + "\n    </select>\n</mapper>\n```";
    }

    /** Code from an API definition: controller method, request POJO and the service layers asked for. */
    static String apiCode(String p) {
        String def = blockAfter(p, "API定义");
        String existing = blockAfter(p, "已有Controller代码");
        String pkg = existing.isEmpty() ? find(p, "(?<=controller package: )[\\w.]+") : packageOf(existing);
        String http = find(def, "(?i)\\b(GET|POST|PUT|DELETE)\\b");
        http = http == null ? "Post" : upper(http.toLowerCase());
        String path = Optional.ofNullable(find(def, "/[\\w/{}.-]+")).orElse("/" + camel(def.trim().split("\\s")[0]));
        String[] seg = path.replaceAll("/\\{[^}]*}", "").substring(1).split("/");
        String resource = upper(camel(seg[Math.max(seg.length - 2, 0)]));
        String action = camel(seg[seg.length - 1]);
        String desc = def.lines().findFirst().orElse("").replace(path, "").replaceAll("(?i)\\b(GET|POST|PUT|DELETE)\\b", "").trim();
        List<Field> fields = rows(def);
        String pojo = resource + upper(action) + "Request";
        String arg = fields.isEmpty() ? "" : (http.equals("Get") ? "" : "@RequestBody ") + pojo + " request";
        boolean iface = p.contains("Service Interface, ");
        boolean impl = p.contains("Service implement, ");
        String svc = resource + "Service";
        String svcPkg = pkg.replaceFirst("\\.controller$", "") + ".service";
        String call = iface || impl ? "        " + lower(svc) + "." + action + "(" + (arg.isEmpty() ? "" : "request") + ");\n" : "";
        String method = "    /**\n     * " + desc + "\n     */\n    @" + http + "Mapping(\"" + path + "\")\n    public void " + action
                + "(" + arg + ") {\n" + call + "    }\n";
        List<String> files = new ArrayList<>();
        if (!fields.isEmpty()) {
            files.add(javaFile(pkg, "/**\n * " + desc + "请求参数\n */\n@Data\npublic class " + pojo + " {\n"
                    + fields.stream().map(AnswerRules::declare).collect(Collectors.joining()) + "}\n", "lombok.Data"));
        }
        String web = "org.springframework.web.bind.annotation.";
        String spring = web + http + "Mapping\n" + web + "RequestBody\n" + web + "RestController\n"
                + "org.springframework.beans.factory.annotation.Autowired\norg.springframework.stereotype.Service\n";
        if (!existing.isEmpty()) {
            int end = existing.lastIndexOf('}');
            String code = existing.substring(0, end) + "\n" + method + existing.substring(end);
            String extra = imports(code, spring).lines().filter(l -> !l.isBlank() && !existing.contains(l)).collect(Collectors.joining("\n"));
            files.add("```java\n" + code.replaceFirst("(?m)^(package [^;]+;\\n)", "$1\n" + extra + "\n") + "\n```");
            return String.join("\n\n", files);
        }
        String svcField = iface || impl ? "    @Autowired\n    private " + svc + " " + lower(svc) + ";\n\n" : "";
        files.add(javaFile(pkg, "@RestController\npublic class " + resource + "Controller {\n" + svcField + method + "}\n",
                spring + svcPkg + "." + svc));
        String sig = "void " + action + "(" + (arg.isEmpty() ? "" : pojo + " request") + ")";
        if (iface) files.add(javaFile(svcPkg, "public interface " + svc + " {\n    " + sig + ";\n}\n", pkg + "." + pojo));
        if (impl) {
            files.add(javaFile(svcPkg, "@Service\npublic class " + (iface ? svc + "Impl implements " + svc : svc) + " {\n"
                    + (iface ? "    @Override\n" : "") + "    public " + sig + " {\n        // " + desc + "\n    }\n}\n", spring + pkg + "." + pojo));
        }
        return String.join("\n\n", files);
    }

    /** Layers from an entity: each chosen layer's list() calls the next chosen one down to the mapper. */
    static String layerCode(String p) {
        String entity = blockAfter(p, "对应Entity代码");
        String e = find(entity, "(?<=class )\\w+");
        String kinds = find(p, "(?<=模仿生成Java \\[)[^\\]]*");
        String general = find(p, "(?<=通用package’：‘)[\\w.]+");
        List<String[]> chain = new ArrayList<>();
        boolean iface = kinds.contains("Service Interface");
        for (String[] k : new String[][]{{"Controller", "Controller"}, {"Service Interface", "Service"},
                {"Service implement", iface ? "ServiceImpl" : "Service"}, {"Dao implement", "Dao"}, {"Mapper", "Mapper"}}) {
            if (!kinds.contains(k[0] + ",")) continue;
            String pkg = find(p, "(?<=" + k[0].replaceFirst(" implement", "") + " package: )[\\w.]+");
            chain.add(new String[]{k[0], e + k[1], pkg == null ? general : pkg});
        }
        String lib = "org.springframework.web.bind.annotation.RestController\norg.springframework.web.bind.annotation.RequestMapping\n"
                + "org.springframework.web.bind.annotation.GetMapping\norg.springframework.beans.factory.annotation.Autowired\n"
                + "org.springframework.stereotype.Service\norg.springframework.stereotype.Repository\n"
                + "org.apache.ibatis.annotations.Mapper\njava.util.List\njava.util.ArrayList\n" + packageOf(entity) + "." + e;
        List<String> files = new ArrayList<>();
        for (int i = 0; i < chain.size(); i++) {
            String[] k = chain.get(i);
            String[] dep = i + 1 < chain.size() ? chain.get(i + 1) : null;
            boolean isInterface = k[0].equals("Service Interface") || k[0].equals("Mapper");
            String body = isInterface ? "    List<" + e + "> list();\n"
                    : (dep == null ? "" : "    @Autowired\n    private " + dep[1] + " " + lower(dep[1]) + ";\n\n")
                    + (k[0].equals("Controller") ? "    @GetMapping(\"/list\")\n" : iface && k[1].endsWith("Impl") ? "    @Override\n" : "")
                    + "    public List<" + e + "> list() {\n        return " + (dep == null ? "new ArrayList<>()" : lower(dep[1]) + ".list()") + ";\n    }\n";
            String head = switch (k[0]) {
                case "Controller" -> "@RestController\n@RequestMapping(\"/" + lower(e) + "\")\npublic class ";
                case "Service implement" -> "@Service\npublic class ";
                case "Dao implement" -> "@Repository\npublic class ";
                case "Mapper" -> "@Mapper\npublic interface ";
                default -> "public interface ";
            };
            String impl = iface && k[1].endsWith("Impl") ? " implements " + e + "Service" : "";
            String deps = chain.stream().map(c -> c[2] + "." + c[1]).collect(Collectors.joining("\n"));
            files.add(javaFile(k[2], "/**\n * " + e + " " + k[0] + "\n */\n" + head + k[1] + impl + " {\n" + body + "}\n", lib + "\n" + deps));
        }
        return String.join("\n\n", files);
    }

    /** Commit message: what the diff changes, file by file. */
    static String commitMessage(String p) {
        String diff = block(p, 0);
        List<String> parts = new ArrayList<>();
        for (String file : diff.split("(?m)^(?=diff --git )")) {
            String name = find(file, "(?<=^diff --git a/)\\S+");
            if (name == null) continue;
            String verb = file.contains("\nnew file mode") ? "新增" : file.contains("\ndeleted file mode") ? "删除" : "修改";
            List<String> methods = all(file, "(?m)(?<=^\\+)[^=;\\n]*?\\b(public|private|protected)\\b[^=;\\n(]*?\\w+(?=\\s*\\()")
                    .stream().map(m -> m.replaceFirst(".*\\s", "")).toList();
            parts.add(verb + " " + name.replaceFirst(".*/", "") + (methods.isEmpty() ? "" : "，新增方法 " + String.join("、", methods)));
        }
        return parts.isEmpty() ? "更新代码" : String.join("；", parts);
    }

    /** X-API test case: one JSON object {method, url, headers, body, comment} in a code block. */
    static String curlJson(String p) {
        Api api = new Api(p);
        return "```json\n{\"method\":\"" + api.method + "\",\"url\":\"" + api.url(api.sample) + "\",\"headers\":{\"Content-Type\":\"application/json\"}"
                + (api.method.equals("GET") ? "" : ",\"body\":" + json(api.sample)) + ",\"comment\":\"测试" + api.name + "正常请求\"}\n```";
    }

    /** curl lines: one, or several cases (all fields, one field missing, no fields) for "many". */
    static String curlLines(String p) {
        Api api = new Api(p);
        String headers = value(p, "headers\\(生成curl时需要调整成合适的格式\\)");
        String host = value(p, "host");
        StringBuilder h = new StringBuilder(" -H 'Content-Type: application/json'");
        for (String kv : headers.replaceAll("^\\{|}$", "").split(",\\s*")) {
            if (kv.contains("=")) h.append(" -H '").append(kv.replaceFirst("=", ": ")).append("'");
        }
        List<Map<String, Object>> cases = new ArrayList<>(List.of(api.sample));
        List<String> names = new ArrayList<>(List.of("正常请求"));
        if (p.contains("几条CURL") && !api.sample.isEmpty()) {
            String first = api.sample.keySet().iterator().next();
            Map<String, Object> less = new LinkedHashMap<>(api.sample);
            less.remove(first);
            cases.addAll(List.of(less, Map.of()));
            names.addAll(List.of("缺少" + first, "参数为空"));
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cases.size(); i++) {
            Map<String, Object> c = cases.get(i);
            out.append(p.contains("curl -v(") ? "curl -v" : "curl").append(" -X ").append(api.method).append(" '").append(host).append(api.url(c)).append("'")
                    .append(h).append(api.method.equals("GET") ? "" : " -d '" + json(c) + "'")
                    .append(" # ").append(i + 1).append(". 测试").append(api.name).append(names.get(i)).append("\n");
        }
        return out.toString();
    }

    /** Code review: "[m-n] 问题。修复建议：..." lines, as the two sections or only the serious ones. */
    static String review(String p, boolean sections) {
        // Only four line patterns are reported, where a language model could flag any defect.
        // Serious: a string compared with == or != against a literal, and .lock() in a snippet
        // with no .unlock() anywhere. General: an empty catch block, and printStackTrace. Ranges
        // count from the first "[n]" prefix of the block. For example, a block starting "[10] ..."
        // with the catch on its third line reports "[12-12]".
        String code = block(p, -1);
        List<String> lines = code.lines().map(l -> l.replaceFirst("^\\[\\d+] ", "")).toList();
        int first = code.startsWith("[") ? Integer.parseInt(find(code, "(?<=^\\[)\\d+")) : 1;
        List<String> serious = new ArrayList<>();
        List<String> general = new ArrayList<>();
        String all = String.join("\n", lines);
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            int n = first + i;
            if (l.matches(".*(==|!=)\\s*\"[^\"]*\".*|.*\"\\s*(==|!=).*")) {
                serious.add("[" + n + "-" + n + "] 使用`==`比较字符串，比较的是引用而不是内容。修复建议：改用`equals`比较");
            }
            if (l.contains(".lock()") && !all.contains(".unlock()")) {
                serious.add("[" + n + "-" + n + "] 获取锁后没有释放锁。修复建议：在finally块中调用`unlock()`");
            }
            if (l.matches(".*\\bcatch\\s*\\(.*\\{.*")) {
                int end = i;
                String rest = l.substring(l.lastIndexOf('{') + 1);
                while (!rest.contains("}") && end + 1 < lines.size()) rest += lines.get(++end);
                if (rest.replaceAll("//.*|/\\*.*?\\*/", "").replace("}", "").isBlank()) {
                    general.add("[" + n + "-" + (first + end) + "] 空的catch块吞掉了异常。修复建议：记录日志或重新抛出异常");
                }
            }
            if (l.contains(".printStackTrace()")) {
                general.add("[" + n + "-" + n + "] 异常只打印了堆栈，没有处理。修复建议：使用日志记录并按需处理异常");
            }
        }
        if (!sections) return serious.isEmpty() ? "没有明显严重缺陷" : String.join("\n", serious);
        return "严重缺陷:\n" + String.join("\n", serious) + "\n\n一般潜在缺陷:\n" + String.join("\n", general);
    }

    /** Chat: answers the question with what the attached code holds. */
    static String chat(String p) {
        // The question itself is never answered. The reply quotes it back and, when code is
        // attached, adds only the code's line count, the class names and the method names found by
        // regex. Without code, the reply asks for more context.
        String q = FENCE.matcher(p).replaceAll("").trim();
        String code = block(p, 0).replaceAll("(?m)^\\[\\d+] ", "");
        if (code.isBlank()) return "关于“" + q + "”：请提供相关代码或更多上下文，以便给出具体建议。";
        List<String> classes = all(code, "(?<=(class|interface|enum|record) )\\w+");
        List<String> methods = all(code, "\\w+(?=\\s*\\([^)]*\\)\\s*(throws [\\w., ]+)?\\{)").stream()
                .filter(m -> !m.matches("if|for|while|switch|catch|synchronized")).toList();
        return "关于“" + q + "”：\n所给代码共" + code.lines().count() + "行"
                + (classes.isEmpty() ? "" : "，定义了" + String.join("、", classes))
                + (methods.isEmpty() ? "" : "，包含方法 " + methods.stream().map(m -> "`" + m + "()`").collect(Collectors.joining("、")))
                + "。";
    }

    // ---- what an X-API prompt names ----

    /** The API of a curl prompt: name, method, path and a sample of its parameters. */
    private static final class Api {
        final String name;
        final String method;
        final String path;
        final Map<String, Object> sample = new LinkedHashMap<>();

        Api(String p) {
            String code = block(p, 0);
            name = find(p, "(?<=生成API )\\w+");
            String m = value(p, "method");
            method = m.isEmpty() ? (code.contains("@GetMapping") ? "GET" : "POST") : m.toUpperCase();
            String url = value(p, "url");
            path = url.isEmpty() ? "/" + name : url;
            Matcher sig = Pattern.compile("\\s" + name + PARAMS).matcher(code);
            for (Field param : sig.find() ? params(sig.group(1)) : List.<Field>of()) {
                int at = code.indexOf("class " + param.type());
                List<Field> fields = at < 0 ? List.of(param) : fields(code.substring(at));
                fields.forEach(f -> sample.put(f.name(), sampleValue(f.type(), f.name())));
            }
        }

        String url(Map<String, Object> params) {
            return !method.equals("GET") || params.isEmpty() ? path : path + "?" + params.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        }
    }

    // ---- helpers ----

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group() : null;
    }

    private static List<String> all(String text, String regex) {
        return Pattern.compile(regex).matcher(text).results().map(r -> r.group()).distinct().toList();
    }

    /** The n-th fenced block's text (n = -1: the last), or "". */
    private static String block(String text, int n) {
        List<String> blocks = FENCE.matcher(text).results().map(r -> r.group(1)).toList();
        n = n < 0 ? blocks.size() + n : n;
        return n >= 0 && n < blocks.size() ? blocks.get(n).strip() : "";
    }

    /** The first fenced block after the label (an unclosed last block runs to the end), or "". */
    private static String blockAfter(String text, String label) {
        int at = text.indexOf(label);
        if (at < 0) return "";
        String rest = text.substring(at);
        String b = block(rest, 0);
        return b.isEmpty() && rest.contains("```") ? rest.substring(rest.indexOf('\n', rest.indexOf("```")) + 1).replaceFirst("`*\\s*$", "") : b;
    }

    /** The text after "label:" (or "label: ") on its line, or "". */
    private static String value(String text, String label) {
        String v = find(text, "(?<=" + label + "[:：] ?)[^\\n]*");
        return v == null ? "" : v.trim();
    }

    private static String packageOf(String code) {
        return find(code, "(?<=package )[\\w.]+");
    }

    private static String upper(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String lower(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String camel(String s) {
        return Pattern.compile("[_-]([a-zA-Z0-9])").matcher(s.contains("_") || s.contains("-") ? s.toLowerCase() : s)
                .replaceAll(m -> m.group(1).toUpperCase());
    }

    private static String snake(String s) {
        return s.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /** The fields a class declares, with the comment or annotation text before each as its description. */
    static List<Field> fields(String code) {
        List<Field> out = new ArrayList<>();
        String desc = "";
        boolean required = false;
        for (String line : code.lines().map(String::trim).filter(l -> !l.startsWith("*/")).toList()) {
            Matcher f = Pattern.compile("^(?:@\\w+(?:\\([^)]*\\))?\\s*)*(?:private|protected|public)\\s+(?:final\\s+)?([\\w.<>,\\[\\] ]+?)\\s+(\\w+)\\s*(?:=[^;]*)?;").matcher(line);
            String text = find(line, "(?<=^/\\*\\*|^\\*|^//|(?:value|description|notes) ?= ?\"|@ApiModelProperty\\(\")[^\"*]*");
            if (f.find() && !line.contains(" static ")) {
                out.add(new Field(f.group(2), f.group(1), required, desc.trim()));
                desc = "";
                required = false;
            } else if (line.matches("@(NotNull|NotBlank|NotEmpty).*")) {
                required = true;
            } else if (text != null && !text.isBlank() && !text.trim().startsWith("@")) {
                desc = desc.isEmpty() ? text : desc + " " + text;
            } else if (!line.startsWith("@") && !line.startsWith("*") && !line.startsWith("/")) {
                desc = "";
            }
        }
        return out;
    }

    /** The parameters of a method's parameter list as fields. */
    private static List<Field> params(String list) {
        List<Field> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : (list + ",").toCharArray()) {
            depth += c == '<' ? 1 : c == '>' ? -1 : 0;
            if (c != ',' || depth > 0) {
                cur.append(c);
                continue;
            }
            String param = cur.toString().replaceAll("@\\w+(\\([^)]*\\))?|\\bfinal\\b", "").trim();
            cur.setLength(0);
            int sp = param.lastIndexOf(' ');
            if (sp > 0) out.add(new Field(param.substring(sp + 1), param.substring(0, sp).trim(), true, ""));
        }
        return out;
    }

    /** Rows of a field definition ("name type [是|否] [desc]", table cells or tab/space separated). */
    private static List<Field> rows(String text) {
        List<Field> out = new ArrayList<>();
        for (String line : text.lines().toList()) {
            String[] cells = line.replaceAll("^\\s*\\|", "").trim().split("\\s*[|\\t,，]\\s*|\\s+");
            if (cells.length < 2 || !cells[0].matches("[a-zA-Z_]\\w*") || !cells[1].matches("[A-Z][\\w.<>\\[\\]]*|int|long|double|float|boolean")) continue;
            boolean req = cells.length > 2 && cells[2].matches("是|必填|Y|true|required");
            int d = cells.length > 2 && cells[2].matches("是|否|必填|选填|Y|N|true|false|required|optional") ? 3 : 2;
            out.add(new Field(cells[0], cells[1], req, d < cells.length ? String.join(" ", List.of(cells).subList(d, cells.length)) : ""));
        }
        return out;
    }

    /** The columns of a CREATE TABLE statement (column names as written) with Java types. */
    private static List<Field> columns(String sql) {
        List<Field> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?im)^\\s*`?(\\w+)`?\\s+(\\w+)(.*)$").matcher(sql.substring(Math.max(sql.indexOf('('), 0)));
        while (m.find()) {
            if (m.group(1).toUpperCase().matches("PRIMARY|KEY|UNIQUE|INDEX|CONSTRAINT|FOREIGN|FULLTEXT|CREATE")) continue;
            String t = m.group(2).toLowerCase();
            String type = t.matches("bigint") ? "Long" : t.matches("(tiny|small|medium)?int|integer") ? "Integer"
                    : t.matches("decimal|numeric") ? "BigDecimal" : t.matches("double|float") ? "Double"
                    : t.matches("date|datetime|timestamp|time") ? "Date" : t.matches("bit|bool|boolean") ? "Boolean" : "String";
            String desc = find(m.group(3), "(?i)(?<=COMMENT ')[^']*");
            out.add(new Field(m.group(1), type, m.group(3).toUpperCase().contains("NOT NULL"), desc == null ? "" : desc));
        }
        return out;
    }

    private static String table(String sql) {
        return find(sql, "(?i)(?<=CREATE TABLE (IF NOT EXISTS )?`?)\\w+");
    }

    private static String table(List<Field> fields) {
        return "| 字段名 | 类型 | 必填 | 描述 |\n| --- | --- | --- | --- |\n" + fields.stream()
                .map(f -> "| " + f.name() + " | " + f.type() + " | " + (f.required() ? "是" : "否") + " | " + f.desc() + " |\n")
                .collect(Collectors.joining());
    }

    private static String declare(Field f) {
        return (f.desc().isEmpty() ? "" : "    /**\n     * " + f.desc() + "\n     */\n") + "    private " + f.type() + " " + f.name() + ";\n";
    }

    /** Import lines for the simple names the code uses, picked from candidates (import lines or class names). */
    private static String imports(String code, String candidates) {
        Set<String> out = new LinkedHashSet<>();
        String bare = code.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "");
        for (String c : candidates.lines().map(l -> l.replaceFirst("^import (static )?", "").replace(";", "").trim()).toList()) {
            String simple = c.replaceFirst(".*\\.", "");
            if (c.matches("[\\w.]+\\.[A-Z]\\w*") && Pattern.compile("(?<![\\w.])@?" + simple + "\\b").matcher(bare).find()) out.add("import " + c + ";\n");
        }
        return out.isEmpty() ? "" : String.join("", out) + "\n";
    }

    private static String javaFile(String pkg, String text, String candidates) {
        String own = candidates.lines().filter(c -> !c.equals(pkg + "." + find(text, "(?<=(class|interface) )\\w+"))).collect(Collectors.joining("\n"));
        return "```java\npackage " + pkg + ";\n\n" + imports(text, own + "\n" + COMMON_TYPES) + text + "```";
    }

    /** Top-level members of the class in the code: fields, methods and inner types with their comments. */
    private static List<String> members(String code) {
        List<String> out = new ArrayList<>();
        int start = code.indexOf('{') + 1;
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : code.substring(start, Math.max(code.lastIndexOf('}'), start)).toCharArray()) {
            cur.append(c);
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (depth == 0 && (c == ';' || c == '}')) {
                if (!cur.toString().isBlank()) out.add(cur.toString().replaceFirst("^\\s*\\n", ""));
                cur.setLength(0);
            }
        }
        return out;
    }

    private static Object sampleValue(String type, String name) {
        return type.matches("int|long|short|Integer|Long|Short") ? 1 : type.matches("double|float|Double|Float|BigDecimal") ? 1.0
                : type.matches("boolean|Boolean") ? true : type.matches("(List|Set|Collection)\\b.*") ? List.of() : name + "1";
    }

    /** A Java expression of the type for a test argument. */
    private static String sample(String type, String name) {
        String simple = type.replaceAll("<.*>", "").replaceFirst(".*\\.", "");
        return switch (simple) {
            case "int", "Integer" -> "1";
            case "short", "Short" -> "(short) 1";
            case "byte", "Byte" -> "(byte) 1";
            case "long", "Long" -> "1L";
            case "double", "Double" -> "1.0";
            case "float", "Float" -> "1f";
            case "boolean", "Boolean" -> "true";
            case "char", "Character" -> "'a'";
            case "String" -> "\"" + name + "\"";
            case "List", "Collection" -> "new java.util.ArrayList<>()";
            case "Map" -> "new java.util.HashMap<>()";
            default -> "null";
        };
    }

    private static String json(Map<String, Object> map) {
        try {
            return StandInServers.JSON.writeValueAsString(map);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
