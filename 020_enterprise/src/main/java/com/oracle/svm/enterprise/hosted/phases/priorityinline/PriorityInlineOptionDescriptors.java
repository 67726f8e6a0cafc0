/*
 * Registers the priority-inlining options declared in
 * SubstratePriorityInliningPhase.PriorityInliningOptions so that the option system can find them
 * by name or list them all. get maps each of the ten names to a new OptionDescriptor built from
 * the option's kind, value class, help text, declaring class, field name and key, every one marked
 * experimental and not deprecated. Any other name yields null. The iterator goes through the same
 * names in alphabetical order by calling get. For that reason, the switch and the index table must
 * be changed together, or listing and lookup will disagree.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// Checkstyle: stop
public class PriorityInlineOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // Debug option with a Boolean value; a new descriptor is created on every lookup.
            case "DevirtualizeHotCallees": {
                return OptionDescriptor.create(
                        "DevirtualizeHotCallees",
                        OptionType.Debug,
                        Boolean.class,
                        "Devirtualizes callees that are hot.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "DevirtualizeHotCallees",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.DevirtualizeHotCallees,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Expert option with a Double value. MaterializationBoosts.materializationWeight uses
            // it as the part of a cutoff's weight that does not depend on its relative frequency.
            case "IPEACutoffMaterializationWeight": {
                return OptionDescriptor.create(
                        "IPEACutoffMaterializationWeight",
                        OptionType.Expert,
                        Double.class,
                        "Weight of a materialization triggered by an Invoke corresponding to a CutoffNode in the CallTree for IPEA.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "IPEACutoffMaterializationWeight",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.IPEACutoffMaterializationWeight,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Expert option with an Integer value; the descriptor only records it, and its readers
            // are not in this class.
            case "IPEAFrequency": {
                return OptionDescriptor.create(
                        "IPEAFrequency",
                        OptionType.Expert,
                        Integer.class,
                        "Indicates how often to run IPEA analysis",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "IPEAFrequency",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.IPEAFrequency,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Integer option. MaterializationBoosts.materializationBoost returns this value as the
            // boost at escape weight 0 and raises it to a fractional power for weights between 0
            // and 1.
            case "IPEAMaterializationBoostConstant": {
                return OptionDescriptor.create(
                        "IPEAMaterializationBoostConstant",
                        OptionType.Expert,
                        Integer.class,
                        "Boost for Parent Nodes based on reduction of materializations.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "IPEAMaterializationBoostConstant",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.IPEAMaterializationBoostConstant,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Expert option with an Integer value, listed fifth by the iterator.
            case "IPEAMaxForce": {
                return OptionDescriptor.create(
                        "IPEAMaxForce",
                        OptionType.Expert,
                        Integer.class,
                        "Indicates how often to force IPEA analysis when otherwise inlining would not continue",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "IPEAMaxForce",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.IPEAMaxForce,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Debug option with an Integer value; it shares its help text with
            // TrackIPEAStatistics.
            case "IPEAStatisticsHistogramBuckets": {
                return OptionDescriptor.create(
                        "IPEAStatisticsHistogramBuckets",
                        OptionType.Debug,
                        Integer.class,
                        "Track IPEA statistics in substratePriorityInliner.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "IPEAStatisticsHistogramBuckets",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.IPEAStatisticsHistogramBuckets,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Integer option that MaterializationBoosts.virtualEscapeBoost adds to every boost of
            // weight 1 or more, so it is the whole boost for a cutoff with one escaping source.
            case "IPEAVirtualEscapeBoostSingle": {
                return OptionDescriptor.create(
                        "IPEAVirtualEscapeBoostSingle",
                        OptionType.Expert,
                        Integer.class,
                        "Boost for CutoffNode for single escaping object.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "IPEAVirtualEscapeBoostSingle",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.IPEAVirtualEscapeBoostSingle,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Expert option with an Integer value, listed eighth by the iterator.
            case "SizeForIPEAFrequencyDecrease": {
                return OptionDescriptor.create(
                        "SizeForIPEAFrequencyDecrease",
                        OptionType.Expert,
                        Integer.class,
                        "Size of the IR that forces a reduction in the number of IPEA runs made.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "SizeForIPEAFrequencyDecrease",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.SizeForIPEAFrequencyDecrease,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Its value class is the StatisticsTracking type instead of a wrapper type;
            // propagateBoosts records statistics only when isEnabled() on that value is true.
            case "TrackIPEAStatistics": {
                return OptionDescriptor.create(
                        "TrackIPEAStatistics",
                        OptionType.Debug,
                        SubstratePriorityInliningPhase.StatisticsTracking.class,
                        "Track IPEA statistics in substratePriorityInliner.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "TrackIPEAStatistics",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.TrackIPEAStatistics,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
            // Debug option with a Boolean value and the last name in the alphabetical order.
            case "UseIPEA": {
                return OptionDescriptor.create(
                        "UseIPEA",
                        OptionType.Debug,
                        Boolean.class,
                        "Use InterproceduralPartialEscapeAnalysisPhase in priorityInliner.",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.class,
                        "UseIPEA",
                        SubstratePriorityInliningPhase.PriorityInliningOptions.UseIPEA,
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            }
        }
        // Names not in the switch, including different case or spacing, produce null rather than
        // an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a new iterator with its own index starting at 0, so separate
        // traversals do not interfere.
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound of 10 must match the number of cases in next and in get.
                return index < 10;
            }

            @Override
            public OptionDescriptor next() {
                // The index moves forward before the lookup, so each name is returned exactly
                // once, in order 0 to 9.
                switch (index++) {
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
                // Calling next after the tenth descriptor fails, as the Iterator contract
                // requires.
                throw new NoSuchElementException();
            }
        };
    }
}
// Checkstyle: resume
