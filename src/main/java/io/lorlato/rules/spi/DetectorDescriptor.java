package io.lorlato.rules.spi;

import java.util.List;

/** What a detector is, what it reads and which parameters it takes. */
public record DetectorDescriptor(String id, String version, String description,
                                 InputKind inputKind, List<ParameterSpec> parameters) {

    /** SNAPSHOT reads one version of a file, SNAPSHOT_PAIR compares it with its base. */
    public enum InputKind { SNAPSHOT, SNAPSHOT_PAIR }
}
