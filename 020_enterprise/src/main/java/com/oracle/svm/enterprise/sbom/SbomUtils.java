/*
 * Writes the CycloneDX JSON document for a set of components and derives the CPE identifiers
 * reported for each component. writeSbom sorts the components and fills the top-level fields,
 * including a serial number hashed from the components. It then writes one object per component
 * through a caller-supplied mapping, followed by a dependency list for the components that have a
 * bom-ref. toComponentMap is the default mapping: it emits the component's own fields, its CPE
 * properties and a nested tree of library, type and member entries. Named gives each member entry
 * a kind and a label and sorts the entries by kind, then by label.
 */
package com.oracle.svm.enterprise.sbom;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.util.json.JsonBuilder.ArrayBuilder;
import jdk.graal.compiler.util.json.JsonBuilder.ObjectBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
class SbomUtils implements SbomFormat {

    /**
     * SbomText uses these too, so both formats report the same name and file extension.
     */
    static final String formatName = "CycloneDX";
    static final String fileExtension = ".sbom.json";

    /**
     * Written unchanged into the top level of every document.
     */
    private static final String specVersion = "1.5";
    private static final String uuidPrefix = "urn:uuid:";
    private static final int bomVersion = 1;

    /**
     * A generated CPE is cpePrefix + vendor:product:version + cpeSuffix, so the remaining CPE 2.3
     * attributes are all wildcards.
     */
    private static final String cpePrefix = "cpe:2.3:a:";
    private static final String cpeSuffix = ":*:*:*:*:*:*:*";
    private static final Set<Character> nameSeparators = Set.of('.', '-', '_');

    static class KeyPath {
        /**
         * Joins keys with "/", the separator that JsonUtils.getMapAt follows; e.g.
         * joinPath("metadata", "component") gives metadata/component.
         */
        static String joinPath(String... keys) {
            return String.join("/", keys);
        }

        // BOM keys
        static final String bomFormatKey = "bomFormat";
        static final String specVersionKey = "specVersion";
        static final String versionKey = "version";
        static final String serialNumberKey = "serialNumber";
        static final String metadataKey = "metadata";
        static final String componentsKey = "components";
        static final String dependenciesKey = "dependencies";
        static final String propertiesKey = "properties";

        // Metadata keys
        static class MetadataKeys {
            static final String toolsKey = "tools";
            static final String componentKey = "component";
        }

        // Component keys
        static class ComponentKeys {
            static final String groupKey = "group";
            static final String nameKey = "name";
            static final String purlKey = "purl";
            static final String bomRefKey = "bom-ref";
            static final String cpeKey = "cpe";
            static final String typeKey = "type";
            static final String versionKey = "version";
            static final String componentsKey = "components";

            static class ComponentTypeKeys {
                static final String libraryType = "library";
                static final String dataType = "data";
            }

            // Do not set required keys to null or empty, otherwise there will be an exception
            private static final Set<String> requiredFields = Set.of(
                typeKey,
                nameKey
            );

            /**
             * putField throws for these keys when the value is null or an empty string, and for
             * any other key it silently skips such a value.
             */
            static boolean isRequiredField(String key) {
                return requiredFields.contains(key);
            }
        }

        // Property keys
        static class PropertyKeys {
            static final String nameKey = "name";
            static final String valueKey = "value";
        }

        // Dependency keys
        static class DependencyKeys {
            static final String refKey = "ref";
            static final String dependsOnKey = "dependsOn";
        }
    }

    /*
     * Adds the tokens of `string` split at `separatorChar`, from last to first. E.g. given
     * `string=foo-bar-baz` and `separatorChar=-`, adds `baz`, `bar` and `foo` (with `foo` left
     * out if `omitLeading=true`). Nothing is added for an empty string.
     */
    private static void addSuffixes(Set<String> suffixes, String string, char separatorChar, boolean omitLeading) {
        // Example with string=a.b.c, separator '.' and omitLeading=true: idx=5, so sep=3 adds c
        // and idx becomes 3; sep=1 adds b and idx becomes 1; no separator is left, so the leading
        // a is skipped and the loop ends.
        int idx = string.length();
        if (idx == 0) {
            return;
        }
        do {
            // The search starts just before idx, so the separator that ended the previous token is
            // not found again.
            int sep = string.lastIndexOf(separatorChar, idx - 1);
            // With no separator left, the text from index 0 up to idx is the leading token.
            if (sep < 0) {
                if (!omitLeading) {
                    suffixes.add(string.substring(0, idx));
                }
                break;
            }
            suffixes.add(string.substring(sep + 1, idx));
            idx = sep;
        } while (true);
    }

