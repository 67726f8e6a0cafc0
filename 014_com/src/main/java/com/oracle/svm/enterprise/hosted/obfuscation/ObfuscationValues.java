package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.sbom.SBOMFeature;
import com.oracle.svm.enterprise.hosted.sbom.SBOMStorageOption;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.NativeImageClassLoaderSupport;
import com.oracle.svm.shared.option.LocatableMultiOptionValue;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import jdk.graal.compiler.options.OptionKey;

import org.graalvm.nativeimage.hosted.Feature;

public final class ObfuscationValues {

    /**
     * Generates a mapping between obfuscated and original symbols.
     */
    static final String exportMappingFile = "export-mapping";

    /**
     * The values accepted by the advanced obfuscation option.
     */
    private static final Set<String> allowedValues = Set.of("", exportMappingFile);

    /**
     * Returns at once when the option holds no values, so in that case neither the value check nor
     * the SBOM check runs. Example: values {"export-mapping", "foo"} leave {"foo"} after removing
     * allowedValues, so the error names 'foo'.
     */
    static void validateObfuscationOptions(OptionKey<?> optionKey) {
        if (isObfuscationDisabled()) {
            return;
        }

        Set<String> obfuscationValues = ObfuscationValues.getValues();
        String enabledFeaturesString = String.join(",", obfuscationValues);

        obfuscationValues.removeAll(allowedValues);
        if (!obfuscationValues.isEmpty()) {
            throw UserError.invalidOptionValue(optionKey, enabledFeaturesString, String.format("Contains invalid value(s): %s. Supported values are: %s",
                            StringUtil.joinSingleQuoted(obfuscationValues), StringUtil.joinSingleQuoted(allowedValues)));
        }

        // Reached only after every value was accepted; class-level SBOM with the export storage
        // option is allowed, which the message suggests.
        if (SBOMFeature.isClassLevelEnabled() && SBOMFeature.isEmbedEnabled()) {
            /* Advanced obfuscation doesn't work with SBOM embedding. */
            throw UserError.abort(String.format("Advanced obfuscation ('%s') cannot be used with '%s=%s,%s'. Use '%s=%s,%s' instead.",
                            "-H:AdvancedObfuscation=\"\"",
                            "--enable-sbom", "class-level", SBOMStorageOption.EMBED,
                            "--enable-sbom", "class-level", SBOMStorageOption.EXPORT));

        }
    }

    static boolean isObfuscationEnabled() {
        return !isObfuscationDisabled();
    }

    /**
     * Any value at all, even one that validation would reject, makes this false.
     */
    static boolean isObfuscationDisabled() {
        return getValues().isEmpty();
    }

    static boolean isExportMappingFileEnabled() {
        return getValues().contains(exportMappingFile);
    }

    private static Set<String> getValues() {
        return new HashSet<>(ObfuscationFeature.Options.AdvancedObfuscation.getValue().values());
    }

    static void checkForIncompatiblePreserveValues(Feature.AfterRegistrationAccess access) {
        // The cast only works when access is the hosted FeatureImpl implementation.
        NativeImageClassLoaderSupport classLoaderSupport = ((FeatureImpl.AfterRegistrationAccessImpl) access).getImageClassLoader().classLoaderSupport;
        // Each preserve origin is an Optional; absent ones are dropped, so the list holds zero,
        // one or two entries.
        List<LocatableMultiOptionValue.ValueWithOrigin<?>> incompatibleOptions = Stream.of(classLoaderSupport.preserveAllOrigin(), classLoaderSupport.preserveClassPathOrigin()).flatMap(Optional::stream).toList();
        incompatibleOptions.forEach(incompatibleOption -> {
            // Rendered through SubstrateOptionsParser so the message shows the selectors in
            // command-line syntax.
            String allOption = SubstrateOptionsParser.commandArgument(SubstrateOptions.Preserve, "all");
            String allUnnamedModulesOption = SubstrateOptionsParser.commandArgument(SubstrateOptions.Preserve, "module=ALL-UNNAMED");
            String errorMessage = String.format("Found incompatible preserve selector '%s' from %s. "
                            + "'%s' cannot be used with a broad preserve selector like '%s' or '%s'. "
                            + "Such broad preserve selectors prevent advanced obfuscation from being applied to all or most of your code. "
                            + "Use more specific preserve selectors, like '%s=my.module' or '%s=my.package', or disable advanced obfuscation.",
                            incompatibleOption.value(), incompatibleOption.origin(),
                            "-H:AdvancedObfuscation=\"\"",
                            allOption, allUnnamedModulesOption,
                            "module", "package");
            UserError.abort(errorMessage);
        });
    }
}
