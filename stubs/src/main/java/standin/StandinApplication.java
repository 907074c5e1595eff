package standin;

import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWindow;
import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;

/**
 * Part of the stand-in IDE (not an IDE class): kotlin-compiler's MockApplication as an IDE with a
 * window. MockApplication never runs a "synchronous process with progress" (so modal tasks and
 * ProgressManager.runProcessWithProgressSynchronously did nothing) and calls itself a headless
 * unit test (so every Task.Backgroundable ran on the calling thread). The stand-in IDE creates it
 * from its CoreApplicationEnvironment's createApplication.
 */
public class StandinApplication extends MockApplication {
    public StandinApplication(Disposable parentDisposable) {
        super(parentDisposable);
    }

    @Override
    public boolean isUnitTestMode() {
        return false;
    }

    @Override
    public boolean isHeadlessEnvironment() {
        return GraphicsEnvironment.isHeadless();
    }

    /** Runs the process on this thread under a ProgressWindow (which shows no window). */
    @Override
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, boolean shouldShowModalWindow,
                                                       Project project, JComponent parentComponent, String cancelText) {
        ProgressWindow progress = new ProgressWindow(canBeCanceled, project);
        ProgressManager.getInstance().runProcess(process, progress);
        return !progress.isCanceled();
    }
}
