/*
 * Unlike the IDE's TextAttributes, which also sets the foreground, effect, font type and error
 * stripe, this stub can only set the background and add effects, so those other values stay at
 * their defaults.
 */
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * Replacement of kotlin-compiler's shrunk TextAttributes (same public members) adding the setters and
 * additional effects the IDE's copy has: the colours, font type and effects of highlighted text.
 */
public class TextAttributes implements Cloneable {
    public static final TextAttributes ERASE_MARKER = new TextAttributes();
    private Color foregroundColor;
    private Color backgroundColor;
    private Color effectColor;
    private EffectType effectType;
    private int fontType;
    private Color errorStripeColor;
    private Map<EffectType, Color> additionalEffects = new LinkedHashMap<>();

    /**
     * The IDE's class also has a constructor taking the colours, effect type and font type; here
     * every field starts null or 0.
     */
    public TextAttributes() {
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public Color getEffectColor() {
        return effectColor;
    }

    public Color getErrorStripeColor() {
        return errorStripeColor;
    }

    public EffectType getEffectType() {
        return effectType;
    }

    public int getFontType() {
        return fontType;
    }

    /** Adds an effect painted besides the main one (it becomes the main one when there is none). */
    public void withAdditionalEffect(EffectType type, Color color) {
        if (effectType == null) {
            effectType = type;
            effectColor = color;
        } else {
            additionalEffects.put(type, color);
        }
    }

    /** Passes the main effect, then the additional ones. */
    public void forEachEffect(BiConsumer<? super EffectType, ? super Color> consumer) {
        if (effectType != null) {
            consumer.accept(effectType, effectColor);
        }
        additionalEffects.forEach(consumer);
    }

    @Override
    public TextAttributes clone() {
        try {
            TextAttributes copy = (TextAttributes) super.clone();
            copy.additionalEffects = new LinkedHashMap<>(additionalEffects);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextAttributes)) {
            return false;
        }
        TextAttributes that = (TextAttributes) o;
        return fontType == that.fontType && Objects.equals(foregroundColor, that.foregroundColor)
                && Objects.equals(backgroundColor, that.backgroundColor) && Objects.equals(effectColor, that.effectColor)
                && effectType == that.effectType && Objects.equals(errorStripeColor, that.errorStripeColor)
                && additionalEffects.equals(that.additionalEffects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(foregroundColor, backgroundColor, effectColor, effectType, fontType, errorStripeColor, additionalEffects);
    }

    @Override
    public String toString() {
        return "[" + foregroundColor + "," + backgroundColor + "," + fontType + "," + effectType + "," + effectColor
                + "," + additionalEffects + "," + errorStripeColor + "]";
    }
}
