package com.oracle.svm.enterprise.hosted.sbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Provides logic for matching a Java package name to a {@link Component}.
 */
final class ComponentMatcher {

    /**
     * Identifies the best-matching {@link Component} for the given Java package name based on
     * component coordinates.
     * 
     * @param packageName the Java package name to match
     * @param possibleComponents set of candidate components
     * @return the matched component, or null if no confident match is found
     */
    static Component matchComponent(String packageName, Set<Component> possibleComponents) {
        if (possibleComponents.isEmpty()) {
            return null;
        }

        // A single candidate is returned without any name comparison, even if it does not match
        // the package.
        if (possibleComponents.size() == 1) {
            return possibleComponents.iterator().next();
        }

        // The first component whose reverter recognizes the package decides the name used for
        // matching. Iteration order over the set determines which component that is.
        String revertedPackageName = tryRevertShading(packageName, possibleComponents);
        if (revertedPackageName != null) {
            return matchComponentNonShadedPackageName(revertedPackageName, possibleComponents);
        }

        return matchComponentNonShadedPackageName(packageName, possibleComponents);
    }

    /**
     * Attempts to revert shading on the package name using the shading service of any candidate
     * component. The first successful reversion is returned.
     * 
     * @param packageName the package name to potentially unshade
     * @param possibleComponents set of candidate components to check for shading services
     * @return the unshaded package name, or null if no shading reversion succeeded
     */
    private static String tryRevertShading(String packageName, Set<Component> possibleComponents) {
        for (Component component : possibleComponents) {
            String reverted = component.revertShading(packageName);
            if (reverted != null) {
                return reverted;
            }
        }
        return null;
    }

    /**
     * Matches a component based on a library package name, if more than one component may possibly
     * be appropriate. This library package name may either be a package name or a reversion (see
     * {@link #tryRevertShading}) of a package name which contains relocated elements.
     * 
     * Matching priority:
     * <ol>
     * <li>Exact group.artifact coordinate match</li>
     * <li>Single prefix match (group starts with component coordinate)</li>
     * <li>Single component-wise match (group shares all sub-components)</li>
     * </ol>
     * 
     * @param packageName the Java package name to match
     * @param possibleComponents set of candidate components
     * @return the matched component, or null if no confident match is found
     */
    private static Component matchComponentNonShadedPackageName(String packageName, Set<Component> possibleComponents) {
        // This repeats the single-candidate shortcut because it can also be reached with the
        // reverted name.
        if (possibleComponents.size() == 1) {
            return possibleComponents.iterator().next();
        }

        Optional<Coordinate> optionalCoordinate = Coordinate.fromPackageName(packageName);
        if (optionalCoordinate.isEmpty()) {
            return null;
        }

        Coordinate coordinate = optionalCoordinate.get();
        // Hyphens become dots so that artifact IDs such as "commons-io" compare equal to package
        // segments such as "commons.io".
        String packageNameGroupID = canonicalizeGroupArtifactID(coordinate.groupId());
        String packageNameArtifactID = canonicalizeGroupArtifactID(coordinate.artifactId());

        Map<Component, Coordinate> canonicalComponents = buildCanonicalMap(possibleComponents);

        Coordinate target = new Coordinate(packageNameGroupID, packageNameArtifactID);
        // If several components canonicalize to the same coordinate, the one found first in
        // HashMap iteration order is returned.
        Component match = findExactMatch(canonicalComponents, target);
        if (match != null) {
            return match;
        }

        match = findSinglePrefixMatch(canonicalComponents, target);
        if (match != null) {
            return match;
        }

        match = findSingleComponentMatch(canonicalComponents, target);
        return match;
    }

    /**
     * Builds a map of canonicalized components from a set of components.
     */
    private static Map<Component, Coordinate> buildCanonicalMap(Set<Component> possibleComponents) {
        Map<Component, Coordinate> map = new HashMap<>();
        for (Component component : possibleComponents) {
            String group = canonicalizeGroupArtifactID(component.groupId);
            String artifact = canonicalizeGroupArtifactID(component.artifactId);
            map.put(component, new Coordinate(group, artifact));
        }
        return map;
    }

    /**
     * Finds an exact match where both group and artifact match.
     */
    private static Component findExactMatch(Map<Component, Coordinate> canonicalComponents,
                    Coordinate target) {
        for (Map.Entry<Component, Coordinate> entry : canonicalComponents.entrySet()) {
            Coordinate coordinate = entry.getValue();
            if (coordinate.equals(target)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Finds a single component where the target group ID starts with the component's group ID.
     */
    private static Component findSinglePrefixMatch(Map<Component, Coordinate> canonicalComponents,
                    Coordinate target) {
        List<Component> matches = new ArrayList<>();

        for (Map.Entry<Component, Coordinate> entry : canonicalComponents.entrySet()) {
            // This is a raw string prefix test, so a component group "org.foo" also matches a
            // target group "org.foobar".
            if (target.groupId().startsWith(entry.getValue().groupId())) {
                matches.add(entry.getKey());
            }
        }

        return singleOrNull(matches);
    }

    /**
     * Finds a single component where all sub-components of one group ID match the other.
     */
    private static Component findSingleComponentMatch(Map<Component, Coordinate> canonicalComponents,
                    Coordinate target) {
        List<Component> matches = new ArrayList<>();
        String[] packageGroupParts = target.groupId().split("\\.");

        for (Map.Entry<Component, Coordinate> entry : canonicalComponents.entrySet()) {
            String[] componentGroupParts = entry.getValue().groupId().split("\\.");
            // The check runs in both directions, so one group's segments being a subset of the
            // other's in any order is enough.
            if (allComponentsMatch(packageGroupParts, componentGroupParts) ||
                            allComponentsMatch(componentGroupParts, packageGroupParts)) {
                matches.add(entry.getKey());
            }
        }

        return singleOrNull(matches);
    }

    private static String canonicalizeGroupArtifactID(String groupOrArtifactID) {
        return groupOrArtifactID.replace("-", ".");
    }

    private static boolean allComponentsMatch(String[] sourceElements, String[] targetElements) {
        for (String component : sourceElements) {
            boolean found = false;
            for (String target : targetElements) {
                if (component.equals(target)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Component singleOrNull(List<Component> matches) {
        // Ambiguity gives null rather than guessing between candidates.
        return matches.size() == 1 ? matches.getFirst() : null;
    }
}
