/*
 * Turns Component objects into a CycloneDX 1.5 JSON SBOM. writeDocument sorts the components once,
 * derives a repeatable serial number from them, writes the fixed root fields plus any extra ones,
 * then a components array built by a pluggable serializer and a dependencies array built from each
 * component's dependency links. The default serializer, toJsonMap, enforces the required fields
 * through putIfPresent, nests module and file metadata, and attaches CPE identifiers produced by
 * cpesFor and buildCpes. JsonKeys holds the key names and derives key sets from its own static
 * fields by reflection; SortableComponent supplies the ordering for class-level metadata entries.
 */
package com.oracle.svm.enterprise.hosted.sbom;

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

import com.oracle.svm.enterprise.sbom.CpeEntry;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
class CycloneDxFormat implements SbomFormat {

    static final String FORMAT_NAME = "CycloneDX";
    static final String FILE_SUFFIX = ".sbom.json";
    private static final String SPEC_VERSION = "1.5";
    private static final String URN_UUID_PREFIX = "urn:uuid:";
    private static final int FORMAT_VERSION = 1;
    private static final String CPE_PREFIX = "cpe:2.3:a:";
    private static final String CPE_SUFFIX = ":*:*:*:*:*:*:*";
    /**
     * Each separator is tried on its own in buildCpes, so a name mixing several separators yields
     * segments for each of them.
     */
    private static final Set<Character> SEPARATORS = Set.of('.', '-', '_');

    /**
     * Single source of truth for all JSON key names used in the CycloneDX document. Each key is a static final String.
     */
    static class JsonKeys {
        static final String BOM_FORMAT = "bomFormat";
        static final String SPEC_VERSION = "specVersion";
        static final String VERSION = "version";
        static final String SERIAL_NUMBER = "serialNumber";
        static final String METADATA = "metadata";
        static final String COMPONENTS = "components";
        static final String DEPENDENCIES = "dependencies";

        /**
         * Holds the String values of JsonKeys' own static fields, from bomFormat to dependencies;
         * this Set and the nested classes are not Strings or not declared fields here, so they
         * drop out.
         */
        static final Set<String> ROOT_FIELDS = fieldNamesOf(JsonKeys.class);

        static class MetadataKeys {
            static final String TIMESTAMP = "timestamp";
            static final String TOOLS = "tools";
            static final String COMPONENT = "component";

            static final Set<String> FIELDS = fieldNamesOf(MetadataKeys.class);
        }

        static class ComponentKeys {
            static final String AUTHOR = "author";
            static final String GROUP = "group";
            static final String NAME = "name";
            static final String PURL = "purl";
            static final String BOM_REF = "bom-ref";
            static final String CPE = "cpe";
            static final String TYPE = "type";
            static final String VERSION = "version";
            static final String COMPONENTS = "components";
            static final String PROPERTIES = "properties";

            /**
             * putIfPresent fails the build when either of these keys has a null or empty value.
             */
            static final Set<String> REQUIRED_FIELDS = Set.of(TYPE, NAME);

            /**
             * Gathers only the String constants declared directly in ComponentKeys; the two Set
             * fields are filtered out as non-Strings and ComponentTypes' constants belong to
             * another class.
             */
            static final Set<String> ALLOWED_FIELDS = fieldNamesExcluding(ComponentKeys.class, Set.of("requiredFields"));

            static class ComponentTypes {
                static final String LIBRARY = "library";
                static final String DATA = "data";
            }
        }

        static class PropertyKeys {
            static final String NAME = "name";
            static final String VALUE = "value";
        }

        static class DependencyKeys {
            static final String REF = "ref";
            static final String DEPENDS_ON = "dependsOn";
        }

        /** Joins path segments with "/". */
        static String joinPath(String... segments) {
            return String.join("/", segments);
        }

        static Set<String> fieldNamesOf(Class<?> clazz) {
            return fieldNamesExcluding(clazz, Set.of());
        }

