package de.melnetra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console mode, run as users run it: in a JVM of its own, since Main ends with System.exit. */
final class MainTest {

    @TempDir Path tmp;

    @BeforeAll static void standIn() {
        StandIn.start();
    }

    @Test void consoleInstallWritesVersionModsAndProfile() throws Exception {
        Path mc = StandIn.launcher(tmp);
        Path game = tmp.resolve("game");
        String[] args = {"--cli", "--dir", mc.toString(), "--game-dir", game.toString(),
            "--name", "Test Profile", "--memory", "6"};
        Run run = main(args);
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().contains("MelneTra " + Versions.MELNETRA + " installed"), run.out());

        String id = Versions.fabricVersionId();
        assertTrue(Files.isRegularFile(mc.resolve("versions/" + id + "/" + id + ".json")));
        assertTrue(Files.isRegularFile(mc.resolve("versions/" + id + "/" + id + ".jar")));
        assertTrue(Files.isRegularFile(game.resolve("mods/fabric-api-" + Versions.FABRIC_API + ".jar")));
        assertTrue(Files.isRegularFile(game.resolve("mods/melnetra-" + Versions.MELNETRA + ".jar")));
        assertTrue(Files.isRegularFile(mc.resolve("launcher_profiles.json.melnetra-backup")));
        JsonObject profile = profile(mc);
        assertEquals("Test Profile", profile.get("name").getAsString());
        assertEquals(game.toAbsolutePath().toString(), profile.get("gameDir").getAsString());
        assertEquals(id, profile.get("lastVersionId").getAsString());
        assertTrue(profile.get("javaArgs").getAsString().startsWith("-Xmx6G "));

        String created = profile.get("created").getAsString();
        assertEquals(0, main(args).code());
        assertEquals(created, profile(mc).get("created").getAsString());
    }

    @Test void consoleUninstallRemovesProfileAndManagedJarsOnly() throws Exception {
        Path mc = StandIn.launcher(tmp);
        Installer.install(new Installer.Options(mc, null, "MelneTra", 4), (message, p) -> {});
        Path mods = Installer.defaultGameDir(mc).resolve("mods");
        Files.writeString(mods.resolve("other-mod-2.0.jar"), "another mod");

        Run run = main("--cli", "--uninstall", "--dir", mc.toString());
        assertEquals(0, run.code(), run.out());
        assertFalse(profiles(mc).has(Installer.PROFILE_KEY));
        try (var files = Files.list(mods)) {
            assertEquals(List.of(mods.resolve("other-mod-2.0.jar")), files.toList());
        }
    }

    @Test void unknownOptionExitsWithTwo() throws Exception {
        Run run = main("--cli", "--verbose");
        assertEquals(2, run.code());
        assertTrue(run.out().contains("Unknown option: --verbose"), run.out());
    }

    private record Run(int code, String out) {}

    private static Run main(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(StandIn.JAVA, "-cp", System.getProperty("java.class.path")));
        command.addAll(StandIn.SETTINGS);
        command.add(Main.class.getName());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out);
    }

    static JsonObject profiles(Path mc) throws IOException {
        String text = Files.readString(mc.resolve("launcher_profiles.json"));
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("profiles");
    }

    private static JsonObject profile(Path mc) throws IOException {
        return profiles(mc).getAsJsonObject(Installer.PROFILE_KEY);
    }
}
