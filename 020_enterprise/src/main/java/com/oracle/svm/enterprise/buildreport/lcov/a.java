/*
 * Build feature, enabled by ProfilingLCOV, that adds source line data to the profiling metadata so
 * an LCOV trace can be produced later. Before analysis it installs the LCOV report generator's
 * shutdown hook and registers MethodLineProfileElement for the image heap. After compilation it
 * collects the method ids seen in any sampled stack. Each such global method with a known analysis
 * method and a line number table is swapped for a MethodLineProfileElement carrying its source
 * path and line range. The rebuilt set then replaces the whole global method set in the runtime
 * profile's metadata.
 */
package com.oracle.svm.enterprise.buildreport.lcov;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.graal.compiler.options.OptionKey;
import jdk.vm.ci.meta.LineNumberTable;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * This Feature stores source code information as part of the profiling metadata, which may then be
 * used to produce a report or a trace file for common coverage analysis tools.
 */
@AutomaticallyRegisteredFeature
public class a implements InternalFeature {
    /**
     * The whole feature, hook and metadata rewrite included, is skipped unless ProfilingLCOV is
     * true.
     */
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return LcovOptions.ProfilingLCOV.getValue();
    }

    /**
     * Listing ProfilingFeature makes it part of the build whenever this feature is.
     */
    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of(ProfilingFeature.class);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        RuntimeSupport.getRuntimeSupport().addShutdownHook(LcovReportGenerator.shutdownHook());
        // Instances of this type are only created in afterCompilation, so the type is marked as
        // present in the heap here, before analysis runs.
        access.registerAsInHeap(MethodLineProfileElement.class);
    }

    @Override
    public void afterCompilation(AfterCompilationAccess a) {
        // The cast is needed to reach the hosted universe, which supplies the compiled methods.
        FeatureImpl.AfterCompilationAccessImpl access = (FeatureImpl.AfterCompilationAccessImpl) a;
        attachLineInfo(access.getUniverse().getMethods());
    }

    private static void attachLineInfo(Collection<HostedMethod> methods) {
        ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
        // Only methods that appear in some sampled stack get line info; all others pass through
        // unchanged.
        Set<Integer> methodsWithSamples = collectProfiledMethodIds(profile.metadata().getStackNames());
        // Keys are analysis method ids; Collectors.toMap throws IllegalStateException if two
        // hosted methods wrap the same id.
        Map<Integer, AnalysisMethod> methodsMap = methods.stream().collect(Collectors.toMap(m -> m.getWrapped().getId(), HostedMethod::getWrapped));
        ElementSet<SignedElement> newGlobalMethods = filterWithLineInfo(profile.metadata().getGlobalMethods(), methodsWithSamples, methodsMap);
        storeMetadata(newGlobalMethods, profile);
    }

    private static Set<Integer> collectProfiledMethodIds(Set<String> stackset) {
        Set<Integer> methodsWithSamples = new HashSet<>();
        for (String stack : stackset) {
            String[] frames = ProfilingSupport.splitFrames(stack);
            for (String frame : frames) {
                // The left part of each parsed frame position is taken as the method id. A left
                // part that is not an Integer would throw ClassCastException.
                methodsWithSamples.add((Integer) ProfilingSupport.parsePosition(frame).getLeft());
            }
        }
        return methodsWithSamples;
    }

    /**
     * Builds a new set in the order of globalMethods. An element is kept as it is when it was
     * never sampled, has no analysis method, or has no line table.
     */
    private static ElementSet<SignedElement> filterWithLineInfo(ElementSet<SignedElement> globalMethods, Set<Integer> methodsWithSamples, Map<Integer, AnalysisMethod> methodsMap) {
        ElementSet<SignedElement> newGlobalMethods = new ElementSet<>();
        for (SignedElement element : globalMethods) {
            int methodId = element.getId();
            if (!methodsWithSamples.contains(methodId)) {
                newGlobalMethods.add(element);
                continue;
            }
            AnalysisMethod method = methodsMap.get(methodId);
            if (method == null) {
                newGlobalMethods.add(element);
                continue;
            }
            String sourceFile = sourcePath(method.getDeclaringClass());
            LineNumberTable lineTable = method.getLineNumberTable();
            if (lineTable == null) {
                newGlobalMethods.add(element);
                continue;
            }
            newGlobalMethods.add(new MethodLineProfileElement(element, sourceFile, lineTable));
        }
        return newGlobalMethods;
    }

    /**
     * Turns the package into directories. A class in package com.example with source file Foo.java
     * gives com/example/Foo.java where the separator is /, and a class in the unnamed package
     * gives just Foo.java.
     */
    private static String sourcePath(AnalysisType type) {
        String pkg = type.getJavaClass().getPackageName();
        pkg = pkg.replace(".", File.separator);
        if (!pkg.isEmpty()) {
            pkg += File.separator;
        }
        return pkg + type.getWrapped().getSourceFileName();
    }

    private static void storeMetadata(ElementSet<SignedElement> newGlobalMethods, ProfilingRuntimeProfile profile) {
        ProfilingMetadata builder = ProfilingRuntimeProfile.metadataBuilder();
        // Clearing first makes the new set replace the old global methods rather than add to them.
        // The resulting view is then installed on the profile.
        builder.clearGlobalMethods();
        builder.addGlobalMethods(newGlobalMethods);
        profile.setMetadata(builder.createView());
    }

    public static final class LcovOptions {
        /**
         * Boolean flag to request LCOV trace file generation.
         */
        public static final HostedOptionKey<Boolean> ProfilingLCOV = new HostedOptionKey<>(false, key -> {
            // Fails only when the option was set explicitly to true while instrumentation is off;
            // a default or false value passes.
            if (key.hasBeenSet() && key.getValue() && !ProfilingFeature.Options.ProfilingEnabled.getValue()) {
                throw UserError.invalidOptionValue(key, key.getValue(), "To generate a LCOV trace file for an instrumented image, " +
                                "the instrumentation must be enabled via --pgo-instrument");
            }
        }) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object value) {
                // This runs on every update, so UseOldProfilingFramework is set to true even when
                // ProfilingLCOV is given as false.
                super.update(values, value);
                // Make sure the old profiling framework is enabled as well.
                ProfilingFeature.Options.UseOldProfilingFramework.update(values, true);
            }
        };
    }
}
