/*
 * Names the three ways an SBOM can be stored; each constant carries a lowercase label that
 * toString returns and that labels() collects into an unordered set.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum SBOMStorageOption {
    EMBED("embed"),
    EXPORT("export"),
    CLASSPATH("classpath");

    private final String label;

    SBOMStorageOption(String label) {
        this.label = label;
    }

    public static Set<String> labels() {
        return Arrays.stream(SBOMStorageOption.values())
                        .map(v -> v.label)
                        .collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return label;
    }
}
