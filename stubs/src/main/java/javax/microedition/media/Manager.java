/*
 * Stand-in for the phone's media device (JSR-135, which no registry serves in full): it goes
 * ahead of microemu-midp on the classpath and plays no sound.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {
    private static final String[] PROTOCOLS = { "http", "socket", "rtsp" };

    private static final String[] CONTENT_TYPES = { "audio/mpeg3", "audio/mpeg", "audio/amr",
            "audio/aacp", "audio/3gpp", "audio/aac", "audio/3gp", "video/mpeg", "video/amr",
            "audio/mp3", "video/3gpp" };

    private Manager() {
    }

    public static String[] getSupportedProtocols(String contentType) {
        return PROTOCOLS;
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return CONTENT_TYPES;
    }

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        return new DevicePlayer(stream);
    }

    public static Player createPlayer(String locator) throws MediaException {
        return new DevicePlayer(null);
    }
}
