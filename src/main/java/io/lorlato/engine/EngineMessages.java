package io.lorlato.engine;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** The engine's own texts (issues and notes), from io/lorlato/engine/messages*.properties. */
public final class EngineMessages {
    private final ResourceBundle bundle;

    private EngineMessages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static EngineMessages forLocale(String locale) {
        return new EngineMessages(ResourceBundle.getBundle("io.lorlato.engine.messages",
                Locale.forLanguageTag(locale), ResourceBundle.Control.getNoFallbackControl(
                        ResourceBundle.Control.FORMAT_PROPERTIES)));
    }

    public String get(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
