package standin;

import com.intellij.core.CoreJavaFileManager;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.lang.jvm.facade.JvmElementProvider;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.notification.Notification;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.TransactionGuardImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSetFactory;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.pom.PomModel;
import com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService;
import com.intellij.psi.JavaModuleSystem;
import com.intellij.psi.PsiElementFinder;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.DocumentCommitProcessor;
import com.intellij.psi.impl.JavaClassSupersImpl;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.PsiTreeChangePreprocessor;
import com.intellij.psi.impl.file.impl.JavaFileManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.searches.DeepestSuperMethodsSearch;
import com.intellij.psi.util.JavaClassSupers;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem;
import org.picocontainer.PicoContainer;

import standin.server.StandInServers;

/**
 * The stand-in IDE (not an IDE class): boots kotlin-compiler's IntelliJ core on a project folder,
 * creates what the plug-in's plugin.xml registers and shows the IDE's window. {@link #main} is the
 * start; tests {@link #open} it and drive it through this handle, whose methods may be called from
 * any thread (they do their Swing work on the EDT). The places named here are the IDE's group ids:
 * EditorPopupMenu, ProjectViewPopupMenu, Vcs.Log.ContextMenu, Vcs.MessageActionGroup,
 * ConsoleView.PopupMenu and ToolsMenu.
 */
public final class StandInIde {
    private final Disposable root;
    private final Project project;
    private PluginXml plugin;
    private MainWindow window;

    private StandInIde(Disposable root, Project project) {
        this.root = root;
        this.project = project;
    }

