/*
 * Immutable decoded source file. read loads a file's bytes, and decode turns bytes into text with
 * the given charset. The hash is taken over the raw bytes rather than the text, so it does not
 * depend on the charset.
 */
package io.lorlato.analysis.java;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import io.lorlato.rules.io.CanonicalJson;

/** A decoded source file; path is project-relative with '/', contentHash the SHA-256 of its bytes. */
public record SourceText(String path, String text, Origin origin, String revision,
                         String contentHash) {

    public enum Origin { FILE, SVN_REVISION }

    public static SourceText read(String path, Path file, Charset charset) throws IOException {
        // Files read from disk carry no revision.
        return decode(path, Files.readAllBytes(file), charset, Origin.FILE, null);
    }

    public static SourceText decode(String path, byte[] bytes, Charset charset, Origin origin,
                                    String revision) {
        return new SourceText(path, new String(bytes, charset), origin, revision,
                CanonicalJson.sha256Hex(bytes));
    }
}
