/*
 * Holds the Virtualize hosted option and the target it selects. An update to the option pre-parses
 * a configuration file and finds the ServiceLoader provider of VirtualizationTarget whose config
 * name matches. It then finishes parsing into that target and lets the target adjust other
 * options. The result sits in the static selectedTarget until consumeTarget hands it over and
 * clears it.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;

import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;

public class VirtualizationOptions {
    /**
     * Setting this option names a configuration file; the target named in it is selected by its
     * config name.
     */
    public static final HostedOptionKey<String> Virtualize = new HostedOptionKey<>("") {
        // Returns the first provider whose config name equals name exactly; with no match it
        // aborts, listing every provider's name in braces, for example "{a, b}".
        private VirtualizationTarget lookupTarget(String name) {
            ServiceLoader<VirtualizationTarget> serviceLoader = ServiceLoader.load(VirtualizationTarget.class);
            for (VirtualizationTarget t : serviceLoader) {
                if (t.getConfigName().equals(name)) {
                    return t;
                }
            }
            String validTargetNames = StreamSupport.stream(serviceLoader.spliterator(), false).map(VirtualizationTarget::getConfigName).collect(Collectors.joining(", ", "{", "}"));
            throw UserError.abort("Unknown target \"%s\" (valid targets: %s)", name, validTargetNames);
        }

        private void updateTarget(EconomicMap<OptionKey<?>, Object> values, String param, String oldName) {
            // The file is read before the target is known, because the target name comes from the
            // file itself.
            VirtualizationConfigurationParser config = VirtualizationConfigurationParser.preParse(oldName);
            selectedTarget = lookupTarget(config.targetName);
            // The configuration is applied before the target updates other options, so the target
            // sees it.
            config.finishParsing(selectedTarget);
            selectedTarget.onOptionValueUpdate(values);
        }

        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, String param, String oldName) {
            updateTarget(values, param, oldName);
        }
    };

    /**
     * Shared static state: set by each Virtualize update, replaced by a later update, read by
     * peekTarget and cleared by consumeTarget.
     */
    private static VirtualizationTarget selectedTarget;

    public static VirtualizationTarget peekTarget() {
        return selectedTarget;
    }

    /**
     * Works once per selection: a second call without a new option update fails the guarantee.
     */
    public static VirtualizationTarget consumeTarget() {
        VMError.guarantee(selectedTarget != null,
                        "consumeTarget called with a `null` VirtualizationOptions#target. This probably indicates a problem in one of the target Feature implementation.");
        VirtualizationTarget res = selectedTarget;
        selectedTarget = null;
        return res;
    }
}
