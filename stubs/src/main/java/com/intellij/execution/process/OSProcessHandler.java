/*
 * Output is always decoded as UTF-8 in this stub, while the IDE's class decodes with the charset
 * it is given or the platform default.
 */
package com.intellij.execution.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's OSProcessHandler: feeds the output of an OS process to the
 * listeners line by line (each line with its line end), stdout and stderr apart, and the exit
 * code when the process ended and both streams were read.
 */
public class OSProcessHandler extends ProcessHandler {
    private final Process process;
    private final String commandLine;

    public OSProcessHandler(@NotNull Process process, @NotNull String commandLine) {
        this.process = process;
        this.commandLine = commandLine;
    }

    public @NotNull String getCommandLine() {
        return commandLine;
    }

    @Override
    public void startNotify() {
        super.startNotify();
        Thread out = read(process.getInputStream(), ProcessOutputType.STDOUT);
        Thread err = read(process.getErrorStream(), ProcessOutputType.STDERR);
        Thread waiter = new Thread(() -> {
            try {
                int exitCode = process.waitFor();
                out.join();
                err.join();
                notifyProcessTerminated(exitCode);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "process waiter: " + commandLine);
        waiter.setDaemon(true);
        waiter.start();
    }

    private Thread read(InputStream stream, ProcessOutputType type) {
        Thread thread = new Thread(() -> {
            try (Reader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder line = new StringBuilder();
                for (int c; (c = reader.read()) != -1; ) {
                    line.append((char) c);
                    if (c == '\n') {
                        notifyTextAvailable(line.toString(), type);
                        line.setLength(0);
                    }
                }
                if (line.length() > 0) {
                    notifyTextAvailable(line.toString(), type);
                }
            } catch (IOException e) {
                notifyTextAvailable(e + "\n", ProcessOutputType.SYSTEM);
            }
        }, type + " reader: " + commandLine);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    protected void destroyProcessImpl() {
        process.destroy();
    }

    @Override
    public OutputStream getProcessInput() {
        return process.getOutputStream();
    }
}
