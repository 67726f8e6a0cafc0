/*
 * Checks which heap layout singletons PGOFeature.afterRegistration installs depending on the image
 * heap object sort strategy option. Under ClusterAccessed it installs
 * EnterpriseImageHeapReasonSupport and DeterministicallyGroupedInternedStrings. Under
 * DiscoveryOrder it installs neither. Each test registers HostedOptionValues before the feature
 * runs, and singletons are cleared after each test.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.jdk.strings.ImageInternedStrings;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.jdk.strings.DeterministicallyGroupedInternedStrings;
import com.oracle.svm.enterprise.hosted.heap.layout.EnterpriseImageHeapObjectSortFeature;
import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.hosted.image.ImageHeapReasonSupport;

import jdk.graal.compiler.options.OptionKey;

class PGOFeatureHeapLayoutTest {

    @AfterEach
    void clearSingletons() {
        // Clearing lets the next test register HostedOptionValues and the feature's singletons
        // again.
        ImageSingletons.clear();
    }

    private static void registerWithSortStrategy(EnterpriseImageHeapObjectSortFeature.ImageHeapObjectSortKind kind) {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // The sort strategy is the only option put into the values map.
        values.put(EnterpriseImageHeapObjectSortFeature.Options.ImageHeapObjectSortStrategy, kind);
        // The option values must be registered before afterRegistration, which reads them; the
        // feature gets no access object.
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        new PGOFeature().afterRegistration(null);
    }

    @Test
    void pgoHeapLayoutInstallsHeapReasonsAndGroupedStrings() {
        registerWithSortStrategy(EnterpriseImageHeapObjectSortFeature.ImageHeapObjectSortKind.ClusterAccessed);
        // The heap reason support is looked up under its base key and must be the enterprise
        // implementation.
        assertInstanceOf(EnterpriseImageHeapReasonSupport.class, ImageSingletons.lookup(ImageHeapReasonSupport.class));
        assertInstanceOf(DeterministicallyGroupedInternedStrings.class, ImageSingletons.lookup(ImageInternedStrings.class));
    }

    @Test
    void discoveryOrderLayoutLeavesThemOut() {
        registerWithSortStrategy(EnterpriseImageHeapObjectSortFeature.ImageHeapObjectSortKind.DiscoveryOrder);
        // With discovery order, neither key is registered at all.
        assertFalse(ImageSingletons.contains(ImageHeapReasonSupport.class));
        assertFalse(ImageSingletons.contains(ImageInternedStrings.class));
    }
}
