/*
 * Describes two user options whose keys live in ObjectInliningFeature.ObjectInliningOptions.
 * ObjectInliningConfigurationFiles takes multiple path values and
 * ObjectInliningConfigurationResources takes multiple string values. get builds a descriptor by
 * name on each call, and the iterator yields both descriptors by calling get in a fixed order.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.svm.core.option.LocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class ObjectInliningOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Lookup is by exact, case-sensitive option name, and every matching call goes through
        // OptionDescriptor.create again instead of returning a stored descriptor.
        switch (value) {
            case "ObjectInliningConfigurationFiles":
                return OptionDescriptor.create(
                    "ObjectInliningConfigurationFiles",
                    OptionType.User,
                    LocatableMultiOptionValue.Paths.class,
                    "Files describing Java fields that have value semantics",
                    com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature.ObjectInliningOptions.class,
                    "ObjectInliningConfigurationFiles",
                    com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature.ObjectInliningOptions.ObjectInliningConfigurationFiles, false, "");
            case "ObjectInliningConfigurationResources":
                return OptionDescriptor.create(
                    "ObjectInliningConfigurationResources",
                    OptionType.User,
                    LocatableMultiOptionValue.Strings.class,
                    "Resources describing Java fields that have value semantics",
                    com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature.ObjectInliningOptions.class,
                    "ObjectInliningConfigurationResources",
                    com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature.ObjectInliningOptions.ObjectInliningConfigurationResources, false, "");
        }
        // Any other name yields null, so callers must read null as "not an option of this group".
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() { return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() { return i < 2; }

            @Override
            public OptionDescriptor next() {
                // i counts 0 and 1 for the two names, and a third call to next throws
                // NoSuchElementException. The bound 2 in hasNext must match the number of cases
                // here.
                switch (i++) {
                    case 0: return get("ObjectInliningConfigurationFiles");
                    case 1: return get("ObjectInliningConfigurationResources");
                    default: throw new NoSuchElementException();
            }
        }
    };

    }
}
