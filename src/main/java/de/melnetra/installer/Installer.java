/*
 * Installs a Fabric-based mod setup into a launcher data directory and can undo it. install runs
 * three stages in order: it fetches the Fabric Loader version profile and writes it under
 * versions, fills the game directory's mods folder with Fabric API and the client jar chosen from
 * the download server, then adds or updates one keyed entry in every launcher profile store
 * present. Downloads go through one shared HttpClient, land in a .part file and are moved into
 * place only after the size and SHA-1 checks that apply. JSON files are rewritten through a .tmp
 * file and a move, and uninstall drops the keyed entry from each store and can clear the managed
 * jars.
 */
package de.melnetra.installer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The installation logic of the installer, independent of the UI.
 *
 * <p>Installs into the official launcher: Fabric Loader (from the Fabric meta
 * service), Fabric API (from Fabric Maven) and MelneTra (from its download
 * server) into the profile's game directory, plus a launcher profile.</p>
 */
public final class Installer {

    /**
     * Key of the entry in each store's profiles object; install, installedGameDir and uninstall
     * all find their profile by this key, and defaultGameDir uses it as the folder name.
     */
    public static final String PROFILE_KEY = "melnetra";

    // The system properties melnetra.fabric.meta and melnetra.fabric.maven override these, like
    // melnetra.download does for the download server; both must end with a slash.
    private static final String FABRIC_META =
        System.getProperty("melnetra.fabric.meta", "https://meta.fabricmc.net/v2/versions/loader/");
    private static final String FABRIC_MAVEN = System.getProperty("melnetra.fabric.maven",
        "https://maven.fabricmc.net/net/fabricmc/fabric-api/fabric-api/");

    /** Both data stores the launcher uses depending on how it was installed. */
    private static final String[] PROFILE_FILES = {
        "launcher_profiles.json",
        "launcher_profiles_microsoft_store.json"
    };

    /**
     * Pretty-printed output with HTML escaping turned off, so characters such as = and < in the
     * icon data URL or in paths are written as they are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Shared by getText and download; the 15-second limit covers only connecting, while request
     * adds a 60-second limit per request, and NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /** Options chosen by the user. */
    public record Options(Path minecraftDir, Path gameDir, String profileName, int memoryGb) {}

    /** Progress reporting. */
    public interface Listener {
        /**
         * progress runs from 0 to 1; install reports 0.10, 0.30, 0.60, 0.80 and 1.0, and uninstall
         * reports 0.5 and 1.0.
         */
        void step(String description, double progress);
    }

    private Installer() {}

    /** The game directory used when none was specified explicitly. */
    public static Path defaultGameDir(Path minecraftDir) {
        return minecraftDir.resolve(PROFILE_KEY);
    }

