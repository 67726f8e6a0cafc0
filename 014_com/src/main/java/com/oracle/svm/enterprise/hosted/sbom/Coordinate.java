package com.oracle.svm.enterprise.hosted.sbom;

import java.util.Optional;

import org.graalvm.collections.Pair;

/**
 * Identifies a component by group and artifact only; the version is ignored.
 */
record Coordinate(String groupId, String artifactId) {
    /**
     * This overload compares against a Component by its coordinate; equals(Object) from the record
     * is unchanged.
     */
    boolean equals(Component c) {
        return this.equals(Coordinate.fromComponent(c));
    }

    static Coordinate fromComponent(Component c) {
        return new Coordinate(c.groupId, c.artifactId);
    }

    /**
     * Returns empty for a name with no dot or a leading dot only, such as "foo".
     */
    static Optional<Coordinate> fromPackageName(String packageName) {
        Optional<Pair<Integer, Integer>> optionalIndexes = findComponentIndexes(packageName, '.');
        if (optionalIndexes.isEmpty()) {
            return Optional.empty();
        }
        Pair<Integer, Integer> componentIndexes = optionalIndexes.get();
        return Optional.of(findComponentCoordinateFromIndexes(packageName, componentIndexes));
    }

    static Optional<Pair<Integer, Integer>> findComponentIndexes(String packageName, char delimiter) {
        int lastDelimiter = packageName.lastIndexOf(delimiter);
        // A dot at index 0 would leave an empty group, so that case gives no coordinate.
        if (lastDelimiter == -1 || lastDelimiter == 0) {
            return Optional.empty();
        }
        int penultimateDelimiter = packageName.lastIndexOf(delimiter, lastDelimiter - 1);
        int artifactStart = lastDelimiter + 1;
        if (penultimateDelimiter == -1) {
            // Fallback for two-segment package names (no penultimate dot found).
            // Form a groupId (which is the entire package name) and an artifactId (the last segment).
            // For instance, "javax.inject" becomes groupId="javax.inject", artifactId="inject".
            return Optional.of(Pair.create(packageName.length(), artifactStart));
        } else {
            // Assuming the last part of the package name is the artifactId, the part before is the groupId.
            return Optional.of(Pair.create(lastDelimiter, artifactStart));
        }
    }

    private static Coordinate findComponentCoordinateFromIndexes(String packageName, Pair<Integer, Integer> indexes) {
        String groupId = packageName.substring(0, indexes.getLeft());
        String artifactId = packageName.substring(indexes.getRight());
        return new Coordinate(groupId, artifactId);
    }
}
