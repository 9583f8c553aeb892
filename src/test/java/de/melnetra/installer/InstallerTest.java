package de.melnetra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules install and uninstall rest on, checked against the stand-in. */
final class InstallerTest {

    private static final Installer.Listener QUIET = (message, p) -> {};

    @TempDir Path tmp;

    @BeforeAll static void standIn() {
        StandIn.start();
    }

    @Test void missingOrDamagedLauncherFilesGiveTheirMessages() throws IOException {
        IOException none = assertThrows(IOException.class, () ->
            Installer.install(new Installer.Options(tmp.resolve("nothing"), null, "MelneTra", 4), QUIET));
        assertTrue(none.getMessage().startsWith("No Minecraft Launcher installation found"), none.getMessage());

        Path mc = StandIn.launcher(tmp);
        // Text that is no JSON, and JSON that is no object, are both a damaged store.
        for (String text : new String[] {"{\"profiles\": ", "[]"}) {
            Files.writeString(mc.resolve("launcher_profiles.json"), text);
            IOException damaged = assertThrows(IOException.class, () -> Installer.uninstall(mc, true, QUIET));
            assertEquals("launcher_profiles.json is damaged. Open and close the Minecraft Launcher once,"
                + " then try again.", damaged.getMessage());
        }
    }

    @Test void pinnedReleaseWinsElseTheHighestElseAMessage() throws Exception {
        Path pinned = StandIn.SERVED.resolve("melnetra-" + Versions.MELNETRA + ".jar");
        Path[] others = {StandIn.SERVED.resolve("melnetra-1.9.jar"), StandIn.SERVED.resolve("melnetra-1.10.jar")};
        try {
            for (Path other : others) {
                Files.copy(pinned, other);
            }
            assertEquals(Versions.MELNETRA, Installer.findClientRelease().version());
            Files.delete(pinned);
            // Compared per number, so 1.10 is above 1.9.
            assertEquals("1.10", Installer.findClientRelease().version());
            for (Path other : others) {
                Files.delete(other);
            }
            IOException none = assertThrows(IOException.class, Installer::findClientRelease);
            assertTrue(none.getMessage().contains("does not offer"), none.getMessage());
        } finally {
            for (Path other : others) {
                Files.deleteIfExists(other);
            }
            StandIn.servePinned();
        }
    }

    @Test void foreignOrOtherMinecraftJarIsRefusedAndDeleted() throws Exception {
        Path mc = StandIn.launcher(tmp);
        String name = "melnetra-" + Versions.MELNETRA + ".jar";
        try {
            for (String[] mod : new String[][] {{"othermod", Versions.MINECRAFT}, {"melnetra", "1.20.1"}}) {
                StandIn.modJar(StandIn.SERVED.resolve(name), mod[0], mod[1]);
                IOException refused = assertThrows(IOException.class, () ->
                    Installer.install(new Installer.Options(mc, null, "MelneTra", 4), QUIET));
                assertTrue(refused.getMessage().contains("is not a valid MelneTra jar"), refused.getMessage());
                assertFalse(Files.exists(Installer.defaultGameDir(mc).resolve("mods").resolve(name)));
            }
        } finally {
            StandIn.servePinned();
        }
    }
}
