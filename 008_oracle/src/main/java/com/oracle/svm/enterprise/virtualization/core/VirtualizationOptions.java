/*
 * Defines the Virtualize hosted option, whose value is the path of a virtualization configuration
 * file. Each update parses that file and picks the VirtualizationTarget service provider whose
 * config name equals the file's "target". It then applies and validates the configuration, and
 * lets the target adjust other option values. The chosen target is kept in a static field that
 * later code reads with peekTarget or takes once with consumeTarget.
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

    public static final HostedOptionKey<String> Virtualize = new HostedOptionKey<>("") {
        @Override
        protected void onValueUpdate(EconomicMap map, Object o, Object o1) {
            // o is the previous value and o1 the new one; only the new path is used.
            applyTargetConfig(map, (String) o, (String) o1);
        }

        protected void applyTargetConfig(EconomicMap<OptionKey<?>, Object> values, String v, String newValue) {
            ConfigFileReader configFileReader = ConfigFileReader.open(newValue);
            currentTarget = findTarget(configFileReader.targetName);
            // The file's includes and options are applied and validated before the target changes
            // other option values.
            configFileReader.applyTo(currentTarget);
            currentTarget.onOptionValueUpdate(values);
        }

        private VirtualizationTarget findTarget(String targetName) {
            ServiceLoader<VirtualizationTarget> loader = ServiceLoader.load(VirtualizationTarget.class);
            // The first provider whose config name matches is returned.
            for (VirtualizationTarget target : loader) {
                if (target.getConfigName().equals(targetName)) {
                    return target;
                }
            }
            // Builds the abort message listing every provider's config name, in the form "{name1,
            // name2}".
            String formattedTargetNames = StreamSupport.stream(loader.spliterator(), false)
                            .map(VirtualizationTarget::getConfigName)
                            .collect(Collectors.joining(", ", "{", "}"));
            throw UserError.abort("Unknown target \"%s\" (valid targets: %s)", targetName, formattedTargetNames);
        }
    };

    /**
     * Null until the option is set and again after consumeTarget; a later option update replaces
     * it.
     */
    private static VirtualizationTarget currentTarget;

    public static VirtualizationTarget peekTarget() {
        return currentTarget;
    }

    public static VirtualizationTarget consumeTarget() {
        // A second consume without a new option update fails this guarantee instead of returning
        // null.
        VMError.guarantee(currentTarget != null,
                        "consumeTarget called with a `null` VirtualizationOptions#target. This probably indicates a problem in one of the target Feature implementation.");
        VirtualizationTarget target = currentTarget;
        currentTarget = null; // Once a target is used, we consume it and set it to `null`
        return target;
    }
}
