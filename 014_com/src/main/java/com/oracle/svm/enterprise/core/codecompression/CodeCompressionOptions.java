/*
 * Defines the two concealed build options for code compression and read-only accessors for them.
 * Setting EnableCodeCompression to true also switches PLTGOT on. PrintCodeCompressionReport fails
 * with a user error when it is set true while compression is off. isPlatformSupported limits the
 * feature to Linux on AMD64 and AArch64.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.pltgot.PLTGOTOptions;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.SubstrateOptionsParser;

import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;

public class CodeCompressionOptions {
    public static class ConcealedOptions {
        public static final HostedOptionKey<Boolean> EnableCodeCompression = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                // Only a true value forces PLTGOT on; setting compression back to false leaves
                // PLTGOT as it was.
                if (newValue) {
                    /*
                     * Code compression relies on PLTGOT support, so enabling it enables PLTGOT.
                     */
                    PLTGOTOptions.EnablePLTGOT.update(values, true);
                }
            }
        };

        /**
         * The validator fails only when the report option was explicitly set, is true and
         * compression is off; the error message names the command-line argument that enables
         * compression.
         */
        public static final HostedOptionKey<Boolean> PrintCodeCompressionReport = new HostedOptionKey<>(false, optionKey -> {
            if (optionKey.hasBeenSet() && optionKey.getValue() && !ConcealedOptions.EnableCodeCompression.getValue()) {
                throw UserError.invalidOptionValue(optionKey, optionKey.getValue(), String.format("Requires %s", SubstrateOptionsParser.commandArgument(ConcealedOptions.EnableCodeCompression, "+")));
            }
        });
    }

    public static boolean isCodeCompressionReportEnabled() {
        return ConcealedOptions.PrintCodeCompressionReport.getValue();
    }

    public static boolean isCodeCompressionEnabled() {
        return ConcealedOptions.EnableCodeCompression.getValue();
    }

    public static boolean isPlatformSupported() {
        // This check runs against the platform being built for; any other OS or architecture gives
        // false.
        return Platform.includedIn(Platform.LINUX_AMD64.class) || Platform.includedIn(Platform.LINUX_AARCH64.class);
    }
}
