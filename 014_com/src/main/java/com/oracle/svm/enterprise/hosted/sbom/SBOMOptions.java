/*
 * Reads and checks the comma-separated values of '--enable-sbom'. Each query reads the option's
 * current value list again and tests for a label. 'false' disables the feature, layered builds
 * force it off with a warning, and embedding is assumed when no storage value is named. The nested
 * Validator runs as the option's validation callback. It rejects 'false' from outside the command
 * line or in any position but last, 'strict' without a format, and any unknown value.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.shared.option.LocatableMultiOptionValue;
import com.oracle.svm.shared.util.LogUtils;
import com.oracle.svm.shared.util.StringUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.options.OptionKey;

public final class SBOMOptions {

    public static final String classLevelOption = "class-level";
    static final String defaultStorageOption = "embed";
    static final String defaultFormat = SBOMFormat.cycloneDXLabel;
    static final String strictOption = "strict";
    static final String hashesOption = "hashes";
    static final String disableSBOM = "false";

    /**
     * Every accepted value: the storage labels, the formats and four control words. Validator
     * removes these from the user's list to find the leftovers.
     */
    static final List<String> allowedOptions = Stream.concat(Stream.concat(SBOMStorageOption.labels().stream(), SBOMFormat.supportedFormats.stream()), //
                    Stream.of(disableSBOM, strictOption, classLevelOption, hashesOption)).toList();

    static void validateSBOMFeatures(OptionKey<?> optionKey) {
        SBOMOptions.Validator.validate(optionKey);
    }

    static boolean isSBOMFeatureEnabled() {
        boolean enabled = !SBOMOptions.isSBOMFeatureDisabled();
        // Layered image builds switch the feature off even when it was not disabled, and the
        // warning is logged on every call that takes this branch.
        if (enabled && ImageLayerBuildingSupport.buildingImageLayer()) {
            LogUtils.warning(("The SBOM feature is not yet supported with layered images and will be disabled." +
                            " Use '%s=%s' to disable the SBOM feature and avoid this warning.").formatted(SBOMFeature.Options.name, SBOMOptions.disableSBOM));
            enabled = false;
        }
        return enabled;
    }

    static boolean isSBOMFeatureDisabled() {
        // Any occurrence of 'false' counts, not just the last one; Validator is what requires it
        // to come last.
        return getOptions().contains(SBOMOptions.disableSBOM);
    }

    static boolean isStrictEnabled() {
        return getOptions().contains(SBOMOptions.strictOption);
    }

    static boolean isHashesEnabled() {
        return getOptions().contains(SBOMOptions.hashesOption);
    }

    static boolean isEmbedEnabled() {
        Set<String> storageOptions = SBOMStorageOption.labels();
        Set<String> userDecidedStorageOptions = SBOMOptions.getOptions().stream().filter(storageOptions::contains).collect(Collectors.toSet());
        // When no storage value is named, embedding is assumed. For example,
        // 'hashes,strict,cyclonedx' names no storage label, so this returns true; a list naming
        // only another storage label returns false.
        return userDecidedStorageOptions.isEmpty() || userDecidedStorageOptions.contains(SBOMStorageOption.EMBED.toString());
    }

    static boolean isExportEnabled() {
        return SBOMOptions.getOptions().contains(SBOMStorageOption.EXPORT.toString());
    }

    static boolean shouldSaveAsJavaResource() {
        return SBOMOptions.getOptions().contains(SBOMStorageOption.CLASSPATH.toString());
    }

    static boolean isClassLevelEnabled() {
        return getOptions().contains(classLevelOption);
    }

    static boolean isValidSBOMFormat() {
        // Only cyclonedx counts as a format, so 'strict' needs it named explicitly to pass
        // Validator.
        return getOptions().contains(SBOMFormat.cycloneDXLabel);
    }

    private static List<String> getOptions() {
        // Through the overridden getValue, an unset option yields the single value 'embed'.
        return SBOMFeature.Options.IncludeSBOM.getValue().values();
    }

    private static final class Validator {
        private static void validate(OptionKey<?> optionKey) {
            // Checks run in a fixed order: the origin of 'false', the position of 'false', strict
            // without a format, then unknown values. The first failure aborts with a UserError.
            abortIfSBOMDisabledFromOtherThanCommandLine();
            List<String> sbomOptions = getOptions();
            String enabledFeaturesString = String.join(",", sbomOptions);

            // For example, 'false,embed' fails because the last value is embed, while
            // 'embed,false' passes this check.
            if (sbomOptions.contains(disableSBOM) && isLastValueNotDisable()) {
                throw UserError.invalidOptionValue(optionKey, enabledFeaturesString, String.format("'%s' must be used as the only or last value" +
                                " (for example, '%s=%s')", disableSBOM, SBOMFeature.Options.name, disableSBOM));
            }

            if (isStrictEnabled() && !isValidSBOMFormat()) {
                throw UserError.invalidOptionValue(optionKey, enabledFeaturesString, String.format("A '%s' SBOM cannot be enabled without selecting a SBOM format. Available formats are: %s", strictOption,
                                StringUtil.joinSingleQuoted(SBOMFormat.supportedFormats)));
            }

            // Whatever remains after removing all allowed values is unknown; 'embed,foo' leaves
            // ['foo'].
            sbomOptions.removeAll(allowedOptions);

            if (!sbomOptions.isEmpty()) {
                throw UserError.invalidOptionValue(optionKey, enabledFeaturesString, String.format("Contains invalid value(s): %s. Supported values are: %s", //
                                StringUtil.joinSingleQuoted(sbomOptions), //
                                StringUtil.joinSingleQuoted(allowedOptions)));
            }
        }

        private static void abortIfSBOMDisabledFromOtherThanCommandLine() {
            // Scans each value with its origin; a 'false' from any origin that is not
            // command-line-like aborts the build.
            Optional<LocatableMultiOptionValue.ValueWithOrigin<String>> optionalFalseOrigin = SBOMFeature.Options.IncludeSBOM.getValue().getValuesWithOrigins()
                            .filter(v -> !v.origin().commandLineLike() && v.value().equals(SBOMOptions.disableSBOM))
                            .findFirst();

            if (optionalFalseOrigin.isPresent()) {
                String message = String.format("Value '%s' for option '%s' can only be used on the" +
                                " command line with 'native-image'. Found invalid configuration from %s.", SBOMOptions.disableSBOM, SBOMFeature.Options.name, optionalFalseOrigin.get().origin());
                throw UserError.abort(message);
            }
        }

        private static boolean isLastValueNotDisable() {
            Optional<LocatableMultiOptionValue.ValueWithOrigin<String>> lastOrigin = SBOMFeature.Options.IncludeSBOM.getValue().lastValueWithOrigin();
            // With no values at all this yields true, but the caller only asks when 'false' is
            // present.
            return lastOrigin.<Boolean> map(v -> !v.value().equals(disableSBOM)).orElse(true);
        }
    }
}