    public static String install(Options o, Listener listener) throws IOException, InterruptedException {
        Path mc = o.minecraftDir();
        // Fails before any download when the directory has neither profile store, since the
        // profile stage at the end needs at least one.
        if (!Files.isDirectory(mc) || !MinecraftDirs.hasLauncherProfiles(mc)) {
            throw new IOException("No Minecraft Launcher installation found in " + mc
                + ". Start the official Minecraft Launcher once, then run the installer again.");
        }
        // A null or blank name falls back to MelneTra; any other name has its surrounding
        // whitespace trimmed.
        String name = (o.profileName() == null || o.profileName().isBlank())
            ? "MelneTra" : o.profileName().trim();
        // Clamps the heap size to 2..32 GB, e.g. 64 becomes 32 and 0 becomes 2; the result goes
        // into -Xmx below.
        int memory = Math.max(2, Math.min(32, o.memoryGb()));

        // 1. Fabric Loader: download the version profile and create its version directory.
        listener.step("Downloading Fabric Loader " + Versions.LOADER + " profile", 0.10);
        String id = Versions.fabricVersionId();
        String url = FABRIC_META + Versions.MINECRAFT + "/" + Versions.LOADER + "/profile/json";
        JsonObject profileJson = JsonParser.parseString(getText(url)).getAsJsonObject();
        // Rejects a response whose id differs from the one computed from the pins, because the
        // version directory, the json file name and the profile's lastVersionId all use that id.
        if (!id.equals(profileJson.get("id").getAsString())) {
            throw new IOException("Unexpected Fabric profile id " + profileJson.get("id"));
        }
        Path versionDir = mc.resolve("versions").resolve(id);
        Files.createDirectories(versionDir);
        // Rewritten on every run, so a changed profile from the meta service replaces the stored
        // one.
        writeAtomic(versionDir.resolve(id + ".json"), GSON.toJson(profileJson));
        Path dummyJar = versionDir.resolve(id + ".jar");
        // createFile throws if the file already exists, hence the check; an existing jar is left
        // untouched.
        if (!Files.exists(dummyJar)) {
            Files.createFile(dummyJar); // empty placeholder jar for the version
        }

        // 2. Fabric API + MelneTra into the game directory.
        Path gameDir = (o.gameDir() != null) ? o.gameDir() : defaultGameDir(mc);
        Path mods = gameDir.resolve("mods");
        Files.createDirectories(mods);

        listener.step("Downloading Fabric API " + Versions.FABRIC_API, 0.30);
        String fabricApiName = "fabric-api-" + Versions.FABRIC_API + ".jar";
        Path fabricApi = mods.resolve(fabricApiName);
        String faUrl = FABRIC_MAVEN + Versions.FABRIC_API + "/" + fabricApiName;
        // The expected hash is fetched on every run, even when the jar exists, so a stale or
        // damaged local copy gets replaced.
        String expected = getText(faUrl + ".sha1").trim();
        // Downloads when the jar is missing or its hash differs; -1 skips the size check because
        // only the hash is known here.
        if (!Files.isRegularFile(fabricApi) || !expected.equalsIgnoreCase(sha1(fabricApi))) {
            download(faUrl, fabricApi, expected, -1);
        }
        // Runs after the download, so other fabric-api-*.jar versions are deleted only once the
        // current one is in place; a failed download throws before this.
        removeOthers(mods, "fabric-api-", fabricApiName);

        listener.step("Downloading MelneTra from " + URI.create(Versions.DOWNLOAD_URL).getHost(), 0.60);
        ClientRelease release = findClientRelease();
        String clientName = release.name();
        Path clientJar = mods.resolve(clientName);
        // Reuse needs all of these: the file exists, its size equals the server's, its hash
        // matches when the server gives one, and it passes the metadata check; any miss triggers a
        // fresh download.
        boolean upToDate = Files.isRegularFile(clientJar)
            && Files.size(clientJar) == release.size()
            && (release.sha1() == null || release.sha1().equalsIgnoreCase(sha1(clientJar)))
            && isMelneTraJar(clientJar);
        if (!upToDate) {
            download(Versions.DOWNLOAD_URL + "/download/" + encode(clientName),
                clientJar, release.sha1(), release.size());
        }
        // Checked again after a download because the hash only proves the file is what the server
        // sent, not that it carries the expected mod id and Minecraft dependency; a failing jar is
        // deleted so a later run does not reuse it.
        if (!isMelneTraJar(clientJar)) {
            Files.deleteIfExists(clientJar);
            throw new IOException(clientName
                + " from the download server is not a valid MelneTra jar for Minecraft "
                + Versions.MINECRAFT + ".");
        }
        // Older melnetra-*.jar files are removed only after the kept jar has passed the check.
        removeOthers(mods, "melnetra-", clientName);

        // 3. Launcher profile.
        listener.step("Creating the launcher profile \"" + name + "\"", 0.80);
        // One ISO-8601 UTC timestamp with millisecond precision, shared by every store written in
        // this run.
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        boolean written = false;
        // Each existing store gets the same entry; files that are missing are skipped.
        for (String file : PROFILE_FILES) {
            Path path = mc.resolve(file);
            if (!Files.isRegularFile(path)) {
                continue;
            }
            JsonObject root = readProfiles(path);
            // A missing or non-object profiles value is replaced by a new object, and add puts it
            // into root so later changes land in the tree that gets written.
            JsonObject profiles = root.has("profiles") && root.get("profiles").isJsonObject()
                ? root.getAsJsonObject("profiles") : new JsonObject();
            root.add("profiles", profiles);

            // Reuses an existing entry so keys not set below survive, and created keeps its first
            // value across reinstalls.
            JsonObject profile = profiles.has(PROFILE_KEY) && profiles.get(PROFILE_KEY).isJsonObject()
                ? profiles.getAsJsonObject(PROFILE_KEY) : new JsonObject();
            if (!profile.has("created")) {
                profile.addProperty("created", now);
            }
            profile.addProperty("lastUsed", now);
            profile.addProperty("icon", iconDataUrl());
            profile.addProperty("lastVersionId", id);
            profile.addProperty("name", name);
            profile.addProperty("type", "custom");
            // Stored absolute, so a relative game directory option is resolved against the
            // installer's working directory now.
            profile.addProperty("gameDir", gameDir.toAbsolutePath().toString());
            // Heap from the clamped memory value, e.g. memory 4 gives -Xmx4G, followed by fixed G1
            // collector tuning flags.
            profile.addProperty("javaArgs",
                "-Xmx" + memory
                    + "G -XX:+UnlockExperimentalVMOptions -XX:+UseG1GC"
                    + " -XX:G1NewSizePercent=20 -XX:G1ReservePercent=20"
                    + " -XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M");
            profiles.add(PROFILE_KEY, profile);

            // The backup is taken before the write, so the pre-install copy exists even if the
            // write fails.
            backupOnce(path);
            writeAtomic(path, GSON.toJson(root));
            written = true;
        }
        // Reached only when neither store is a regular file any more, despite the check at the
        // start.
        if (!written) {
            throw new IOException("launcher_profiles.json not found in " + mc);
        }

        listener.step("Done", 1.0);
        // Returns the version parsed from the chosen jar name, e.g. 1.4.2 for melnetra-1.4.2.jar.
        return release.version();
    }

