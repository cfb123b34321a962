/*
 * Checks each EL expression of a page against three lookups supplied in extras under their class
 * keys: the page facts, the bean index and the page variables. A root that names a bean is
 * reported only when it uses a property the bean lacks. Any other root is reported when it is
 * neither an implicit object nor a page variable.
 */
package io.lorlato.rules.detectors;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.PageVariables;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.api.Finding;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An EL name that is no implicit object, bean or page variable, or a property its bean lacks. */
public final class XhtmlElUnresolvedDetector implements Detector {
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            "xhtml.el.unresolved", "1.0.0", "EL 表达式引用了不存在的名称或 bean 属性",
            DetectorDescriptor.InputKind.SNAPSHOT, List.of());
    /**
     * A root in this set is never reported, even when it has a property.
     */
    private static final Set<String> IMPLICIT = Set.of("facesContext", "externalContext", "request",
            "session", "application", "param", "paramValues", "header", "headerValues", "cookie",
            "initParam", "view", "component", "cc", "flash", "resource", "requestScope",
            "sessionScope", "applicationScope", "viewScope", "flowScope", "pageContext", "pageScope");

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public List<Finding> detect(JavaFileFacts facts, JavaFileFacts base,
                                Map<String, JsonNode> parameters, Map<Class<?>, Object> extras) {
        // The caller must supply all three entries. A missing one leaves a null that throws a
        // NullPointerException once it is used.
        var page = (XhtmlFacts) extras.get(XhtmlFacts.class);
        var beans = (BeanIndex) extras.get(BeanIndex.class);
        var variables = (PageVariables) extras.get(PageVariables.class);
        var findings = new ArrayList<Finding>();
        for (var el : page.expressions()) {
            String name;
            // Beans are checked first, so a bean that shares a name with an implicit object still
            // has its property checked. Example: #{user.nmae} with a bean user that lacks nmae
            // reports user.nmae.
            if (beans.has(el.root())) {
                if (el.property() == null || beans.properties(el.root()).contains(el.property())) continue;
                name = el.root() + "." + el.property();
            } else if (IMPLICIT.contains(el.root()) || variables.defines(el.root())) {
                continue;
            } else {
                name = el.root();
            }
            var finding = new Finding();
            finding.line = el.line();
            finding.evidence.put("name", name);
            finding.evidence.put("expression", el.text());
            findings.add(finding);
        }
        return findings;
    }
}
