/*
 * Builds a map from bean name to the names EL can use on that bean, from Java sources and
 * faces-config files. Java sources are parsed without bindings. Each top-level class stores its
 * getter-derived properties and public method names under its qualified name, and an annotated
 * class stores them under its bean name as well. faces-config managed-bean entries then map a bean
 * name to a class found among those sources, replacing any annotated entry with the same name.
 */
package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;

import org.eclipse.jdt.core.dom.*;

import java.beans.Introspector;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Builds the bean index from annotated classes and faces-config managed-bean entries. */
public final class BeanIndexer {
    /**
     * Expects the name element before the class element inside each entry; DOTALL lets a match
     * span lines.
     */
    private static final Pattern MANAGED_BEAN = Pattern.compile(
            "<managed-bean>.*?<managed-bean-name>\\s*([\\w$]+)\\s*</managed-bean-name>.*?"
                    + "<managed-bean-class>\\s*([\\w$.]+)\\s*</managed-bean-class>", Pattern.DOTALL);

    private BeanIndexer() {}

    public static BeanIndex build(List<SourceText> javaSources, List<SourceText> facesConfigs,
                                  String sourceLevel) {
        var beans = new TreeMap<String, Set<String>>();
        var classes = new HashMap<String, Set<String>>();
        for (SourceText source : javaSources) {
            var unit = (CompilationUnit) JdtAnalyzer.parser(sourceLevel, source).createAST(null);
            String pkg = unit.getPackage() == null ? "" : unit.getPackage().getName().getFullyQualifiedName() + ".";
            for (Object t : unit.types()) {
                // Only TypeDeclaration is indexed, which covers classes and interfaces; enums,
                // records and nested types are skipped.
                if (!(t instanceof TypeDeclaration type)) continue;
                var properties = properties(type);
                // Keyed by package-qualified name so that faces-config class names can find it.
                classes.put(pkg + type.getName().getIdentifier(), properties);
                String name = beanName(type);
                // A later source that uses the same bean name replaces the earlier entry.
                if (name != null) beans.put(name, properties);
            }
        }
        for (SourceText config : facesConfigs) {
            var m = MANAGED_BEAN.matcher(config.text());
            while (m.find()) {
                // A class not found among the sources gives an empty property set, but the bean is
                // still listed.
                beans.put(m.group(1), classes.getOrDefault(m.group(2), Set.of()));
            }
        }
        return new BeanIndex(beans);
    }

    /** The bean name of a {@code @Named} or {@code @ManagedBean} class, else null. */
    private static String beanName(TypeDeclaration type) {
        for (Object modifier : type.modifiers()) {
            if (!(modifier instanceof Annotation a)) continue;
            // Only the simple name is compared, so any annotation named Named or ManagedBean
            // counts, whatever its package.
            String name = a.getTypeName().getFullyQualifiedName().replaceAll(".*\\.", "");
            if (!name.equals("Named") && !name.equals("ManagedBean")) continue;
            Expression value = a instanceof SingleMemberAnnotation s ? s.getValue() : null;
            if (a instanceof NormalAnnotation n) {
                for (Object p : n.values()) {
                    var pair = (MemberValuePair) p;
                    // For a normal annotation the value or name member supplies the name, and the
                    // last one listed wins.
                    if (pair.getName().getIdentifier().matches("value|name")) value = pair.getValue();
                }
            }
            // A non-empty string literal is the bean name; otherwise the class name is
            // decapitalized, so UserBean gives userBean while URLBean stays URLBean.
            return value instanceof StringLiteral s && !s.getLiteralValue().isEmpty() ? s.getLiteralValue()
                    : Introspector.decapitalize(type.getName().getIdentifier());
        }
        return null;
    }

    /** Getter properties ({@code getX}, {@code isX} give x) and the names of public methods. */
    private static Set<String> properties(TypeDeclaration type) {
        var properties = new TreeSet<String>();
        for (MethodDeclaration method : type.getMethods()) {
            String name = method.getName().getIdentifier();
            // Public methods are added by name, whatever their parameters.
            if (Modifier.isPublic(method.getModifiers())) properties.add(name);
            // A getter takes no parameters and its visibility is not checked: isActive gives
            // active, and getURL gives URL.
            if (method.parameters().isEmpty() && name.matches("(get|is)[A-Z].*")) {
                properties.add(Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3)));
            }
        }
        return properties;
    }
}
