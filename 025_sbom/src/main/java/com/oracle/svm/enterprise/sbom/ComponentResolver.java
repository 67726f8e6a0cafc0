package com.oracle.svm.enterprise.sbom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Strategies for resolving component versions.
 * <p>
 * When multiple candidate components are found the heuristics in this class are
 * used to pick one. In cases where this is not possible, no component is returned,
 * so the SBOM may not be complete.
 */
final class ComponentResolver {
    /**
     * Find the component that belongs to the provided coordinates.
     * @param coordinates Maven-style artifact coordinates
     * @param components a set of dependencies to search
     * @return the matching component, if one exists; otherwise, {@link Optional#empty()}.
     */
    static Optional<Component> findComponent(String coordinates, Set<Component> components) {
        // One candidate is returned without checking it against the coordinates.
        if (components.isEmpty()) {
            return Optional.empty();
        } else if (components.size() == 1) {
            return Optional.of(components.stream().toList().getFirst());
        }

        /* Prefer coordinates that one of the components resolves for the given ones. */
        Optional<String> maybe;
        // The first candidate whose resolver maps the coordinates wins, and its result replaces
        // the requested coordinates. The order follows the Set's iteration order.
        if ((maybe = components.stream().map(c -> c.resolveProperty(coordinates))
                .filter(Optional::isPresent).map(Optional::get).findFirst()).isPresent()) {
            return disambiguate(maybe.get(), components);
        } else {
            // Strategy: find a close match using heuristics
            return disambiguate(coordinates, components);
        }
    }

    /* Heuristic matching of coordinates against the candidate components. */
    private static Optional<Component> disambiguate(String coordinatesString, Set<Component> components) {
        // Coordinates that cannot be parsed give an empty result even if there are several
        // candidates.
        if (components.size() == 1) {
            return Optional.of(components.iterator().next());
        }
        Optional<Coordinates> findCoords = Coordinates.parse(coordinatesString);
        if (findCoords.isEmpty()) {
            return Optional.empty();
        }
        Coordinates coordinates = findCoords.get();
        // Normalize dashes to dots so close group ids and names can match
        String group = dashesToDots(coordinates.getGroup());
        String name = dashesToDots(coordinates.getArtifact());

        // Match exact components if there are any
        Map<Component, Coordinates> map = components.stream().collect(Collectors.toMap(
                component -> component, component ->
                        new Coordinates(dashesToDots(component.group), dashesToDots(component.name))));

        for (var entry : map.entrySet()) {
            Component component = entry.getKey();
            Coordinates c = entry.getValue();
            if (c.getGroup().equals(group) && c.getArtifact().equals(name)) {
                return Optional.of(component);
            }
        }

        /* Keep the components whose group id is a prefix of the requested group id. If
            only one component remains, then it is likely the best match. */
        List<Component> candidates = map.entrySet().stream().filter(entry -> {
                    var c = entry.getValue();
                    // Prefix match on the raw string, so group "org.a" also counts as a prefix of
                    // "org.ab".
                    return group.startsWith(c.getGroup());
                }).map(Map.Entry::getKey)
                .toList();

        // If zero or several candidates remain, the looser segment test below is tried.
        if (candidates.size() == 1) {
            return Optional.of(candidates.getFirst());
        }

        // Group ids whose segments are all contained in one another
        String[] groupTokens = group.split("\\.");
        List<Component> candidates0 = new ArrayList<>();
        for (var entry : map.entrySet()) {
            Component component = entry.getKey();
            Coordinates c = entry.getValue();
            String[] compareTokens = c.getGroup().split("\\.");
            // Either token set may hold the other, so "org.acme" and "org.acme.util" both qualify.
            if (allPartsIn(groupTokens, compareTokens) || allPartsIn(compareTokens, groupTokens)) {
                    candidates0.add(component);
            }
        }

        if (candidates0.size() == 1) {
            return Optional.of(candidates0.getFirst());
        }

        // No unique match was found
        return Optional.empty();
    }

    private static String dashesToDots(String string) {
        return string.replace("-", ".");
    }

    private static boolean allPartsIn(String[] group, String[] compared) {
        // A linear contains check per token; the group ids here are short.
        return Stream.of(group).allMatch(v -> Arrays.asList(compared).contains(v));
    }
}
