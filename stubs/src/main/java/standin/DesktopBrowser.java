package standin;

import java.awt.Desktop;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in IDE (not an IDE class): the desktop's web browser. The machines the stand-in
 * IDE runs on offer java.awt.Desktop no browser, so {@link #install} puts this one behind
 * Desktop.getDesktop(): browse(uri) requests the page as a browser would (through the JVM's hosts
 * file, so the stand-in servers answer) and keeps its address in {@link #OPENED}. The other desktop
 * actions stay unsupported.
 */
public final class DesktopBrowser {
    public static final List<URI> OPENED = new CopyOnWriteArrayList<>();
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private DesktopBrowser() {
    }

    /** Replaces the desktop's peer (a field the JDK does not open, hence Unsafe) by this browser. */
    static void install() {
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        try {
            Field peer = Desktop.class.getDeclaredField("peer");
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            Object browser = Proxy.newProxyInstance(DesktopBrowser.class.getClassLoader(), new Class<?>[]{peer.getType()},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "isSupported" -> args[0] == Desktop.Action.BROWSE;
                        case "browse" -> {
                            OPENED.add((URI) args[0]);
                            CLIENT.sendAsync(HttpRequest.newBuilder((URI) args[0]).build(), HttpResponse.BodyHandlers.discarding());
                            yield null;
                        }
                        default -> throw new UnsupportedOperationException(method.getName());
                    });
            unsafe.putObject(Desktop.getDesktop(), unsafe.objectFieldOffset(peer), browser);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
