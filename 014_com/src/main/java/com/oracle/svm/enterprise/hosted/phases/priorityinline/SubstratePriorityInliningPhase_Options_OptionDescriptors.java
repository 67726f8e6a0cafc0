package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// CheckStyle: stop
// @formatter:off

public class SubstratePriorityInliningPhase_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Created on first call and cached, so all descriptors share one container. The unsynchronized
     * check can build duplicates if first calls race.
     */
    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstratePriorityInliningPhase.Options.class);
        }
        return cachedContainer;
    }

    private OptionsContainer cachedContainer;
    @Override
    public OptionDescriptor get(String value) {
        // The lookup key is the option name with any container prefix removed by unprefixed. Each
        // case label must match the field name exactly, or the option cannot be found.
        switch (getContainer().unprefixed(value)) {
            case "DevirtualizeHotCallees": {
                return OptionDescriptor.create(
                            /*name*/ "DevirtualizeHotCallees",
                            /*option type*/ OptionType.Debug,
                            /*option value type*/ Boolean.class,
                            /*help*/ "Devirtualizes callees that are hot.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.DevirtualizeHotCallees,
                            /*name of field*/ "DevirtualizeHotCallees",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            // The value type here is Double, unlike the Integer and Boolean types of the
            // neighbouring IPEA options, so parsed values must be floating point.
            case "IPEACutoffMaterializationWeight": {
                return OptionDescriptor.create(
                            /*name*/ "IPEACutoffMaterializationWeight",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Double.class,
                            /*help*/ "Weight of a materialization triggered by an Invoke corresponding to a CutoffNode in the CallTree for IPEA.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.IPEACutoffMaterializationWeight,
                            /*name of field*/ "IPEACutoffMaterializationWeight",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            case "IPEAFrequency": {
                return OptionDescriptor.create(
                            /*name*/ "IPEAFrequency",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Integer.class,
                            /*help*/ "Indicates how often to run IPEA analysis",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.IPEAFrequency,
                            /*name of field*/ "IPEAFrequency",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            case "IPEAMaterializationBoostConstant": {
                return OptionDescriptor.create(
                            /*name*/ "IPEAMaterializationBoostConstant",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Integer.class,
                            /*help*/ "Boost for Parent Nodes based on reduction of materializations.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.IPEAMaterializationBoostConstant,
                            /*name of field*/ "IPEAMaterializationBoostConstant",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            case "IPEAMaxForce": {
                return OptionDescriptor.create(
                            /*name*/ "IPEAMaxForce",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Integer.class,
                            /*help*/ "Indicates how often to force IPEA analysis when otherwise inlining would not continue",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.IPEAMaxForce,
                            /*name of field*/ "IPEAMaxForce",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            // This option and TrackIPEAStatistics share the same help text; only the value type
            // tells them apart.
            case "IPEAStatisticsHistogramBuckets": {
                return OptionDescriptor.create(
                            /*name*/ "IPEAStatisticsHistogramBuckets",
                            /*option type*/ OptionType.Debug,
                            /*option value type*/ Integer.class,
                            /*help*/ "Track IPEA statistics in substratePriorityInliner.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.IPEAStatisticsHistogramBuckets,
                            /*name of field*/ "IPEAStatisticsHistogramBuckets",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            case "IPEAVirtualEscapeBoostSingle": {
                return OptionDescriptor.create(
                            /*name*/ "IPEAVirtualEscapeBoostSingle",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Integer.class,
                            /*help*/ "Boost for CutoffNode for single escaping object.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.IPEAVirtualEscapeBoostSingle,
                            /*name of field*/ "IPEAVirtualEscapeBoostSingle",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            case "SizeForIPEAFrequencyDecrease": {
                return OptionDescriptor.create(
                            /*name*/ "SizeForIPEAFrequencyDecrease",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Integer.class,
                            /*help*/ "Size of the IR that forces a reduction in the number of IPEA runs made.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.SizeForIPEAFrequencyDecrease,
                            /*name of field*/ "SizeForIPEAFrequencyDecrease",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            // The value type is the TrackIPEAMode enum, so accepted values are limited to that
            // enum's constants.
            case "TrackIPEAStatistics": {
                return OptionDescriptor.create(
                            /*name*/ "TrackIPEAStatistics",
                            /*option type*/ OptionType.Debug,
                            /*option value type*/ SubstratePriorityInliningPhase.TrackIPEAMode.class,
                            /*help*/ "Track IPEA statistics in substratePriorityInliner.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.TrackIPEAStatistics,
                            /*name of field*/ "TrackIPEAStatistics",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
            case "UseIPEA": {
                return OptionDescriptor.create(
                            /*name*/ "UseIPEA",
                            /*option type*/ OptionType.Debug,
                            /*option value type*/ Boolean.class,
                            /*help*/ "Use InterproceduralPartialEscapeAnalysisPhase in priorityInliner.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ SubstratePriorityInliningPhase.Options.UseIPEA,
                            /*name of field*/ "UseIPEA",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
        }
        // Any name not listed above gives null instead of throwing.
        return null;
    }


    @Override
    public Iterator<OptionDescriptor> iterator() {

        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // Must stay equal to the number of cases in next(), currently 10. Adding an option
                // means raising this bound and adding a case, otherwise it is skipped by iteration
                // or the iterator throws early.
                return i < 10;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances i even when the switch falls through, so every call
                // moves forward. Options come out in the case order, alphabetical here.
                switch (i++) {
                    case 0: return get("DevirtualizeHotCallees");
                    case 1: return get("IPEACutoffMaterializationWeight");
                    case 2: return get("IPEAFrequency");
                    case 3: return get("IPEAMaterializationBoostConstant");
                    case 4: return get("IPEAMaxForce");
                    case 5: return get("IPEAStatisticsHistogramBuckets");
                    case 6: return get("IPEAVirtualEscapeBoostSingle");
                    case 7: return get("SizeForIPEAFrequencyDecrease");
                    case 8: return get("TrackIPEAStatistics");
                    case 9: return get("UseIPEA");
                }
                // Reached only when i has run past 9, which signals exhaustion as the Iterator
                // contract requires.
                throw new NoSuchElementException();
            }
        };
    }
}
