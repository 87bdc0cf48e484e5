// Stand-in for Minecraft's ProblemReporter: collects problems found while reading or writing data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        public ProblemReporter forChild(PathElement child) { return this; }
        public void report(Problem problem) {}
    };

    ProblemReporter forChild(PathElement child);
    void report(Problem problem);

    interface Problem {}
    interface PathElement {}
}
