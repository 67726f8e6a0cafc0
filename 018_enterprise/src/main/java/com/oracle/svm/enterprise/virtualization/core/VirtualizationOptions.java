/*
 * Exposes the hosted option `Virtualize`, whose value is a configuration file path. Each update of
 * that value loads the file and picks the `VirtualizationTarget` service whose config name matches
 * its `target`. It then applies the config to that target and notifies it, passing along the
 * previously selected target. The current choice lives in a static field: `peekTarget` reads it
 * without changing it, while `consumeTarget` hands it over once and clears it.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;

import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.options.OptionKey;

public class VirtualizationOptions {

    public static final HostedOptionKey<String> Virtualize = new HostedOptionKey<String>("") {

        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, String previousValue, String newValue) {
            updateTarget(values, previousValue, newValue);
        }

        private void updateTarget(EconomicMap<OptionKey<?>, Object> values, String previousValue, String newValue) {
            // Saved before the field is overwritten so the new target can see the prior one, which
            // is null on the first update or after `consumeTarget`.
            VirtualizationTarget previousTarget = target;
            VirtualizationConfig virtualizationConfig = VirtualizationConfig.load(newValue);
            // The field is assigned before `apply`, so if configuration aborts, `target` already
            // refers to the newly found service.
            target = findTarget(virtualizationConfig.targetName);
            virtualizationConfig.apply(target);
            target.onOptionValueUpdate(values, previousTarget);
        }

        private VirtualizationTarget findTarget(String findName) {
            // Providers are checked in loader order, and the first whose config name equals the
            // requested name wins.
            ServiceLoader<VirtualizationTarget> virtualizationTargets = ServiceLoader.load(VirtualizationTarget.class);
            for (VirtualizationTarget virtualizationTarget : virtualizationTargets) {
                if (virtualizationTarget.getConfigName().equals(findName)) {
                    return virtualizationTarget;
                }
            }
            // Builds the error list from the same loader, so two targets named a and b are
            // reported as "{a, b}"; with no providers it reads "{}".
            String validTargets = StreamSupport.stream(virtualizationTargets.spliterator(), false)
                            .map(VirtualizationTarget::getConfigName).collect(Collectors.joining(", ", "{", "}"));
            throw UserError.abort("Unknown target \"%s\" (valid targets: %s)", findName, validTargets);
        }

    };

    private static VirtualizationTarget target;

    public static VirtualizationTarget peekTarget() {
        return target;
    }

    /**
     * Calling this twice with no option update in between fails the guarantee, because the first
     * call leaves the field null.
     */
    public static VirtualizationTarget consumeTarget() {
        VMError.guarantee(target != null, "consumeTarget called with a `null` VirtualizationOptions#target. " +
                        "This probably indicates a problem in one of the target Feature implementation.");
        VirtualizationTarget virtualizationTarget = target;
        target = null;
        return virtualizationTarget;
    }
}
