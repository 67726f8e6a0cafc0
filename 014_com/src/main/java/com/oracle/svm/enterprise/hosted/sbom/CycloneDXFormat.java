/*
 * Renders a Components value as a CycloneDX JSON document. render collects the top-level entries
 * in an EconomicMap and streams them through a JsonWriter object builder. The main component goes
 * under metadata, tools under metadata.tools and the remaining components at top level, and the
 * dependency graph leaves tools out. asMap turns each component into a nested map: it enforces
 * required keys, drops empty ones and nests module and file metadata as sub-components. One
 * timestamp per render feeds both the metadata and the derived serial number.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
final class CycloneDXFormat implements SBOMFormat {
    private static final String bomFormat = "CycloneDX";
    private static final String sbomExtension = ".sbom.json";
    private static final String specVersion = "1.6";
    /**
     * Prefix put before the name-based UUID, so serialNumber takes the URN form "urn:uuid:"
     * followed by the UUID text.
     */
    private static final String uuidNamespace = "urn:uuid:";
    private static final int bomVersion = 1;  // This is the version of the CycloneDX BOM that an instance of the same structure describes.

    /**
     * JSON key names, nested to mirror where each key appears; the Component keys also serve the
     * nested module and file entries.
     */
    static class Fields {
        static final String bomFormat = "bomFormat";
        static final String specVersion = "specVersion";
        static final String version = "version";
        static final String serialNumber = "serialNumber";
        static final String metaData = "metadata";
        static final String components = "components";
        static final String dependencies = "dependencies";

        static class Metadata {
            static final String timestamp = "timestamp";
            static final String tools = "tools";
            static final String component = "component";

            static class Tools {
                static final String components = "components";
            }
        }

        static class Component {
            static final String group = "group";
            static final String name = "name";
            static final String purl = "purl";
            static final String bomRef = "bom-ref";
            static final String supplier = "supplier";
            static final String cpe = "cpe";
            static final String type = "type";
            static final String version = "version";
            static final String hashes = "hashes";
            static final String components = "components";
            static final String properties = "properties";

            static final Set<String> allowedHashAlgorithms = Set.of("SHA-256", "SHA-512");
            /**
             * Keys that addComponentField never omits: a null or empty type or name makes the
             * render fail instead of dropping the key.
             */
            static final Set<String> requiredFields = Set.of(type, name);

            static class Types {
                static final String library = "library";
                static final String data = "data";
            }

            static class Hashes {
                static final String alg = "alg";
                static final String content = "content";
            }
            static class Supplier {
                static final String name = "name";
            }
        }

        static class Properties {
            static final String name = "name";
            static final String value = "value";
        }

        static class Dependency {
            static final String ref = "ref";
            static final String dependsOn = "dependsOn";
        }

        /**
         * Joins key names into a slash-separated path, e.g. combine("metadata", "component") gives
         * "metadata/component".
         */
        static String combine(String... paths) {
            return String.join("/", paths);
        }
    }

    @Override
    public String readableFormat() {
        return bomFormat;
    }

    @Override
    public String getFileExtension() {
        return sbomExtension;
    }

    /**
     * Builds a new document on every call, so two calls on the same input differ in timestamp and
     * serial number. Keys reach the writer in the order they are put, because the writer walks the
     * map's entries in insertion order.
     */
    @Override
    public String render(Components components) throws IOException {
        EconomicMap<String, Object> map = EconomicMap.create();
        map.put(Fields.bomFormat, bomFormat);
        map.put(Fields.specVersion, specVersion);
        // Taken once so that metadata.timestamp and the serial number derived from it always
        // agree.
        String timestamp = computeTimestamp();
        // getAllComponents includes tools and the main component, sorted, so the serial number
        // covers every component in a stable order.
        map.put(Fields.serialNumber, computeUUID(timestamp, components.getAllComponents()));
        map.put(Fields.version, bomVersion);
        map.put(Fields.metaData, getMetadataField(timestamp, components.toolsComponents(), components.mainComponent()));
        // Only the plain components; the Components constructor keeps the main component out of
        // this list, and it appears under metadata instead.
        map.put(Fields.components, asListOfComponentMaps(components.components()));
        // Covers the main and plain components but not the tools.
        map.put(Fields.dependencies, getDependenciesList(components.getImageComponents()));
        var writer = new StringWriter();
        // Resources close in reverse order, so the object builder finishes the JSON object before
        // the writer closes and the text is read below.
        try (var sbomWriter = new JsonWriter(writer); var objectBuilder = sbomWriter.objectBuilder()) {
            MapCursor<String, Object> rootEntries = map.getEntries();
            while (rootEntries.advance()) {
                objectBuilder.append(rootEntries.getKey(), rootEntries.getValue());
            }
        }
        return writer.toString();
    }

    /**
     * Local time with its UTC offset in ISO-8601 form.
     */
    private static String computeTimestamp() {
        OffsetDateTime now = OffsetDateTime.now();
        return now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Concatenates the timestamp with, for each component, its artifact id, group id, version,
     * source, cpe and dependency ids sorted by id, all without separators. nameUUIDFromBytes turns
     * that string into a version 3 (MD5-based) UUID, so identical components with the same
     * timestamp give the same serial number.
     */
    private static String computeUUID(String timestamp, Collection<Component> components) {
        String timestampAndComponentIds = timestamp + components.stream()
                        .map(c -> c.getArtifactId() + c.getGroupId() + c.getVersion() + c.getSource() + c.cpe +
                                        c.dependencies.stream()
                                                        .sorted(Comparator.comparing(Component::getId))
                                                        .map(Component::getId)
                                                        .collect(Collectors.joining()))
                        .collect(Collectors.joining());
        return uuidNamespace + UUID.nameUUIDFromBytes(timestampAndComponentIds.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The timestamp is always present; tools is added only with at least one tool, and component
     * only when a main component exists.
     */
    private static EconomicMap<String, Object> getMetadataField(String timestamp, Collection<Component> toolsComponents, Component mainComponent) {
        EconomicMap<String, Object> metadata = EconomicMap.create();
        metadata.put(Fields.Metadata.timestamp, timestamp);
        if (!toolsComponents.isEmpty()) {
            EconomicMap<String, Object> toolsObject = EconomicMap.create();
            toolsObject.put(Fields.Metadata.Tools.components, asListOfComponentMaps(toolsComponents));
            metadata.put(Fields.Metadata.tools, toolsObject);
        }
        if (mainComponent != null) {
            metadata.put(Fields.Metadata.component, asMap(mainComponent));
        }
        return metadata;
    }

    /**
     * Keeps the incoming order; callers pass the already sorted lists from Components.
     */
    private static List<EconomicMap<String, Object>> asListOfComponentMaps(Collection<Component> components) {
        return components.stream()
                        .<EconomicMap<String, Object>> map(CycloneDXFormat::asMap)
                        .toList();
    }

    /**
     * One entry per component in the given order, even one with no dependencies, which gets an
     * empty dependsOn list. dependsOn holds the dependency ids sorted as strings.
     */
    private static List<EconomicMap<String, Object>> getDependenciesList(Collection<Component> components) {
        List<EconomicMap<String, Object>> dependenciesList = new ArrayList<>();
        for (Component component : components) {
            EconomicMap<String, Object> depMap = EconomicMap.create();
            depMap.put(Fields.Dependency.ref, component.getId());
            List<String> dependsOn = component.dependencies.stream()
                            .map(Component::getId)
                            .sorted()
                            .collect(Collectors.toList());
            depMap.put(Fields.Dependency.dependsOn, dependsOn);
            dependenciesList.add(depMap);
        }
        return dependenciesList;
    }

    /**
     * Keys go in output order: type, bom-ref, supplier, group, name (the artifact id), version,
     * hashes, cpe, purl, then nested components. Each module metadata becomes a nested component,
     * and each of its files a further nested one. Their type and name come from the metadata name
     * and value, so an empty one fails the render with the outer component's id in the message.
     */
    private static EconomicMap<String, Object> asMap(Component component) {
        EconomicMap<String, Object> map = EconomicMap.create();
        addComponentField(map, Fields.Component.type, component.type, component);
        addComponentField(map, Fields.Component.bomRef, component.getId(), component);
        addSupplierFieldIfAvailable(map, component);
        addComponentField(map, Fields.Component.group, component.getGroupId(), component);
        addComponentField(map, Fields.Component.name, component.getArtifactId(), component);
        addComponentField(map, Fields.Component.version, component.getVersion(), component);
        List<EconomicMap<String, String>> hashes = hashes(component);
        if (!hashes.isEmpty()) {
            map.put(Fields.Component.hashes, hashes);
        }
        addComponentField(map, Fields.Component.cpe, component.cpe, component);
        addComponentField(map, Fields.Component.purl, component.purl, component);

        List<EconomicMap<String, Object>> componentsModulesField = new ArrayList<>();
        for (ClassLevelMetadata.ModuleMetadata moduleMetadata : component.getMetadata()) {
            EconomicMap<String, Object> moduleEntry = EconomicMap.create();
            addComponentField(moduleEntry, Fields.Component.type, moduleMetadata.getName(), component);
            addComponentField(moduleEntry, Fields.Component.name, moduleMetadata.getValue(), component);
            List<EconomicMap<String, Object>> filesOfModuleField = new ArrayList<>();

            for (Map.Entry<ClassLevelMetadata.FileMetadata, List<PropertyEntry>> fileEntry : moduleMetadata.getFiles().entrySet()) {
                ClassLevelMetadata.FileMetadata fileMetadata = fileEntry.getKey();
                List<PropertyEntry> fileMetadataEntries = fileEntry.getValue();
                EconomicMap<String, Object> filesEntry = EconomicMap.create();
                addComponentField(filesEntry, Fields.Component.type, fileMetadata.getName(), component);
                addComponentField(filesEntry, Fields.Component.name, fileMetadata.getValue(), component);
                // Written even as an empty list, unlike the optional keys around it.
                filesEntry.put(Fields.Component.properties, propertyEntriesAsEconomicMap(fileMetadataEntries));
                filesOfModuleField.add(filesEntry);
            }

            // A module without files gets no components key rather than an empty array; the
            // component itself is treated the same way below.
            if (!filesOfModuleField.isEmpty()) {
                moduleEntry.put(Fields.Component.components, filesOfModuleField);
            }

            componentsModulesField.add(moduleEntry);
        }
        if (!componentsModulesField.isEmpty()) {
            map.put(Fields.Component.components, componentsModulesField);
        }
        return map;
    }

    /**
     * Left out entirely when the supplier string is empty; otherwise nested as an object with a
     * name key.
     */
    private static void addSupplierFieldIfAvailable(EconomicMap<String, Object> map, Component component) {
        String supplier = component.getSupplier();
        if (supplier.isEmpty()) {
            return;
        }
        EconomicMap<String, Object> supplierField = EconomicMap.create();
        supplierField.put(Fields.Component.Supplier.name, supplier);
        map.put(Fields.Component.supplier, supplierField);
    }

    /**
     * A null or empty string counts as missing. A missing required key (type or name) throws, a
     * missing optional key is skipped, and any other value, including non-strings, is put as is.
     */
    private static void addComponentField(EconomicMap<String, Object> map, String key, Object value, Component component) {
        boolean noValue = value == null || (value instanceof String && ((String) value).isEmpty());
        if (Fields.Component.requiredFields.contains(key) && noValue) {
            throw SBOMException.throwException(String.format("Required field %s was null or empty for component %s", key, component.getId()));
        }
        if (noValue) {
            return;
        }
        map.put(key, value);
    }

    private static List<EconomicMap<String, Object>> propertyEntriesAsEconomicMap(Collection<PropertyEntry> propertyEntries) {
        List<EconomicMap<String, Object>> propertiesField = new ArrayList<>();
        for (PropertyEntry propertyMetadata : propertyEntries) {
            EconomicMap<String, Object> propertyEntry = EconomicMap.create();
            propertyEntry.put(Fields.Properties.name, propertyMetadata.getName());
            propertyEntry.put(Fields.Properties.value, propertyMetadata.getValue());
            propertiesField.add(propertyEntry);
        }
        return propertiesField;
    }

    /**
     * Sorted by algorithm name so the output does not depend on the order getHashes returns, e.g.
     * SHA-256 before SHA-512. An empty result makes asMap omit the hashes key.
     */
    private static List<EconomicMap<String, String>> hashes(Component component) {
        List<EconomicMap<String, String>> hashesList = new ArrayList<>();
        List<ComponentHash> sortedHashes = component.getHashes().stream().sorted(Comparator.comparing(ComponentHash::algorithm)).toList();
        for (ComponentHash componentHash : sortedHashes) {
            EconomicMap<String, String> hashEntry = EconomicMap.create();
            hashEntry.put(Fields.Component.Hashes.alg, componentHash.algorithm());
            hashEntry.put(Fields.Component.Hashes.content, componentHash.hash());
            hashesList.add(hashEntry);
        }
        return hashesList;
    }

    /**
     * compareTo orders first by the name's position in a list made of the class-metadata types
     * followed by field, constructor and method, then by value. A name outside the list has index
     * -1, so it sorts ahead of every listed name. Two unlisted names fall through to the value
     * comparison. The list is rebuilt on each comparison.
     */
    interface PropertyEntry extends Comparable<PropertyEntry> {
        String getName();

        String getValue();

        @Override
        default int compareTo(PropertyEntry other) {

            List<String> order = Stream.concat(ClassLevelMetadata.ClassMetadata.Types.getTypes().stream(), Stream.of("field", "constructor", "method")).toList();
            int thisIndex = order.indexOf(this.getName());
            int otherIndex = order.indexOf(other.getName());

            if (thisIndex != otherIndex) {
                return Integer.compare(thisIndex, otherIndex);
            } else {
                return this.getValue().compareTo(other.getValue());
            }
        }
    }
}
