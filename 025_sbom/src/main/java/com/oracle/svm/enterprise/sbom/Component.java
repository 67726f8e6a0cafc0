package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.util.LogUtils;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Represents a software component (e.g. classes from a JAR dependency).
 * <p>
 * Each component may have:
 * <ul>
 *     <li>{@link ArtifactVersion}s that help disambiguate it in the SBOM</li>
 *     <li>A URI, which may be absent</li>
 *     <li>A CPE (Common Platform Enumeration) identifier</li>
 *     <li>A Package URL (purl) identifier</li>
 *     <li>A CycloneDX type</li>
 *     <li>Sub-entries, see {@link LibraryEntry}</li>
 * </ul>
 * Components are ordered via {@link #compareComponents(Component)}, which compares their bom-refs.
 */
@Platforms(Platform.HOSTED_ONLY.class)
class Component implements Comparable {
    /** The Maven groupId */
    final String group;
    /** The Maven artifactId */
    final String name;
    /** The known versions of this component. */
    final SortedSet<ArtifactVersion> versions;
    /** The CPE identifier. Null if no vendor or product was given. */
    final String cpe;
    /** See {@link #getPurl()}. Empty if no version is available. */
    final String purl;
    /** The CycloneDX component type, {@link #defaultType} unless given explicitly. */
    final String type;
    /** The default CycloneDX type. */
    private static final String defaultType = "library";
    /**
     * Optional lookup for coordinates; stays null until setResolver is called, and resolveProperty
     * then yields empty.
     */
    private PropertyResolver resolver;
    private final URI uri;
    // Sub-entries keyed by their value
    private final Map<String, LibraryEntry> properties = new HashMap<>();
    // For constructing the dependency graph
    Set<Component> dependencies = new HashSet<>();

    /**
     * Values that ArtifactVersion.getFileName() may hold; each of them maps to the maven purl type in
     * buildPurl.
     */
    public static class MetadataTypes {
        static final String pomProperties = "pom.properties";
        static final String manifestFile = "MANIFEST.MF";
        static final String graalvmNativeImage = "graalvm-native-image";
        static final String mavenOrGradleBuild = "maven-or-gradle-build";
    }

    /**
     * The CPE and purl are built from findVersion(), so versions must be assigned before those two
     * calls; an empty set gives an empty purl and, with a vendor and product, an empty CPE.
     */
    Component(String group, String name, SortedSet<ArtifactVersion> versions, String cpeVendor, String cpeProduct, String cpeVersion, URI uri) {
       this.group = group;
       this.name = name;
       this.versions = versions;
       this.cpe = buildCpe(cpeVendor, cpeProduct, cpeVersion);
       this.resolver = null;
       // Set to "" when no version exists, and bomRef then falls back to the CPE or the
       // coordinates.
       this.purl = buildPurl(group, name, findVersion().orElse(null));
       this.uri = uri;
       this.type = defaultType;
    }

    /**
     * A null version gives an empty version set and an empty purl.
     */
    Component(String group, String name, ArtifactVersion version, String cpeVendor, String cpeProduct, String cpeVersion, URI uri) {
        this.group = group;
        this.name = name;
        this.versions = singleVersionSet(version);
        this.cpe = buildCpe(cpeVendor, cpeProduct, cpeVersion);
        this.resolver = null;
        this.purl = buildPurl(group, name, version);
        this.uri = uri;
        this.type = defaultType;
    }

    /**
     * The purl and type are taken as given and never built, so a null or empty purl makes bomRef
     * fall back to the CPE or the coordinates.
     */
    Component(String group, String name, ArtifactVersion version, String cpeVendor, String cpeProduct, String cpeVersion, URI uri, String purl, String type) {
        this.group = group;
        this.name = name;
        this.versions = singleVersionSet(version);
        this.cpe = buildCpe(cpeVendor, cpeProduct, cpeVersion);
        this.resolver = null;
        this.purl = purl;
        this.uri = uri;
        this.type = type;
    }

    Component(String group, String name, SortedSet<ArtifactVersion> versions, URI uri) {
        this(group, name, versions, null, null, null, uri);
    }

    Component(String group, String name, ArtifactVersion version, URI uri) {
        this(group, name, version, null, null, null, uri);
    }

    Component(Coordinates coordinates, ArtifactVersion version, URI uri) {
        this(coordinates.getGroup(), coordinates.getArtifact(), version, uri);
    }

    Component(Coordinates coordinates, SortedSet<ArtifactVersion> versions, URI uri) {
        this(coordinates.getGroup(), coordinates.getArtifact(), versions, uri);
    }

    /**
     * Returns a unique string that identifies this component in the SBOM.
     * Dependencies are resolved by tracking unique references.
     * <p>
     * If a Package URL identifier is available, that is the value; otherwise the CPE
     * identifier, if available. Else, if both the group and artifact identifier are available,
     * it is in the form {@code groupId:artifactId}, or just {@code artifactId} when the group
     * is empty. If present, the version is appended to this prefix.
     * @return a String representing a unique bom-ref
     */
    public String bomRef() {
        // Order of precedence: purl, then CPE, then group:name[:version]. For example group
        // "org.acme", name "util" and version "1.2" with no purl or CPE give "org.acme:util:1.2".
        if (purl != null && !purl.isEmpty()) {
            return purl;
        } else if (cpe != null && !cpe.isEmpty()) {
            return cpe;
        } else {
            // Throws if group is null; an empty group leaves just the name.
            String prefix = group.isEmpty() ? name : group + ":" + name;
            return findVersion()
                    .map(version -> prefix + ":" + version.getVersion()).orElse(prefix);
        }
    }

    public String getPurl() {
        return purl;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public SortedSet<ArtifactVersion> getVersions() {
        return versions;
    }

    private static SortedSet<ArtifactVersion> singleVersionSet(ArtifactVersion version) {
        // Ordered by compareTo, so versions that compare equal collapse into one entry.
        SortedSet<ArtifactVersion> versions = new TreeSet<>(ArtifactVersion::compareTo);
        if (version != null) {
            versions.add(version);
        }
        return versions;
    }

    /** Builds the Package URL (purl) identifier, or an empty string without a version. */
    private String buildPurl(String group, String name, ArtifactVersion version) {
        if (version == null) {
            return "";
        }
        try {
            String purlType;
            // Every known metadata type maps to "maven"; an unknown type also gets "maven", but a
            // warning is logged.
            switch (version.getFileName()) {
                case MetadataTypes.graalvmNativeImage,
                     MetadataTypes.pomProperties,
                     MetadataTypes.manifestFile,
                     MetadataTypes.mavenOrGradleBuild:
                    purlType = "maven";
                    break;
                default:
                    purlType = "maven";
                    // Formatting this calls toString, which reads the purl field, still null while
                    // the constructor runs.
                    LogUtils.warning(String.format("Unrecognized SBOM version type %s for %s. Defaulting to %s",
                            version.getFileName(), this, purlType));
                    break;
            }
            String versionString = version.getVersion();
            return new PackageURL(purlType, group, name, versionString, null, null).canonicalize();
        } catch (MalformedPackageURLException ex) {
            throw SbomErrors.fromMessage(String.format("An unexpected error occurred during SBOM generation when " +
                    "attempting to create the purl identifier for %s. Exception: %s", this, ex));
        }
    }

    /** Builds a CPE 2.3 identifier from the given vendor, product and the component version. */
    private String buildCpe(String vendor, String product, String versionOverride) {
        // Null is kept apart from "": null means no vendor or product was given, while "" means
        // there is no version to put in the CPE.
        if (vendor == null || product == null) {
            // Without a vendor and product no CPE can be built
            return null;
        }
        Optional<ArtifactVersion> maybeVersion = findVersion();
        if (maybeVersion.isEmpty()) {
            return "";
        }
        // The override, if given, replaces the detected version. Vendor "acme", product "util",
        // version "1.2" and no override give "cpe:2.3:a:acme:util:1.2:*:*:*:*:*:*:*".
        String version = versionOverride == null ? maybeVersion.get().getVersion() : versionOverride;
        return "cpe:2.3:a:" + vendor + ":" + product + ":" + version + ":*:*:*:*:*:*:*";
    }

    /**
     * @return the first version of this component, or a later one taken from pom.properties, if any exist
     */
    public Optional<ArtifactVersion> findVersion() {
        // The first element in sort order wins unless a later element came from pom.properties, in
        // which case the first such later element is returned. The first element is never
        // replaced, even if it is itself from pom.properties.
        Optional<ArtifactVersion> selected = Optional.empty();
        for (ArtifactVersion v : versions) {
            if (selected.isEmpty()) {
                selected = Optional.of(v);
            } else if (v.getFileName().equals(MetadataTypes.pomProperties)) {
                // Pick the pom.properties version over the other methods
                return Optional.of(v);
            }
        }
        return selected;
    }

    @Override
    public boolean equals(Object rhsObj) {
        if (rhsObj == null) {
            return false;
        } else if (rhsObj == this) {
            return true;
        } else if (!(rhsObj instanceof Component rhs)) {
            return false;
        } else {
            /* Two components with the same group and name could have different versions,
             * so the versions are compared as well. If a cpe is set, it must match too. */
            boolean equal = this.group.equals(rhs.group) && this.name.equals(rhs.name) && this.versions.equals(rhs.versions);
            // The CPE is only compared when this side has one, so a.equals(b) and b.equals(a) can
            // differ when only one of them has a CPE.
            if (this.cpe != null) {
                return equal && this.cpe.equals(rhs.cpe);
            }
            return equal;
        }
    }

    @Override
    public int hashCode() {
        // XOR of the parts; it stays consistent with equals because every field equals compares is
        // also hashed.
        int hashcode = group.hashCode() ^ name.hashCode() ^ versions.hashCode();
        if (cpe != null) {
            hashcode ^= cpe.hashCode();
        }
        return hashcode;
    }

    /**
     * Orders by bomRef, so two components with the same bomRef compare as 0 even when equals is
     * false.
     */
    public int compareComponents(Component other) {
        if (other == null) {
            return 1;
        }
        return bomRef().compareTo(other.bomRef());
    }

    public void setResolver(PropertyResolver propertyResolver) {
        this.resolver = propertyResolver;
    }

    public Optional<String> resolveProperty(String property) {
        if (resolver == null) {
            return Optional.empty();
        }
        return resolver.resolve(property);
    }

    /**
     * @return a collection of all the sub-entries of this component.
     */
    public Collection<LibraryEntry> getProperties() {
        return properties.values();
    }

    /**
     * A null entry is ignored. Entries with the same getValue() are merged into the first one
     * stored, and the later object itself is not kept.
     */
    public void addSubComponent(LibraryEntry subComponent) {
        if (subComponent == null) {
            return;
        }
        String key = subComponent.getValue();
        if (properties.containsKey(key)) {
            LibraryEntry entry = properties.get(key);
            entry.merge(subComponent);
        } else {
            properties.put(key, subComponent);
        }
    }

    public Optional<URI> getUri() {
        return Optional.ofNullable(uri);
    }

    /**
     * Self-dependencies are dropped, judged by equals rather than by identity.
     */
    public void addDependencies(Collection<Component> newDependencies) {
        Set<Component> filtered = newDependencies.stream()
                .filter(c -> !c.equals(this))
                .collect(Collectors.toSet());
        dependencies.addAll(filtered);
    }

    public void removeDependency(Component component) {
        dependencies.remove(component);
    }

    /**
     * The given set is stored as it is, so later add and remove calls change the caller's set.
     */
    public void setDependencies(Set<Component> dependencies) {
        this.dependencies = dependencies;
    }

    @Override
    public String toString() {
        return bomRef();
    }

    @Override
    public int compareTo(Object o) {
        return compareComponents((Component) o);
    }

    /**
     * Orders by group, then name, then the number of versions, then the first differing pairwise
     * version comparison, then CPE with null first.
     */
    static class ComponentComparator implements Comparator {
        public int compareComponents(Component c1, Component c2) {
            int groupComparison = c1.group.compareTo(c2.group);
            if (groupComparison != 0) {
                return groupComparison;
            } else {
                int nameComparison = c1.name.compareTo(c2.name);
                if (nameComparison != 0) {
                    return nameComparison;
                } else {
                    // If the sizes are different, this is a definite non-match
                    if (c1.versions.size() < c2.versions.size()) {
                        return -1;
                    }
                    if (c1.versions.size() > c2.versions.size()) {
                        return 1;
                    }
                    // Compare all of the versions
                    Iterator<ArtifactVersion> iter1 = c1.versions.iterator();
                    Iterator<ArtifactVersion> iter2 = c2.versions.iterator();
                    // The first pair of versions that differs decides the order.
                    int versionComparison = 0;
                    // The version counts are equal at this point, so iter2 has an element for
                    // every iter1 element.
                    while (iter1.hasNext()) {
                        ArtifactVersion v1 = iter1.next();
                        ArtifactVersion v2 = iter2.next();
                        versionComparison = v1.compareTo(v2);
                        if (versionComparison != 0) {
                            break;
                        }
                    }
                    if (versionComparison != 0) {
                        return versionComparison;
                    }
                    // CPEs might not be available so a non-null match is required
                    if (c1.cpe != null && c2.cpe != null) {
                        return c1.cpe.compareTo(c2.cpe);
                    } else if (c1.cpe == null && c2.cpe == null) {
                        return 0;
                    } else if (c1.cpe == null && c2.cpe != null) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareComponents((Component) o1, (Component) o2);
        }
    }
}
