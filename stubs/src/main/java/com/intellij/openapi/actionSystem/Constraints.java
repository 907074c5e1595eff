package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IntelliJ IDE's Constraints: the place of an action added to a
 * {@link DefaultActionGroup}, first, last, or before/after the action registered under an id.
 */
public class Constraints {
    public static final Constraints FIRST = new Constraints(Anchor.FIRST, null);
    public static final Constraints LAST = new Constraints(Anchor.LAST, null);

    public final Anchor myAnchor;
    public final String myRelativeToActionId;

    public Constraints(Anchor anchor, String relativeToActionId) {
        this.myAnchor = anchor;
        this.myRelativeToActionId = relativeToActionId;
    }
}
