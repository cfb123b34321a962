package io.lorlato.rules.model;

import java.util.List;

/** {@code manifest.json} of a rule package. */
public record PackageManifest(String packageId, String packageVersion, String description,
                              String engineVersionRange, List<Entry> rules) {

    public PackageManifest {
        rules = rules == null ? List.of() : rules;
    }

    /** A rule file, relative to the package. */
    public record Entry(String path) {}
}
