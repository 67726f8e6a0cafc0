/*
 * Maps shaded package names back to their original names by trying the relocation rules in the
 * order they were added, where the first rule giving a non-null result wins. Each computed answer
 * is cached per package name.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is utilized for reverting the shading of package names to their original ones,
 * based on {@link #relocationRules}.
 */
final class ShadingReverter {

    private final List<RelocationRule> relocationRules = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();

    void addRelocationRules(List<RelocationRule> additionalRelocationRules) {
        relocationRules.addAll(additionalRelocationRules);
    }

    String revertShading(String packageName) {
        if (packageName == null || relocationRules.isEmpty()) {
            return null;
        }
        // A rule result of null is not stored by computeIfAbsent, so unmatched names are
        // recomputed on each call, while cached names ignore rules added later.
        String possiblyRevertedPackageName = cache.computeIfAbsent(packageName, this::applyShadingReversion);
        // Yields null both when no rule applies and when a rule returns the name unchanged.
        return packageName.equals(possiblyRevertedPackageName) ? null : possiblyRevertedPackageName;
    }

    private String applyShadingReversion(String packageName) {
        for (var rule : relocationRules) {
            String reverted = rule.revertShading(packageName);
            if (reverted != null) {
                return reverted;
            }
        }
        return null;
    }

}