    /** Starts the stand-in servers and the IDE on the folder given (default: the working folder). */
    public static void main(String[] args) throws IOException {
        StandInServers.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StateStore::save));
        StandInIde ide = open(Path.of(args.length > 0 ? args[0] : "."));
        ide.frame().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ide.close();
                System.exit(0);
            }
        });
    }

    /** Boots the IDE on the folder, shows its window and runs the startup activities. */
    public static StandInIde open(Path projectDir) {
        Path dir = projectDir.toAbsolutePath().normalize();
        Logger.setFactory(IdeLogger::new);
        Path home = Path.of(System.getProperty("user.home"), ".standin-ide");
        System.setProperty("idea.home.path", System.getProperty("idea.home.path", home.toString()));
        System.setProperty("idea.config.path", System.getProperty("idea.config.path", home.resolve("config").toString()));
        try {
            Files.createDirectories(Path.of(System.getProperty("idea.home.path")));
            Files.createDirectories(Path.of(System.getProperty("idea.config.path")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Disposable root = Disposer.newDisposable("stand-in IDE");
        JavaCoreApplicationEnvironment app = new JavaCoreApplicationEnvironment(root, false) {
            @Override
            protected MockApplication createApplication(Disposable parent) {
                return new StandinApplication(parent) {
                    @Override
                    public void saveSettings() {
                        StateStore.save();
                    }
                };
            }

            @Override
            protected VirtualFileSystem createJrtFileSystem() {
                return new CoreJrtFileSystem();
            }
        };
        app.registerApplicationService(InternalPersistentJavaLanguageLevelReaderService.class,
                new InternalPersistentJavaLanguageLevelReaderService.DefaultImpl());
        app.registerApplicationService(VirtualFileSetFactory.class, (VirtualFileSetFactory) create("com.intellij.openapi.vfs.CompactVirtualFileSetFactory"));
        app.registerApplicationService(JavaClassSupers.class, new JavaClassSupersImpl());
        app.registerApplicationService(TransactionGuard.class, new TransactionGuardImpl());
        // the core knows no XML, properties, YAML, ...: such files open as plain text, with a document; edits are saved
        app.registerFileType(PlainTextFileType.INSTANCE, "xml");
        PlainTextFileTypes types = new PlainTextFileTypes(FileTypeRegistry.getInstance());
        FileTypeRegistry.setInstanceSupplier(() -> types, root);
        app.getApplication().getPicoContainer().unregisterComponent(FileDocumentManager.class.getName());
        app.registerApplicationService(FileDocumentManager.class, new SavingDocumentManager());
        app.registerApplicationService(DocumentCommitProcessor.class, new DocumentCommitter());
        JavaCoreApplicationEnvironment.registerApplicationExtensionPoint(PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        JavaCoreApplicationEnvironment.registerApplicationExtensionPoint(JavaModuleSystem.EP_NAME, JavaModuleSystem.class);
        JavaCoreApplicationEnvironment.registerApplicationExtensionPoint(DocumentWriteAccessGuard.EP_NAME, DocumentWriteAccessGuard.class);
        JavaCoreApplicationEnvironment.registerExtensionPoint(app.getApplication().getExtensionArea(), DeepestSuperMethodsSearch.EP_NAME.getName(), QueryExecutor.class);
        app.addExtension(DeepestSuperMethodsSearch.EP_NAME, StandInIde::deepestSuperMethods);
        JavaCoreProjectEnvironment env = new JavaCoreProjectEnvironment(root, app) {
            @Override
            protected MockProject createProject(PicoContainer parent, Disposable disposable) {
                return new FolderProject(parent, disposable, dir);
            }
        };
        // what the core's project lacks for PSI changes (a document commit is one)
        MockProject project = env.getProject();
        project.registerService(CodeStyleManager.class, new PlainCodeStyleManager(project));
        project.registerService(PomModel.class, new DocumentCommitter.Pom(project));
        // JavaDirectoryService.getPackage asks for the core's file manager by its own class
        project.registerService(CoreJavaFileManager.class, (CoreJavaFileManager) project.getService(JavaFileManager.class));
        JavaCoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), JvmElementProvider.EP_NAME, JvmElementProvider.class);
        JavaCoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), PsiElementFinder.EP.getName(), PsiElementFinder.class);
        JavaCoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), PsiTreeChangePreprocessor.EP.getName(), PsiTreeChangePreprocessor.class);
        JavaCoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), PsiTreeChangeListener.EP.getName(), PsiTreeChangeListener.class);
        project.getExtensionArea().getExtensionPoint(PsiElementFinder.EP.getName()).registerExtension(new PsiElementFinderImpl(project), root);
        // the JDK's classes and the project's sources, for JavaPsiFacade and resolve
        env.addSourcesToClasspath(app.getJrtFileSystem().findFileByPath(System.getProperty("java.home") + "!/modules/java.base"));
        for (VirtualFile sourceRoot : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
            env.addSourcesToClasspath(sourceRoot);
        }
        StandInIde ide = new StandInIde(root, project);
        DesktopBrowser.install();
        ide.onEdt(() -> {
            ide.plugin = PluginXml.load(project);
            ide.window = new MainWindow(project, ide.plugin);
        });
        ide.onEdt(() -> ide.plugin.startupActivities.forEach(activity -> activity.runActivity(project)));
        // lets what the activities put on the EDT run before the handle is handed out
        ide.onEdt(() -> { });
        return ide;
    }

    /** The IDE's deepest super methods search: the methods up the hierarchy that override nothing themselves. */
    private static boolean deepestSuperMethods(PsiMethod method, Processor<? super PsiMethod> consumer) {
        for (PsiMethod superMethod : method.findSuperMethods()) {
            if (!(superMethod.findSuperMethods().length == 0 ? consumer.process(superMethod) : deepestSuperMethods(superMethod, consumer))) {
                return false;
            }
        }
        return true;
    }

    private static Object create(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Project project() {
        return project;
    }

    public JFrame frame() {
        return window.frame;
    }

    /** Opens the file (relative to the project folder) in an editor tab, selects it and returns its editor. */
    public Editor openFile(String relativePath) {
        return onEdt(() -> {
            FileEditorManager editors = FileEditorManager.getInstance(project);
            editors.openFile(file(relativePath), true);
            return editors.getSelectedTextEditor();
        });
    }

    /** Selects the file or folder (relative to the project folder) in the project tree. */
    public void select(String relativePath) {
        onEdt(() -> window.tree.select(file(relativePath)));
    }

    /** Selects the commits (full hashes or prefixes) in the Git log, as a ctrl-click would. */
    public void selectCommits(String... hashes) {
        onEdt(() -> window.log.select(Arrays.asList(hashes)));
    }

    /** The commit panel; call its methods (setCommitMessage, tick, refresh, ...) on the EDT. */
    public CommitPanelHost commitPanel() {
        return window.commit;
    }

    /** Runs the command in the project folder in the Run console, waits for its end and returns the console's text. */
    public String runInConsole(String command) {
        RunConsole console = window.console;
        onEdt(() -> console.run(command)).join();
        return onEdt(console::getText);
    }

    /** The data context a popup or menu of the place would run its actions with, from the current selection. */
    public DataContext context(String place) {
        DataContext context = onEdt(() -> window.context(place));
        return dataId -> onEdt(() -> context.getData(dataId));
    }

    /**
     * Runs the action as a click on it in its menu would (the place follows from its plugin.xml
     * placement); returns whether it ran. Returns once the action ended or showed a modal dialog.
     */
    public boolean perform(String actionId) {
        return perform(onEdt(() -> window.placeOf(actionId)), actionId);
    }

    /** Runs the action as a click on it in the popup or menu of the place would. */
    public boolean perform(String place, String actionId) {
        List<Window> modal = modalDialogs();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                done.complete(window.perform(place, actionId));
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
            }
        });
        while (true) {
            try {
                return done.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!modal.containsAll(modalDialogs())) {
                    return true;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            }
        }
    }

    private static List<Window> modalDialogs() {
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof Dialog d && d.isModal()).toList();
    }

    /** The texts of the items the popup or menu of the place shows now, submenus' items after their own. */
    public List<String> visibleActions(String place) {
        return onEdt(() -> window.visibleActions(place));
    }

    public List<Notification> notifications() {
        return NotificationCenter.get(project);
    }

    /** Saves the edited documents, closes the window, disposes the project, saves the settings and disposes the application. */
    public void close() {
        onEdt(() -> {
            ((SavingDocumentManager) FileDocumentManager.getInstance()).saveAllDocuments();
            window.dispose();
            // the project first: its services still use the application when disposed
            Disposer.dispose(project);
            // saved after the project closed, as the IDE does at exit: what its disposal stored is kept
            StateStore.save();
            Disposer.dispose(root);
        });
    }

    private VirtualFile file(String relativePath) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(Path.of(project.getBasePath(), relativePath).toString());
        if (file == null) {
            throw new IllegalArgumentException("no " + relativePath + " in " + project.getBasePath());
        }
        return file;
    }

    private void onEdt(Runnable runnable) {
        onEdt(() -> {
            runnable.run();
            return null;
        });
    }

    private <T> T onEdt(Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = supplier.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** The project of the folder: named after it, based in it. */
    private static final class FolderProject extends MockProject {
        private final Path dir;

        FolderProject(PicoContainer parent, Disposable disposable, Path dir) {
            super(parent, disposable);
            this.dir = dir;
        }

        @Override
        public String getName() {
            return dir.getFileName().toString();
        }

        @Override
        public String getBasePath() {
            return dir.toString();
        }

        @Override
        public VirtualFile getBaseDir() {
            return LocalFileSystem.getInstance().findFileByPath(getBasePath());
        }
    }
}
