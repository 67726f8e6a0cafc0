package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.util.LogUtils;
import com.oracle.svm.util.StringUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.options.OptionKey;

/**
 * Utility class for SBOM options.
 */
public final class SbomOptions {

    public static final String classLevelOption = "class-level";
    /**
     * Embed the compressed SBOM into data sections of the image.
     */
    static final String embedOption = "embed";
    static final String cycloneDxOption = "cyclonedx";
    static final String strictOption = "strict";
    static final String falseOption = "false";
    /**
     * Every accepted option token; anything outside this list fails validation as a typo.
     */
    static final List<String> validValues = Stream.concat(
                    Stream.concat(
                                    SBOMStorageOption.labels().stream(),
                                    SbomFormat.supportedFormats.stream()),
                    Stream.of(falseOption, strictOption, classLevelOption)).toList();

    static void validateOption(OptionKey<?> option) {
        OptionValidator.validate(option);
    }

    /**
     * Check whether SBOM should be enabled for the current image, whether for runtime access or
     * out-of-band artifact.
     */
    static boolean isSbomEnabled() {
        boolean enabled = !hasFalseValue();
        // Layered builds disable SBOM with a warning instead of failing, and the warning repeats
        // on every call.
        if (enabled && ImageLayerBuildingSupport.buildingImageLayer()) {
            LogUtils.warning("SBOM is currently incompatible with layered images and will be disabled.");
            return false;
        }
        return enabled;
    }

    static boolean hasFalseValue() {
        return getOptions().contains(falseOption);
    }

    static boolean hasStrictValue() {
        return getOptions().contains(strictOption);
    }

    /**
     * Check if the image requests embedding the SBOM.
     */
    static boolean isEmbedded() {
        // Only mode values count here; format and flag tokens such as "strict" or "class-level"
        // still leave the default of embedding.
        final var modeValues = SBOMStorageOption.labels();
        // Get all Mode values provided by the user
        Set<String> userEmbedModes = getOptions().stream().filter(modeValues::contains).collect(Collectors.toSet());
        // If the user provides no Mode values, embed by default. If 'embed' is explicitly provided
        // by the user, also embed.
        return userEmbedModes.isEmpty() || userEmbedModes.contains(SBOMStorageOption.EMBED.toString());
    }

    /**
     * Check if the image requests exporting the SBOM.
     */
    static boolean isExportRequested() {
        return getOptions().contains(SBOMStorageOption.EXPORT.toString());
    }

    /**
     * Check if the image requests including the SBOM as a classpath resource.
     */
    static boolean isClasspathRequested() {
        return getOptions().contains(SBOMStorageOption.CLASSPATH.toString());
    }

    /**
     * Check if the image requests including class-level SBOM metadata
     */
    static boolean isClassLevelRequested() {
        return getOptions().contains(classLevelOption);
    }

    /**
     * Check if the image requests the CycloneDX format.
     */
    static boolean hasCycloneDxFormat() {
        return getOptions().contains(cycloneDxOption);
    }

    private static List<String> getOptions() {
        return r.Options.IncludeSBOM.getValue().values();
    }

    /**
     * Encapsulates the logic for validating SBOM options.
     */
    private static final class OptionValidator {

        /**
         * Validates the SBOM-related configuration options provided by the user.
         */
        private static void validate(OptionKey<?> option) {
            // Ensure 'false' is only supplied on the command line
            checkFalseFromConfig();

            List<String> options = getOptions();
            final String providedOptions = String.join(",", options);

            // "false" is rejected when it is followed by another value, so "false,embed" fails
            // while "embed,false" disables SBOM.
            if (options.contains(falseOption) && isLastValueEnabled()) {
                throw UserError.invalidOptionValue(option, providedOptions,
                                String.format("'%s' must be used as the only or last value (for example, '%s=%s')", falseOption,
                                                r.Options.enableSbomOption, SbomOptions.falseOption));
            }

            // "strict" needs an explicit format; "strict" alone fails while "strict,cyclonedx"
            // passes.
            if (hasStrictValue() && !hasCycloneDxFormat()) {
                throw UserError.invalidOptionValue(option, providedOptions,
                                String.format("A '%s' SBOM cannot be enabled without selecting a SBOM format. Available formats are: %s", strictOption,
                                                StringUtil.joinSingleQuoted(SbomFormat.supportedFormats)));
            }

            // Catch typos and invalid values
            options.removeAll(validValues);
            if (!options.isEmpty()) {
                throw UserError.invalidOptionValue(option, providedOptions,
                                String.format("Contains invalid value(s): %s. Supported values are: %s", StringUtil.joinSingleQuoted(options), StringUtil.joinSingleQuoted(validValues)));
            }
        }

        /**
         * Checks that the 'false' value was not provided by a source other than the command line.
         */
        private static void checkFalseFromConfig() {
            Optional<LocatableMultiOptionValue.ValueWithOrigin<String>> invalidValue = r.Options.IncludeSBOM.getValue().getValuesWithOrigins()
                            .filter(valueWithOrigin -> !valueWithOrigin.origin().commandLineLike() && valueWithOrigin.value().equals(falseOption)).findFirst();
            if (invalidValue.isPresent()) {
                throw UserError.abort(String.format("Value '%s' for option '%s' can only be used on the command line with 'native-image'. Found invalid configuration from %s.",
                                falseOption, r.Options.enableSbomOption, invalidValue.get().origin()));
            }
        }

        /**
         * Returns whether the last provided value is not 'false'.
         */
        private static boolean isLastValueEnabled() {
            return r.Options.IncludeSBOM.getValue().lastValueWithOrigin()
                            .map(s -> !s.value().equals(falseOption)).orElse(true);
        }
    }
}
