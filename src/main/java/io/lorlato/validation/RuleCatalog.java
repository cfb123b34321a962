/*
 * Reads a rule package from a directory and renders it as a markdown catalogue: a header with
 * counts, an overview table, then one section per rule. `markdown` resolves and parses the
 * manifest, then each listed rule and its test suite. It looks up a matching detector for each
 * rule, collects the results as `Entry` records and sorts them by rule id. `header`, `overview`
 * and `section` then append to one shared `StringBuilder`, in that order. Any path or parse
 * failure throws `IllegalArgumentException` from `file` or `rules`, so no partial document is
 * returned.
 */
package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.model.ChangedCodePolicy;
import io.lorlato.rules.model.PackageManifest;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.model.RuleGroup;
import io.lorlato.rules.model.TestSuiteDefinition;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/*
 * 规则目录文档生成：把规则包里的每条规则渲染成人能读的 markdown 条目。
 *
 * 渲染内容：每条规则的意图、版本、能力需求、代码对象（包含/排除/Java 源码
 * 级别）、记什么证据字段、调哪个检测器及其参数、警告是什么样、测试有多少
 * 例、来源事故。章节按规则 id 排序，内容只来自规则文档、检测器描述符和
 * 测试集。
 */
public final class RuleCatalog {
    /**
     * Used only in `markdown` to find a detector by id and version range; a miss leaves the
     * entry's descriptor null, which later text renders as "needs an extension".
     */
    private final DetectorRegistry registry;

    public RuleCatalog(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * `suite` is null when the rule declares no test suite; `detector` is null when no registered
     * detector satisfies the rule's version range.
     */
    private record Entry(RuleDefinition rule, TestSuiteDefinition suite,
                         DetectorDescriptor detector) {}

    /** 渲染目录。{@code dir} 是规则包目录，{@code command} 写进文档头。 */
    public String markdown(Path dir, String command) {
        // The manifest is resolved and parsed before any rule, so a broken manifest throws before
        // rule files are read.
        var manifest = rules(RuleDocuments.manifest(file(dir, "manifest.json"), "manifest.json"));

        var entries = new ArrayList<Entry>();
        for (var entry : manifest.rules()) {
            var rule = rules(RuleDocuments.rule(file(dir, entry.path()), entry.path()));
            // A suite is loaded only when the rule has a `tests` block with a non-null suite path;
            // otherwise the entry carries null and the test row shows 无.
            var tests = rule.tests() == null ? null : rule.tests().suite();
            var suite = tests == null ? null
                : rules(RuleDocuments.testSuite(file(dir, tests), tests));
            // `find` yields an Optional; an empty result becomes a null descriptor rather than an
            // error, so unmatched detectors still produce a catalogue.
            var descriptor = registry
                .find(rule.detector().id(), VersionRange.parse(rule.detector().versionRange()))
                .map(Detector::descriptor).orElse(null);
            entries.add(new Entry(rule, suite, descriptor));
        }
        // Plain string order, so the overview table and the sections share one order independent
        // of the manifest; e.g. "R10" sorts before "R2".
        entries.sort(Comparator.comparing(e -> e.rule().id()));

        var md = new StringBuilder();
        header(md, manifest, entries, command);
        overview(md, entries);
        for (var entry : entries) section(md, entry);
        return md.toString();
    }

    private static void header(StringBuilder md, PackageManifest manifest,
                               List<Entry> entries, String command) {
        md.append("# 规则一览\n\n");
        md.append("本文件由 `").append(command).append("` 从规则包生成，请勿手工修改"
            + "；规则或检测器变化后重新生成（`RuleCatalogTest` 会检查它是否最新）。\n\n");

        // The TreeMap lists languages alphabetically by display label; a rule with no language is
        // counted under "null", the value `language` returns for it.
        var byLanguage = entries.stream().collect(
            Collectors.groupingBy((Entry e) -> language(e.rule().language()),
                TreeMap::new, Collectors.counting()));
        // The EnumMap lists groups in `RuleGroup` declaration order; `groupingBy` only creates
        // keys it sees, so groups with zero rules are left out of the summary.
        var byGroup = entries.stream().collect(
            Collectors.groupingBy((Entry e) -> e.rule().group(),
                () -> new EnumMap<RuleGroup, Long>(RuleGroup.class), Collectors.counting()));
        long enabled = entries.stream().filter(e -> e.rule().enabled()).count();

        md.append("- 规则包：`").append(manifest.packageId()).append("` ")
            .append(manifest.packageVersion());
        if (manifest.description() != null && !manifest.description().isBlank()) {
            md.append("（").append(manifest.description().strip()).append("）");
        }
        md.append("，适用引擎 `").append(manifest.engineVersionRange()).append("`\n");
        md.append("- 共 ").append(entries.size()).append(" 条规则：")
            .append(byLanguage.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue() + " 条")
                .collect(Collectors.joining("、")))
            .append("；")
            .append(byGroup.entrySet().stream()
                .map(e -> group(e.getKey()) + " " + e.getValue() + " 条")
                .collect(Collectors.joining("、")))
            .append("；默认启用 ").append(enabled).append(" 条\n");
        md.append("- 分组：常规（GENERAL）是一般的正确性问题，性能（PERFORMANCE）"
            + "是循环中重复的工作等性能问题，安全（SECURITY）是注入、访问控制等安全问题。"
            + "规则文件的 `group` 字段指定分组，没有该字段时为常规。\n");
        md.append("- 严重性（ERROR／WARNING／INFO）是警告的级别，命令行的 `--fail-on` "
            + "按它判定；置信度（HIGH／MEDIUM／LOW）是规则对这类模式的把握。");
        // UNDETERMINED 表示规则不断言业务错误，只指出需要人确认的地方；
        // 全部规则都这样时在文档头里直接说明。
        boolean undetermined = entries.stream().allMatch(
            e -> "UNDETERMINED".equals(e.rule().message().businessVerdict()));
        md.append(undetermined
            ? "所有规则都不断言业务错误（`businessVerdict` 为 UNDETERMINED），"
            + "只指出需要人确认的地方。\n"
            : "`businessVerdict` 见各规则。\n");
        md.append("- 执行时机：“每次审查”的规则在全量、单文件、保存后和 SVN "
            + "本地修改的审查中都执行；“仅比较两个版本时”的规则只在比较模式"
            + "（SVN 本地修改对 BASE、两个修订之间）中执行。只审查改动时，"
            + "“相交的结构”指分析与改动相交的整个结构（例如整个数组"
            + "初始化器），“整个文件”指文件有改动就分析整个文件。\n");
        md.append("- 按工程调整：在 `.lorlato/project.yaml` 的 `ruleOverrides` "
            + "中关闭规则或改变严重性（须写原因），"
            + "见 [README：规则与规则包](../README.md#规则与规则包)；单处抑制用 "
            + "`// lorlato:disable-next-line <规则> reason=\"...\"`，"
            + "见 [README：抑制](../README.md#抑制)。\n");
        md.append("- 警告消息中的〈名称〉是警告时填入的值，例如变量名、行号或类型。\n\n");
    }

