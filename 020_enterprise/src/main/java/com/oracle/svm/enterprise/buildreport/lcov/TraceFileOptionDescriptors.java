/*
 * Describes the single ProfilesLCOVTraceFile option, a String path declared on the report
 * generator's options class, so the option system can look it up by name or iterate over it. get
 * builds a new experimental debug descriptor on each matching call, and the iterator returns that
 * single descriptor once.
 */
package com.oracle.svm.enterprise.buildreport.lcov;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// Checkstyle: stop
// @formatter:off

public class TraceFileOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Only the exact name matches; any other name, including one differing only in case,
        // returns null.
        switch (value) {
            case "ProfilesLCOVTraceFile": return OptionDescriptor.create(
                "ProfilesLCOVTraceFile",
                OptionType.Debug,
                String.class,
                "Custom path where the LCOV trace file is going be generated. The file is generated where the instrumented image is executed by default.",
                LcovReportGenerator.Options.class,
                "ProfilesLCOVTraceFile",
                LcovReportGenerator.Options.ProfilesLCOVTraceFile,
                OptionStability.EXPERIMENTAL,
                false,
                "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // True only while i is 0, since this group holds one option; each iterator counts
                // on its own.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch(i++) {
                    case 0: return TraceFileOptionDescriptors.this.get("ProfilesLCOVTraceFile");
                }
                // Thrown once i has passed 0, in step with hasNext turning false.
                throw new NoSuchElementException();
            }
        };
    }
}
//@formatter:on
// Checkstyle: resume
