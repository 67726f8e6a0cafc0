/*
 * Models one software component for the SBOM: a group and name, the sorted set of artifact
 * versions found for it, and an optional CPE string built at construction. When a vendor and
 * product are given, the CPE takes its version from the primary artifact. That is a later artifact
 * whose file name is pom.properties if there is one, otherwise the first artifact in set order.
 * equals, hashCode and ComponentComparator all look at group, name, artifacts and cpe, so the
 * generator can sort components into a stable order.
 */
package com.oracle.svm.enterprise.sbom;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SbomComponent {

    public static class ArtifactFileNames {
        /**
         * Name of the pom.properties file of an artifact.
         */
        static final String POM_PROPERTIES_FILE = "pom.properties";

        /**
         * Name of the JAR manifest file of an artifact.
         */
        static final String MANIFEST_FILE = "MANIFEST.MF";

        /**
         * Artifact for the native-image tool.
         */
        static final String NATIVE_IMAGE_ARTIFACT = "graalvm-native-image";
    }

    final String group;
    final String name;
    /**
     * Ordered by ArtifactVersion.compareTo when the single-artifact constructor builds it; the set
     * passed to the other constructor is stored as given.
     */
    final SortedSet<ArtifactVersion> artifacts;
    /**
     * Null when no CPE vendor or product was supplied.
     */
    final String cpe;

    SbomComponent(String group, String name, SortedSet<ArtifactVersion> artifacts, String cpeVendor, String cpeProduct, String cpeTargetSw) {
        this.group = group;
        this.name = name;
        this.artifacts = artifacts;
        // buildCpe reads artifacts through getPrimaryArtifact, so this.artifacts must be assigned
        // before this line.
        this.cpe = buildCpe(cpeVendor, cpeProduct, cpeTargetSw);
    }

    SbomComponent(String group, String name, ArtifactVersion artifact, String cpeVendor, String cpeProduct, String cpeTargetSw) {
        this.group = group;
        this.name = name;
        SortedSet<ArtifactVersion> artifacts = new TreeSet<>(ArtifactVersion::compareTo);
        artifacts.add(artifact);
        this.artifacts = artifacts;
        this.cpe = buildCpe(cpeVendor, cpeProduct, cpeTargetSw);
    }

    SbomComponent(String group, String name, SortedSet<ArtifactVersion> artifacts) {
        // Passing a null vendor and product leaves cpe null.
        this(group, name, artifacts, null, null, null);
    }

    SbomComponent(String group, String name, ArtifactVersion artifact) {
        this(group, name, artifact, null, null, null);
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public SortedSet<ArtifactVersion> getArtifacts() {
        return artifacts;
    }

    public String getCpe() {
        return cpe;
    }

    private String buildCpe(String cpeVendor, String cpeProduct, String cpeTargetSw) {
        // Vendor and product are both required; a target software value alone does not produce a
        // CPE.
        if (cpeVendor == null || cpeProduct == null) {
            return null;
        }

        // Needs at least one artifact: with an empty set, getPrimaryArtifact returns null and this
        // dereference fails.
        ArtifactVersion primaryArtifact = getPrimaryArtifact();
        String cpeVersion = primaryArtifact.getVersion();
        String targetSw = cpeTargetSw == null ? "*" : cpeTargetSw;
        // Example: vendor foo, product bar, version 1.2 and no target software give
        // cpe:2.3:a:foo:bar:1.2:*:*:*:*:*:*:*.
        return "cpe:2.3:a:" + cpeVendor + ":" + cpeProduct + ":" + cpeVersion + ":*:*:*:*:" + targetSw + ":*:*";
    }

    /**
     * Walks the set in order, remembers the first element, and returns the first later element
     * whose file name is pom.properties. If the set iterates as a manifest entry then a
     * pom.properties entry, the second is returned; if it iterates as pom.properties then
     * manifest, or holds one element, the first is returned. Returns null for an empty set.
     */
    public ArtifactVersion getPrimaryArtifact() {
        ArtifactVersion first = null;
        for (ArtifactVersion av : artifacts) {
            if (first == null) {
                first = av;
            } else {
                if (av.getFileName().equals(ArtifactFileNames.POM_PROPERTIES_FILE)) {
                    return av;
                }
            }
        }
        return first;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SbomComponent)) {
            return false;
        }

        SbomComponent other = (SbomComponent) obj;
        // cpe takes part only when this component has one.
        boolean result = this.group.equals(other.group) && this.name.equals(other.name) && this.artifacts.equals(other.artifacts);
        if (this.cpe != null) {
            return result && this.cpe.equals(other.cpe);
        } else {
            return result;
        }

    }

    @Override
    public int hashCode() {
        // XOR combines the field hashes, and cpe is mixed in only when present.
        int result = this.group.hashCode() ^ this.name.hashCode() ^ this.artifacts.hashCode();
        if (this.cpe != null) {
            return result ^ this.cpe.hashCode();
        } else {
            return result;
        }
    }

    /**
     * Raw Comparator whose compare casts both arguments to SbomComponent. It orders by group, then
     * name, then fewer artifacts first, then the first differing artifact pair, then cpe, with a
     * missing cpe sorting before a present one.
     */
    public static class ComponentComparator implements Comparator {
        public int compareComponents(SbomComponent com1, SbomComponent com2) {
            int result;
            result = com1.group.compareTo(com2.group);
            if (result != 0) {
                return result;
            }

            result = com1.name.compareTo(com2.name);
            if (result != 0) {
                return result;
            }

            // Example: two components with equal group and name, holding one and two artifacts,
            // put the single-artifact one first. Once the sizes are equal, i2 has an element
            // whenever i1 does in the loop below.
            if (com1.artifacts.size() < com2.artifacts.size()) {
                return -1;
            }
            if (com1.artifacts.size() > com2.artifacts.size()) {
                return 1;
            }

            Iterator<ArtifactVersion> i1 = com1.artifacts.iterator();
            Iterator<ArtifactVersion> i2 = com2.artifacts.iterator();
            while (i1.hasNext()) {
                ArtifactVersion artifact1 = i1.next();
                ArtifactVersion artifact2 = i2.next();
                // The first pair of artifacts that differs decides the order.
                result = artifact1.compareTo(artifact2);
                if (result != 0) {
                    break;
                }
            }
            if (result != 0) {
                return result;
            }

            // Reached only when every artifact pair compared equal.
            if (com1.cpe != null && com2.cpe != null) {
                return com1.cpe.compareTo(com2.cpe);
            } else if (com1.cpe == null && com2.cpe == null) {
                return 0;
            } else if (com1.cpe == null && com2.cpe != null) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareComponents((SbomComponent) o1, (SbomComponent) o2);
        }
    }
}
