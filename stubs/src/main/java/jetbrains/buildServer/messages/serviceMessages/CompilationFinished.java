package jetbrains.buildServer.messages.serviceMessages;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for TeamCity's CompilationFinished service message: printed as
 * ##teamcity[compilationFinished compiler='...'] (with TeamCity's escaping) it tells the build
 * server that a compiler finished.
 */
public class CompilationFinished {
    private final String compilerName;

    public CompilationFinished(@NotNull String compilerName) {
        this.compilerName = compilerName;
    }

    public @NotNull String getCompilerName() {
        return compilerName;
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder();
        for (char c : compilerName.toCharArray()) {
            switch (c) {
                case '|', '\'', '[', ']' -> value.append('|').append(c);
                case '\n' -> value.append("|n");
                case '\r' -> value.append("|r");
                default -> value.append(c);
            }
        }
        return "##teamcity[compilationFinished compiler='" + value + "']";
    }
}
