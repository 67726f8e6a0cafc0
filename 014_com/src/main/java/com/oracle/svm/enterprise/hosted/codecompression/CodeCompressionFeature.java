/*
 * Drives code compression through the native image build phases and is included only when
 * compression is enabled. On registration it checks the platform, layer, executable and backend
 * constraints, then sets up the shared support, the method selection and PLT/GOT address
 * resolution. After analysis it picks a candidate selector unless one is present, and before
 * compilation it fixes the candidate set. After compilation the compressed code info takes the
 * regular image's metadata encodings; later phases pass the ordered compressed compilations to the
 * runtime support, mark relocations and optionally write a report. The codeCache field is set in
 * afterCompilation, and beforeHeapLayout and beforeImageWrite rely on that order.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.code.ImageCodeInfo;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionOptions;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionSupport;
import com.oracle.svm.enterprise.core.codecompression.ImageCompressedCodeInfo;
import com.oracle.svm.enterprise.core.codecompression.ImageCompressedCodeInfoStorage;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.image.NativeImage;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.pltgot.GOTEntryAllocator;
import com.oracle.svm.hosted.pltgot.HostedPLTGOTConfiguration;
import com.oracle.svm.hosted.pltgot.PLTGOTFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.option.SubstrateOptionsParser;

import java.util.List;
import java.util.Set;

import jdk.graal.compiler.code.CompilationResult;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.word.impl.Word;

@AutomaticallyRegisteredFeature
public class CodeCompressionFeature implements InternalFeature {
    /**
     * These objects are created in afterRegistration and registered as image singletons, and later
     * phases reuse the same instances.
     */
    private CodeCompressionSupport codeCompressionSupport;
    private CodeCompressionMethodSelection methodSelection;
    private ImageCompressedCodeInfo compressedCodeImageCodeInfo;
    /**
     * This field is set only in afterCompilation and read by the two phases that follow it.
     */
    private LIRNativeImageCodeCacheWithCompression codeCache;

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return CodeCompressionOptions.isCodeCompressionEnabled();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // PLTGOTFeature is required because this feature configures PLT/GOT resolution. PGOFeature
        // is required because it decides which candidate selector is used.
        return List.of(PLTGOTFeature.class, CGlobalDataFeature.class, PGOFeature.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Each guarantee aborts the build with a user error that names the option. Because all
        // checks run before any singleton is registered, an unsupported configuration leaves no
        // partial setup.
        UserError.guarantee(CodeCompressionOptions.isPlatformSupported(), "%s is currently not supported on %s platform.",
                        SubstrateOptionsParser.commandArgument(CodeCompressionOptions.ConcealedOptions.EnableCodeCompression, "+"), ImageSingletons.lookup(Platform.class).getOS());
        UserError.guarantee(!ImageLayerBuildingSupport.buildingImageLayer(),
                        "%s is currently not supported with Layers. Please build a single layer image to use code compression.",
                        SubstrateOptionsParser.commandArgument(CodeCompressionOptions.ConcealedOptions.EnableCodeCompression, "+"));
        UserError.guarantee(ImageInfo.isExecutable(), "Code compression currently only supports executables.");
        UserError.guarantee(!SubstrateOptions.useLLVMBackend(), "%s is currently not supported with the LLVM backend, please use %s.",
                        SubstrateOptionsParser.commandArgument(CodeCompressionOptions.ConcealedOptions.EnableCodeCompression, "+"),
                        SubstrateOptionsParser.commandArgument(SubstrateOptions.CompilerBackend, "lir"));
        // The support and this feature share the same ImageCompressedCodeInfo instance; its hosted
        // info is filled in afterCompilation.
        compressedCodeImageCodeInfo = new ImageCompressedCodeInfo();
        codeCompressionSupport = new CodeCompressionSupport(compressedCodeImageCodeInfo);
        methodSelection = new CodeCompressionMethodSelection();
        ImageSingletons.add(CodeCompressionSupport.class, codeCompressionSupport);
        ImageSingletons.add(CodeCompressionMethodSelection.class, methodSelection);
        // The resolution support installed here reads methodSelection, which has no candidates
        // until beforeCompilation.
        HostedPLTGOTConfiguration.singleton().initializeMethodAddressResolutionSupport(new CodeCompressionAddressResolverSupport(methodSelection));
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        ImageSingletons.add(ImageCompressedCodeInfoStorage.class, new ImageCompressedCodeInfoStorage());
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // A selector already present in ImageSingletons is kept. Otherwise, PGO builds use
        // profile-based selection and all other builds take every hosted method.
        if (!ImageSingletons.contains(CompressionCandidatesSelector.class)) {
            CompressionCandidatesSelector selector = PGOFeature.isPGOEnabled() ? new PGOMethodCompressionCandidatesSelector() : new AllHostedMethodsCompressionCandidatesSelector();
            ImageSingletons.add(CompressionCandidatesSelector.class, selector);
        }
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        FeatureImpl.BeforeCompilationAccessImpl compilationAccess = (FeatureImpl.BeforeCompilationAccessImpl) access;
        CompressionCandidatesSelector selector = CompressionCandidatesSelector.singleton();
        // This runs before compilation, so the PLT/GOT predicates see the final candidate set.
        Set<HostedMethod> compressionCandidates = selector.selectCandidates(compilationAccess.getMetaAccess());
        methodSelection.initializeCandidates(compressionCandidates);
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        FeatureImpl.AfterCompilationAccessImpl compilationAccess = (FeatureImpl.AfterCompilationAccessImpl) access;
        codeCache = (LIRNativeImageCodeCacheWithCompression) compilationAccess.getCodeCache();
        // When nothing was compressed, the compressed code info is neither filled nor registered
        // as immutable.
        if (codeCache.hasCompressedCompilations()) {
            // The compressed code info reuses the metadata encodings of the regular image code.
            List<Pair<HostedMethod, CompilationResult>> compressedOrderedCompilations = codeCache.getOrderedCompressedCompilations();
            ImageCodeInfo.HostedImageCodeInfo hCompressedInfo = compressedCodeImageCodeInfo.getHostedImageCodeInfo();
            ImageCodeInfo.HostedImageCodeInfo hRegularInfo = CodeInfoTable.getCurrentLayerImageCodeCache().getHostedImageCodeInfo();
            // The relative IP offset of the compressed area is the code address offset of the
            // first method in the ordered list; for example, a first compressed method at offset
            // 0x4000 gives 0x4000.
            HostedMethod firstCompressedMethod = compressedOrderedCompilations.getFirst().getLeft();

            hCompressedInfo.setRelativeIPOffset(Word.unsigned(firstCompressedMethod.getCodeAddressOffset()));
            // Every table is taken from the current layer's regular code info, so lookups for
            // compressed methods use the same index and encodings.
            hCompressedInfo.setCodeInfoIndex(hRegularInfo.getCodeInfoIndex());
            hCompressedInfo.setCodeInfoEncodings(hRegularInfo.getCodeInfoEncodings());
            hCompressedInfo.setCodeInfoIndexEntriesPerBlock(hRegularInfo.getCodeInfoIndexEntriesPerBlock());
            hCompressedInfo.setCodeInfoDefaultFrameInfoIndexes(hRegularInfo.getCodeInfoDefaultFrameInfoIndexes());
            hCompressedInfo.setStackReferenceMapEncoding(hRegularInfo.getStackReferenceMapEncoding());
            hCompressedInfo.setFrameInfoEncodings(hRegularInfo.getFrameInfoEncodings());
            hCompressedInfo.setObjectConstants(hRegularInfo.getObjectConstants());
            hCompressedInfo.setClasses(hRegularInfo.getClasses());
            hCompressedInfo.setMemberNames(hRegularInfo.getMemberNames());
            hCompressedInfo.setOtherStrings(hRegularInfo.getOtherStrings());
            hCompressedInfo.setMethodTable(hRegularInfo.getMethodTable());
            hCompressedInfo.setMethodTableFirstId(hRegularInfo.getMethodTableFirstId());
            // It is registered as immutable only after all of its fields have been set.
            compressedCodeImageCodeInfo.registerAsImmutable(compilationAccess);
        }
        // This runs whether or not anything was compressed. The method selection picks out the
        // regular methods that hold GOT entries, and they are passed to
        // markForDirectGOTRelocation.
        SharedMethod[] got = HostedPLTGOTConfiguration.singleton().getGOTEntryAllocator().getGOT();
        Set<SharedMethod> resolveDirectly = methodSelection.getRegularMethodsCalledThroughGOT(got);
        PLTGOTFeature.singleton().markForDirectGOTRelocation(resolveDirectly);
    }

    @Override
    public void beforeHeapLayout(BeforeHeapLayoutAccess access) {
        GOTEntryAllocator gotEntryAllocator = HostedPLTGOTConfiguration.singleton().getGOTEntryAllocator();
        List<Pair<HostedMethod, CompilationResult>> compressedOrderedCompilations = codeCache.getOrderedCompressedCompilations();
        // The support receives the ordered compressed compilations together with the GOT entry
        // allocator.
        codeCompressionSupport.initialize(compressedOrderedCompilations, gotEntryAllocator);
    }

    @Override
    public void beforeImageWrite(BeforeImageWriteAccess access) {
        FeatureImpl.BeforeImageWriteAccessImpl imageAccess = (FeatureImpl.BeforeImageWriteAccessImpl) access;
        // Relocations for compressed code are marked on the final NativeImage before writing. The
        // optional report then reads the same code cache and support.
        codeCache.markRelocationsForCompressedCode((NativeImage) imageAccess.getImage());
        if (CodeCompressionOptions.isCodeCompressionReportEnabled()) {
            CodeCompressionReportGenerator.report(codeCache, codeCompressionSupport);
        }
    }
}
