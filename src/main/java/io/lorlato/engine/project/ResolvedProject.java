package io.lorlato.engine.project;

import io.lorlato.rules.compile.RuleOverride;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** A project's settings after its config and the caller's descriptor; roots are relative. */
public record ResolvedProject(Path root, List<Path> sourceRoots, String sourceLevel,
                              Charset encoding, Map<String, RuleOverride> overrides) {}
