package com.oracle.svm.enterprise.hosted.objectinlining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.pointsto.PointsToAnalysis;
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
        Files.writeString(dir.resolve("object-inlining-config.json"), "{\"value_fields\": {\"" + Box.class.getName() + "\": [\"item\"]}}");
        MetaAccessProvider metaAccess = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
        AnalysisUniverse universe = new AnalysisUniverse();
        PointsToAnalysis analysis = new PointsToAnalysis(null, universe, null, new AnalysisMetaAccess(universe, metaAccess));
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, getClass().getClassLoader());
        new ObjectInliningFeature().duringSetup(new FeatureImpl.DuringSetupAccessImpl(loader, List.of(dir), analysis));
        assertTrue(ObjectInliningFeature.getInstance().isValueField(metaAccess.lookupJavaField(Box.class.getDeclaredField("item"))));
    }
}
