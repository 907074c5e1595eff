/*
 * Holds a topic's display name, listener class, broadcast direction and immediate-delivery flag:
 * constructors without a name take the listener class's simple name, those without a direction
 * take TO_CHILDREN, and only the constructor with a boolean sets immediate delivery, all others
 * leaving it false.
 */
package com.intellij.util.messages;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's Topic: kotlin-compiler's copy plus the ProjectLevel and
 * AppLevel annotations that mark on which message bus a topic is used.
 */
public class Topic<L> {
    private final String myDisplayName;
    private final Class<L> myListenerClass;
    private final BroadcastDirection myBroadcastDirection;
    private final boolean myImmediateDelivery;

    /** Marks a topic used on a project's message bus. */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface ProjectLevel {
    }

    /** Marks a topic used on the application's message bus. */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface AppLevel {
    }

    public enum BroadcastDirection {
        TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT
    }

    public Topic(@NotNull String name, @NotNull Class<L> listenerClass) {
        this(name, listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(@NotNull Class<L> listenerClass) {
        this(listenerClass.getSimpleName(), listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(@NotNull Class<L> listenerClass, @NotNull BroadcastDirection broadcastDirection) {
        this(listenerClass.getSimpleName(), listenerClass, broadcastDirection);
    }

    public Topic(@NotNull Class<L> listenerClass, @NotNull BroadcastDirection broadcastDirection, boolean immediateDelivery) {
        myDisplayName = listenerClass.getSimpleName();
        myListenerClass = listenerClass;
        myBroadcastDirection = broadcastDirection;
        myImmediateDelivery = immediateDelivery;
    }

    public Topic(@NotNull String name, @NotNull Class<L> listenerClass, @NotNull BroadcastDirection broadcastDirection) {
        myDisplayName = name;
        myListenerClass = listenerClass;
        myBroadcastDirection = broadcastDirection;
        myImmediateDelivery = false;
    }

    public @NotNull String getDisplayName() {
        return myDisplayName;
    }

    public @NotNull Class<L> getListenerClass() {
        return myListenerClass;
    }

    @Override
    public String toString() {
        return "Topic('" + myDisplayName + "'"
                + (myBroadcastDirection == BroadcastDirection.NONE ? "" : ", direction=" + myBroadcastDirection)
                + (myImmediateDelivery ? ", immediateDelivery" : "")
                + ", listenerClass=" + myListenerClass + ')';
    }

    public static @NotNull <L> Topic<L> create(@NotNull String name, @NotNull Class<L> listenerClass) {
        return new Topic<>(name, listenerClass);
    }

    public @NotNull BroadcastDirection getBroadcastDirection() {
        return myBroadcastDirection;
    }

    public boolean isImmediateDelivery() {
        return myImmediateDelivery;
    }
}
