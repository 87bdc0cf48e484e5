// Host start: the console start. Boots mixin, starts a session on the world folder (default run/world, or the first
// argument / --world DIR), ticks it at 20 ticks a second and runs each line of standard input as a command of the player.
package host.start;

import host.MixinLauncher;
import host.TransformingClassLoader;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final String END = "\0end";

    private Main() {}

    public static void main(String[] args) throws Throwable {
        if (!(Main.class.getClassLoader() instanceof TransformingClassLoader)) { // started plainly: again, through the mixin loader
            MixinLauncher.launch(MixinLauncher.modMixinConfigs(), true, Main.class.getName(), args);
            return;
        }
        Path world = Path.of("run", "world");
        for (int i = 0; i < args.length; i++) world = Path.of(args[i].equals("--world") && i + 1 < args.length ? args[++i] : args[i]);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) lines.add(line);
            } catch (java.io.IOException ignored) {
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);

        HostSession session = HostSession.start(world);
        reader.start();
        long next = System.nanoTime();
        loop:
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
                if (command.equals("stop") || line == END) break loop;
                session.runCommand(command);
            }
            session.tick(1);
            next += 50_000_000L; // 20 ticks a second
            long wait = next - System.nanoTime();
            if (wait < 0) next = System.nanoTime(); // behind: no catching up
            else TimeUnit.NANOSECONDS.sleep(wait);
        }
        System.out.println("Stopping the server");
        session.stop();
        System.out.println("Saved the world " + session.worldDir() + "; bye");
        System.exit(0);
    }
}
