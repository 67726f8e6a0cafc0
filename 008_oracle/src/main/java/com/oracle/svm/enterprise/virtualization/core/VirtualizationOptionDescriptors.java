/*
 * Makes the single Virtualize option of VirtualizationOptions known to the options framework, both
 * by name through get and by iteration.
 */
package com.oracle.svm.enterprise.virtualization.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

@SuppressWarnings("all")
public class VirtualizationOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Any name other than "Virtualize" returns null.
        switch (value) {
            case "Virtualize":
                // Declares an expert-level String option whose value is a JSON file path, with an
                // empty default.
                return OptionDescriptor.create("Virtualize", OptionType.Expert, String.class, "Build the native image for a virtualized environment. The argument is a path to a JSON file that specifies the virtualized environment properties.",VirtualizationOptions.class, "Virtualize", VirtualizationOptions.Virtualize, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts returned descriptors: hasNext holds only while i is 0, so the iterator yields
            // get("Virtualize") once and then throws NoSuchElementException.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch(i++) {
                    case 0:
                        return VirtualizationOptionDescriptors.this.get("Virtualize");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
