package io.lorlato.rules.runtime;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;

import java.nio.file.Files;
import java.nio.file.Path;

/** Loads a rule package. */
public final class RulePackageLoader {

    /** The existing path {@code relative} inside {@code dir}; else null, with an issue in report. */
    public static Path resolveInside(Path dir, String relative, ValidationReport report) {
        Path root = dir.toAbsolutePath().normalize();
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) {
            report.error(ErrorCode.PATH_OUTSIDE_PACKAGE, relative, null,
                    "path leaves " + root + ": " + relative);
            return null;
        }
        if (!Files.exists(path)) {
            report.error(ErrorCode.FILE_NOT_FOUND, relative, null, "no such file: " + path);
            return null;
        }
        return path;
    }
}
