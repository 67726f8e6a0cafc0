/*
 * Makes the priority-inlining options findable by name through Graal's OptionDescriptors
 * interface. get maps each of ten option names to a descriptor built on demand. The descriptor
 * ties the name to its OptionKey in SubstratePriorityInliningPhase.Options, its value class, its
 * help text and its Debug or Expert category, and unknown names yield null. The iterator walks the
 * same ten names by index and calls get for each. So the switch in get, the bound in hasNext and
 * the cases in next have to change together when an option is added or removed.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class PriorityInliningOptions implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // A new descriptor object is built on every call; nothing is cached.
        switch (value) {
            case "DevirtualizeHotCallees": {
                // One string serves as the switch label, the option name and the field name, and
                // the OptionKey passed alongside is the field of that name.
                return OptionDescriptor.create(
                                "DevirtualizeHotCallees",
                                OptionType.Debug,
                                Boolean.class,
                                "Devirtualizes callees that are hot.",
                                SubstratePriorityInliningPhase.Options.class,
                                "DevirtualizeHotCallees",
                                SubstratePriorityInliningPhase.Options.DevirtualizeHotCallees,
                                false,
                                "");
            }
            // Double option, read as w in IpeaPriorityInlining.materializationWeight for call
            // sites that end at a cutoff node.
            case "IPEACutoffMaterializationWeight": {
                return OptionDescriptor.create(
                                "IPEACutoffMaterializationWeight",
                                OptionType.Expert,
                                Double.class,
                                "Weight of a materialization triggered by an Invoke corresponding to a CutoffNode in the CallTree for IPEA.",
                                SubstratePriorityInliningPhase.Options.class,
                                "IPEACutoffMaterializationWeight",
                                SubstratePriorityInliningPhase.Options.IPEACutoffMaterializationWeight,
                                false,
                                "");
            }
            case "IPEAFrequency": {
                return OptionDescriptor.create(
                                "IPEAFrequency",
                                OptionType.Expert,
                                Integer.class,
                                "Indicates how often to run IPEA analysis",
                                SubstratePriorityInliningPhase.Options.class,
                                "IPEAFrequency",
                                SubstratePriorityInliningPhase.Options.IPEAFrequency,
                                false,
                                "");
            }
            // Declared with Integer values, while materializationBoost uses it as both base and
            // numerator, giving C^(1 − weight).
            case "IPEAMaterializationBoostConstant": {
                return OptionDescriptor.create(
                                "IPEAMaterializationBoostConstant",
                                OptionType.Expert,
                                Integer.class,
                                "Boost for Parent Nodes based on reduction of materializations.",
                                SubstratePriorityInliningPhase.Options.class,
                                "IPEAMaterializationBoostConstant",
                                SubstratePriorityInliningPhase.Options.IPEAMaterializationBoostConstant,
                                false,
                                "");
            }
            case "IPEAMaxForce": {
                return OptionDescriptor.create(
                                "IPEAMaxForce",
                                OptionType.Expert,
                                Integer.class,
                                "Indicates how often to force IPEA analysis when otherwise inlining would not continue",
                                SubstratePriorityInliningPhase.Options.class,
                                "IPEAMaxForce",
                                SubstratePriorityInliningPhase.Options.IPEAMaxForce,
                                false,
                                "");
            }
            case "IPEAStatisticsHistogramBuckets": {
                return OptionDescriptor.create(
                                "IPEAStatisticsHistogramBuckets",
                                OptionType.Debug,
                                Integer.class,
                                "Track IPEA statistics in substratePriorityInliner.",
                                SubstratePriorityInliningPhase.Options.class,
                                "IPEAStatisticsHistogramBuckets",
                                SubstratePriorityInliningPhase.Options.IPEAStatisticsHistogramBuckets,
                                false,
                                "");
            }
            // Integer option added to sqrt(count − 1) in singleEscapeBoost, so it is the whole
            // boost for a cutoff node with exactly one escape.
            case "IPEAVirtualEscapeBoostSingle": {
                return OptionDescriptor.create(
                                "IPEAVirtualEscapeBoostSingle",
                                OptionType.Expert,
                                Integer.class,
                                "Boost for CutoffNode for single escaping object.",
                                SubstratePriorityInliningPhase.Options.class,
                                "IPEAVirtualEscapeBoostSingle",
                                SubstratePriorityInliningPhase.Options.IPEAVirtualEscapeBoostSingle,
                                false,
                                "");
            }
            case "SizeForIPEAFrequencyDecrease": {
                return OptionDescriptor.create(
                                "SizeForIPEAFrequencyDecrease",
                                OptionType.Expert,
                                Integer.class,
                                "Size of the IR that forces a reduction in the number of IPEA runs made.",
                                SubstratePriorityInliningPhase.Options.class,
                                "SizeForIPEAFrequencyDecrease",
                                SubstratePriorityInliningPhase.Options.SizeForIPEAFrequencyDecrease,
                                false,
                                "");
            }
            case "TrackIPEAStatistics": {
                // Unlike the other options, its value class is StatisticsMode.
                // applyMaterializationWeights records materialization statistics only when that
                // mode reports enabled.
                return OptionDescriptor.create(
                                "TrackIPEAStatistics",
                                OptionType.Debug,
                                SubstratePriorityInliningPhase.StatisticsMode.class,
                                "Track IPEA statistics in substratePriorityInliner.",
                                SubstratePriorityInliningPhase.Options.class,
                                "TrackIPEAStatistics",
                                SubstratePriorityInliningPhase.Options.TrackIPEAStatistics,
                                false,
                                "");
            }
            case "UseIPEA": {
                // Debug-level Boolean flag, the same kind as DevirtualizeHotCallees.
                return OptionDescriptor.create(
                                "UseIPEA",
                                OptionType.Debug,
                                Boolean.class,
                                "Use InterproceduralPartialEscapeAnalysisPhase in priorityInliner.",
                                SubstratePriorityInliningPhase.Options.class,
                                "UseIPEA",
                                SubstratePriorityInliningPhase.Options.UseIPEA,
                                false,
                                "");
            }
        }
        // The string switch is case-sensitive, so any other spelling returns null rather than
        // throwing.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a new iterator with its own index, so separate walks do not interfere.
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound of ten must equal the number of cases in next, each of which names an
                // option handled by get.
                return i < 10;
            }

            @Override
            public OptionDescriptor next() {
                // The index advances before the case is chosen, so options come out in the same
                // order as in get. After the tenth option, any further call falls to default and
                // throws NoSuchElementException, as the Iterator contract requires.
                switch (i++) {
                    case 0: {
                        return get("DevirtualizeHotCallees");
                    }
                    case 1: {
                        return get("IPEACutoffMaterializationWeight");
                    }
                    case 2: {
                        return get("IPEAFrequency");
                    }
                    case 3: {
                        return get("IPEAMaterializationBoostConstant");
                    }
                    case 4: {
                        return get("IPEAMaxForce");
                    }
                    case 5: {
                        return get("IPEAStatisticsHistogramBuckets");
                    }
                    case 6: {
                        return get("IPEAVirtualEscapeBoostSingle");
                    }
                    case 7: {
                        return get("SizeForIPEAFrequencyDecrease");
                    }
                    case 8: {
                        return get("TrackIPEAStatistics");
                    }
                    case 9: {
                        return get("UseIPEA");
                    }
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }

}
