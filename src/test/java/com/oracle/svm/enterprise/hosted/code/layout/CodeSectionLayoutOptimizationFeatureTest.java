/*
 * Runs the code-layout feature's afterCompilation hook on a build with one compiled method and no
 * profiles, then checks the layout report it writes. The options put reports under a temporary
 * path and turn PrintCodeLayout on. The code cache is a real one, while the method and the access
 * object are Mockito mocks.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.image.NativeImageCodeCache;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.options.OptionKey;

class CodeSectionLayoutOptimizationFeatureTest {

    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    @Test
    void printsTheLayoutOfABuildWithoutProfiles(@TempDir Path dir) throws Exception {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        SubstrateOptions.Path.update(values, dir.toString());
        CodeSectionLayoutOptimizationFeature.Options.PrintCodeLayout.update(values, true);
        // Starts from an empty registry so that the option values added next are the ones the
        // feature reads.
        ImageSingletons.clear();
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        HostedMethod method = mock(HostedMethod.class);
        // The mocked method's name comes from this format string, and it is the name the report is
        // expected to show.
        when(method.format("%H.%n(%p)")).thenReturn("demo.Main.main(String[])");
        NativeImageCodeCache codeCache = new NativeImageCodeCache();
        // One compilation with an empty result is enough for the feature to list a method.
        codeCache.getOrderedCompilations().add(Pair.create(method, new CompilationResult()));
        FeatureImpl.AfterCompilationAccessImpl access = mock(FeatureImpl.AfterCompilationAccessImpl.class);
        when(access.getCodeCache()).thenReturn(codeCache);

        new CodeSectionLayoutOptimizationFeature().afterCompilation(access);

        // The first file listed under the reports directory is taken as the layout report;
        // orElseThrow fails the test when none was written.
        try (var reports = Files.list(SubstrateOptions.reportsPath())) {
            String report = Files.readString(reports.findFirst().orElseThrow());
            assertTrue(report.contains("\"methodName\": \"demo.Main.main(String[])\""), report);
            // With no profiles, the report carries no call counts.
            assertFalse(report.contains("methodCallCount"), report);
        }
    }
}
