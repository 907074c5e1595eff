package com.intellij.ui.tabs;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * Stand-in for the IntelliJ IDE's TabInfo: a tab's component. An alert blinks the alert
 * icon on the tab (of the JTabbedPane holding the component) and leaves it shown.
 */
public final class TabInfo {
    private final JComponent component;
    private Icon alertIcon;
    private int blinkCount;

    public TabInfo(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    public void setAlertIcon(Icon alertIcon) {
        this.alertIcon = alertIcon;
    }

    public void setBlinkCount(int blinkCount) {
        this.blinkCount = blinkCount;
    }

    public void fireAlert() {
        if (!(component.getParent() instanceof JTabbedPane tabs)) {
            return;
        }
        int index = tabs.indexOfComponent(component);
        int[] steps = {2 * blinkCount + 1};
        Timer timer = new Timer(300, null);
        timer.addActionListener((ActionEvent e) -> {
            tabs.setIconAt(index, --steps[0] % 2 == 0 ? alertIcon : null);
            if (steps[0] == 0) {
                timer.stop();
            }
        });
        timer.start();
    }
}
