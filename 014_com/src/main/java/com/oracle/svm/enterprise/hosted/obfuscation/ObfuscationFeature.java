package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.encoder.SymbolEncoder;
import com.oracle.svm.core.encoder.SymbolEncoderFeature;
import com.oracle.svm.core.util.ExitStatus;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.enterprise.hosted.sbom.SBOMFeature;
import com.oracle.svm.enterprise.hosted.sbom.SBOMStorageOption;
import com.oracle.svm.hosted.ApplicationModules;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ModuleLayerFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.LogUtils;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class ObfuscationFeature extends SymbolEncoderFeature {

    private ObfuscationDataFile obfuscationDataFile;

    private static final String BUILDER_START_MESSAGE = "Advanced obfuscation builds have two phases: phase one collects data and phase two uses that data to build the obfuscated image.";
    private static final String PHASE_ONE_COMPLETED_MESSAGE = "Successfully collected obfuscation data. Starting obfuscation phase.";

    private static final String WARNING_EMBEDDED_SBOM = String.format(
            "Embedded SBOM ('%s=%s') and obfuscation ('%s') are enabled. It is recommended to export the SBOM ('%s=%s') in environments where the SBOM content is confidential.",
            "--enable-sbom", SBOMStorageOption.EMBED, ObfuscationFeature.Options.name, "--enable-sbom", SBOMStorageOption.EXPORT);

    private static final String WARNING_DEBUG_BUILD = String.format(
            "Debug build ('-g') and obfuscation ('%s') are enabled. Obfuscation will make debugging harder.",
            ObfuscationFeature.Options.name);

    private static final String MAPPING_FILE_NAME_SUFFIX = "obfuscation-mapping.json";

    public static final class Options {
        /**
         * Used only as display text in the warning messages.
         */
        public static final String name = "-H:AdvancedObfuscation=\"\"";

        public static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> AdvancedObfuscation = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(),
                ObfuscationValues::validateObfuscationOptions);
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // ModuleLayerFeature is requested only in phase one; the disabled case and phase two add
        // no required features.
        if (ObfuscationValues.isObfuscationDisabled()) {
            return List.of();
        } else if (ObfuscationFeature.isFirstPhase()) {
            return List.of(ModuleLayerFeature.class);
        }
        return List.of();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (ObfuscationValues.isObfuscationDisabled()) {
            super.registerIdentityStringEncoder();
            return;
        }
        // The checks run in both phases, before the data file is touched.
        ObfuscationValues.checkForIncompatiblePreserveValues(access);
        obfuscationDataFile = new ObfuscationDataFile(getDriverTempDirectory());
        if (ObfuscationFeature.isFirstPhase()) {
            super.registerIdentityStringEncoder();
            LogUtils.info(BUILDER_START_MESSAGE);
            emitWarningsIfNeeded();
            // Clearing stale data at the start of phase one keeps phase two from reading an
            // earlier build's file if this run stops before afterAnalysis.
            obfuscationDataFile.deleteIfExists();
        } else {
            // read fails its guarantee if phase one did not leave a file in the temp directory.
            var data = obfuscationDataFile.read();
            ObfuscationIgnoreList ignoreList = new ApplicationCodeIgnoreList(data);
            var obfuscator = new Obfuscator(data, ignoreList);
            ImageSingletons.add(SymbolEncoder.class, obfuscator);
            registerObfuscationInformation(obfuscator);
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (ObfuscationValues.isObfuscationDisabled()) {
            return;
        }
        var universe = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse();
        if (ObfuscationFeature.isFirstPhase()) {
            // The data must be saved before the interrupt, because the throw ends phase one and
            // the rebuild reads this file.
            saveObfuscationDataFile(universe);
            throw new InterruptImageBuilding(ExitStatus.REBUILD_AFTER_ANALYSIS, PHASE_ONE_COMPLETED_MESSAGE);
        } else if (ObfuscationFeature.isSecondPhase()) {
            var obfuscator = getObfuscator();
            obfuscator.setAnalysisUniverse(universe);
        }
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        if (ObfuscationValues.isObfuscationDisabled()) {
            return;
        }
        if (ObfuscationFeature.isSecondPhase()) {
            saveMappingFileIfNeeded();
        }
    }

    private static Path getDriverTempDirectory() {
        // Reads the variable literally named DRIVER_TEMP_DIR_ENV_VARIABLE; if it is unset, the
        // build aborts.
        String tempDirStr = System.getenv().get("DRIVER_TEMP_DIR_ENV_VARIABLE");
        if (tempDirStr == null) {
            throw VMError.shouldNotReachHere(String.format("Environment variable '%s' must be set by the NI driver.", "DRIVER_TEMP_DIR_ENV_VARIABLE"));
        }
        return Paths.get(tempDirStr);
    }

    /**
     * Any run not flagged as a rebuild counts as phase one, including one where the property is
     * missing.
     */
    private static boolean isFirstPhase() {
        assert ObfuscationValues.isObfuscationEnabled() : "Can only be called when obfuscation is enabled";
        return !isSecondPhase();
    }

    static boolean isSecondPhase() {
        assert ObfuscationValues.isObfuscationEnabled() : "Can only be called when obfuscation is enabled";
        // Only the exact string "true" selects phase two; "TRUE" or an unset property selects
        // phase one.
        return System.getProperty("com.oracle.svm.rebuild", "false").equals("true");
    }

    private void saveObfuscationDataFile(AnalysisUniverse universe) {
        var applicationModuleNames = ApplicationModules.singleton().names();
        var obfuscationData = ObfuscationDataFactory.build(universe, applicationModuleNames);
        obfuscationDataFile.save(obfuscationData);
    }

    private static void registerObfuscationInformation(Obfuscator obfuscator) {
        ImageSingletons.add(ObfuscationInformation.class, new ObfuscationInformationImpl(obfuscator));
    }

    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
    private record ObfuscationInformationImpl(Obfuscator obfuscator) implements ObfuscationInformation {
        @Override
        public List<SummaryEntry> getSummaryEntries() {
            return obfuscator.getObfuscationSummary();
        }
    }

    private static void emitWarningsIfNeeded() {
        if (SBOMFeature.isEmbedEnabled()) {
            LogUtils.warning(WARNING_EMBEDDED_SBOM);
        }
        // Any non-zero debug info level triggers the warning.
        if (SubstrateOptions.GenerateDebugInfo.getValue() != 0) {
            LogUtils.warning(WARNING_DEBUG_BUILD);
        }
    }

    private static void saveMappingFileIfNeeded() {
        if (!ObfuscationValues.isExportMappingFileEnabled()) {
            return;
        }

        String fileName = SubstrateOptions.Name.getValue() + "." + MAPPING_FILE_NAME_SUFFIX;
        Path path = SubstrateOptions.getImagePath(HostedOptionValues.singleton().get()).resolve(fileName);
        try {
            Files.writeString(path, getObfuscator().renderObfuscationMappings());
        } catch (IOException e) {
            throw VMError.shouldNotReachHere("Could not save the obfuscation mapping file to disk. Please check your output directory. I/O exception: " + e);
        }
        // Registered as a build artifact only after the write succeeds.
        BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.BUILD_INFO, path);
    }

    private static Obfuscator getObfuscator() {
        // These are assertions only; when they are disabled, a wrong encoder type fails at the
        // cast with a ClassCastException.
        assert ObfuscationFeature.isSecondPhase() : "The 'Obfuscator' is only available in the second phase";
        var encoder = SymbolEncoder.singleton();
        assert (encoder instanceof Obfuscator) : "The 'Obfuscator' must be used in the second phase";
        return (Obfuscator) encoder;
    }
}