        /** Collects the string values of the static fields of {@code clazz}, except the excluded values. */
        static Set<String> fieldNamesExcluding(Class<?> clazz, Set<String> exclude) {
            // Values in this set are removed from the result, so a constant whose text equals an
            // excluded value is never reported.
            Set<String> allowed = new HashSet<>(exclude);
            allowed.add("allowedFields");
            // Only static fields are read, and any non-String value, including a Set that is still
            // null during class initialization, is dropped by the Optional mapping.
            return Arrays.stream(clazz.getDeclaredFields())
                            .filter(field -> Modifier.isStatic(field.getModifiers()))
                            .map(field -> ReflectionUtil.readStaticField(field.getDeclaringClass(), field.getName()))
                            .map(value -> value instanceof String s ? Optional.of(s) : Optional.<String> empty())
                            .flatMap(Optional::stream)
                            .filter(name -> !allowed.contains(name))
                            .collect(Collectors.toSet());
        }
    }

    /**
     * Adds each {@code sep}-delimited segment of {@code name} to {@code collection}, from the last to the first. For
     * example, "org.apache.maven" produces: "maven", "apache", "org". The first segment is skipped when
     * {@code possiblyIncompleteName} is true.
     */
    private static void addSegments(Set<String> collection, String name, char sep, boolean possiblyIncompleteName) {
        int length = name.length();
        if (length == 0) {
            return;
        }
        int segmentEnd = length;
        for (;;) {
            // Scanning backwards from segmentEnd - 1 peels off one segment per pass; for
            // "org.apache.maven" with '.' the passes find indexes 10 then 3, adding "maven" then
            // "apache".
            int sepIndex = name.lastIndexOf(sep, segmentEnd - 1);
            if (sepIndex < 0) {
                // With the flag set the leading segment is never added, so "org.apache.maven"
                // gives only "maven" and "apache", and a name without the separator adds nothing.
                if (possiblyIncompleteName) {
                    break;
                }
                collection.add(name.substring(0, segmentEnd));
                break;
            }
            collection.add(name.substring(sepIndex + 1, segmentEnd));
            segmentEnd = sepIndex;
        }
    }

    /**
     * Builds possible CPE 2.3 identifiers for a component from segments of its group and artifact names, combining
     * every vendor candidate with every product candidate.
     */
    public static Collection<CpeEntry> buildCpes(Component component) {
        var group = component.groupId;
        var artifact = component.artifactId;
        Set<String> vendors = new HashSet<>();
        Set<String> products = new HashSet<>();

        // The group's first segment is dropped while every artifact segment is kept, so for group
        // "org.apache.commons" the vendors include "commons" and "apache" but not "org".
        boolean groupWasDeclaredByManifest = true;
        boolean artifactWasDeclaredByManifest = false;

        for (Character sep : SEPARATORS) {
            addSegments(vendors, group, sep, groupWasDeclaredByManifest);
            // Artifact segments count as both vendor and product candidates; for "commons-lang3"
            // the '-' pass adds "lang3" and "commons", and the '.' and '_' passes add the whole
            // name.
            addSegments(vendors, artifact, sep, artifactWasDeclaredByManifest);
            addSegments(products, artifact, sep, artifactWasDeclaredByManifest);
        }

        // The following names cannot be derived using one of the default separators.
        vendors.add(artifact);
        // Covers names with no separator at all and keeps the full artifact even when a group
        // supplied no segments.
        products.add(artifact);
        // Handle swapped separators, too.
        products.add(artifact.replace('-', '_'));

        Collection<CpeEntry> result = new ArrayList<>();
        Set<String> uniqueVendorProduct = new HashSet<>();
        // Every vendor is paired with every product; with group "org.apache.commons" and artifact
        // "commons-lang3" there are four vendors and four products, giving up to sixteen entries.
        for (String vendor : vendors) {
            for (String product : products) {
                // A pair is skipped when its vendor and product text, joined without a separator,
                // was already emitted.
                if (!uniqueVendorProduct.add(vendor + product)) {
                    continue;
                }
                // For vendor "apache", product "commons-lang3" and version "3.12.0" this builds
                // "cpe:2.3:a:apache:commons-lang3:3.12.0:*:*:*:*:*:*:*".
                String cpe = CPE_PREFIX + vendor + ":" + product + ":" + component.getVersion() + CPE_SUFFIX;
                result.add(new CpeEntry(cpe));
            }
        }
        return result;
    }

