package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the IntelliJ IDE's OrderEnumerator: walks a module's dependencies as its build file
 * declares them.
 */
public final class OrderEnumerator {
    private final Module module;
    private boolean recursive;
    private boolean compileOnly;

    OrderEnumerator(Module module) {
        this.module = module;
    }

    public static OrderEnumerator orderEntries(Module module) {
        return ModuleRootManager.getInstance(module).orderEntries();
    }

    /** Also walks the dependencies of the modules this one depends on. */
    public OrderEnumerator recursively() {
        recursive = true;
        return this;
    }

    /** Leaves out the runtime-only dependencies. */
    public OrderEnumerator compileOnly() {
        compileOnly = true;
        return this;
    }

    public void forEach(Processor<? super OrderEntry> processor) {
        List<OrderEntry> entries = new ArrayList<>();
        ModuleRootManager.getInstance(module).collectOrderEntries(recursive, compileOnly, new HashSet<>(), entries);
        for (OrderEntry entry : entries) {
            if (!processor.process(entry)) {
                return;
            }
        }
    }
}
