package com.oracle.svm.enterprise.sbom;

import java.util.Objects;

/**
 * A version of an artifact, with the name of the file it was read from (pom.properties,
 * MANIFEST.MF, or the native-image artifact). Ordered by version, then by file name.
 */
public final class ArtifactVersion implements Comparable<ArtifactVersion> {
    private final String version;
    private final String fileName;

    /**
     * compareTo and equals dereference both fields, so null values throw there.
     */
    public ArtifactVersion(String version, String fileName) {
        this.version = version;
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Static form of compareTo, usable as a Comparator method reference.
     */
    public static int compare(ArtifactVersion a, ArtifactVersion b) {
        return a.compareTo(b);
    }

    @Override
    public int compareTo(ArtifactVersion other) {
        // Versions compare as plain strings, so "10.0" sorts before "9.0".
        int result = version.compareTo(other.version);
        // The file name breaks ties, in line with equals, so one version read from two files gives
        // two distinct entries.
        return result != 0 ? result : fileName.compareTo(other.fileName);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArtifactVersion other && version.equals(other.version) && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, fileName);
    }

    @Override
    public String toString() {
        return version + " (" + fileName + ")";
    }
}