    private static void overview(StringBuilder md, List<Entry> entries) {
        md.append("## 总览\n\n");
        md.append("| 规则 | 名称 | 分组 | 对象 | 严重性 | 置信度 | 执行时机 | 默认 |\n");
        md.append("|---|---|---|---|---|---|---|---|\n");
        for (var entry : entries) {
            var rule = entry.rule();
            // The link target and the `<a id>` written in `section` both come from `anchor`, so
            // they always match; the title goes through `cell` so a pipe cannot split the table
            // row.
            md.append("| [").append(rule.id()).append("](#").append(anchor(rule.id()))
                .append(") | ").append(cell(rule.title())).append(" | ")
                .append(group(rule.group())).append(" | ")
                .append(language(rule.language())).append(" | ")
                .append(rule.severity()).append(" | ")
                .append(rule.confidenceBand()).append(" | ")
                .append(when(entry.detector())).append(" | ")
                .append(rule.enabled() ? "启用" : "关闭").append(" |\n");
        }
        md.append('\n');
    }

    private static void section(StringBuilder md, Entry entry) {
        var rule = entry.rule();
        // The explicit anchor gives each section a fixed id equal to the lowercased rule id,
        // independent of the heading text that follows.
        md.append("<a id=\"").append(anchor(rule.id())).append("\"></a>\n\n");
        md.append("## ").append(rule.id()).append(' ').append(rule.title()).append("\n\n");
        md.append(prose(rule.description())).append("\n\n");
        md.append("| 项目 | 内容 |\n|---|---|\n");

        row(md, "版本", rule.ruleVersion() + "，" + rule.status() + "，默认"
            + (rule.enabled() ? "启用" : "关闭"));
        row(md, "分组", group(rule.group()) + "（" + rule.group() + "）");
        row(md, "严重性／置信度", rule.severity() + "／" + rule.confidenceBand()
            + (rule.confidenceInterpretation() == null ? ""
                : "（" + rule.confidenceInterpretation() + "）"));
        var scope = rule.scope();
        // `include` is always rendered even if empty, whereas exclusions and source levels are
        // appended only when present.
        var target = new StringBuilder(language(rule.language())).append("：")
            .append(codes(scope.include()));
        if (!scope.exclude().isEmpty()) {
            target.append("（排除 ").append(codes(scope.exclude())).append("）");
        }
        if (!scope.javaSourceLevels().isEmpty()) {
            target.append("；Java 源码级别 ")
                .append(String.join("、", scope.javaSourceLevels()));
        }
        row(md, "对象", target.toString());
        row(md, "执行时机", when(entry.detector()) + "；只审查改动时"
            + changed(scope.changedCodePolicy()));

        var detectorRef = rule.detector();
        var descriptor = entry.detector();
        // Without a descriptor, the row names the range the rule asked for; with one, it shows the
        // found version next to the requested range.
        row(md, "检测器", "`" + detectorRef.id() + "` "
            + (descriptor == null ? "（引擎中没有满足 `" + detectorRef.versionRange()
                + "` 的版本，需要扩展提供）"
                : descriptor.version() + "（规则要求 `" + detectorRef.versionRange()
                    + "`）：" + descriptor.description()));
        if (!detectorRef.requiredCapabilities().isEmpty()) {
            row(md, "所需能力", codes(detectorRef.requiredCapabilities()));
        }
        row(md, "参数", parameters(detectorRef, descriptor));
        if (!rule.requiredEvidence().isEmpty()) {
            row(md, "证据字段", codes(rule.requiredEvidence()));
        }
        row(md, "测试", tests(rule, entry.suite()));

        var provenance = rule.provenance();
        // The source row needs an origin; the incident id is an optional suffix.
        if (provenance != null && provenance.origin() != null) {
            row(md, "来源", provenance.origin()
                + (provenance.incidentId() == null ? ""
                    : "，事故 `" + provenance.incidentId() + "`"));
        }
        md.append('\n');

        md.append("警告消息：\n\n");
        var message = rule.message();
        // The summary is always rendered; explanation and suggestion are optional lines.
        md.append("- 摘要：").append(template(message.summary())).append('\n');
        if (message.explanation() != null) {
            md.append("- 说明：").append(template(message.explanation())).append('\n');
        }
        if (message.suggestion() != null) {
            md.append("- 建议：").append(template(message.suggestion())).append('\n');
        }
        md.append('\n');
        if (provenance != null && provenance.notes() != null
                && !provenance.notes().isBlank()) {
            md.append("备注：").append(prose(provenance.notes())).append("\n\n");
        }
    }

