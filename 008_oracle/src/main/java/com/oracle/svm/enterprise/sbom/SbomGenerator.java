/*
 * Turns a collection of SbomComponent objects into a CycloneDX 1.4 JSON string. serialize writes
 * the header fields, then the components, then a serial number. Each component is printed by
 * ComponentPrinter with its group, name, primary-artifact version and a properties array of CPE
 * strings. Those CPEs are the component's own cpe when set; otherwise collectCpeCandidates builds
 * vendor, product and version candidates from the group, name and artifact versions and emits
 * every combination. The serial number is a name-based UUID over the sorted component
 * descriptions, so the same components give the same serial number.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.core.util.json.JsonPrinter;
import com.oracle.svm.core.util.json.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Builds a CycloneDX Software Bill of Materials.
 */
public class SbomGenerator implements SbomFormat {

    private static final String BOM_FORMAT = "CycloneDX";
    private static final String SPEC_VERSION = "1.4";
    private static final String URN_UUID_PREFIX = "urn:uuid:";
    private static final int BOM_VERSION = 1;
    private static final String COMPONENT_TYPE = "library";

    /**
     * CPE_PREFIX, then vendor, product and version, then CPE_TAIL, form a full CPE 2.3 string
     * whose seven remaining fields are *.
     */
    private static final String CPE_PREFIX = "cpe:2.3:a:";
    private static final String CPE_TAIL = ":*:*:*:*:*:*:*";

    /**
     * Each candidate name is split at each of these characters separately, never at a mix of them.
     */
    private static final Set<Character> CPE_SEPARATORS = Set.of('.', '-', '_');

    private static final String SBOM_FILE_EXTENSION = ".sbom.json";

    /**
     * Adds to result the pieces of artifact between occurrences of separator, scanning from the
     * end; excludeLastPart drops the leftmost piece, which is reached last. Example: a.b.c with
     * '.' adds c, b and a, or only c and b when excluding. With no separator present, only the
     * whole string is added, or nothing when excluding. Adjacent or trailing separators add an
     * empty string.
     */
    private static void addNameParts(Set<String> result, String artifact, char separator, boolean excludeLastPart) {
        int n = artifact.length();
        if (n == 0) {
            return;
        }
        for (int end = n;;) {
            // end shrinks to the separator just found, so each search starts before it; at end 0,
            // lastIndexOf returns -1 and the loop ends.
            int i = artifact.lastIndexOf(separator, end - 1);
            if (i < 0) {
                if (!excludeLastPart) {
                    result.add(artifact.substring(0, end));
                }
                break;
            }
            result.add(artifact.substring(i + 1, end));
            end = i;
        }
    }

    public static Collection<CpeEntry> collectCpeCandidates(SbomComponent component) {
        String group = component.group;
        String name = component.name;
        Set<String> vendors = new HashSet<>();
        Set<String> products = new HashSet<>();
        Set<String> versions = new HashSet<>();

        /* From the artifact group, every part except the first one is a vendor candidate. */
        boolean includeLastPart = true;
        // Example: group org.example.lib gives the vendors example and lib from '.', and nothing
        // from '-' or '_', because without that separator the only piece is the excluded leftmost
        // one.
        for (char separator : CPE_SEPARATORS) {
            addNameParts(vendors, group, separator, includeLastPart);
        }

        boolean includeLastPartDueToArtifactMatchedVendor = false;
        for (char separator : CPE_SEPARATORS) {
            // With false passed, every piece of the name becomes a vendor candidate too, including
            // the whole name when it has no such separator.
            addNameParts(vendors, name, separator, includeLastPartDueToArtifactMatchedVendor);
        }

        /* The product is assumed to be either the full name or one of its parts. */
        boolean skipLastPartDueToArtifactMatchedVendor = false;
        for (char separator : CPE_SEPARATORS) {
            // Products receive exactly the same name pieces as the vendor step above.
            addNameParts(products, name, separator, skipLastPartDueToArtifactMatchedVendor);
        }

        // Versions come from every artifact, not only the primary one, so a component with two
        // versions yields candidates for both.
        for (ArtifactVersion av : component.artifacts) {
            versions.add(av.getVersion());
        }

        vendors.add(name);
        products.add(name);
        // Adds an underscore variant, e.g. my-lib also becomes the product my_lib.
        products.add(name.replace('-', '_'));

        Collection<CpeEntry> cpes = new ArrayList<>();
        Set<String> collectedProducts = new HashSet<>();
        // Every vendor, product and version combination is emitted, and because all three are
        // sets, no combination repeats. Example: 2 vendors, 3 products and 1 version give 6
        // entries.
        for (String vendor : vendors) {
            for (String product : products) {
                processVersions: for (String version : versions) {
                    if (collectedProducts.contains(vendor + product)) {
                        continue processVersions;
                    }

                    String cpe = CPE_PREFIX + vendor + ":" + product + ":" +
                            version + CPE_TAIL;
                    cpes.add(new CpeEntry(cpe));
                }
            }
        }

        return cpes;
    }

