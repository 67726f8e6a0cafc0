package com.oracle.svm.enterprise.hosted.sbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Picks which of several candidate components a name belongs to. A single candidate is always
 * returned, whatever the name.
 */
final class ComponentMatcher {
    /**
     * Resolves a component name to a matching {@link SbomComponent} from the given set of candidates. If no candidates
     * match, returns null.
     */
    static SbomComponent match(String name, Set<SbomComponent> components) {
        if (components.isEmpty()) {
            return null;
        }
        if (components.size() == 1) {
            return components.iterator().next();
        }
        var alias = matchAlias(name, components);
        // If any component defines an alias rule for the name, the rewritten name is matched
        // instead of the original.
        return alias != null ? matchByCoordinates(alias, components) : matchByCoordinates(name, components);
    }

    /**
     * Attempts to rewrite {@code name} using alias rules defined by {@code components}.
     *
     * @return the rewritten name if an alias applies, or {@code null} if no component defines rules for this prefix
     */
    private static String matchAlias(String name, Set<SbomComponent> components) {
        // Iteration order of the set decides which rule wins when several components can rewrite
        // the name.
        for (var component : components) {
            String rewritten = component.rewriteName(name);
            if (rewritten != null) {
                return rewritten;
            }
        }
        return null;
    }

    /**
     * Matches {@code name} against {@code components} using progressively broader strategies: exact, prefix, and
     * partial matching. An exact match is returned immediately; the prefix and partial steps only return a candidate
     * if it is the only one found.
     *
     * @return the matching component, or null if no strategy yields a match.
     */
    private static SbomComponent matchByCoordinates(String name, Set<SbomComponent> components) {
        // Repeats the single-candidate shortcut, since matchAlias can hand over a different name
        // but the same set.
        if (components.size() == 1) {
            return components.iterator().next();
        }
        Optional<GroupArtifact> requestedOpt = GroupArtifact.parse(name);
        if (requestedOpt.isEmpty()) {
            return null;
        }
        var requested = requestedOpt.get();
        // Dashes count as dots on both sides, so "org-foo" matches group "org.foo".
        var requestedGroup = normalizeSeparators(requested.getGroup());
        var requestedArtifact = normalizeSeparators(requested.getArtifact());

        Map<SbomComponent, GroupArtifact> coords = buildCoordinateMap(components);
        GroupArtifact key = new GroupArtifact(requestedGroup, requestedArtifact);

        SbomComponent exact = findExact(coords, key);
        if (exact != null) {
            return exact;
        }

        SbomComponent prefixed = findByGroupPrefix(coords, key);
        if (prefixed != null) {
            return prefixed;
        }

        return findByPartialMatch(coords, key);
    }

    /** Builds a map from each component to its normalized group/artifact coordinates. */
    private static Map<SbomComponent, GroupArtifact> buildCoordinateMap(Set<SbomComponent> components) {
        Map<SbomComponent, GroupArtifact> coords = new HashMap<>();
        for (SbomComponent component : components) {
            String group = normalizeSeparators(component.group);
            String artifact = normalizeSeparators(component.artifact);
            coords.put(component, new GroupArtifact(group, artifact));
        }
        return coords;
    }

    /** Returns the component whose coordinates exactly match {@code key}, or null if no match is found. */
    private static SbomComponent findExact(Map<SbomComponent, GroupArtifact> coords, GroupArtifact key) {
        for (Map.Entry<SbomComponent, GroupArtifact> entry : coords.entrySet()) {
            // With more than one exact match, HashMap iteration order decides which one is
            // returned.
            if (entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the single component whose group is a prefix of {@code key}'s group, or null if zero or multiple match.
     */
    private static SbomComponent findByGroupPrefix(Map<SbomComponent, GroupArtifact> coords, GroupArtifact key) {
        List<SbomComponent> prefixMatches = new ArrayList<>();
        for (Map.Entry<SbomComponent, GroupArtifact> entry : coords.entrySet()) {
            // This is a raw string prefix test, not a segment test: group "org.a" also matches key
            // "org.abc".
            if (!key.getGroup().startsWith(entry.getValue().getGroup())) {
                continue;
            }
            prefixMatches.add(entry.getKey());
        }
        return uniqueOrNull(prefixMatches);
    }

    /**
     * Returns the single component whose period-delimited group segments are all contained in those of {@code key}'s
     * group, or vice versa, or null if zero or multiple match.
     */
    private static SbomComponent findByPartialMatch(Map<SbomComponent, GroupArtifact> coords, GroupArtifact key) {
        List<SbomComponent> partialMatches = new ArrayList<>();
        // Example: key "com.acme.lib" and group "acme.lib" match, because every segment of the
        // group appears in the key.
        String[] keySegments = key.getGroup().split("\\.");
        for (Map.Entry<SbomComponent, GroupArtifact> entry : coords.entrySet()) {
            String[] groupSegments = entry.getValue().getGroup().split("\\.");
            boolean match = containsAll(keySegments, groupSegments) || containsAll(groupSegments, keySegments);
            if (!match) {
                continue;
            }
            partialMatches.add(entry.getKey());
        }
        return uniqueOrNull(partialMatches);
    }

    private static String normalizeSeparators(String group) {
        return group.replace("-", ".");
    }

    /** Returns true if every element in {@code segments} is present in {@code others}. */
    private static boolean containsAll(String[] segments, String[] others) {
        for (String key : segments) {
            boolean found = false;
            for (var group : others) {
                if (key.equals(group)) {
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

    /** Returns the single element if exactly one match exists, otherwise null. */
    private static SbomComponent uniqueOrNull(List<SbomComponent> prefixMatches) {
        return prefixMatches.size() == 1 ? prefixMatches.getFirst() : null;
    }
}
