package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Stand-in for the IntelliJ IDE's Presentation: how an action looks in one place (text,
 * description, icon, visible, enabled).
 */
public final class Presentation implements Cloneable {
    private String text;
    private String description;
    private Icon icon;
    private boolean visible = true;
    private boolean enabled = true;

    public Presentation() {
    }

    public Presentation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Text is stored as given; the IDE's Presentation treats a mnemonic marker such as an
     * underscore specially and strips it from the shown text.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabledAndVisible(boolean enabled) {
        this.enabled = enabled;
        this.visible = enabled;
    }

    public boolean isEnabledAndVisible() {
        return enabled && visible;
    }

    @Override
    public Presentation clone() {
        try {
            return (Presentation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
