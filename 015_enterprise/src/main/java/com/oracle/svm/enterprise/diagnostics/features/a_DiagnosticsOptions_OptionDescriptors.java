package com.oracle.svm.enterprise.diagnostics.features;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Lookup table for the options declared in a.DiagnosticsOptions, with one descriptor, BuildReport.
 */
public class a_DiagnosticsOptions_OptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "BuildReport": return OptionDescriptor.create("BuildReport", OptionType.User, Boolean.class, "Writes an HTML report of the build (types, methods and image heap) next to the image.", a.DiagnosticsOptions.class, "BuildReport", a.DiagnosticsOptions.BuildReport, false);
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("BuildReport");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