    /** The game directory recorded in an existing profile, if any. */
    public static Path installedGameDir(Path mc) {
        // Stores are tried in PROFILE_FILES order, and the first one holding an object entry under
        // the key decides the result.
        for (String file : PROFILE_FILES) {
            Path path = mc.resolve(file);
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try {
                JsonObject root = readProfiles(path);
                if (!root.has("profiles") || !root.get("profiles").isJsonObject()) {
                    continue;
                }
                JsonElement profile = root.getAsJsonObject("profiles").get(PROFILE_KEY);
                if (profile == null || !profile.isJsonObject()) {
                    continue;
                }
                JsonObject o = profile.getAsJsonObject();
                // An entry without gameDir yields mc itself.
                return o.has("gameDir") ? Path.of(o.get("gameDir").getAsString()) : mc;
            } catch (IOException | RuntimeException ignored) {
                // Unreadable store; try the next one.
            }
        }
        // null means no readable store holds the entry.
        return null;
    }

    /**
     * Reverses {@link #install}: removes the launcher profile and, if requested,
     * all jars in the game directory's {@code mods} folder that the installer
     * manages (MelneTra and Fabric API).
     *
     * @return human-readable summary lines of what was removed
     */
    public static List<String> uninstall(Path mc, boolean deleteGameDir, Listener listener) throws IOException {
        List<String> removed = new ArrayList<>();
        Path gameDir = null;
        // Removes the entry from every store that has it; gameDir ends up taken from the last such
        // store that records one.
        for (String file : PROFILE_FILES) {
            Path path = mc.resolve(file);
            if (!Files.isRegularFile(path)) {
                continue;
            }
            JsonObject root = readProfiles(path);
            if (!root.has("profiles") || !root.get("profiles").isJsonObject()) {
                continue;
            }
            JsonObject profiles = root.getAsJsonObject("profiles");
            JsonElement profile = profiles.remove(PROFILE_KEY);
            // A store without the entry is neither backed up nor rewritten.
            if (profile == null) {
                continue;
            }
            if (profile.isJsonObject() && profile.getAsJsonObject().has("gameDir")) {
                gameDir = Path.of(profile.getAsJsonObject().get("gameDir").getAsString());
            }
            backupOnce(path);
            writeAtomic(path, GSON.toJson(root));
            removed.add("Profile in " + file);
        }
        listener.step("Profile removed", 0.5);

        // Jars are removed only when some store recorded a gameDir that still is a directory; an
        // entry without gameDir leaves mods untouched.
        if (deleteGameDir && gameDir != null && Files.isDirectory(gameDir)) {
            Path mods = gameDir.resolve("mods");
            removeOthers(mods, "melnetra-", "");  // "" keeps nothing
            removeOthers(mods, "fabric-api-", "");
            removed.add("MelneTra and Fabric API from " + mods);
        }
        listener.step("Done", 1.0);
        return removed;
    }

