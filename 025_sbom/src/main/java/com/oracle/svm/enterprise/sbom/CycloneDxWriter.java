package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.util.ReflectionUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * The {@link BomFormat} for the JSON version of the CycloneDX format.
 */
@Platforms(Platform.HOSTED_ONLY.class)
class CycloneDxWriter implements BomFormat {
    static final String formatName = "CycloneDX";
    /** The file extension of the output file */
    static final String fileExtension = ".sbom.json";
    /** The version of the CycloneDX spec that the output conforms to */
    private static final String specVersion = "1.5";
    private static final String urnPrefix = "urn:uuid:";
    /** The version of the BOM output */
    private static final int bomVersion = 1;
    /** Prefix of a CPE 2.3 application identifier */
    private static final String cpePrefix = "cpe:2.3:a:";
    private static final String cpeSuffix = ":*:*:*:*:*:*:*";
    /**
     * Every separator is tried on its own when splitting group and name into possible CPE vendors
     * and products.
     */
    private static final Set<Character> separators = Set.of('.', '-', '_');

    static class BomKeys {
        static final String bomFormat = "bomFormat";
        static final String specVersion = "specVersion";
        static final String version = "version";
        static final String serialNumber = "serialNumber";
        static final String metadata = "metadata";
        static final String components = "components";
        static final String dependencies = "dependencies";
        /** All allowed top-level json map entry fields in the SBOM (e.g. bomFormat) */
        static final Set<String> topLevelFields = fieldsOf(BomKeys.class);

        static String joinPath(String... args) {
            return String.join("/", args);
        }

        static Set<String> fieldsOf(Class<?> clazz) {
            return collectFields(clazz, Set.of());
        }

        /**
         * Only the values of static String fields are collected. Non-String fields, such as a Set,
         * are dropped by the instanceof step. "allowedFields" is always excluded.
         */
        static Set<String> collectFields(Class<?> clazz, Set<String> excludedFields) {
            Set<String> exclusions = new HashSet<>(excludedFields);
            exclusions.add("allowedFields");
            return Arrays.stream(clazz.getDeclaredFields())
                    .filter(f -> Modifier.isStatic(f.getModifiers()))
                    .map(f -> ReflectionUtil.readStaticField(f.getDeclaringClass(), f.getName()))
                    .map(o -> o instanceof String ? Optional.of((String) o) : Optional.<String>empty())
                    .flatMap(Optional::stream)
                    .filter(f -> !exclusions.contains(f))
                    .collect(Collectors.toSet());
        }

        static class MetadataKeys {
            static final String timestamp = "timestamp";
            static final String tools = "tools";
            static final String component = "component";
            /** All allowed metadata fields in the SBOM (e.g. timestamp) */
            static final Set<String> metadataFields = fieldsOf(MetadataKeys.class);
        }

        static class ComponentKeys {
            static final String author = "author";
            static final String group = "group";
            static final String name = "name";
            static final String purl = "purl";
            static final String bomRef = "bom-ref";
            static final String cpe = "cpe";
            static final String type = "type";
            static final String version = "version";
            static final String components = "components";
            static final String properties = "properties";
            /** Required fields, if any are empty, the SBOM is not valid CycloneDX. */
            static final Set<String> requiredFields = Set.of(type, name);
            /** All fields that can be set on components. */
            static final Set<String> componentFields = collectFields(ComponentKeys.class, Set.of("requiredFields"));

            static class ComponentValues {
                /** See the valid values for {@link BomKeys.ComponentKeys#type}. */
                static final String libraryType = "library";
                /** See the valid values for {@link BomKeys.ComponentKeys#type}. */
                static final String dataType = "data";
            }
        }

        static class PropertyKeys {
            static final String propertyName = "name";
            static final String propertyValue = "value";
        }

        /** The fields of a dependency record. */
        static class DependencyKeys {
            static final String refKey = "ref";
            static final String dependsOnKey = "dependsOn";
        }
    }

