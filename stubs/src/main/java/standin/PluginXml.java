/*
 * Parses META-INF/plugin.xml with the JDK's DOM parser and, in one pass while loading, registers
 * services first, then actions, project listeners and the other extensions. Each class is made by
 * reflection, through a declared constructor taking the Project if there is one, else a
 * no-argument one. The startup activities and the error handler are only collected in fields, and
 * an extension tag that is not handled here throws IllegalStateException.
 */
package standin;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Part of the stand-in IDE (not an IDE class): reads the plug-in's META-INF/plugin.xml from the
 * class path and creates what it registers, as the IDE does when it loads the plug-in and opens a
 * project: services (with their stored state), tool windows, the settings page, project listeners,
 * actions and groups (added to the IDE's groups they name), the error handler and the startup
 * activities, which the IDE runs once its window is up.
 */
final class PluginXml {
    final List<StartupActivity> startupActivities = new ArrayList<>();
    ErrorReportSubmitter errorHandler;
    private final Project project;

    private PluginXml(Project project) {
        this.project = project;
    }

    static PluginXml load(Project project) {
        PluginXml plugin = new PluginXml(project);
        try (InputStream in = PluginXml.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // in the IDE's order: the services and actions, then what the opened project gets
            List<Element> extensions = section(root, "extensions");
            extensions.stream().filter(PluginXml::isService).forEach(plugin::extension);
            section(root, "actions").forEach(element -> plugin.action(element, null));
            section(root, "projectListeners").forEach(plugin::listener);
            extensions.stream().filter(element -> !isService(element)).forEach(plugin::extension);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("cannot read META-INF/plugin.xml", e);
        }
        return plugin;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void extension(Element element) {
        switch (element.getTagName()) {
            // Created with its stored state while plugin.xml is read, unlike the IDE, which
            // creates a service on its first request; with no serviceInterface it is registered
            // under its implementation class.
            case "applicationService", "projectService" -> {
                boolean app = element.getTagName().equals("applicationService");
                Object service = create(element.getAttribute("serviceImplementation"));
                StateStore.load(service);
                String type = element.getAttribute("serviceInterface");
                ((MockComponentManager) (app ? ApplicationManager.getApplication() : project))
                        .registerService((Class) load(type.isEmpty() ? element.getAttribute("serviceImplementation") : type), service);
            }
            case "toolWindow" -> ToolWindowManager.getInstance(project).registerToolWindow(element.getAttribute("id"),
                    ToolWindowAnchor.valueOf(element.getAttribute("anchor").toUpperCase(Locale.ROOT)),
                    (ToolWindowFactory) create(element.getAttribute("factoryClass")));
            case "applicationConfigurable" ->
                    ShowSettingsUtil.getInstance().addConfigurable((Configurable) create(element.getAttribute("instance")));
            case "postStartupActivity" -> startupActivities.add((StartupActivity) create(element.getAttribute("implementation")));
            case "errorHandler" -> errorHandler = (ErrorReportSubmitter) create(element.getAttribute("implementation"));
            default -> throw new IllegalStateException("the stand-in IDE knows no extension " + element.getTagName());
        }
    }

    /** Subscribes the listener to the topic that the listener interface declares, on the project's bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void listener(Element element) {
        try {
            for (Field field : load(element.getAttribute("topic")).getFields()) {
                if (field.getType() == Topic.class) {
                    project.getMessageBus().connect(project).subscribe((Topic) field.get(null), create(element.getAttribute("class")));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an action or group (with its children) and adds it to its parent and to the IDE groups it names. */
    private void action(Element element, DefaultActionGroup parent) {
        ActionManager manager = ActionManager.getInstance();
        String tag = element.getTagName();
        AnAction action = switch (tag) {
            case "separator" -> Separator.getInstance();
            case "reference" -> manager.getAction(element.getAttribute("ref"));
            case "action" -> (AnAction) create(element.getAttribute("class"));
            case "group" -> element.hasAttribute("class") ? (ActionGroup) create(element.getAttribute("class")) : new DefaultActionGroup();
            default -> null;
        };
        if (action == null) {
            return;
        }
        if (element.hasAttribute("text")) {
            action.getTemplatePresentation().setText(element.getAttribute("text"));
        }
        if (element.hasAttribute("popup")) {
            ((ActionGroup) action).setPopup(Boolean.parseBoolean(element.getAttribute("popup")));
        }
        if (element.hasAttribute("id")) {
            manager.registerAction(element.getAttribute("id"), action);
        }
        if (parent != null) {
            parent.add(action);
        }
        for (Element child : children(element)) {
            if (child.getTagName().equals("add-to-group")) {
                // Unlike the IDE, which takes a missing anchor as last, an anchor attribute is
                // needed here: an absent one reads as the empty string, which Anchor.valueOf
                // rejects.
                String groupId = child.getAttribute("group-id");
                if (manager.getAction(groupId) == null) {
                    manager.registerAction(groupId, new DefaultActionGroup());
                }
                ((DefaultActionGroup) manager.getAction(groupId)).add(action, new Constraints(
                        Anchor.valueOf(child.getAttribute("anchor").toUpperCase(Locale.ROOT)), child.getAttribute("relative-to-action")));
            } else if (tag.equals("group")) {
                action(child, (DefaultActionGroup) action);
            }
        }
    }

    /** An instance of the class: with the project when it takes one, as the IDE creates them. */
    private Object create(String className) {
        Class<?> type = load(className);
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Project.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(project);
                }
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isService(Element extension) {
        return extension.getTagName().endsWith("Service");
    }

    /** The elements in the root's sections of the name. */
    private static List<Element> section(Element root, String name) {
        return children(root).stream().filter(e -> e.getTagName().equals(name)).flatMap(e -> children(e).stream()).toList();
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e) {
                children.add(e);
            }
        }
        return children;
    }
}
