/*
 * Describes the single ReportDynamicAccess option of DynamicAccessReporterFeature.Options to the
 * Graal options framework. get maps a name to a descriptor built on the shared container, and
 * iterator walks the fixed set of names by calling get, so both yield the same descriptor data.
 */
package com.oracle.svm.enterprise.hosted;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// Checkstyle: stop
// @formatter:off

public class DynamicAccessReporterFeature_Options_OptionDescriptors implements OptionDescriptors {

    /**
     * Created on the first call to getContainer and reused after that, so every descriptor from
     * get shares one container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(DynamicAccessReporterFeature.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(java.lang.String value) {
        // Names are matched after the container's unprefixed conversion; a name with no case
        // returns null instead of throwing.
        switch (getContainer().unprefixed(value)) {
            case "ReportDynamicAccess": return OptionDescriptor.create(
                    "ReportDynamicAccess",
                    OptionType.Debug,
                    Boolean.class,
                    "Output build-report page containing library support and dynamic access method usage for all project dependencies.",
                    getContainer(),
                    DynamicAccessReporterFeature.Options.ReportDynamicAccess,
                    "ReportDynamicAccess",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            default: return null;
        }
    }

    @Override
    public java.util.Iterator<OptionDescriptor> iterator() {
        return new java.util.Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // Only one option exists, so iteration ends after index 0.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The index advances before the switch, so a second next() and every later one
                // fall to the default and throw NoSuchElementException.
                switch (i++) {
                    case 0: return get("ReportDynamicAccess");
                    default: throw new java.util.NoSuchElementException();
                }
            }
        };
    }

}

// @formatter:on
// Checkstyle: resume