    /**
     * Worked example: group org.example, name my-lib and one version 1.0. Splitting the group
     * drops the leading org and yields example, and splitting the name yields my-lib, my and lib.
     * The products are my-lib, my, lib and my_lib. Four vendors times four products times one
     * version give 16 CPEs, such as cpe:2.3:a:example:my-lib:1.0:*:*:*:*:*:*:*. A component
     * without versions yields none.
     */
    public static Collection<CpeIdentifier> generateCpes(Component component) {
        String group = component.group;
        String name = component.name;

        /*
         * Vendor candidates are the tokens of the group (without its first token) and of the
         * name; product candidates are the tokens of the name. Each of `nameSeparators` is used
         * to split.
         */
        Set<String> vendors = new HashSet<>();
        Set<String> products = new HashSet<>();
        Set<String> versions = new HashSet<>();
        // omitLeading is passed for the group, so its first token is dropped; omitFirst is passed
        // for the name, so all of its tokens are kept.
        boolean omitLeading = true;
        boolean omitFirst = false;
        for (char separatorChar : nameSeparators) {
            addSuffixes(vendors, group, separatorChar, omitLeading);
            addSuffixes(vendors, name, separatorChar, omitFirst);
            addSuffixes(products, name, separatorChar, omitFirst);
        }
        for (ComponentVersion dep : component.versions) {
            versions.add(dep.getValue());
        }
        // The whole name becomes a candidate in both sets whatever the splitting produced;
        // addSuffixes adds nothing for an empty name.
        vendors.add(name);
        products.add(name);
        // The name with dashes replaced by underscores is a product candidate as well.
        products.add(name.replace('-', '_'));

        /*
         * Build the cartesian product of the vendor, product and version sets.
         */
        Collection<CpeIdentifier> ret = new ArrayList<>();
        Set<String> seenFixedParts = new HashSet<>();
        for (String vendor : vendors) {
            for (String product : products) {
                for (String version : versions) {
                    if (seenFixedParts.contains(vendor + product)) {
                        continue;
                    }
                    String value = cpePrefix + vendor + ":" + product + ":" + version + cpeSuffix;
                    ret.add(new CpeIdentifier(value));
                }
            }
        }
        return ret;
    }

