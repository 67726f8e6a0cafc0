package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.configure.ConditionalRuntimeValue;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.jdk.Resources;
import com.oracle.svm.core.jdk.resources.ResourceStorageEntry;
import com.oracle.svm.core.jdk.resources.ResourceStorageEntryBase;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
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

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.RuntimeResourceAccess;
import org.graalvm.word.UnsignedWord;

@AutomaticallyRegisteredFeature
public class r implements InternalFeature {
    private static final String sbomSymbolName = "sbom";
    private static final String sbomLengthSymbolName = "sbom_length";
    private static final String sbomResourcePath = "META-INF/native-image/sbom.json";

    public static final class Options {
        public static final String enableSbomOption = "--enable-sbom";

        @APIOption(name = Options.enableSbomOption, defaultValue = SbomOptions.embedOption)//
        public static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> IncludeSBOM = new HostedOptionKey<>(
                        AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(), SbomOptions::validateOption) {
            /**
             * Always include a default value if no values were provided. All values and the default
             * value are then validated.
             */
            public AccumulatingLocatableMultiOptionValue.Strings getValueWithDefault() {
                return Objects.requireNonNullElseGet(super.getValue(), () -> AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(SbomOptions.embedOption));
            }

            @Override
            public AccumulatingLocatableMultiOptionValue.Strings getValue() {
                return getValueWithDefault();
            }
        };
    }

    /**
     * Checks if the SBOM feature is enabled for embedding into the native image.
     */
    public static boolean isEmbedded() {
        return SbomOptions.isSbomEnabled() && SbomOptions.isEmbedded();
    }

    /**
     * Checks whether class-level metadata should be collected for the SBOM.
     */
    public static boolean isClassLevelEnabled() {
        return SbomOptions.isSbomEnabled() && SbomOptions.isClassLevelRequested();
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return SbomOptions.isSbomEnabled();
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (SbomOptions.isClasspathRequested()) {
            registerClasspathResource(access);
        }
    }

    private static void registerClasspathResource(BeforeAnalysisAccess access) {
        RuntimeResourceAccess.addResource(access.getApplicationClassLoader().getUnnamedModule(), sbomResourcePath, new byte[0]);
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        SBOMProducer generator = SBOMProducer.createProducer();
        var accessImpl = (FeatureImpl.AfterAnalysisAccessImpl)access;
        try {
            SBOMProducer.ProduceSBOMOutcome result = generator.produceSBOM(accessImpl.getUniverse());
            emitSbom(new SbomDocument(result.sbom().getImageComponents(), new CycloneDxFormat()), result.missingTypes());
        } catch (Exception e) {
            throw SbomFailures.wrapThrowable(e);
        }
    }

    private static void emitSbom(final SbomDocument document, final List<String> entries) throws IOException {
        String content = document.getContent();
        Integer compressedLength = null;
        String classpathPath = null;
        if (SbomOptions.isClasspathRequested()) {
            replaceResourceData(content);
            classpathPath = sbomResourcePath;
        }
        if (SbomOptions.isEmbedded()) {
            compressedLength = compressAndEmbed(content);
        }
        if (SbomOptions.isExportRequested()) {
            String exportPath = SubstrateOptions.getImagePath().resolve(SubstrateOptions.Name.getValue()) + document.getFormat().getFileExtension();
            writeSbomFile(content, exportPath);
            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.BUILD_INFO, Path.of(exportPath));
        }
        registerSbomInfo(document, compressedLength, classpathPath, SbomOptions.isExportRequested(), SbomOptions.isClassLevelRequested(), entries);
    }

    private static void replaceResourceData(String sbom) {
        /*
         * This replaces the empty content registered on the classpath before the analysis with the
         * actual SBOM content, which is only known after the analysis.
         */
        ConditionalRuntimeValue<ResourceStorageEntryBase> resource = Resources.currentLayer().getResource(Resources.createStorageKey(null,
                        NativeImageResourcePathRepresentation.toCanonicalForm(sbomResourcePath)));
        if (resource == null) {
            throw SbomFailures.errorWithMessage("Could not export SBOM as Java resource on classpath. Resource entry was 'null'.");
        }
        ResourceStorageEntryBase entry = resource.getValueUnconditionally();
        if (entry instanceof ResourceStorageEntry) {
            ((ResourceStorageEntry)entry).replaceData(sbom.getBytes(StandardCharsets.UTF_8));
        } else {
            throw SbomFailures.errorWithMessage("Could not export SBOM as Java resource on classpath. Unexpected internal resource: " + entry);
        }
    }

    private static int compressAndEmbed(String sbom) {
        byte[] sbomBytes = sbom.getBytes();

        try {
            /* Compress SBOM for embedding and register it in the global data section. */
            int initialBufferSize = sbomBytes.length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(initialBufferSize);
            try (GZIPOutputStream gzipOut = new GZIPOutputStream(baos)) {
                gzipOut.write(sbomBytes);
            }
            byte[] compressed = baos.toByteArray();
            UnsignedWord compressedSbomLength = Word.unsigned(compressed.length);
            CGlobalDataFeature.singleton().registerWithGlobalSymbol(CGlobalDataFactory.createBytes(() -> compressed, sbomSymbolName));
            CGlobalDataFeature.singleton().registerWithGlobalSymbol(CGlobalDataFactory.createWord(compressedSbomLength, sbomLengthSymbolName));
            return compressed.length;
        } catch (IOException e) {
            throw SbomFailures.errorWithMessage("An I/O exception occurred while compressing the image's SBOM: " + e);
        }
    }

    private static void writeSbomFile(String sbom, String exportPath) {
        FileWriter fstream;
        try {
            fstream = new FileWriter(exportPath);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(sbom);
            out.close();
        } catch (IOException e) {
            throw SbomFailures.errorWithMessage("Could not save SBOM to disk. Please check your output directory. I/O exception: " + e);
        }
    }

    private static void registerSbomInfo(SbomDocument document, Integer compressedLength, String classpathPath, boolean exportEnabled, boolean classLevel, List<String> entries) {
        ImageSingletons.add(SbomInfo.class, new SbomInfo() {
            @Override
            public SbomDocument getDocument() {
                return document;
            }

            @Override
            public int getComponentCount() {
                return document.getComponents().size();
            }

            @Override
            public String getFormatName() {
                return document.getFormat().getFormatName();
            }

            @Override
            public Integer getCompressedLength() {
                return compressedLength;
            }

            @Override
            public String getClasspathResourcePath() {
                return classpathPath;
            }

            @Override
            public boolean isExportEnabled() {
                return exportEnabled;
            }

            @Override
            public boolean isClassLevelEnabled() {
                return classLevel;
            }

            @Override
            public List<String> getEntries() {
                return entries;
            }
        });
    }
}