    private static JsonObject readProfiles(Path path) throws IOException {
        // Parse errors and JSON that is not an object both end in the same IOException, so callers
        // see one readable message instead of a Gson exception.
        String text = Files.readString(path, StandardCharsets.UTF_8);
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // handled below
        }
        throw new IOException(path.getFileName()
            + " is damaged. Open and close the Minecraft Launcher once, then try again.");
    }

    private static void backupOnce(Path path) throws IOException {
        // The backup sits next to the store, e.g. launcher_profiles.json.melnetra-backup; it is
        // copied only if absent, so later runs keep the earliest copy instead of overwriting it
        // with an already modified one.
        Path backup = path.resolveSibling(path.getFileName() + ".melnetra-backup");
        if (!Files.exists(backup)) {
            Files.copy(path, backup);
        }
    }

    /** Deletes every {@code prefix*.jar} in {@code dir} except {@code keep}. */
    private static void removeOthers(Path dir, String prefix, String keep) throws IOException {
        // A missing directory is a no-op, which uninstall relies on when mods was never created.
        if (!Files.isDirectory(dir)) {
            return;
        }
        // The glob matches names that start with the prefix and end in .jar, for example
        // melnetra-1.2.jar but not melnetra-1.2.jar.part.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, prefix + "*.jar")) {
            for (Path f : files) {
                // keep is compared with the whole file name, exactly and case-sensitively.
                if (!f.getFileName().toString().equals(keep)) {
                    Files.deleteIfExists(f);
                }
            }
        }
    }

    private static String iconDataUrl() throws IOException {
        // The bundled PNG goes into the profile as a base64 data URL; without the resource the
        // string Furnace is stored instead.
        try (InputStream in = Installer.class.getResourceAsStream("/melnetra-installer/icon.png")) {
            if (in == null) {
                return "Furnace";
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        }
    }

    private static HttpRequest request(String url) {
        // A GET with a 60-second overall timeout and a User-Agent naming the pinned version.
        return HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("User-Agent", "MelneTraInstaller/" + Versions.MELNETRA)
            .build();
    }

    private static String getText(String url) throws IOException, InterruptedException {
        // Reads the whole body as UTF-8 text; redirects were already followed by the client.
        HttpResponse<String> r = HTTP.send(request(url), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (r.statusCode() == 404) {
            throw new IOException("Not found: " + url);
        }
        // Any status outside 200..299 fails, e.g. 500 gives 500 / 100 = 5.
        if (r.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + r.statusCode() + " for " + url);
        }
        return r.body();
    }

    private static void download(String url, Path target, String sha1, long size)
        throws IOException, InterruptedException {
        // The body lands in target.part and only a file that passed the checks is moved over
        // target.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        IOException last = null;
        // Up to three attempts, sleeping 500, 1000 and 1500 ms after the failed ones; the last
        // IOException is rethrown after the third.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                HttpResponse<Path> r = HTTP.send(request(url), HttpResponse.BodyHandlers.ofFile(tmp));
                // The body is written to tmp even for an error status, so the catch below deletes
                // it.
                if (r.statusCode() / 100 != 2) {
                    throw new IOException("HTTP " + r.statusCode() + " for " + url);
                }
                // A negative size skips the length check, and a null sha1 skips the hash check.
                if (size >= 0 && Files.size(tmp) != size) {
                    throw new IOException("Incomplete download: " + url);
                }
                if (sha1 != null && !sha1.equalsIgnoreCase(sha1(tmp))) {
                    throw new IOException("Checksum mismatch for " + url);
                }
                move(tmp, target);
                return;
            } catch (IOException e) {
                last = e;
                // Removes the failed .part file, so none is left behind after the last attempt.
                Files.deleteIfExists(tmp);
                Thread.sleep(500L * (attempt + 1));
            }
        }
        throw last;
    }

    /** A jar offered by the download server. */
    record ClientRelease(String name, String version, long size, String sha1) {}

    /**
     * Matches names like melnetra-1.4.2.jar, case-insensitive; group 1 is the dotted version and
     * only digits separated by dots are accepted.
     */
    private static final Pattern CLIENT_JAR =
        Pattern.compile("(?i)melnetra-(\\d+(?:\\.\\d+)*)\\.jar");

    /** The jar matching the pinned MelneTra version if offered, otherwise the newest on the server. */
    static ClientRelease findClientRelease() throws IOException, InterruptedException {
        String body;
        try {
            // Expects a JSON array of objects with name, size and an optional sha1.
            body = getText(Versions.DOWNLOAD_URL + "/api/files");
        } catch (IOException e) {
            // Wraps the failure in a message naming the server, keeping the original as the cause.
            throw new IOException("The MelneTra download server ("
                + Versions.DOWNLOAD_URL + ") is not reachable: " + e.getMessage(), e);
        }
        List<ClientRelease> releases = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String name = o.get("name").getAsString();
            Matcher m = CLIENT_JAR.matcher(name);
            if (!m.matches()) {
                continue;
            }
            // A missing or JSON-null sha1 becomes null, which turns off hash checks for this jar
            // in install and download.
            String sha1 = o.has("sha1") && !o.get("sha1").isJsonNull() ? o.get("sha1").getAsString() : null;
            releases.add(new ClientRelease(name, m.group(1), o.get("size").getAsLong(), sha1));
        }
        if (releases.isEmpty()) {
            throw new IOException("The download server does not offer an MelneTra jar (melnetra-<version>.jar) yet.");
        }
        // The release whose version equals the pinned one wins; otherwise the highest by
        // compareVersions, e.g. 1.10.0 over 1.9.3.
        return releases.stream()
            .filter(r -> r.version().equals(Versions.MELNETRA))
            .findFirst()
            .orElseGet(() -> releases.stream()
                .max((a, b) -> compareVersions(a.version(), b.version()))
                .orElseThrow());
    }

    /**
     * Compares dotted numbers part by part as integers and treats missing parts as 0, so 1.4
     * equals 1.4.0 and 1.10 beats 1.9 because 10 > 9; the sign follows Comparator rules.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Verifies the MelneTra id in the jar's fabric.mod.json and the Minecraft version built into it. */
    static boolean isMelneTraJar(Path jar) {
        // Any failure, such as a missing file, a non-zip file, unparsable JSON or a missing id,
        // counts as not valid.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                JsonObject mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"melnetra".equals(mod.get("id").getAsString())) {
                    return false;
                }
                JsonObject depends = mod.has("depends") ? mod.getAsJsonObject("depends") : new JsonObject();
                // A missing minecraft dependency is accepted; otherwise the dependency's JSON
                // text, string or array, must contain the pinned version, e.g. with pin X both
                // "~X" and [">=X"] pass.
                return !depends.has("minecraft")
                    || depends.get("minecraft").toString().contains(Versions.MINECRAFT);
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(String name) {
        // URLEncoder form-encodes spaces as +, which in a URL path would stay a literal plus, so
        // they become %20; other reserved characters stay percent-encoded.
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String sha1(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Lowercase hex of the whole file, read into memory at once; callers compare it
            // case-insensitively with server values.
            return HexFormat.of().formatHex(md.digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // unreachable: SHA-1 is always present
        }
    }

    private static void writeAtomic(Path path, String content) throws IOException {
        // The .tmp sits in the same directory as the target, so the move stays on one file system
        // and the atomic variant can apply where it is supported.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        move(tmp, path);
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            // Prefers an atomic replace and falls back to a plain replacing move when the file
            // system refuses atomic moves.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
