/*
 * Starts the installer either as a window or, with --cli or when no display is available, as a
 * console run whose exit code reports the result. The console path starts from the detected
 * launcher directory and fixed defaults, lets each option override one of them, warns if a
 * launcher process is found, then calls Installer.install or Installer.uninstall with a listener
 * that prints progress percentages.
 */
package de.melnetra.installer;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

/**
 * Entry point of the installer. Opens the Swing window by default; with
 * {@code --cli} (or on a headless machine) it runs on the console.
 *
 * <pre>
 *   --cli [--dir DIR] [--game-dir DIR] [--name NAME] [--memory GB] [--uninstall]
 * </pre>
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        boolean cli = List.of(args).contains("--cli")
            || GraphicsEnvironment.isHeadless();
        if (!cli) {
            InstallerFrame.open();
            return;
        }
        // Exit status from runCli: 0 on success, 1 when install or uninstall throws, 2 for an
        // unknown option.
        System.exit(runCli(args));
    }

    private static int runCli(String[] args) {
        Path mc = MinecraftDirs.detect();
        Path gameDir = null;
        String name = "MelneTra";
        // Default heap in GB; Installer.install clamps any value to 2..32.
        int memory = 4;
        boolean uninstall = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // Lookahead for options taking a value; the i++ in those branches skips the consumed
            // value.
            String next = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                // --cli only selects the mode in main and is otherwise ignored here.
                case "--cli" -> {}
                case "--uninstall" -> uninstall = true;
                case "--dir" -> {
                    mc = Path.of(require(a, next));
                    i++;
                }
                case "--game-dir" -> {
                    gameDir = Path.of(require(a, next));
                    i++;
                }
                case "--name" -> {
                    name = require(a, next);
                    i++;
                }
                case "--memory" -> {
                    memory = Integer.parseInt(require(a, next));
                    i++;
                }
                default -> {
                    System.err.println("Unknown option: " + a);
                    return 2;
                }
            }
        }
        // Prints e.g. [ 10%] for progress 0.10, the percentage right-aligned to three places.
        Installer.Listener log = (msg, p) -> System.out.printf("[%3d%%] %s%n", Math.round(p * 100), msg);
        try {
            // The warning does not stop the run.
            if (MinecraftDirs.launcherRunning()) {
                System.out.println("Warning: the Minecraft Launcher is running."
                    + " Close it, or it may overwrite the new profile.");
            }
            if (uninstall) {
                // Console uninstall always removes the managed jars as well as the profile.
                Installer.uninstall(mc, true, log)
                    .forEach(r -> System.out.println("Removed: " + r));
            } else {
                String version = Installer.install(new Installer.Options(mc, gameDir, name, memory), log);
                System.out.println("MelneTra " + version + " installed. Open the Minecraft Launcher"
                    + " and select the \"" + name + "\" profile.");
            }
            return 0;
        } catch (Exception e) {
            // Only the message is printed, not the stack trace.
            System.err.println("Error: " + e.getMessage());
            return 1;
        }
    }

    private static String require(String option, String value) {
        if (value == null) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return value;
    }
}
