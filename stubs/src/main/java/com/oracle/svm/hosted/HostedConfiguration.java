// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.core.config.ObjectLayout;
import jdk.vm.ci.meta.JavaKind;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.pointsto.results.StrengthenGraphs;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.image.NativeImageCodeCacheFactory;
import com.oracle.svm.hosted.imagelayer.HostedImageLayerBuildingSupport;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerLoader;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerSnapshotUtil;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerWriter;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;
import jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.MetaAccessProvider;
import org.graalvm.collections.EconomicSet;

/**
 * Holds the build's configuration as an image singleton, installed once by setInstanceIfEmpty and
 * read back by instance. In this stub, the factories for the host VM, the layer writer, loader and
 * snapshot util, the compile queue, the type flow builder, the meta access extension providers and
 * the strengthened graphs return null, whereas the builder's class creates them.
 * processedSynchronizedTypes and maybeSetMonitorField do nothing here, whereas the builder's class
 * assigns monitor fields.
 */
public class HostedConfiguration {

    /** Installs the configuration of the build, unless one is installed already. */
    public static void setInstanceIfEmpty(HostedConfiguration config) {
        if (!org.graalvm.nativeimage.ImageSingletons.contains(HostedConfiguration.class)) {
            org.graalvm.nativeimage.ImageSingletons.add(HostedConfiguration.class, config);
        }
    }

    public static HostedConfiguration instance() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(HostedConfiguration.class);
    }

    public SVMHost createHostVM(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions, MissingRegistrationSupport missingRegistrationSupport) {
        return null;
    }

    public SVMImageLayerWriter createSVMImageLayerWriter(SVMImageLayerSnapshotUtil imageLayerSnapshotUtil, boolean useSharedLayerGraphs, boolean useSharedLayerStrengthenedGraphs) {
        return null;
    }

    public SVMImageLayerLoader createSVMImageLayerLoader(SVMImageLayerSnapshotUtil imageLayerSnapshotUtil, HostedImageLayerBuildingSupport imageLayerBuildingSupport, boolean useSharedLayerGraphs, boolean useSharedLayerStrengthenedGraphs) {
        return null;
    }

    public SVMImageLayerSnapshotUtil createSVMImageLayerSnapshotUtil(ImageClassLoader imageClassLoader) {
        return null;
    }

    public CompileQueue createCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hostedUniverse, RuntimeConfiguration runtimeConfiguration, boolean deoptimizeAll) {
        return null;
    }

    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        return null;
    }

    public MetaAccessExtensionProvider createAnalysisMetaAccessExtensionProvider(AnalysisUniverse aUniverse) {
        return null;
    }

    public MetaAccessExtensionProvider createCompilationMetaAccessExtensionProvider(MetaAccessProvider metaAccess) {
        return null;
    }

    public StrengthenGraphs createStrengthenGraphs(Inflation bb, HostedUniverse universe) {
        return null;
    }

    public NativeImageCodeCacheFactory newCodeCacheFactory() {
        return new NativeImageCodeCacheFactory();
    }

    public void processedSynchronizedTypes(BigBang bb, HostedUniverse hUniverse, EconomicSet<AnalysisType> immutableTypes) {
    }

    /** The layout of the image's objects, with the identity hash code where the mode says. */
    public static ObjectLayout createObjectLayout(Object identityHashMode) {
        return new ObjectLayout();
    }

    /**
     * The same, with references stored as values of the kind (Int when they are compressed): the
     * header is the hub reference, the fields and an array's length follow it, the elements follow
     * the length, and objects are aligned to the target's word.
     */
    public static ObjectLayout createObjectLayout(JavaKind referenceKind, Object identityHashMode) {
        com.oracle.svm.core.SubstrateTargetDescription target = com.oracle.svm.core.config.ConfigurationValues.getTarget();
        int referenceSize = referenceKind == JavaKind.Object ? target.wordSize : referenceKind.getByteCount();
        return new ObjectLayout(target, referenceSize, target.wordSize, 0, referenceSize, referenceSize, referenceSize + Integer.BYTES, referenceSize);
    }

    /** Gives the type a monitor field, unless it is immutable; the builder lays out the field. */
    protected static void maybeSetMonitorField(HostedUniverse hUniverse, EconomicSet<AnalysisType> immutableTypes, AnalysisType type) {
    }
}