    private static Collection<CpeIdentifier> cpesFor(Component component) {
        // A CPE set on the component is used as the only one. Otherwise groups starting with
        // org.graalvm. get no CPEs, and every other component gets the generated candidates.
        if (component.cpe != null) {
            return List.of(new CpeIdentifier(component.cpe));
        } else {
            if (component.getGroup().startsWith("org.graalvm.")) {
                return Set.of();
            }
            return generateCpes(component);
        }
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    @Override
    public String generate(Collection<Component> components) throws IOException {
        // The default document has no extra top-level fields and maps every component with
        // toComponentMap.
        return writeSbom(components, EconomicMap.emptyMap(), component -> Optional.of(toComponentMap(component)));
    }

    static String writeSbom(
        Collection<Component> components,
        EconomicMap<String, Object> additionalMetadata,
        Function<Component, Optional<EconomicMap<String, Object>>> componentToMap
    ) throws IOException {
        // Sorting gives the components, and every loop below, a fixed order whatever the order of
        // the input collection.
        List<Component> sortedComponents = components.stream().sorted().toList();

        EconomicMap<String, Object> bomProperties = EconomicMap.create();
        bomProperties.put(KeyPath.bomFormatKey, formatName);
        bomProperties.put(KeyPath.specVersionKey, specVersion);
        bomProperties.put(KeyPath.versionKey, bomVersion);
        bomProperties.put(KeyPath.serialNumberKey, computeSerialNumber(sortedComponents));
        // Extra fields come after the fixed ones; for a key that already exists, such as version,
        // the caller's value replaces the fixed one.
        MapCursor<String, Object> cursor = additionalMetadata.getEntries();
        while (cursor.advance()) {
            bomProperties.put(cursor.getKey(), cursor.getValue());
        }

        StringWriter sw = new StringWriter();
        // try-with-resources closes both the writer and the root object, which completes the JSON
        // before sw is read at the end.
        try (JsonWriter writer = new JsonWriter(sw); ObjectBuilder root = writer.objectBuilder()) {
            MapCursor<String, Object> topLevelProperties = bomProperties.getEntries();
            while (topLevelProperties.advance()) {
                root.append(topLevelProperties.getKey(), topLevelProperties.getValue());
            }

            // Components
            try (ArrayBuilder componentsBlock = root.append(KeyPath.componentsKey).array()) {
                for (Component component : sortedComponents) {
                    // The mapping can return empty to leave a component out of the components
                    // array. That component still counts toward the serial number and, if it has a
                    // bom-ref, toward the dependencies.
                    Optional<EconomicMap<String, Object>> mapOpt = componentToMap.apply(component);
                    if (mapOpt.isEmpty()) {
                        continue;
                    }
                    try (ObjectBuilder componentBuilder = componentsBlock.nextEntry().object()) {
                        cursor = mapOpt.get().getEntries();
                        while (cursor.advance()) {
                            componentBuilder.append(cursor.getKey(), cursor.getValue());
                        }
                    }
                }
            }

            // Relationships
            try (ArrayBuilder dependencies = root.append(KeyPath.dependenciesKey).array()) {
                /*
                 * Add a dependency entry, in sorted order, for each component that has a bom-ref.
                 */
                for (Component component : sortedComponents) {
                    if (!component.hasBomRef) {
                        continue;
                    }
                    // dependsOn lists the dependencies' bom-refs in string order, which the second
                    // sort below produces.
                    List<Component> sortedDependencies = component.dependencies.stream().sorted().toList();
                    try (ObjectBuilder dependency = dependencies.nextEntry().object()) {
                        dependency.append(KeyPath.DependencyKeys.refKey, component.getBomRef());
                        try (ArrayBuilder dependsOnRefs = dependency.append(KeyPath.DependencyKeys.dependsOnKey).array()) {
                            /*
                             * Add the bom-ref of each component in the `dependencies` attribute.
                             */
                            Iterator<String> iter = sortedDependencies.stream().map(Component::getBomRef).sorted()
                                            .toList()
                                            .iterator();
                            while (iter.hasNext()) {
                                String depRef = iter.next();
                                dependsOnRefs.append(depRef);
                            }
                        }
                    }
                }
            }
        }

        return sw.toString();
    }

    /**
     * For each component, sorted by bom-ref, joins name, group, versions, cpe (the text null when
     * absent) and the dependency bom-refs with no separators. The whole string is then hashed and
     * the result is prefixed with urn:uuid:.
     */
    private static String computeSerialNumber(Collection<Component> components) {
        // Name-based UUID over the sorted components, so equal inputs give the same serial number.
        return components.stream().sorted(Comparator.comparing(Component::getBomRef)).map(component -> component.getName() + component.getGroup() + component.getVersions()
                        .stream()
                        .map(ComponentVersion::toString)
                        .collect(
                                        Collectors.joining())
                        + component.cpe +
                        component.dependencies.stream().sorted(Comparator.comparing(Component::getBomRef)).map(Component::getBomRef).collect(Collectors.joining()))
                        .collect(
                                        Collectors.collectingAndThen(
                                                        Collectors.joining(),
                                                        joined -> uuidPrefix + UUID.nameUUIDFromBytes(joined.getBytes())));
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Fields go in a fixed order: type, group, name, version, purl, bom-ref, cpe, then properties
     * and nested components. An empty optional field is left out, and an empty type or name
     * throws.
     */
    static EconomicMap<String, Object> toComponentMap(Component component) {
        EconomicMap<String, Object> componentMap = EconomicMap.create();
        putField(componentMap, KeyPath.ComponentKeys.typeKey, component.type, component);
        putField(componentMap, KeyPath.ComponentKeys.groupKey, component.getGroup(), component);
        putField(componentMap, KeyPath.ComponentKeys.nameKey, component.getName(), component);
        String mainVersion = component.getVersion().map(ComponentVersion::getValue).orElse("");
        putField(componentMap, KeyPath.ComponentKeys.versionKey, mainVersion, component);
        putField(componentMap, KeyPath.ComponentKeys.purlKey, component.purl, component);
        // bom-ref is written only when hasBomRef is set, the same condition that decides which
        // components get a dependency entry.
        if (component.hasBomRef) {
            putField(componentMap, KeyPath.ComponentKeys.bomRefKey, component.getBomRef(), component);
        }
        if (component.cpe != null) {
            putField(componentMap, KeyPath.ComponentKeys.cpeKey, component.cpe, component);
        }

        // CPE properties are written even when a cpe field is set; in that case the list holds
        // only that one CPE.
        List<EconomicMap<String, String>> topLevelCpeEntries = cpeProperties(component);
        if (!topLevelCpeEntries.isEmpty()) {
            componentMap.put(KeyPath.propertiesKey, topLevelCpeEntries);
        }

        List<EconomicMap<String, Object>> libElements = new ArrayList<>();
        // Builds a three-level tree: each library element (kind library, label module name) holds
        // one entry per type, and each type entry lists its members as name/value properties.
        for (LibraryElement el : component.getLibraryElements()) {
            EconomicMap<String, Object> libEl = EconomicMap.create();
            putField(libEl, KeyPath.ComponentKeys.typeKey, el.getName(), component);
            putField(libEl, KeyPath.ComponentKeys.nameKey, el.getLabel(), component);

            List<EconomicMap<String, Object>> typeEls = new ArrayList<>();
            for (Map.Entry<TypeEntry, List<Named>> entry : el.groupByType().entrySet()) {
                TypeEntry typeEntry = entry.getKey();
                List<Named> members = entry.getValue();

                EconomicMap<String, Object> typeEl = EconomicMap.create();
                putField(typeEl, KeyPath.ComponentKeys.typeKey, typeEntry.getName(), component);
                putField(typeEl, KeyPath.ComponentKeys.nameKey, typeEntry.getLabel(), component);
                // Unlike the levels above, a type entry always gets properties, even if the list
                // is empty.
                typeEl.put(KeyPath.propertiesKey, propertyList(members));
                typeEls.add(typeEl);
            }
            // A library element with no types still appears, just without a components key.
            if (!typeEls.isEmpty()) {
                libEl.put(KeyPath.componentsKey, typeEls);
            }

            libElements.add(libEl);
        }
        if (!libElements.isEmpty()) {
            componentMap.put(KeyPath.componentsKey, libElements);
        }

        return componentMap;
    }

    private static void putField(EconomicMap<String, Object> map, String key, Object value, Component component) {
        // For example, a null purl or an empty group is dropped, while an empty name throws
        // through Errors.createError, which names the component's bom-ref.
        boolean isEmpty = value == null || (value instanceof String s && s.isEmpty());
        if (KeyPath.ComponentKeys.isRequiredField(key) && isEmpty) {
            throw Errors.createError(String.format("Required field %s was null or empty for component %s", key, component.getBomRef()));
        }
        if (isEmpty) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Each member becomes {name: its kind, value: its label}; a method entry, for example, has
     * name method and its formatted signature as value.
     */
    private static List<EconomicMap<String, Object>> propertyList(Collection<Named> entries) {
        List<EconomicMap<String, Object>> properties = new ArrayList<>();
        for (Named e : entries) {
            EconomicMap<String, Object> property = EconomicMap.create();
            property.put(KeyPath.PropertyKeys.nameKey, e.getName());
            property.put(KeyPath.PropertyKeys.valueKey, e.getLabel());
            properties.add(property);
        }
        return properties;
    }

    /**
     * Generate a list of JSON properties for a {@link Component}'s {@link CpeIdentifier CPEs}.
     * Each property is named "syft:cpe23" and has a non-empty CPE as its value. Example:
     *
     * <pre>
     * "properties": [
     *   {
     *      "name": "syft:cpe23",
     *      "value": "cpe:2.3:a:vendor:product:1.0.0:*:*:*:*:*:*:*"
     *   }
     * ],
     * </pre>
     */
    static List<EconomicMap<String, String>> cpeProperties(Component component) {
        Collection<CpeIdentifier> cpes = cpesFor(component);
        List<EconomicMap<String, String>> cpeProperties = new ArrayList<>();
        for (CpeIdentifier cpe : cpes) {
            EconomicMap<String, String> propEntry = EconomicMap.create();
            propEntry.put(KeyPath.PropertyKeys.nameKey, "syft:cpe23");
            String value = cpe.getValue();
            propEntry.put(KeyPath.PropertyKeys.valueKey, value);
            // A CPE with an empty value is dropped, so the list can be shorter than the CPE
            // collection, or empty.
            if (value.isEmpty()) {
                continue;
            }
            cpeProperties.add(propEntry);
        }
        return cpeProperties;
    }

    interface Named extends Comparable<Named> {
        String getName();

        String getLabel();

        /**
         * The kind order is the labels from ClassInfo.ClassKind.allLabels(), then field,
         * constructor and method.
         */
        default int compareElements(Named right) {
            List<String> labels = Stream.concat(
                            ClassInfo.ClassKind.allLabels().stream(),
                            Stream.of(MethodInfo.fieldKind, "constructor", ConstructorInfo.methodKind))
                            .toList();
            // A kind missing from the list gets index -1 and so sorts before every known kind.
            // Equal kinds fall through to plain string order of the labels.
            int kindCmp = labels.indexOf(this.getName()) - labels.indexOf(right.getName());
            if (kindCmp != 0) {
                return Integer.compare(labels.indexOf(this.getName()), labels.indexOf(right.getName()));
            }
            return this.getLabel().compareTo(right.getLabel());
        }

        @Override
        default int compareTo(Named o) {
            return compareElements(o);
        }
    }
}
