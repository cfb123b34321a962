/*
 * Immutable description of a project for Java analysis, assembled through a builder that starts
 * with source level 17, UTF-8 and binding resolution on. Source roots accumulate in call order and
 * are copied into an unmodifiable list by build, so later builder calls do not change a context
 * that is already built.
 */
package io.lorlato.analysis.java;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Where a project's Java sources lie and how to analyse them; source roots are relative to root. */
public record JavaProjectContext(Path root, List<Path> sourceRoots, String sourceLevel,
                                 Charset defaultEncoding, boolean resolveBindings) {

    public static Builder builder(Path root) {
        return new Builder(root);
    }

    public static final class Builder {
        private final Path root;
        private final List<Path> sourceRoots = new ArrayList<>();
        /**
         * Handed to JDT's compliance options as the source and compliance level.
         */
        private String sourceLevel = "17";
        private Charset encoding = StandardCharsets.UTF_8;
        private boolean resolveBindings = true;

        private Builder(Path root) {
            this.root = root;
        }

        public Builder sourceLevel(String sourceLevel) {
            this.sourceLevel = sourceLevel;
            return this;
        }

        public Builder encoding(Charset encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder resolveBindings(boolean resolveBindings) {
            this.resolveBindings = resolveBindings;
            return this;
        }

        /** Adds one source root. */
        public Builder sourceRoot(Path sourceRoot) {
            // Duplicates are kept. Each root is resolved against root when analysed, and a root
            // that does not exist only adds a note.
            sourceRoots.add(sourceRoot);
            return this;
        }

        public JavaProjectContext build() {
            return new JavaProjectContext(root, List.copyOf(sourceRoots), sourceLevel, encoding,
                    resolveBindings);
        }
    }
}
