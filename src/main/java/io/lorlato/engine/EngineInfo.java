package io.lorlato.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The engine's version, which the build writes from the pom into engine.properties. */
public final class EngineInfo {
    private static final String VERSION = load();

    private EngineInfo() {}

    public static String version() {
        return VERSION;
    }

    private static String load() {
        try (InputStream in = EngineInfo.class.getResourceAsStream("engine.properties")) {
            var properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
