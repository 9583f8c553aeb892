package de.melnetra.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version pins read from the installer.properties resource.
 */
public final class Versions {

    public static final String MELNETRA;
    public static final String MINECRAFT;
    public static final String LOADER;
    public static final String FABRIC_API;

    /** Base URL of the MelneTra download server, without trailing slash. */
    public static final String DOWNLOAD_URL;

    static {
        Properties props = new Properties();
        try (InputStream in = Versions.class.getResourceAsStream("/melnetra-installer/installer.properties")) {
            if (in == null) {
                throw new IllegalStateException("installer.properties missing");
            }
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Missing keys leave these null, which then shows up as "null" inside built URLs and ids.
        MELNETRA = props.getProperty("melnetra.version");
        MINECRAFT = props.getProperty("minecraft.version");
        LOADER = props.getProperty("loader.version");
        FABRIC_API = props.getProperty("fabricapi.version");
        // The system property melnetra.download overrides the bundled URL.
        String url = System.getProperty("melnetra.download", props.getProperty("download.url"));
        // Only one trailing slash is removed, so paths like DOWNLOAD_URL + "/api/files" do not get
        // a double slash.
        DOWNLOAD_URL = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The vanilla-style profile id Fabric Loader uses: {@code fabric-loader-<loader>-<minecraft>}. */
    public static String fabricVersionId() {
        return "fabric-loader-" + LOADER + "-" + MINECRAFT;
    }

    private Versions() {}
}