    /** 列出规则引用的每个参数；有检测器描述符时带默认值和说明。 */
    private static String parameters(RuleDefinition.DetectorRef ref, DetectorDescriptor descriptor) {
        var lines = new ArrayList<String>();
        // Without a descriptor, only the rule's own parameters are listed, sorted by key. With
        // one, the descriptor's parameter order is used and only its declared names appear.
        if (descriptor == null) {
            ref.parameters().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> lines.add("`" + e.getKey() + "` = "
                    + display(e.getValue())));
        } else {
            for (ParameterSpec spec : descriptor.parameters()) {
                var value = ref.parameters().get(spec.name());
                // The rule's value takes precedence, then the descriptor default marked （默认）, else
                // （未设置）.
                var shown = value != null ? display(value)
                    : spec.defaultValue() == null ? "（未设置）"
                    : display(spec.defaultValue()) + "（默认）";
                lines.add("`" + spec.name() + "` = " + shown
                    + (spec.description() == null ? "" : "：" + spec.description()));
            }
        }
        // Joined with `<br>` so all parameters stay inside one table cell.
        return lines.isEmpty() ? "无" : String.join("<br>", lines);
    }

    private static String tests(RuleDefinition rule, TestSuiteDefinition suite) {
        if (suite == null) return "无";
        var counts = new EnumMap<TestSuiteDefinition.Kind, Integer>(
            TestSuiteDefinition.Kind.class);
        // Counts cases per kind; e.g. POSITIVE, POSITIVE, BOUNDARY renders as "正例 2、反例 0、边界例 1".
        suite.cases().forEach(c -> counts.merge(c.kind(), 1, Integer::sum));
        return "正例 " + counts.getOrDefault(TestSuiteDefinition.Kind.POSITIVE, 0) + "、"
            + "反例 " + counts.getOrDefault(TestSuiteDefinition.Kind.NEGATIVE, 0) + "、"
            + "边界例 " + counts.getOrDefault(TestSuiteDefinition.Kind.BOUNDARY, 0)
            + "：`" + rule.tests().suite() + "`";
    }

    /** 规则在哪种审查中执行——由检测器的输入决定。 */
    private static String when(DetectorDescriptor descriptor) {
        if (descriptor == null) return "取决于扩展";
        // Any input kind other than SNAPSHOT_PAIR is reported as running in every review.
        return descriptor.inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR
            ? "仅比较两个版本时" : "每次审查";
    }

    /** 只审查改动时怎么取代码。 */
    private static String changed(ChangedCodePolicy policy) {
        if (policy == null) return "按引擎缺省";
        return switch (policy) {
            case INTERSECT_CONTAINER -> "分析与改动相交的结构（INTERSECT_CONTAINER）";
            case WHOLE_FILE -> "分析整个文件（WHOLE_FILE）";
        };
    }

    private static String group(RuleGroup group) {
        return switch (group) {
            case GENERAL -> "常规";
            case PERFORMANCE -> "性能";
            case SECURITY -> "安全";
        };
    }

    private static String language(String language) {
        // Lowercasing with `Locale.ROOT` keeps "JAVA" matching "java" under any default locale;
        // unknown values are echoed unchanged, and null becomes "null".
        return switch (language == null ? "" : language.toLowerCase(Locale.ROOT)) {
            case "java" -> "Java";
            case "xml" -> "XML（MyBatis／iBatis Mapper）";
            case "xhtml" -> "XHTML（JSF／Facelets）";
            default -> String.valueOf(language);
        };
    }

    /**
     * 把警告消息模板渲染成给人读的形式：花括号里的名称变成〈名称〉，说明这一
     * 处填入的是什么；连续两个相同的花括号输出为一个字面花括号。
     */
    static String template(String text) {
        var out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Doubled braces are checked first, so "Use {{x}} for {name}" becomes "Use {x} for
            // 〈name〉". Here "{{" and "}}" each emit one brace and skip a character, while "{name}"
            // is cut up to the next '}'.
            if ((c == '{' || c == '}') && i + 1 < text.length()
                    && text.charAt(i + 1) == c) {
                out.append(c);
                i++;
            } else if (c == '{') {
                int end = text.indexOf('}', i);
                out.append('〈').append(text, i + 1, end).append('〉');
                // Jumping to the closing brace makes the loop's increment resume just after it; a
                // lone '}' falls to the else branch and is copied literally.
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String display(Object value) {
        // JSON arrays are flattened recursively and joined with commas. Text is shown unquoted,
        // with an empty string shown as （空）, and other nodes use their JSON text, e.g. a number or
        // an object.
        if (value instanceof JsonNode node) {
            if (node.isArray()) {
                return StreamSupport.stream(node.spliterator(), false)
                    .map(RuleCatalog::display)
                    .collect(Collectors.joining(", "));
            }
            return node.isTextual() ? (node.asText().isEmpty() ? "（空）" : node.asText())
                : node.toString();
        }
        // Collections are rendered element by element with the same rules, so nested lists flatten
        // into one comma-separated string.
        if (value instanceof Collection<?> list) {
            return list.stream().map(RuleCatalog::display)
                .collect(Collectors.joining(", "));
        }
        return String.valueOf(value);
    }

    /**
     * 句号后紧跟非 ASCII 文字时，去掉两者之间的空白（例如硬换行），
     * 让说明在 markdown 里连成一段。
     */
    private static String prose(String text) {
        // Only whitespace is removed; the lookahead keeps the following character. So "检查。\n  注意"
        // becomes "检查。注意", while "检查。 Note" is unchanged because 'N' is ASCII.
        return text.strip().replaceAll("。\\s+(?=[^\\x00-\\x7F])", "。");
    }

    private static String codes(List<String> values) {
        return values.stream().map(v -> "`" + v + "`")
            .collect(Collectors.joining("、"));
    }

    private static void row(StringBuilder md, String key, String value) {
        md.append("| ").append(key).append(" | ").append(cell(value)).append(" |\n");
    }

    private static String cell(String value) {
        // Carriage returns are dropped and newlines become spaces, so a multi-line value stays in
        // one row. Pipes are escaped so they are not read as column separators.
        return value.strip().replace("\r", "").replace("\n", " ").replace("|", "\\|");
    }

    /** 规则章节的锚点：规则 id 的小写形式。 */
    static String anchor(String ruleId) {
        return ruleId.toLowerCase(Locale.ROOT);
    }

    /** 把规则包内的相对路径解析到包目录内；解析失败时抛出异常并附上原因。 */
    private static Path file(Path dir, String relative) {
        // A fresh report collects only this path's issues; a null result means `resolveInside`
        // refused the path, and its messages become the exception text.
        var issues = new ValidationReport();
        var path = RulePackageLoader.resolveInside(dir, relative, issues);
        if (path == null) {
            throw new IllegalArgumentException(relative + ": "
                + issues.issues.stream().map(i -> i.message)
                    .collect(Collectors.joining("; ")));
        }
        return path;
    }

    private static <T> T rules(RuleDocuments.Parsed<T> parsed) {
        if (!parsed.ok()) {
            // Each issue is reported as file, optional JSON pointer, then message, so a failure
            // names the exact document and field.
            throw new IllegalArgumentException(
                parsed.issues().stream()
                    .map(i -> i.file + (i.pointer == null ? "" : i.pointer) + ": " + i.message)
                    .collect(Collectors.joining("; ")));
        }
        return parsed.value();
    }
}
