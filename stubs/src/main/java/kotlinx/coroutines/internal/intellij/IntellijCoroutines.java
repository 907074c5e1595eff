package kotlinx.coroutines.internal.intellij;

import kotlin.coroutines.CoroutineContext;

/**
 * Stand-in for the class of IntelliJ's own build of kotlinx-coroutines that kotlin-compiler's
 * ThreadContext asks for the coroutine context running blocking on the current thread (Maven
 * Central's kotlinx-coroutines lacks it, so every pooled thread and progress run failed). The
 * stand-in IDE's threads run no coroutine blocking, so there is none.
 */
public final class IntellijCoroutines {
    public static final IntellijCoroutines INSTANCE = new IntellijCoroutines();

    private IntellijCoroutines() {
    }

    public CoroutineContext currentThreadCoroutineContext() {
        return null;
    }
}
