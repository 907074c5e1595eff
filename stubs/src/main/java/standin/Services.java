package standin;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.function.Supplier;

/**
 * Part of the stand-in IDE (not an IDE class): hands out the project and application services the
 * IDE would create on first use, registering each in kotlin-compiler's core component manager.
 */
public final class Services {
    private Services() {
    }

    public static synchronized <T> T project(Project project, Class<T> type, Supplier<? extends T> create) {
        T service = project.getService(type);
        if (service == null) {
            service = create.get();
            ((MockComponentManager) project).registerService(type, service);
        }
        return service;
    }

    public static synchronized <T> T app(Class<T> type, Supplier<? extends T> create) {
        T service = ApplicationManager.getApplication().getService(type);
        if (service == null) {
            service = create.get();
            ((MockComponentManager) ApplicationManager.getApplication()).registerService(type, service);
        }
        return service;
    }
}
