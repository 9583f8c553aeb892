package de.melnetra.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts stubs/StubServer.java once per test run, as a child process, and points the installer at
 * it through the same system properties a user sets.
 */
final class StandIn {

    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /** The folder the stand-in serves; tests that change it put the pinned jars back. */
    static final Path SERVED;
    /** The -D options that point a child JVM at the stand-in. */
    static final List<String> SETTINGS;

    static {
        try {
            SERVED = Files.createTempDirectory("melnetra-served");
            Process process = new ProcessBuilder(JAVA, "stubs/StubServer.java", "0", SERVED.toString())
                .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            String url = "http://localhost:" + line.replaceAll(".* on port (\\d+),.*", "$1");
            SETTINGS = List.of(
                "-Dmelnetra.fabric.meta=" + url + "/v2/versions/loader/",
                "-Dmelnetra.fabric.maven=" + url + "/net/fabricmc/fabric-api/fabric-api/",
                "-Dmelnetra.download=" + url);
            for (String s : SETTINGS) {
                String[] kv = s.substring(2).split("=", 2);
                System.setProperty(kv[0], kv[1]);
            }
            // Versions is read only now, after the settings are in place.
            modJar(SERVED.resolve("fabric-api-" + Versions.FABRIC_API + ".jar"), "fabric-api", Versions.MINECRAFT);
            servePinned();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandIn() {}

    /** Call before anything touches Versions or Installer, so the settings are read from here. */
    static void start() {}

    /** Serves the pinned MelneTra jar, built for the pinned Minecraft version. */
    static void servePinned() throws IOException {
        modJar(SERVED.resolve("melnetra-" + Versions.MELNETRA + ".jar"), "melnetra", Versions.MINECRAFT);
    }

    /** Writes a jar holding only a fabric.mod.json with this mod id and Minecraft dependency. */
    static void modJar(Path jar, String id, String minecraft) throws IOException {
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0.0\","
                + " \"depends\": {\"minecraft\": \"" + minecraft + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A folder standing in for the Minecraft Launcher: it holds an empty launcher_profiles.json. */
    static Path launcher(Path parent) throws IOException {
        Path mc = Files.createDirectories(parent.resolve("launcher"));
        Files.writeString(mc.resolve("launcher_profiles.json"), "{\"profiles\": {}, \"version\": 3}");
        return mc;
    }
}
