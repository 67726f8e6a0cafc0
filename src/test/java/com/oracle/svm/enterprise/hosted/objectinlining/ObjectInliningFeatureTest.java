/*
 * Runs ObjectInliningFeature's duringSetup against a config file written into a temp directory,
 * which a URLClassLoader serves. It pairs that setup with a PointsToAnalysis built on a fresh
 * AnalysisUniverse and the host JVMCI meta access. The first test checks that a value_fields entry
 * makes the feature's instance report Box.item as a value field. The second test configures a
 * value graph over Owner.chain, where Chain leads to a Link whose field type is Link again. It
 * then runs ObjectInliningFeature2's beforeAnalysis and duringAnalysis in that order and checks
 * that the linked field chain_head is recorded.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.hosted.FeatureImpl;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.runtime.JVMCI;

class ObjectInliningFeatureTest {
    static class Box {
        Object item;
    }

    @Test
    void theFeatureTheBuilderSetsUpAnswersForTheConfiguredFields(@TempDir Path dir) throws Exception {
        // The config sits at the root of dir, the one directory that the loader built below has on
        // its path.
        Files.writeString(dir.resolve("object-inlining-config.json"), "{\"value_fields\": {\"" + Box.class.getName() + "\": [\"item\"]}}");
        MetaAccessProvider metaAccess = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
        AnalysisUniverse universe = new AnalysisUniverse();
        PointsToAnalysis analysis = new PointsToAnalysis(null, universe, null, new AnalysisMetaAccess(universe, metaAccess));
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, getClass().getClassLoader());
        new ObjectInliningFeature().duringSetup(new FeatureImpl.DuringSetupAccessImpl(loader, List.of(dir), analysis));
        // The question is put with the plain JVMCI field of Box.item, looked up from the same meta
        // access the analysis wraps.
        assertTrue(ObjectInliningFeature.getInstance().isValueField(metaAccess.lookupJavaField(Box.class.getDeclaredField("item"))));
    }

    static final class Link {
        /**
         * The value is always null, but the declared type is Link, so following field types from
         * Chain.head comes back to Link.
         */
        final Link next = null;
    }

    static final class Chain {
        final Link head = new Link();
    }

    static final class Owner {
        final Chain chain = new Chain();
    }

    @Test
    void aValueGraphOverALinkedListIsInlinedAndTheAnalysisGoesOn(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("object-inlining-config.json"), "{\"value_graphs\": {\"" + Owner.class.getName() + "\": [\"chain\"]}}");
        // Cleared first so singletons left by an earlier build or test do not affect this setup.
        ImageSingletons.clear();
        AnalysisUniverse universe = new AnalysisUniverse();
        PointsToAnalysis analysis = new PointsToAnalysis(null, universe, null, new AnalysisMetaAccess(universe, JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess()));
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, getClass().getClassLoader());
        new ObjectInliningFeature().duringSetup(new FeatureImpl.DuringSetupAccessImpl(loader, List.of(dir), analysis));
        // The analysis view of the field is looked up because InliningMetadata.getLinkedFields is
        // queried with it below.
        AnalysisField chain = analysis.getMetaAccess().lookupJavaField(Owner.class.getDeclaredField("chain"));
        ObjectInliningFeature2 feature = new ObjectInliningFeature2();
        // beforeAnalysis runs before duringAnalysis, as it would in a build; it gets no access
        // object here.
        feature.beforeAnalysis(null);
        // Link.next leads back to Link, so the walk below Owner.chain must end on its own.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> feature.duringAnalysis(new FeatureImpl.DuringAnalysisAccessImpl(loader, List.of(dir), Set.of(), Map.of(), analysis)));
        // The expected linked field name joins the outer field chain and the inner field head.
        assertTrue(InliningMetadata.getInstance().getLinkedFields(chain).stream().anyMatch(f -> f.getName().equals("chain_head")));
        // Cleared again so the singletons this test registered do not reach later tests.
        ImageSingletons.clear();
    }
}
