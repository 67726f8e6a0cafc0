package com.oracle.svm.enterprise.hosted.profiling.features;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Option descriptors for the profiling options, looked up by field name.
 */
public class ProfilingOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "SamplingCollect" -> {
                // The description, declaring class and field name must match the option field in
                // ProfilingFeature.SamplingOptions, or lookup by name breaks.
                return OptionDescriptor.create(
                                "SamplingCollect",
                                OptionType.Debug,
                                Boolean.class,
                                "Perform profiling by sampling the AOT compiled code to collect data for profile-guided optimization.",
                                ProfilingFeature.SamplingOptions.class,
                                "SamplingCollect",
                                ProfilingFeature.SamplingOptions.SamplingCollect,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            }
            case "ProfilingEnableProfileDumpHooks" -> {
                return OptionDescriptor.create(
                                "ProfilingEnableProfileDumpHooks",
                                OptionType.Debug,
                                Boolean.class,
                                "Dump the PGO profiles on shutdown.",
                                ProfilingFeature.Options.class,
                                "ProfilingEnableProfileDumpHooks",
                                ProfilingFeature.Options.ProfilingEnableProfileDumpHooks,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            }
            case "ProfilingPackagePrefixes" -> {
                return OptionDescriptor.create(
                                "ProfilingPackagePrefixes",
                                OptionType.Expert,
                                String.class,
                                "A comma-separated list of package prefixes for which the PGO profiles are collected.",
                                ProfilingFeature.Options.class,
                                "ProfilingPackagePrefixes",
                                ProfilingFeature.Options.ProfilingPackagePrefixes,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            }
            case "ProfilingEnabled" -> {
                return OptionDescriptor.create(
                                "ProfilingEnabled",
                                OptionType.Debug,
                                Boolean.class,
                                "Instrument AOT compiled code to collect data for profile-guided optimization into default.iprof file",
                                ProfilingFeature.Options.class,
                                "ProfilingEnabled",
                                ProfilingFeature.Options.ProfilingEnabled,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            }
            case "UseOldProfilingFramework" -> {
                return OptionDescriptor.create(
                                "UseOldProfilingFramework",
                                OptionType.Debug,
                                Boolean.class,
                                "Use the old profiling framework to instrument the image.",
                                ProfilingFeature.Options.class,
                                "UseOldProfilingFramework",
                                ProfilingFeature.Options.UseOldProfilingFramework,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            }
            // Returning null for an unknown name tells the option system that these descriptors do
            // not define it.
            default -> {
                return null;
            }
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Yields the five descriptors in alphabetical order. hasNext's bound must match the number
        // of cases in next.
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // Must equal the number of named options in next; adding an option means updating
                // both.
                return index < 5;
            }

            @Override
            public OptionDescriptor next() {
                int i = index++;
                return switch (i) {
                    case 0 -> get("ProfilingEnableProfileDumpHooks");
                    case 1 -> get("ProfilingEnabled");
                    case 2 -> get("ProfilingPackagePrefixes");
                    case 3 -> get("SamplingCollect");
                    case 4 -> get("UseOldProfilingFramework");
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
