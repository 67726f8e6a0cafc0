/*
 * Turns one parsed component node into a Maven-plugin-sourced component and the set of package
 * names the node lists.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.enterprise.hosted.EconomicMaps;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.EconomicMap;

record ComponentRecord(Component component, Set<String> packageNames) {
    static ComponentRecord create(EconomicMap<String, Object> componentNode) {
        String groupId = EconomicMaps.toString(componentNode, "group");
        String artifactId = EconomicMaps.toString(componentNode, "name");
        String version = EconomicMaps.toString(componentNode, "version");
        // jarPath is optional: a missing key gives a null URI, while a present value is converted
        // to text and parsed, so malformed text throws IllegalArgumentException.
        URI jarPath = Optional.ofNullable(componentNode.get("jarPath")).map(Object::toString).map(URI::create).orElse(null);
        Component component = new Component(groupId, artifactId, version, Component.Source.MAVEN_PLUGIN, jarPath);
        // Only string entries are kept; entries of other types are dropped, and duplicates
        // collapse in the set.
        Set<String> packageNames = EconomicMaps.toList(componentNode, "packageNames").stream()
                        .filter(String.class::isInstance)
                        .map(String.class::cast)
                        .collect(Collectors.toSet());
        return new ComponentRecord(component, packageNames);
    }
}
