/*
 * Loads and saves the state of PersistentStateComponents as XML. load reads a service's component
 * element from its @Storage file under the config path, fills a fresh state object through the
 * core's bean binding and remembers the component by name. save writes every remembered component
 * back, one document per file, walking bean properties into option, map and list tags.
 */
package standin;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.util.xmlb.BeanBinding;
import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.NestedBinding;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.xmlb.annotations.OptionTag;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Attribute;
import org.jdom.AttributeType;
import org.jdom.Namespace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Part of the stand-in IDE (not an IDE class): keeps the state of the PersistentStateComponents in
 * the IDE's files, {@code <config>/options/<@Storage file>}, in the IDE's form
 * ({@code <application><component name="..."><option name="..." value="..."/>...}). The core reads
 * that form back (its XmlSerializer binding); writing follows the same binding's properties.
 */
public final class StateStore {
    /** By component name: an IDE opened again in the same JVM replaces those of the one before. */
    private static final Map<String, PersistentStateComponent<?>> COMPONENTS = new ConcurrentHashMap<>();

    private StateStore() {
    }

    /** Loads a service's stored state, if it is a component with a @State, and keeps it for saving. */
    @SuppressWarnings("unchecked")
    static void load(Object service) {
        State state = service.getClass().getAnnotation(State.class);
        if (!(service instanceof PersistentStateComponent<?> component) || state == null) {
            return;
        }
        COMPONENTS.put(state.name(), component);
        Path file = file(state);
        // When the file or its component element is missing, nothing is passed to the component;
        // the IDE calls noStateLoaded in that case.
        if (Files.exists(file)) {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
                for (Node element = root.getFirstChild(); element != null; element = element.getNextSibling()) {
                    if (element instanceof Element e && state.name().equals(e.getAttribute("name"))) {
                        Constructor<?> constructor = stateClass(service.getClass()).getDeclaredConstructor();
                        constructor.setAccessible(true);
                        Object value = constructor.newInstance();
                        XmlSerializer.getBeanBinding(value.getClass()).deserializeInto(value, jdom(e));
                        ((PersistentStateComponent<Object>) component).loadState(value);
                    }
                }
            } catch (IOException | ReflectiveOperationException | ParserConfigurationException | SAXException e) {
                throw new IllegalStateException("cannot load " + file, e);
            }
        }
        component.initializeComponent();
    }

    /** Writes the state of every component to its file (Application.saveSettings and exit call it). */
    public static synchronized void save() {
        Map<Path, Document> files = new LinkedHashMap<>();
        try {
            for (PersistentStateComponent<?> component : COMPONENTS.values()) {
                State state = component.getClass().getAnnotation(State.class);
                Object value = component.getState();
                // Each file is rebuilt from the components this JVM loaded, so any other component
                // elements already in it are lost; the IDE's store keeps the state of components
                // it does not know.
                Document xml = files.get(file(state));
                if (xml == null) {
                    xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                    xml.appendChild(xml.createElement("application"));
                    files.put(file(state), xml);
                }
                if (value != null) {
                    Element element = bean(xml, value, "component");
                    element.setAttribute("name", state.name());
                    xml.getDocumentElement().appendChild(element);
                }
            }
            Transformer out = TransformerFactory.newInstance().newTransformer();
            out.setOutputProperty(OutputKeys.INDENT, "yes");
            for (Map.Entry<Path, Document> file : files.entrySet()) {
                Files.createDirectories(file.getKey().getParent());
                out.transform(new DOMSource(file.getValue()), new StreamResult(file.getKey().toFile()));
            }
        } catch (IOException | ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException("cannot save the settings", e);
        }
    }

    private static Path file(State state) {
        return Path.of(PathManager.getConfigPath(), "options", state.storages()[0].value());
    }

    /** The T of the class's PersistentStateComponent<T>. */
    private static Class<?> stateClass(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == PersistentStateComponent.class) {
                    return (Class<?>) p.getActualTypeArguments()[0];
                }
            }
        }
        return type;
    }

    /**
     * A bean as a tag (its own name when none is given) with an option per property the core's binding reads back
     * (a property with an @OptionTag converter as the converter's text).
     */
    private static Element bean(Document xml, Object bean, String tag) {
        BeanBinding binding = XmlSerializer.getBeanBinding(bean.getClass());
        Element element = xml.createElement(tag != null ? tag : binding.tagName);
        for (NestedBinding property : binding.bindings) {
            Object value = property.getAccessor().read(bean);
            OptionTag optionTag = property.getAccessor().getAnnotation(OptionTag.class);
            if (value != null && optionTag != null && optionTag.converter() != Converter.class) {
                value = converter(optionTag).toString(value);
            }
            // Every non-null property is written, including those at their default value; the
            // IDE's serializer leaves out properties equal to the bean's defaults.
            if (value != null) {
                Element option = xml.createElement("option");
                option.setAttribute("name", property.getAccessor().getName());
                element.appendChild(put(option, value));
            }
        }
        return element;
    }

    @SuppressWarnings("unchecked")
    private static Converter<Object> converter(OptionTag tag) {
        try {
            return (Converter<Object>) tag.converter().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + tag.converter(), e);
        }
    }

    /** Puts a value into the element: a simple one as its value attribute, else a map, list or bean tag. */
    private static Element put(Element into, Object value) {
        Document xml = into.getOwnerDocument();
        if (value instanceof Map<?, ?> map) {
            Element tag = xml.createElement("map");
            map.forEach((k, v) -> {
                Element entry = xml.createElement("entry");
                entry.setAttribute("key", String.valueOf(k));
                tag.appendChild(v == null || simple(v) ? put(entry, v) : entry);
                if (v != null && !simple(v)) {
                    entry.appendChild(put(xml.createElement("value"), v));
                }
            });
            into.appendChild(tag);
        } else if (value instanceof Collection<?> items) {
            Element tag = xml.createElement(value instanceof Set ? "set" : "list");
            items.forEach(item -> tag.appendChild(simple(item) ? put(xml.createElement("option"), item) : bean(xml, item, null)));
            into.appendChild(tag);
        } else if (simple(value)) {
            into.setAttribute("value", String.valueOf(value));
        } else if (value != null) {
            into.appendChild(bean(xml, value, null));
        }
        return into;
    }

    private static boolean simple(Object value) {
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum;
    }

    /** The element in the core's JDOM copy, which can only be built from subclasses. */
    private static org.jdom.Element jdom(Element dom) {
        org.jdom.Element element = new org.jdom.Element() {
            {
                name = dom.getTagName();
                namespace = Namespace.NO_NAMESPACE;
            }
        };
        NamedNodeMap attributes = dom.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            element.setAttribute(new Attribute() {
                {
                    name = attribute.getNodeName();
                    namespace = Namespace.NO_NAMESPACE;
                    value = attribute.getNodeValue();
                    type = AttributeType.UNDECLARED;
                }
            });
        }
        for (Node child = dom.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e) {
                element.addContent(jdom(e));
            }
        }
        return element;
    }
}
