package standin;

import com.intellij.openapi.diagnostic.DefaultLogger;

/**
 * Part of the stand-in IDE (not an IDE class): the IDE's log. Unlike the core's default logger,
 * which throws on error(), the IDE records an error and goes on; here it goes to stderr.
 */
final class IdeLogger extends DefaultLogger {
    IdeLogger(String category) {
        super(category);
    }

    @Override
    public void error(String message, Throwable t, String... details) {
        System.err.println("ERROR: " + message + detailsToString(details));
        if (t != null) {
            t.printStackTrace();
        }
    }
}