    private static Collection<CpeEntry> collectCpes(SbomComponent component) {
        // An explicit CPE replaces all guessed candidates and gives exactly one property.
        if (component.cpe != null) {
            return List.of(new CpeEntry(component.cpe));
        } else {
            return collectCpeCandidates(component);
        }
    }

    /**
     * Builds a String with CycloneDX-compliant JSON data.
     *
     * @param components The set of components to include in the BOM.
     * @return BOM content.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String serialize(Collection<SbomComponent> components) {
        StringWriter out = new StringWriter();
        List<String> names = new ArrayList<>();

        try (JsonWriter jsonWriter = new JsonWriter(out)) {
            jsonWriter.appendObjectStart();

            jsonWriter.appendKeyValue("bomFormat", BOM_FORMAT).appendSeparator();
            jsonWriter.appendKeyValue("specVersion", SPEC_VERSION).appendSeparator();
            jsonWriter.appendKeyValue("version", BOM_VERSION).appendSeparator();

            // Start array of components
            jsonWriter.quote("components").appendFieldSeparator();
            // ComponentComparator is supplied as the ordering for the components array, and
            // ComponentPrinter writes each element.
            JsonPrinter.printCollection(jsonWriter, components, new SbomComponent.ComponentComparator(), (JsonPrinter<SbomComponent>) new ComponentPrinter());
            jsonWriter.appendSeparator();

            // Make the serial number deterministic:
            // 1. get all the names.
            for (SbomComponent component : components) {
                String name = component.name;
                String group = component.group;
                StringBuilder sb = new StringBuilder();
                for (ArtifactVersion artifact : component.artifacts) {
                    sb.append(artifact.toString());
                }
                // Each key joins the name, the group, every artifact's toString and the cpe; a
                // missing cpe contributes the text null.
                names.add(name + group + sb.toString() + component.cpe);
            }
            // 2. sort them
            Collections.sort(names);
            // 3. create a string with everything:
            StringBuilder deterministic = new StringBuilder();
            for (String name : names) {
                deterministic.append(name);
            }
            // nameUUIDFromBytes derives a version 3 UUID from the bytes, so identical component
            // sets produce the same serial number on every run.
            UUID serialNumber = UUID.nameUUIDFromBytes(deterministic.toString().getBytes());
            jsonWriter.appendKeyValue("serialNumber", URN_UUID_PREFIX + serialNumber);

            jsonWriter.appendObjectEnd();
            jsonWriter.flush();
        } catch (IOException e) {
            // The JsonWriter writes into a StringWriter here, so an IOException is unexpected and
            // becomes a fatal error.
            throw VMError.shouldNotReachHere("An I/O error occurred while embedding the SBOM. " + "Please try again. If this persists, please report the issue: " + e);
        }
        return out.toString();
    }

    @Override
    public String getFileSuffix() {
        return SBOM_FILE_EXTENSION;
    }

    public static class ComponentPrinter implements JsonPrinter<SbomComponent> {
        public void printComponent(SbomComponent component, JsonWriter out) throws IOException {
            String group = component.group;
            String name = component.name;
            // Only the primary artifact's version is shown here; other artifact versions can
            // appear only in guessed CPEs.
            ArtifactVersion primaryArtifact = component.getPrimaryArtifact();
            String version = primaryArtifact.getVersion();
            out.appendObjectStart();

            out.appendKeyValue("type", COMPONENT_TYPE).appendSeparator();
            out.appendKeyValue("group", group).appendSeparator();
            out.appendKeyValue("name", name).appendSeparator();
            out.appendKeyValue("version", version).appendSeparator();

            // Start array of cpes
            out.quote("properties").appendFieldSeparator();
            // CPE entries are ordered by CpeEntry.compareTo.
            JsonPrinter.printCollection(out, collectCpes(component), CpeEntry::compareTo, new CpePropertyPrinter());

            out.appendObjectEnd();
        }

        @Override
        public void print(SbomComponent o, JsonWriter out) throws IOException {
            printComponent(o, out);
        }
    }

    private static class CpePropertyPrinter implements JsonPrinter<CpeEntry> {
        public void printCpe(CpeEntry cpe, JsonWriter out) throws IOException {
            out.appendObjectStart();
            // Each CPE becomes a name/value property object under the fixed name shown.
            out.appendKeyValue("name", "syft:cpe23").appendSeparator();
            out.appendKeyValue("value", cpe.getValue());
            out.appendObjectEnd();
        }

        @Override
        public void print(CpeEntry o, JsonWriter out) throws IOException {
            printCpe(o, out);
        }
    }
}
