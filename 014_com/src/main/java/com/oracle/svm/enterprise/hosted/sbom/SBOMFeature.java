/*
 * Build-time feature that produces the SBOM after static analysis and stores the rendered text in
 * the targets the options select: a gzip-compressed blob plus its length as global symbols in the
 * binary, a file beside the image, and a classpath Java resource. For the resource, beforeAnalysis
 * must first register an empty placeholder and record its class loader and module. afterAnalysis
 * later finds that same storage entry and replaces its bytes, so the two callbacks must run in
 * that order. What was stored is then published as an SBOMInformation image singleton.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.configure.ConditionalRuntimeValue;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.jdk.Resources;
import com.oracle.svm.core.jdk.resources.ResourceStorageEntry;
import com.oracle.svm.core.jdk.resources.ResourceStorageEntryBase;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.option.APIOption;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.util.NativeImageResourcePathRepresentation;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeResourceAccess;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

@AutomaticallyRegisteredFeature
public class SBOMFeature implements InternalFeature {

    // symbol names
    private static final String sbomSymbol = "sbom";
    /**
     * Names the word holding the compressed byte count, registered beside the blob in
     * setSBOMStatic.
     */
    private static final String sbomLengthSymbol = "sbom_length";

    /** The location of the SBOM Java resource. */
    private static final String sbomResourceLocation = "META-INF/native-image/sbom.json";

    /**
     * Set in createSBOMResource to the application class loader; populateJavaResourceContent needs
     * it, together with the module, to build the key of the placeholder again.
     */
    private ClassLoader sbomResourceOwner;

    /**
     * Unnamed module of that loader, under which the placeholder resource is added.
     */
    private Module sbomResourceModule;

    /**
     * Holds the '--enable-sbom' option, whose values accumulate as a comma-separated list and are
     * checked by SBOMOptions.validateSBOMFeatures.
     */
    public static final class Options {
        public static final String name = "--enable-sbom";

        @APIOption(name = SBOMFeature.Options.name, defaultValue = SBOMOptions.defaultStorageOption)//
        public static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> IncludeSBOM = new HostedOptionKey<>(
                        AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(),
                        SBOMOptions::validateSBOMFeatures) {
            // An unset option reads as the single value 'embed' instead of null, so getValue never
            // returns null and embedding is the default.
            @Override
            public AccumulatingLocatableMultiOptionValue.Strings getValue() {
                AccumulatingLocatableMultiOptionValue.Strings value = super.getValue();
                return Objects.requireNonNullElseGet(value,
                                () -> AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(SBOMOptions.defaultStorageOption));
            }
        };
    }

    /**
     * Requires both the global switch (not disabled and not a layered build) and the storage
     * choice. For example, a list that names only storage values other than embed gives false.
     */
    public static boolean isEmbedEnabled() {
        return SBOMOptions.isSBOMFeatureEnabled() && SBOMOptions.isEmbedEnabled();
    }

    public static boolean isClassLevelEnabled() {
        return SBOMOptions.isSBOMFeatureEnabled() && SBOMOptions.isClassLevelEnabled();
    }

    /**
     * Ties the whole feature to isSBOMFeatureEnabled, so a layered build leaves it out, with a
     * warning, even when it was not disabled.
     */
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return SBOMOptions.isSBOMFeatureEnabled();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // Only the classpath target needs a placeholder, and it has to exist before analysis;
        // registerAndStoreSBOM fills it in later.
        if (SBOMOptions.shouldSaveAsJavaResource()) {
            createSBOMResource(access);
        }
    }

    /**
     * Registers an empty placeholder for {@link #sbomResourceLocation}; its content is replaced once
     * the SBOM has been produced.
     */
    private void createSBOMResource(BeforeAnalysisAccess access) {
        // The loader, its unnamed module and the path together form the key that
        // populateJavaResourceContent looks up again, so changing any of them here breaks that
        // lookup.
        this.sbomResourceOwner = access.getApplicationClassLoader();
        this.sbomResourceModule = sbomResourceOwner.getUnnamedModule();
        RuntimeResourceAccess.addResource(sbomResourceModule, sbomResourceLocation, new byte[]{});
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        SBOMProducer sbomProducer = SBOMProducer.createProducer();
        FeatureImpl.AfterAnalysisAccessImpl analysisAccess = (FeatureImpl.AfterAnalysisAccessImpl) access;
        // Any exception from producing, rendering or storing the SBOM is wrapped by SBOMException,
        // so the resulting failure carries the hint on how to disable SBOM generation.
        try {
            SBOMProducer.ProduceSBOMOutcome outcome = sbomProducer.produceSBOM(analysisAccess.getUniverse());
            registerAndStoreSBOM(outcome.sbom(), outcome.missingTypes());
        } catch (Exception exception) {
            throw SBOMException.throwException(exception);
        }
    }

    private void registerAndStoreSBOM(SBOM sbom, List<String> missingTypes) throws IOException {
        // Renders once and reuses the same text for every target. When a target is off, its
        // variable keeps null, and SBOMInformation reports that null.
        String renderedSbom = sbom.render();

        Integer embeddedByteSize = null;

        String targetClassPath = null;

        if (SBOMOptions.shouldSaveAsJavaResource()) {
            populateJavaResourceContent(renderedSbom);
            targetClassPath = sbomResourceLocation;
        }

        // With no storage value given, this is true, so the blob is embedded by default.
        if (SBOMOptions.isEmbedEnabled()) {
            embeddedByteSize = setSBOMStatic(renderedSbom);
        }

        if (SBOMOptions.isExportEnabled()) {
            // The extension is appended directly to the image path. For example, image 'app' in
            // directory 'out' with a format extension '.json' gives 'out/app.json'.
            Path image = SubstrateOptions.getImagePath().resolve(SubstrateOptions.Name.getValue());
            String fileName = image + sbom.getFormat().getFileExtension();
            writeToDisk(renderedSbom, fileName);
            // Registering the file as a build-info artifact lists it with the build's other
            // outputs.
            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.BUILD_INFO, Path.of(fileName));
        }
        // Runs after every target has been written, so the singleton records the final size and
        // location. It is added only here, so it exists only after afterAnalysis has succeeded.
        registerSBOMInformation(sbom, embeddedByteSize, targetClassPath, SBOMOptions.isExportEnabled(), SBOMOptions.isClassLevelEnabled(), missingTypes);
    }

    private void populateJavaResourceContent(String renderedSbom) {
        assert this.sbomResourceOwner != null : "SBOM Java resource was not registered";
        assert this.sbomResourceModule != null : "SBOM Java resource was not registered";

        // Looks up the placeholder under the canonical form of the path, together with the loader
        // and module recorded in beforeAnalysis.
        String canonicalResourceLocation = NativeImageResourcePathRepresentation.toCanonicalForm(sbomResourceLocation);
        var resourceStorageKey = Resources.createStorageKey(sbomResourceOwner, sbomResourceModule, canonicalResourceLocation);
        var resources = Resources.currentLayer().resources();
        ConditionalRuntimeValue<ResourceStorageEntryBase> entry = resources.get(resourceStorageKey);
        if (entry != null) {
            var resource = entry.getValueUnconditionally();
            // Only a ResourceStorageEntry can have its data swapped in place. The placeholder's
            // empty content is replaced by the UTF-8 bytes of the SBOM as its sole element.
            if (resource instanceof ResourceStorageEntry) {
                ResourceStorageEntry rse = (ResourceStorageEntry) resource;
                rse.replaceData(new byte[][]{renderedSbom.getBytes(StandardCharsets.UTF_8)});
            } else {
                throw SBOMException.throwException("Could not export SBOM as Java resource on classpath. Unexpected internal resource: " + resource);
            }
        } else {
            throw SBOMException.throwException("Could not export SBOM as Java resource on classpath. Resource entry was 'null'.");
        }
    }

    /**
     * Compresses the SBOM with gzip and adds it, together with its length, as global symbols.
     */
    private static int setSBOMStatic(String sbom) {
        // populates the section in the binary pointed to by the sbomSymbol
        byte[] sbomBytes = sbom.getBytes();
        try {
            // The uncompressed size serves only as the starting buffer capacity; the buffer still
            // grows if the compressed output is larger.
            int n = sbomBytes.length;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n);
            // The stream must be closed before toByteArray, because closing writes the gzip
            // trailer; reading earlier would give an incomplete archive.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                gzipOutputStream.write(sbomBytes);
            }
            byte[] compressedSbom = byteArrayOutputStream.toByteArray();
            // The length is the compressed size. For example, 10,000 SBOM bytes compressing to
            // 1,200 give 1,200 here and as the return value.
            UnsignedWord lengthWord = Word.unsigned(compressedSbom.length);

            // register the compressed SBOM and its length as global symbols
            CGlobalDataFeature.singleton().registerWithGlobalSymbol(CGlobalDataFactory.createBytes(() -> compressedSbom, sbomSymbol));
            CGlobalDataFeature.singleton().registerWithGlobalSymbol(CGlobalDataFactory.createWord(lengthWord, sbomLengthSymbol));
            // The caller stores this as embeddedByteSize in SBOMInformation.
            return compressedSbom.length;
        } catch (IOException exception) {
            throw SBOMException.throwException("An I/O exception occurred while compressing the image's SBOM: " + exception);
        }
    }

    /**
     * FileWriter truncates any existing file with this name, and close flushes the buffered text
     * before returning.
     */
    private static void writeToDisk(String renderedSbom, String fileName) {
        try {
            FileWriter fileWriter = new FileWriter(fileName);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(renderedSbom);
            writer.close();
        } catch (IOException exception) {
            throw SBOMException.throwException("Could not save SBOM to disk. Please check your output directory. I/O exception: " + exception);
        }
    }

    private static void registerSBOMInformation(SBOM sbom, Integer embeddedByteSize, String targetClassPath, boolean isExported, boolean isClassLevelEnabled, List<String> missingTypes) {
        ImageSingletons.add(SBOMInformation.class, new SBOMInformationImpl(sbom, embeddedByteSize, targetClassPath, isExported, isClassLevelEnabled, missingTypes));
    }

    /**
     * Build-time-only singleton holding what registerAndStoreSBOM stored; the counts are
     * recomputed from the SBOM on each call.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
    private record SBOMInformationImpl(SBOM sbom, //
                    Integer embeddedByteSize, //
                    String targetClassPath, //
                    boolean isExported, //
                    boolean isClassLevelEnabled, //
                    List<String> missingTypes) implements SBOMInformation {

        @Override
        public SBOM getSBOM() {
            return sbom;
        }

        @Override
        public int numberOfComponents() {
            return sbom.getImageComponents().size();
        }

        @Override
        public String sbomReadableFormat() {
            return sbom.getFormat().readableFormat();
        }

        @Override
        public Integer missingComponentHashes() {
            // Returns null rather than zero when 'hashes' was not requested, as the interface
            // specifies. toIntExact throws if the count exceeds the int range.
            if (!SBOMOptions.isHashesEnabled()) {
                return null;
            }
            return Math.toIntExact(sbom.getImageComponents().stream().filter(Component::hasMissingHashes).count());
        }
    }
}