    /**
     * Adds the pieces after each separator from right to left. "a.b.c" with '.' adds "c" and "b",
     * and adds "a" only when addWholeKey is false. A string with no separator is added whole only
     * when addWholeKey is false.
     */
    private static void addSegments(Set<String> segments, String group, char separator, boolean addWholeKey) {
        int len = group.length();
        if (len == 0) {
            return;
        }
        int i = len;
        while (true) {
            int index = group.lastIndexOf(separator, i - 1);
            if (index < 0) {
                if (!addWholeKey) {
                    segments.add(group.substring(0, i));
                }
                break;
            }
            segments.add(group.substring(index + 1, i));
            i = index;
        }
    }

    /** Generate a set of possible CPEs by permuting the group, name, and known versions. */
    public static Collection<CpeEntry> generateCpes(Component component) {
        String group = component.group;
        String name = component.name;
        Set<String> groupSegments = new HashSet<>();
        Set<String> namePermutations = new HashSet<>();
        Set<String> versions = new HashSet<>();

        // Permute the group and name of the component with every separator
        boolean groupAddWholeString = true;
        boolean nameAddWholeString = false;
        for (char separator : separators) {
            addSegments(groupSegments, group, separator, groupAddWholeString);
            addSegments(groupSegments, name, separator, nameAddWholeString);
            addSegments(namePermutations, name, separator, nameAddWholeString);
        }
        // Collect the known version strings
        for (ArtifactVersion v : component.versions) {
            versions.add(v.getVersion());
        }
        groupSegments.add(name);
        namePermutations.add(name);
        // The name with underscores is used in some CPEs
        namePermutations.add(name.replace('-', '_'));

        Collection<CpeEntry> cpes = new ArrayList<>();
        Set<String> isUnique = new HashSet<>();
        // Generate all possible cpe permutations given the group segments and name permutations
        for (String vendor : groupSegments) {
            for (String product : namePermutations) {
                for (String version : versions) {
                    // isUnique is never filled, so this check never skips anything, and the result
                    // is vendors × products × versions.
                    if (isUnique.contains(vendor + product)) {
                        continue;
                    }
                    String cpe = cpePrefix + vendor + ":" + product + ":" + version + cpeSuffix;
                    cpes.add(new CpeEntry(cpe));
                }
            }
        }
        return cpes;
    }

