package de.melnetra.installer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Locates the local {@code .minecraft} directories of supported launchers. */
public final class MinecraftDirs {

    private MinecraftDirs() {}

    /** Existing or plausible {@code .minecraft} locations, most likely first. */
    public static List<Path> candidates() {
        List<Path> out = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                out.add(Paths.get(appData, ".minecraft"));
            }
            String local = System.getenv("LOCALAPPDATA");
            if (local != null) {
                // Microsoft Store (UWP) launcher
                out.add(Paths.get(local, "Packages",
                    "Microsoft.4297127D64EC6_8wekyb3d8bbwe", "LocalCache", "Roaming", ".minecraft"));
            }
        } else if (os.contains("mac")) {
            out.add(Paths.get(home, "Library", "Application Support", "minecraft"));
        } else {
            out.add(Paths.get(home, ".minecraft"));
        }
        return out;
    }

    /** The first candidate containing a launcher profile store, falling back to the first candidate. */
    public static Path detect() {
        List<Path> all = candidates();
        Optional<Path> used = all.stream().filter(MinecraftDirs::hasLauncherProfiles).findFirst();
        // With no candidate, which only happens on Windows without APPDATA and LOCALAPPDATA, the
        // home directory is used.
        return used.orElse(all.isEmpty() ? Paths.get(System.getProperty("user.home"), ".minecraft") : all.get(0));
    }

    /** Whether the directory carries a launcher profile store from any launcher flavor. */
    public static boolean hasLauncherProfiles(Path dir) {
        return Files.isRegularFile(dir.resolve("launcher_profiles.json"))
            || Files.isRegularFile(dir.resolve("launcher_profiles_microsoft_store.json"));
    }

    /** Whether a Minecraft Launcher process seems to be running (best effort). */
    public static boolean launcherRunning() {
        // Processes whose command line is hidden from this user count as not matching, so a false
        // result is not proof that no launcher runs.
        return ProcessHandle.allProcesses().anyMatch(p ->
            p.info().command()
                .map(c -> c.toLowerCase(Locale.ROOT))
                .filter(c -> c.endsWith("minecraftlauncher.exe")
                    || c.endsWith("minecraft.exe")
                    || c.contains("minecraft launcher")
                    || c.endsWith("/minecraft-launcher"))
                .isPresent());
    }
}