    private static Collection<CpeEntry> cpesFor(Component component) {
        // An explicit CPE on the component takes precedence and suppresses all generated
        // candidates.
        if (!component.cpe.isEmpty()) {
            return List.of(new CpeEntry(component.cpe));
        }
        /* No CPEs are generated for components in the org.graalvm group. */
        if (component.getGroupId().startsWith("org.graalvm.")) {
            // The prefix includes the trailing dot, so a group of exactly "org.graalvm" still gets
            // generated CPEs.
            return Set.of();
        }
        return buildCpes(component);
    }

    @Override
    public String getFormatName() {
        return FORMAT_NAME;
    }

    @Override
    public String serialize(Collection<Component> components) throws IOException {
        // toJsonMap never returns empty, so through this path every component is written and no
        // extra root fields are added.
        return writeDocument(components, EconomicMap.emptyMap(),
                        component -> Optional.of(toJsonMap(component)));
    }

    /**
     * Writes a CycloneDX JSON document using the provided components, extra root fields, and component serializer.
     *
     * @param components the components to serialize
     * @param extraRootFields additional root-level fields to include in the document
     * @param componentSerializer a function that maps each component to a JSON map, or empty if the component should be
     *            skipped
     */
    static String writeDocument(Collection<Component> components, EconomicMap<String, Object> extraRootFields,
                    Function<Component, Optional<EconomicMap<String, Object>>> componentSerializer) throws IOException {
        // Sorting with natural ordering requires Component to be Comparable. The same order is
        // used for components, dependencies and the serial number, so the output is deterministic.
        List<Component> sortedComponents = components.stream().sorted().toList();

        EconomicMap<String, Object> root = EconomicMap.create();
        // EconomicMap keeps insertion order, so these fields appear first in the output in this
        // order.
        root.put(JsonKeys.BOM_FORMAT, FORMAT_NAME);
        root.put(JsonKeys.SPEC_VERSION, SPEC_VERSION);
        root.put(JsonKeys.VERSION, FORMAT_VERSION);
        // Computed from the sorted list, though computeSerialNumber sorts again by id.
        root.put(JsonKeys.SERIAL_NUMBER, computeSerialNumber(sortedComponents));

        /* add the extra root fields */
        MapCursor<String, Object> rootCursor = extraRootFields.getEntries();
        // Extra fields are added after the standard ones; an extra field with a standard key
        // replaces that value.
        while (rootCursor.advance()) {
            root.put(rootCursor.getKey(), rootCursor.getValue());
        }

        StringWriter stringWriter = new StringWriter();
        // Both resources close in reverse order when the block ends, which finishes the JSON into
        // stringWriter before it is read.
        try (JsonWriter jsonWriter = new JsonWriter(stringWriter); JsonBuilder.ObjectBuilder builder = jsonWriter.objectBuilder()) {
            /* write root fields */
            MapCursor<String, Object> rootCursor2 = root.getEntries();
            while (rootCursor2.advance()) {
                builder.append(rootCursor2.getKey(), rootCursor2.getValue());
            }

            try (JsonBuilder.ArrayBuilder arrayBuilder = builder.append(JsonKeys.COMPONENTS).array()) {
                /*
                 * serialize each component by delegating to the format-specific component serializer. If the
                 * serializer returns empty, the component is skipped.
                 */
                for (Component component : sortedComponents) {
                    var serializedComponent = componentSerializer.apply(component);
                    // An empty result leaves the component out of the components array only.
                    if (serializedComponent.isEmpty()) {
                        continue;
                    }
                    try (JsonBuilder.ObjectBuilder componentBuilder = arrayBuilder.nextEntry().object()) {
                        MapCursor<String, Object> entry = serializedComponent.get().getEntries();
                        while (entry.advance()) {
                            componentBuilder.append(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }

            /* generate CycloneDX dependencies section from component model */
            try (JsonBuilder.ArrayBuilder dependenciesArray = builder.append(JsonKeys.DEPENDENCIES).array()) {
                for (Component component : sortedComponents) {
                    // The dependency loop does not consult the serializer, so every sorted
                    // component gets an entry, with an empty dependsOn array when it has no
                    // dependencies.
                    List<Component> dependencies = component.dependencies.stream().sorted().toList();

                    try (JsonBuilder.ObjectBuilder dependencyEntry = dependenciesArray.nextEntry().object()) {
                        // Uses the same getId value that toJsonMap writes as bom-ref, which is how
                        // entries here link to components.
                        dependencyEntry.append(JsonKeys.DependencyKeys.REF, component.getId());
                        try (JsonBuilder.ArrayBuilder dependsOnArray = dependencyEntry.append(JsonKeys.DependencyKeys.DEPENDS_ON).array()) {
                            // References are sorted by id text so the array order does not depend
                            // on the dependency collection's order.
                            List<String> sortedDepRefs = dependencies.stream()
                                            .map(Component::getId)
                                            .sorted()
                                            .toList();
                            for (String depRef : sortedDepRefs) {
                                dependsOnArray.append(depRef);
                            }
                        }
                    }
                }
            }
        }
        // Read only after the try block, once the builder and writer have been closed.
        return stringWriter.toString();
    }

    /**
     * Computes a serial number based on the components present in the native image. This means that two builds with the
     * exact same components will have the same serial number.
     */
    private static String computeSerialNumber(Collection<Component> components) {
        // Sorting by id first makes the result independent of the input order; the concatenated
        // fields are hashed with UUID.nameUUIDFromBytes, so identical component data always yields
        // the same urn:uuid value.
        return components.stream()
                        .sorted(Comparator.comparing(Component::getId))
                        .map(component -> component.getArtifactId() + component.getGroupId() + component.getVersion() +
                                        component.getSource() + component.cpe + component.dependencies.stream()
                                                        .sorted(Comparator.comparing(Component::getId))
                                                        .map(Component::getId)
                                                        .collect(Collectors.joining()))
                        .collect(Collectors.collectingAndThen(Collectors.joining(), combined -> URN_UUID_PREFIX + UUID.nameUUIDFromBytes(combined.getBytes())));
    }

    @Override
    public String getFileExtension() {
        return FILE_SUFFIX;
    }

    /**
     * Serializes an SBOM component to a CycloneDX 1.5 compliant map.
     */
    static EconomicMap<String, Object> toJsonMap(Component component) {
        EconomicMap<String, Object> componentMap = EconomicMap.create();

        // Type and name are required, so a component missing either aborts serialization here;
        // group and version are simply omitted when null or empty.
        putIfPresent(componentMap, JsonKeys.ComponentKeys.TYPE, component.type, component);
        putIfPresent(componentMap, JsonKeys.ComponentKeys.GROUP, component.getGroupId(), component);
        putIfPresent(componentMap, JsonKeys.ComponentKeys.NAME, component.getArtifactId(), component);
        putIfPresent(componentMap, JsonKeys.ComponentKeys.VERSION, component.getVersion(), component);

        /* optional entries */
        putIfPresent(componentMap, JsonKeys.ComponentKeys.PURL, component.purl, component);
        putIfPresent(componentMap, JsonKeys.ComponentKeys.BOM_REF, component.getId(), component);
        // The CPE key is written only for an explicit CPE; generated candidates go into properties
        // instead.
        if (!component.cpe.isEmpty()) {
            putIfPresent(componentMap, JsonKeys.ComponentKeys.CPE, component.cpe, component);
        }
        List<EconomicMap<String, String>> cpeProperties = cpeProperties(component);
        if (!cpeProperties.isEmpty()) {
            componentMap.put(JsonKeys.ComponentKeys.PROPERTIES, cpeProperties);
        }
        /* create embedded components */
        List<EconomicMap<String, Object>> componentsList = new ArrayList<>();
        // Each module metadata entry becomes a nested component whose type is the entry's name and
        // whose name is its value, both required.
        for (ClassLevelMetadata.ModuleMetadata child : component.getMetadata()) {
            EconomicMap<String, Object> child1 = EconomicMap.create();
            putIfPresent(child1, JsonKeys.ComponentKeys.TYPE, child.getName(), component);
            putIfPresent(child1, JsonKeys.ComponentKeys.NAME, child.getValue(), component);

            List<EconomicMap<String, Object>> child2 = new ArrayList<>();
            // A second nesting level holds one component per file metadata entry, carrying that
            // entry's properties.
            for (Map.Entry<ClassLevelMetadata.FileMetadata, List<CycloneDXFormat.PropertyEntry>> componentMapEntry : child.getFiles().entrySet()) {
                ClassLevelMetadata.FileMetadata type = componentMapEntry.getKey();
                List<CycloneDXFormat.PropertyEntry> secondLevelProps = componentMapEntry.getValue();
                EconomicMap<String, Object> child2a = EconomicMap.create();
                putIfPresent(child2a, JsonKeys.ComponentKeys.TYPE, type.getName(), component);
                putIfPresent(child2a, JsonKeys.ComponentKeys.NAME, type.getValue(), component);
                // The properties key is always set here, even when the list is empty.
                child2a.put(JsonKeys.ComponentKeys.PROPERTIES, propertyList(secondLevelProps));
                child2.add(child2a);
            }
            // The nested components key is written only when at least one file entry exists, and
            // likewise for the top-level list below.
            if (!child2.isEmpty()) {
                child1.put(JsonKeys.ComponentKeys.COMPONENTS, child2);
            }
            componentsList.add(child1);
        }
        if (!componentsList.isEmpty()) {
            componentMap.put(JsonKeys.ComponentKeys.COMPONENTS, componentsList);
        }

        return componentMap;
    }

    /**
     * Puts the value into the map unless it is null or an empty string. Fails the build when a required field is
     * missing or empty in the serialized component.
     */
    private static void putIfPresent(EconomicMap<String, Object> map, String key, Object value, Component component) {
        // Empty strings count as missing; for any non-String value only null counts.
        boolean missing = value == null || (value instanceof String s && s.isEmpty());
        if (JsonKeys.ComponentKeys.REQUIRED_FIELDS.contains(key) && missing) {
            throw SbomFailures.errorWithMessage(String.format("Required field %s was null or empty for component %s", key, component.getId()));
        }
        if (missing) {
            return;
        }
        map.put(key, value);
    }

    /** Converts the properties into name/value maps. */
    private static List<EconomicMap<String, Object>> propertyList(Collection<CycloneDXFormat.PropertyEntry> properties) {
        List<EconomicMap<String, Object>> list = new ArrayList<>();
        for (CycloneDXFormat.PropertyEntry property : properties) {
            EconomicMap<String, Object> child = EconomicMap.create();
            child.put(JsonKeys.PropertyKeys.NAME, property.getName());
            child.put(JsonKeys.PropertyKeys.VALUE, property.getValue());

            list.add(child);
        }
        return list;
    }

    static List<EconomicMap<String, String>> cpeProperties(Component component) {
        // Yields the explicit CPE alone, nothing for the org.graalvm. group, or every generated
        // candidate.
        Collection<CpeEntry> cpes = cpesFor(component);
        List<EconomicMap<String, String>> list = new ArrayList<>();
        for (CpeEntry cpeId : cpes) {
            EconomicMap<String, String> propertyMap = EconomicMap.create();
            // Each CPE becomes a name/value property under the fixed name "syft:cpe23".
            propertyMap.put("name", "syft:cpe23");
            String cpeIdString = cpeId.getValue();
            propertyMap.put("value", cpeIdString);
            // A CPE with empty text is not added, so an empty list leads toJsonMap to omit
            // properties.
            if (!cpeIdString.isEmpty()) {
                list.add(propertyMap);
            }
        }
        return list;
    }

    interface SortableComponent extends Comparable<SortableComponent> {
        String getName();

        String getValue();

        /**
         * Orders first by the position of the name in the known sort order followed by field, constructor and method,
         * then by value.
         */
        default int compareByOrder(SortableComponent o) {
            // The order is rebuilt on every comparison: the known class metadata types first, then
            // field, constructor and method.
            List<String> sortOrder = Stream.concat(
                            ClassLevelMetadata.ClassMetadata.Types.getTypes().stream(),
                            Stream.of("field", "constructor", "method"))
                            .toList();

            // A name not in the list gets index -1 and so sorts before every known name; equal
            // positions, including two unknown names, fall through to the value comparison.
            int thisOrder = sortOrder.indexOf(getName());
            int otherOrder = sortOrder.indexOf(o.getName());

            if (thisOrder != otherOrder) {
                return Integer.compare(thisOrder, otherOrder);
            }

            return getValue().compareTo(o.getValue());
        }

        @Override
        default int compareTo(SortableComponent o) {
            return compareByOrder(o);
        }
    }
}
