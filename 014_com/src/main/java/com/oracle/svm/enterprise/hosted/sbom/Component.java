/*
 * Represents one component of a Native Image SBOM, built from Maven-style group, artifact and
 * version (GAV) coordinates, and derives its PURL, CPE, supplier and identifier once in the full
 * constructor, which every other constructor chains into. Equality and hashing use the PURL when
 * it is non-empty and otherwise the three GAV fields. compareTo orders by identifier, while
 * ComponentComparator orders by GAV fields and then CPE. Hashes, module metadata, dependencies and
 * the shading reverter are mutable and filled in after construction.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.util.UserError;
import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.oracle.svm.shared.util.LogUtils;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * A component of a CycloneDX Software Bill of Materials (SBOM) for a Native Image. The CycloneDX
 * SBOM format is described
 * <a href="https://cyclonedx.org/specification/overview/">here</a>.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class Component implements Comparable<Component> {
    /**
     * Never null but may be empty; empty parts are skipped when the identifier and the PURL id
     * string are built.
     */
    final String groupId;
    final String artifactId;

    /**
     * The component's version. It may be an empty string, in which case no PURL and no CPE are
     * created.
     */
    final String version;
    final Source source;
    /**
     * Empty when vendor, product or version is missing, as decided in buildCpe.
     */
    final String cpe;
    /**
     * Canonical PURL, or empty when the version is empty or the PURL cannot be built; an empty
     * PURL makes equals and hashCode fall back to the GAV fields.
     */
    final String purl;
    final String type;
    /**
     * "Oracle" for group ids that InternalComponents recognises, otherwise empty.
     */
    private final String supplier;
    private final String identifier;
    private static final String defaultType = "library";
    /**
     * Stays null until setShadingService is called, which is why it is not final.
     */
    private ShadingReverter shadingReverter;
    private final URI uri;
    /**
     * Keyed by ModuleMetadata.getValue(), so addMetadata merges entries that share a value instead
     * of storing duplicates.
     */
    private final Map<String, ClassLevelMetadata.ModuleMetadata> moduleMetadata = new HashMap<>();
    private final Set<ComponentHash> hashes = new HashSet<>();
    private static final String ORACLE_SUPPLIER_NAME = "Oracle";

    /**
     * The component's dependencies. For example, a jar needs the listed dependencies to run
     * successfully. The {@link Set} should not contain the component itself.
     */
    Set<Component> dependencies = new HashSet<>();

    /**
     * Every constant currently maps to the "maven" PURL type in getPurl.
     */
    public enum Source {
        POM_PROPERTIES,
        JAR_MANIFEST,
        /*
         * The artifact file has no pom.properties or MANIFEST.MF file present, so the GAV is
         * derived from the names of the parent directories.
         */
        JAR_PATH_AND_PACKAGE_NAME,
        NATIVE_IMAGE,
        MAVEN_PLUGIN
    }

    /**
     * The PURL is computed here because the full constructor takes it as an argument; the type
     * defaults to "library".
     */
    Component(String groupId, String artifactId, String version, Source source, String vendor, String product, String softwareEdition, URI uri) {
        this(groupId, artifactId, version, source, vendor, product, softwareEdition, uri, getPurl(groupId, artifactId, version, source, uri), defaultType);
    }

    Component(String groupId, String artifactId, String version, Source source, URI uri) {
        // With no vendor or product, buildCpe yields an empty CPE.
        this(groupId, artifactId, version, source, null, null, null, uri);
    }

    Component(Coordinate coordinate, String version, Source source, URI uri) {
        this(coordinate.groupId(), coordinate.artifactId(), version, source, uri);
    }

    /**
     * The asserts only run with assertions enabled, while requireNonNull always throws
     * NullPointerException on a null argument.
     */
    Component(String groupId, String artifactId, String version, Source source, String vendor, String product, String softwareEdition, URI uri, String purl, String type) {
        assertRequiredCycloneDXFieldExists(artifactId, "artifactId");
        assertRequiredCycloneDXFieldExists(type, "type");

        this.groupId = Objects.requireNonNull(groupId);
        this.artifactId = Objects.requireNonNull(artifactId);
        this.version = Objects.requireNonNull(version);
        this.source = Objects.requireNonNull(source);
        // buildCpe reads this.version, so the version field must be assigned before this line.
        this.cpe = buildCpe(vendor, product, softwareEdition);
        this.shadingReverter = null;
        this.purl = Objects.requireNonNull(purl);
        this.uri = uri;
        this.type = Objects.requireNonNull(type);

        this.supplier = InternalComponents.isOracleComponent(this.groupId) ? ORACLE_SUPPLIER_NAME : "";
        this.identifier = computeIdentifier(this.groupId, this.artifactId, this.version);
    }

    /**
     * Example: "org.example", "lib", "1.0" for a non-Oracle group gives "org.example:lib:1.0", and
     * an empty group and version give just "lib"; Oracle groups get an "Oracle:" prefix.
     */
    private static String computeIdentifier(String groupId, String artifactId, String version) {
        assert groupId != null && artifactId != null && version != null;
        StringJoiner joiner = new StringJoiner(":");

        String oraclePrefix = InternalComponents.isOracleComponent(groupId) ? ORACLE_SUPPLIER_NAME : "";
        for (var s : new String[]{oraclePrefix, groupId, artifactId, version}) {
            if (!s.isEmpty()) {
                joiner.add(s);
            }
        }
        return joiner.toString();
    }

    private static void assertRequiredCycloneDXFieldExists(String fieldValue, String fieldName) {
        assert fieldValue != null && !fieldValue.isEmpty() :
                "Field '%s' must be specified. This is required by the CycloneDX specification.".formatted(fieldName);
    }

    public String getId() {
        return identifier;
    }

    /**
     * Unlike computeIdentifier, this adds no supplier prefix; getPurl uses it only to label
     * warnings and errors.
     */
    private static String idFromGAVCoordinate(String groupId, String artifactId, String version) {
        String baseId = groupId.isEmpty() ? artifactId : groupId + ":" + artifactId;
        return version.isEmpty() ? baseId : baseId + ":" + version;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public Source getSource() {
        return source;
    }

    private static String getPurl(String groupId, String artifactId, String version, Source source, URI uri) {
        if (version.isEmpty()) {
            return "";
        }
        String id = idFromGAVCoordinate(groupId, artifactId, version);
        try {
            String type;
            switch (source) {
                case POM_PROPERTIES:
                case JAR_MANIFEST:
                case JAR_PATH_AND_PACKAGE_NAME:
                case NATIVE_IMAGE:
                case MAVEN_PLUGIN:
                    type = "maven";
                    break;
                default:
                    /* We should never end up with this branch. */
                    type = "maven";
                    LogUtils.warning(String.format("Unrecognized SBOM version type %s for %s. Defaulting to %s", source, id, type));
                    break;
            }
            // Qualifiers and subpath are left null, so the PURL carries only type, namespace, name
            // and version.
            PackageURL packageURL = new PackageURL(type, groupId, artifactId, version, null, null);
            return packageURL.canonicalize();
        } catch (MalformedPackageURLException e) {
            // With strict SBOM the build aborts; otherwise an empty PURL is returned and the
            // component is compared by its GAV fields.
            if (SBOMOptions.isStrictEnabled()) {
                throw UserError.abort(String.format("The SBOM feature could not create a PURL identifier for component '%s' derived from '%s'. PURL identifiers must be valid (ECMA-427 compliant) when strict SBOM is enabled. Exception: %s", id, uri, e));
            }
            return "";
        }
    }

    /**
     * Example: vendor "acme", product "lib", version "1.0" and a null edition give
     * "cpe:2.3:a:acme:lib:1.0:*:*:*:*:*:*:*".
     */
    private String buildCpe(String vendor, String product, String softwareEdition) {

        if (vendor == null || product == null || version.isEmpty()) {
            return "";
        }
        String softwareEditionCpe = softwareEdition == null ? "*" : softwareEdition;
        return "cpe:2.3:a:" + vendor + ":" + product + ":" + version + ":*:*:*:" + softwareEditionCpe + ":*:*:*";
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (other instanceof Component) {
            Component otherComponent = (Component) other;
            // The PURL branch is chosen by this object's PURL, so a component with a PURL never
            // equals one without, even with identical GAV fields.
            if (!purl.isEmpty()) {
                return purl.equals(otherComponent.purl);
            }
            return groupId.equals(otherComponent.groupId) &&
                    artifactId.equals(otherComponent.artifactId) &&
                    version.equals(otherComponent.version);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mirrors the branch in equals, so components that are equal share a hash code.
        if (!purl.isEmpty()) {
            return purl.hashCode();
        }
        return Objects.hash(groupId, artifactId, version);
    }

    @Override
    public int compareTo(Component other) {
        if (other == null) {
            return 1;
        }
        return getId().compareTo(other.getId());
    }

    /**
     * Sets a reference to the service producing reverse-shade names.
     */
    void setShadingService(ShadingReverter shadingReverter) {
        this.shadingReverter = shadingReverter;
    }

    /**
     * Reverts the shading of the given package name. Returns null when no shading service is set.
     */
    String revertShading(String packageName) {
        return shadingReverter == null ? null : shadingReverter.revertShading(packageName);
    }

    void addHashes(Set<ComponentHash> hashesToAdd) {
        hashes.addAll(hashesToAdd);
    }

    Set<ComponentHash> getHashes() {
        // Returns the live set, so changes made by callers affect this component.
        return hashes;
    }

    public boolean hasMissingHashes() {
        // The unresolved-metadata placeholder component is exempt, since it is never expected to
        // carry hashes.
        return hashes.isEmpty() && !this.equals(InternalComponents.singleton().unresolvedMetadataComponent);
    }

    Collection<ClassLevelMetadata.ModuleMetadata> getMetadata() {
        return moduleMetadata.values();
    }

    void addMetadata(ClassLevelMetadata.ModuleMetadata additionalMetadata) {
        // A null argument is ignored, so callers may pass optional metadata directly.
        if (additionalMetadata == null) {
            return;
        }
        String id = additionalMetadata.getValue();
        if (moduleMetadata.containsKey(id)) {
            // The metadata already stored is kept and absorbs the new entry, so the first object
            // with a given value stays the map's entry.
            moduleMetadata.get(id).addModuleMetadata(additionalMetadata);
        } else {
            moduleMetadata.put(id, additionalMetadata);
        }
    }

    public Optional<URI> getUri() {
        return Optional.ofNullable(uri);
    }

    public void addDependencies(Collection<Component> additionalDependencies) {
        // Removing this after adding keeps the rule that a component is not its own dependency;
        // removal goes through equals, so any other instance with the same PURL is dropped as
        // well.
        dependencies.addAll(additionalDependencies);
        dependencies.remove(this);
    }

    public Collection<Component> getDependencies() {
        // Returns the live set, not a copy.
        return dependencies;
    }

    public void setDependencies(Set<Component> dependenciesToSet) {
        // The given set is stored as is, without the self-removal that addDependencies applies, so
        // later addDependencies calls modify the caller's set.
        this.dependencies = dependenciesToSet;
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * Unlike compareTo, this orders by raw group, artifact and version, ignoring the supplier
     * prefix, and only then by CPE.
     */
    static class ComponentComparator implements Comparator<Component> {
        @Override
        public int compare(Component c1, Component c2) {
            int group = c1.groupId.compareTo(c2.groupId);
            if (group != 0) {
                return group;
            }
            int artifact = c1.artifactId.compareTo(c2.artifactId);
            if (artifact != 0) {
                return artifact;
            }
            int version = c1.version.compareTo(c2.version);
            if (version != 0) {
                return version;
            }

            /*- Null cpe correctness explained:
             *  1) If c1.cpe == null && c2.cpe == null, then the components are equal.
             *  2) If c1.cpe == null && c2.cpe != null, then c1 < c2.
             *  3) If c1.cpe != null && c2.cpe == null, then c1 > c2.
             *  4) If c1.cpe != null && c2.cpe != null, then the lexical ordering is the natural ordering of the Strings. */
            if (c1.cpe != null && c2.cpe != null) {
                return c1.cpe.compareTo(c2.cpe);
            }
            if (c1.cpe == null && c2.cpe == null) {
                return 0;
            }
            if (c1.cpe == null && c2.cpe != null) {
                return -1;
            }
            return 1;
        }
    }
}
