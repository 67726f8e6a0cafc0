/*
 * Describes the three build-report options to the option system by name. get builds a descriptor
 * for each of BuildReport, BuildReportMappedCodeSizeBreakdown and Emit, and returns null for any
 * other name. The iterator yields the same three descriptors in that fixed order by calling get.
 * BuildReport is marked deprecated and points users to '--emit build-report'.
 */
package com.oracle.svm.enterprise.buildreport;

import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class BuildReportOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // In each create call, the declaring class and field name locate the option key, and the
        // boolean after the stability level is the deprecation flag followed by its message.
        return switch (value) {
            case "BuildReport" -> OptionDescriptor.create(
                            "BuildReport",
                            OptionType.User,
                            Boolean.class,
                            "Create a Native Image Build Report.",
                            com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.class, "BuildReport",
                            com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.BuildReport,
                            OptionStability.EXPERIMENTAL,
                            true,
                            "please use '--emit build-report' to generate Build Reports instead");
            // Its value type is Boolean, but the option key has a null default, so "unset" can be
            // told apart from "false".
            case "BuildReportMappedCodeSizeBreakdown" -> OptionDescriptor.create(
                            "BuildReportMappedCodeSizeBreakdown",
                            OptionType.Expert,
                            Boolean.class,
                            "Include mapped machine code size breakdown in the Build Report (only available when node source position tracking is enabled).",
                            com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.class, "BuildReportMappedCodeSizeBreakdown",
                            com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.BuildReportMappedCodeSizeBreakdown,
                            OptionStability.EXPERIMENTAL,
                            false,
                            "");
            // The value type accumulates strings, so repeated or comma-separated --emit values are
            // collected into one list.
            case "Emit" -> OptionDescriptor.create(
                            "Emit",
                            OptionType.User,
                            AccumulatingLocatableMultiOptionValue.Strings.class,
                            "Emit additional data as a result of the build. Use 'build-report' to emit a detailed Build Report, for example: '--emit build-report' or '--emit build-report=/tmp/report.html'",
                            com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.class, "Emit",
                            com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.Emit,
                            OptionStability.EXPERIMENTAL,
                            false,
                            "");
            default -> null;
        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound of 3 must match the number of cases in next; a name added to get but
                // not here would never be enumerated.
                return i < 3;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment means the first call returns index 0. A fourth call reaches
                // the default branch and throws NoSuchElementException, as the Iterator contract
                // requires.
                return switch (i++) {
                    case 0 -> BuildReportOptionDescriptors.this.get("BuildReport");
                    case 1 -> BuildReportOptionDescriptors.this.get("BuildReportMappedCodeSizeBreakdown");
                    case 2 -> BuildReportOptionDescriptors.this.get("Emit");
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
