// Stand-in for Minecraft's ProblemReporter: collects problems found while reading or writing data.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        public ProblemReporter forChild(PathElement child) { return this; }
        public void report(Problem problem) {}
    };

    ProblemReporter forChild(PathElement child);
    void report(Problem problem);

    interface Problem { String description(); }
    interface PathElement { String get(); }

    /** Keeps every problem; toString lists them. */
    class Collector implements ProblemReporter, AutoCloseable {
        private final List<String> problems = new ArrayList<>();
        public ProblemReporter forChild(PathElement child) { return this; }
        public void report(Problem problem) { problems.add(problem.description()); }
        public boolean isEmpty() { return problems.isEmpty(); }
        public String getReport() { return String.join("\n", problems); }
        @Override public void close() {}
    }
}
