/*
 * Process output listener that buffers stdout and stderr chunks, starting at the first one that
 * mentions an exception or error keyword and ending at a blank chunk, then prints the buffered
 * text to System.out and starts over.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 运行或终端输出监听器，捕获输出中的异常内容
 */
public final class ExceptionCapturingListener extends ProcessAdapter {
    // 存储捕获到的异常内容
    private final List<String> lines = new ArrayList<>();
    // 标记是否正在捕获异常
    private boolean capturing = false;


    @Override
    public final void onTextAvailable(@NotNull ProcessEvent event,
                                      @NotNull Key outputType) {

        // 只处理标准输出和错误输出
        if (outputType == ProcessOutputType.STDERR || outputType == ProcessOutputType.STDOUT) {
            // Each event carries one output chunk; the pattern matches a keyword anywhere in the
            // chunk, ignoring case, so "error" also starts a capture.
            String text = event.getText();

            // 检查是否包含异常或错误关键字
            if (text.matches("(?is).*Exception.*|.*Error.*|.*异常.*|.*错误.*")) {
                capturing = true;
            }

            // 如果正在捕获异常，将文本添加到列表中
            if (capturing) {
                lines.add(text);
            }

            // 如果遇到空行或只有空格的行，停止捕获
            if (capturing && text.stripLeading().isEmpty()) {
                // A whitespace-only chunk such as "\n" ends the capture and is itself included;
                // for example, an exception line, one stack frame and "\n" print as three chunks
                // joined by newlines.
                capturing = false;
                // 打印捕获到的异常内容
                printCapturedException(lines);
                lines.clear();  // 清空列表，准备下次捕获
            }
        }
    }

    private static void printCapturedException(List<String> capturedLines) {
        String capturedException = String.join("\n", capturedLines);
        System.out.println("Captured Exception:");
        System.out.println(capturedException);
    }

}
