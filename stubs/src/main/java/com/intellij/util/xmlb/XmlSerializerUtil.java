package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's XmlSerializerUtil: kotlin-compiler's copy plus copyBean, which
 * copies the state fields (not static, final, transient or @Transient) of one bean into another
 * of the same class.
 */
public final class XmlSerializerUtil {
    private XmlSerializerUtil() {
    }

    /**
     * Copies every declared instance field down the class chain by reflection, private ones
     * included; the IDE's version copies the bean's serializable accessors instead.
     */
    public static <T> void copyBean(@NotNull T from, @NotNull T to) {
        for (Class<?> c = from.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if ((modifiers & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) != 0 || field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static Class<? extends Converter> getConverter(@NotNull OptionTag annotation) {
        Class<? extends Converter> converter = annotation.converter();
        return converter == Converter.class ? null : converter;
    }

    static Class<?>[] getElementTypes(@NotNull XCollection annotation) {
        return annotation.elementTypes();
    }

    static Class<?>[] getElementTypes(@NotNull AbstractCollection annotation) {
        return annotation.elementTypes();
    }
}
