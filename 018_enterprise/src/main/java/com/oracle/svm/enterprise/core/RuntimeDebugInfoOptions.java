/*
 * Describes exactly one option, GenerateRuntimeDebugInfo, for the option system. Lookups by name
 * return its descriptor, and the iterator yields that same descriptor exactly once.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class RuntimeDebugInfoOptions implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Only the exact name GenerateRuntimeDebugInfo matches; any other name, including a
        // differently cased one, returns null.
        switch (value) {
            case "GenerateRuntimeDebugInfo":
                // A Debug option of type Boolean, with its help text, declaring class, field name
                // and option key.
                return OptionDescriptor.create("GenerateRuntimeDebugInfo", OptionType.Debug, Boolean.class, "Generate debuginfo for runtime-compiled code.", SubstrateDebugInfoInstaller.Options.class, "GenerateRuntimeDebugInfo", SubstrateDebugInfoInstaller.Options.GenerateRuntimeDebugInfo, false, "");
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // A raw Iterator whose index counts the descriptors already handed out.
        return new Iterator() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // There is only one option, so iteration stops once index reaches 1.
                return index < 1;
            }

            @Override
            public Object next() {
                return nextOption();
            }

            public OptionDescriptor nextOption() {
                // The post-increment advances on every call. The first call returns the
                // descriptor, and any later call throws NoSuchElementException.
                switch (index++) {
                    case 0:
                        return get("GenerateRuntimeDebugInfo");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
