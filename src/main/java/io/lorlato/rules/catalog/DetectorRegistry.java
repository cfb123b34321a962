package io.lorlato.rules.catalog;

import io.lorlato.rules.detectors.ArrayDuplicateReadDetector;
import io.lorlato.rules.detectors.ArrayPositionShiftDetector;
import io.lorlato.rules.detectors.MybatisSubstitutionDetector;
import io.lorlato.rules.detectors.XhtmlElUnresolvedDetector;
import io.lorlato.rules.spi.Detector;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** The detectors a rule can name, by id and version. */
public final class DetectorRegistry {
    private final List<Detector> detectors;

    public DetectorRegistry(List<Detector> detectors) {
        this.detectors = List.copyOf(detectors);
    }

    /** The engine's built-in detectors. */
    public static DetectorRegistry builtIn() {
        return new DetectorRegistry(List.of(new ArrayDuplicateReadDetector(),
                new ArrayPositionShiftDetector(), new MybatisSubstitutionDetector(),
                new XhtmlElUnresolvedDetector()));
    }

    /** The highest version of the detector {@code id} within {@code range}. */
    public Optional<Detector> find(String id, VersionRange range) {
        return detectors.stream()
                .filter(d -> d.descriptor().id().equals(id) && range.contains(d.descriptor().version()))
                .max(Comparator.comparing(d -> d.descriptor().version(), VersionRange::compare));
    }
}