    private static Collection<CpeEntry> resolveCpes(Component component) {
        if (component.cpe != null) {
            return List.of(new CpeEntry(component.cpe));
        }
        // Components whose group starts with org.graalvm. get no generated CPEs; an explicit CPE
        // is still used.
        return component.getGroup().startsWith("org.graalvm.") ? Set.of() : generateCpes(component);
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    /**
     * Serializes a collection of {@link Component}s to an SBOM object in JSON format
     * that follows the CycloneDX JSON schema.
     * Components are sorted by their bom-ref.
     *
     * @param components The components to include in the SBOM
     * @throws IOException If writing the JSON SBOM string fails
     */
    @Override
    public String serialize(Collection<Component> components) throws IOException {
        // No metadata is passed here; every component is written using toComponentMap.
        return buildBom(components, EconomicMap.emptyMap(), c -> Optional.of(toComponentMap(c)));
    }

    /**
     * Assemble the BOM object that is then output to the final SBOM string.
     * @param components The components to include in the SBOM
     * @param metadata   A map containing the BOM metadata
     * @throws IOException If writing the JSON SBOM string fails
     */
    static String buildBom(Collection<Component> components,
                           EconomicMap<String, Object> metadata,
                           Function<Component, Optional<EconomicMap<String, Object>>> componentToMap) throws IOException {
        // Sorted with Component.compareTo, which orders by bomRef, so the output order does not
        // depend on the input collection.
        List<Component> sortedComponents = components.stream().sorted().toList();

        EconomicMap<String, Object> bomFields = EconomicMap.create();
            bomFields.put(BomKeys.bomFormat, formatName);
            bomFields.put(BomKeys.specVersion, specVersion);
            bomFields.put(BomKeys.version, bomVersion);
            // Taken from the sorted list. The contents stay fixed, so the same components always
            // give the same serial number.
            bomFields.put(BomKeys.serialNumber, serialNumber(sortedComponents));
        // Add metadata fields
        var iter = metadata.getEntries();
        while (iter.advance()) {
            bomFields.put(iter.getKey(), iter.getValue());
        }

        var writer = new StringWriter();
        // Final object
        try (JsonWriter jsonWriter = new JsonWriter(writer); var bom = jsonWriter.objectBuilder()) {
            // Append: bomFormat, specVersion, version, serialNumber, and metadata
            var bomIter = bomFields.getEntries();
            while (bomIter.advance()) {
                bom.append(bomIter.getKey(), bomIter.getValue());
            }

            // components: array of components
            try (var componentsBuilder = bom.append(BomKeys.components).array()) {
                for (var c : sortedComponents) {
                    Optional<EconomicMap<String, Object>> maybeMap = componentToMap.apply(c);
                    // A component that the mapper skips is still listed under dependencies below.
                    if (maybeMap.isEmpty()) {
                        continue;
                    }
                    var componentMap = maybeMap.get();
                    try (var component = componentsBuilder.nextEntry().object()) {
                        var cIter = componentMap.getEntries();
                        while (cIter.advance()) {
                            component.append(cIter.getKey(), cIter.getValue());
                        }
                    }
                }
            }

            // dependencies: array of {ref, dependsOn: []}]
            try (var dependencies = bom.append(BomKeys.dependencies).array()) {
                for (var c : sortedComponents) {
                    List<Component> sortedDependencies = c.dependencies.stream().sorted().toList();
                    try (var dependency = dependencies.nextEntry().object()) {
                        dependency.append(BomKeys.DependencyKeys.refKey, c.bomRef());
                        try (var dependsOn = dependency.append(BomKeys.DependencyKeys.dependsOnKey).array()) {
                            // Sorted again by the bomRef string; the bomRef values could contain
                            // duplicates.
                            var deps = sortedDependencies.stream().map(Component::bomRef).sorted().toList();
                            for (String dependency1 : deps) {
                                dependsOn.append(dependency1);
                            }
                        }
                    }
                }
            }
        }
        return writer.toString();
    }

    /**
     * Generate a reproducible serial number using the UUID name-based generator function.
     * @param components The components for which the BOM is being generated
     * @return See {@link BomKeys#serialNumber}
     */
    private static String serialNumber(Collection<Component> components) {
        // Hashes names, groups, versions, CPE and dependency bomRefs into a type 3 (MD5) UUID.
        // There are no separators between fields, so different inputs that concatenate to the same
        // string collide.
        var bomRefs = components.stream()
                .sorted(Comparator.comparing(Component::bomRef))
                .map(component -> component.getName() +
                        component.getGroup() +
                        component.getVersions().stream().map(ArtifactVersion::toString).collect(Collectors.joining()) +
                        component.cpe +
                        component.dependencies.stream()
                                .sorted(Comparator.comparing(Component::bomRef))
                                .map(Component::bomRef).collect(Collectors.joining()))
                .collect(Collectors.collectingAndThen(Collectors.joining(), str -> urnPrefix +
                        UUID.nameUUIDFromBytes(str.getBytes())));
        return bomRefs;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    static EconomicMap<String, Object> toComponentMap(Component c) {
        // Construct JSON map from the collected metadata
        var componentMap = EconomicMap.<String, Object>create();
            putField(componentMap, BomKeys.ComponentKeys.type, c.type, c);
            putField(componentMap, BomKeys.ComponentKeys.group, c.getGroup(), c);
            putField(componentMap, BomKeys.ComponentKeys.name, c.getName(), c);
            // With no version an empty string is passed, and putField then leaves out the version
            // key.
            putField(componentMap, BomKeys.ComponentKeys.version, c.findVersion().map(ArtifactVersion::getVersion).orElse(""), c);
            putField(componentMap, BomKeys.ComponentKeys.purl, c.purl, c);
            // A purl should be generated, but if not, still require a valid bom-ref
            putField(componentMap, BomKeys.ComponentKeys.bomRef, c.bomRef(), c);
            // Optionally a cpe might have been generated earlier
            if (c.cpe != null) {
                putField(componentMap, BomKeys.ComponentKeys.cpe, c.cpe, c);
            }

        // Add properties to component, including cpes
        List<EconomicMap<String, String>> cyclonedxProperties = cpeProperties(c);
        if (!cyclonedxProperties.isEmpty()) {
            componentMap.put(BomKeys.ComponentKeys.properties, cyclonedxProperties);
        }

        // Append the sub-entries of the component, grouped by key
        List<EconomicMap<String, Object>> subComponents = new ArrayList<>();
        for (LibraryEntry subComponent : c.getProperties()) {
            EconomicMap<String, Object> map = EconomicMap.create();
            // For sub-entries, the entry's name goes in type and its value goes in name. Both keys
            // are required, so an empty entry name or value throws.
            putField(map, BomKeys.ComponentKeys.type, subComponent.getName(), c);
            putField(map, BomKeys.ComponentKeys.name, subComponent.getValue(), c);
            List<EconomicMap<String, Object>> componentList = new ArrayList<>();
            Map<ComponentKey, List<NamedValue>> entries = subComponent.entriesByGroup();
            for (var entry : entries.entrySet()) {
                ComponentKey groupKey = entry.getKey();
                List<NamedValue> groupValues = entry.getValue();
                var groupEntry = EconomicMap.<String, Object>create();
                putField(groupEntry, BomKeys.ComponentKeys.type, groupKey.getName(), c);
                putField(groupEntry, BomKeys.ComponentKeys.name, groupKey.getValue(), c);
                groupEntry.put(BomKeys.ComponentKeys.properties, propertyList(groupValues));
                componentList.add(groupEntry);
            }
            if (!componentList.isEmpty()) {
                map.put(BomKeys.ComponentKeys.components, componentList);
            }
            subComponents.add(map);
        }
        if (!subComponents.isEmpty()) {
            componentMap.put(BomKeys.ComponentKeys.components, subComponents);
        }
        return componentMap;
    }

    /**
     * type and name must be non-empty, or SBOM generation fails. Other keys holding null or "" are
     * left out.
     */
    private static void putField(EconomicMap<String, Object> map, String key, Object value, Component c) {
        // Null or empty fields are not written; required ones must be present
        boolean isEmpty = value == null || (value instanceof String s && s.isEmpty());
        if (BomKeys.ComponentKeys.requiredFields.contains(key) && isEmpty) {
            throw SbomErrors.fromMessage(String.format("Required field %s was null or empty for component %s",
                    key, c.bomRef()));
        } else if (isEmpty) {
            return;
        }
        map.put(key, value);
    }

    /** In CycloneDX, properties are name-value pairs. */
    private static List<EconomicMap<String, Object>> propertyList(Collection<NamedValue> values) {
        List<EconomicMap<String, Object>> list = new ArrayList<>();
        for (NamedValue value : values) {
            EconomicMap<String, Object> m = EconomicMap.create();
            m.put(BomKeys.PropertyKeys.propertyName, value.getName());
            m.put(BomKeys.PropertyKeys.propertyValue, value.getValue());
            list.add(m);
        }
        return list;
    }

    /** The CPE identifiers of a component as CycloneDX properties. */
    static List<EconomicMap<String, String>> cpeProperties(Component component) {
        Collection<CpeEntry> cpes = resolveCpes(component);
        List<EconomicMap<String, String>> cyclonedxProperties = new ArrayList<>();
        for (CpeEntry cpe : cpes) {
            var property = EconomicMap.<String, String>create();
            property.put(BomKeys.PropertyKeys.propertyName, "syft:cpe23");
            String value = cpe.getValue();
            property.put(BomKeys.PropertyKeys.propertyValue, value);
            // Empty CPE strings, such as those built without a version, are dropped.
            if (!value.isEmpty()) {
                cyclonedxProperties.add(property);
            }
        }
        return cyclonedxProperties;
    }

    /** A named value used to generate sorted JSON. */
    interface NamedValue extends Comparable {
        String getName();
        String getValue();

        /**
         * Orders by position in EntryKinds.Ordering names, then field, constructor and method.
         * Unknown names get -1 and sort first, and ties are broken by the value.
         */
        default int compareByOrder(NamedValue rhs) {
            List<String> nameOrder = Stream.concat(EntryKinds.Ordering.names().stream(), Stream.of("field", "constructor", "method")).toList();
            int value = nameOrder.indexOf(getName());
            int rhsValue = nameOrder.indexOf(rhs.getName());
            if (value != rhsValue) {
                return Integer.compare(value, rhsValue);
            } else {
                return getValue().compareTo(rhs.getValue());
            }
        }

        @Override
        default int compareTo(Object o) {
            return compareByOrder((com.oracle.svm.enterprise.sbom.CycloneDxWriter.NamedValue) o);
        }
    }
}
