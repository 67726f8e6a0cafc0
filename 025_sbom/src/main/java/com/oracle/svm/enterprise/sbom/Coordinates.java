package com.oracle.svm.enterprise.sbom;

import java.util.Optional;

import org.graalvm.collections.Pair;

/**
 * The group and artifact of a component, without a version.
 */
final class Coordinates {
    private final String group;
    private final String artifact;

    Coordinates(String group, String artifact) {
        this.group = group;
        this.artifact = artifact;
    }

    String getGroup() {
        return group;
    }

    String getArtifact() {
        return artifact;
    }

    /**
     * The name is the artifact alone, without the group.
     */
    String getName() {
        return artifact;
    }

    /**
     * Parses Maven coordinates ({@code group:artifact[:version]}) or a dotted name such as a
     * package or module name, whose last segment is the artifact.
     */
    static Optional<Coordinates> parse(String text) {
        String[] parts = text.split(":");
        if (parts.length > 1) {
            // "g:a:1.0" gives group "g" and artifact "a"; the version is dropped. An empty group
            // or artifact, as in ":a", gives nothing.
            return parts[0].isEmpty() || parts[1].isEmpty() ? Optional.empty() : Optional.of(new Coordinates(parts[0], parts[1]));
        }
        // "org.example.lib" gives group "org.example" and artifact "lib".
        return splitIndices(text, '.').map(idx -> new Coordinates(text.substring(0, idx.getLeft()), text.substring(idx.getRight())));
    }

    /**
     * The end of the group and the start of the artifact around the last delimiter, or empty when
     * either would be empty.
     */
    static Optional<Pair<Integer, Integer>> splitIndices(String name, char delimiter) {
        int last = name.lastIndexOf(delimiter);
        // This rejects no delimiter at all (-1) as well as a leading or trailing one, as in ".lib"
        // or "lib.".
        if (last <= 0 || last == name.length() - 1) {
            return Optional.empty();
        }
        return Optional.of(Pair.create(last, last + 1));
    }
}
