package net.priredor.rivencraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.start.HostSession;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Boots the host start once per test class (each class has its own JVM) on a temporary world folder. */
public abstract class HostTest {
    @TempDir
    protected static Path world;
    protected static HostSession session;

    @BeforeAll
    static void startHost() {
        session = HostSession.start(world);
    }

    @AfterAll
    static void stopHost() {
        if (session != null) session.stop();
        session = null;
    }

    /** Runs a command typed by the player and returns what it printed. */
    protected static List<String> run(String command) {
        return session.runCommand(command);
    }

    /** Runs a command and checks that one printed line contains the expected text. */
    protected static List<String> expect(String command, String expected) {
        var lines = run(command);
        assertTrue(lines.stream().anyMatch(line -> line.contains(expected)), command + " printed " + lines);
        return lines;
    }
}
