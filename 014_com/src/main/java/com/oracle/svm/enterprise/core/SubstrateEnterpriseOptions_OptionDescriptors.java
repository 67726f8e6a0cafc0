/*
 * Describes the seventeen options declared directly in SubstrateEnterpriseOptions to the Graal
 * options framework. getContainer creates a single OptionsContainer for that class on first use,
 * and every descriptor refers to it. get matches a name against the case labels and builds a new
 * OptionDescriptor with its type, value class, help text, key, stability and deprecation
 * arguments. The iterator returns all seventeen in case order by calling get with each name, so
 * the case list and the index table in next must be edited together. Value classes include
 * Boolean, Long, String and two multi-value path and string types.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * The set of {@link OptionDescriptors} for the options declared in
 * {@link SubstrateEnterpriseOptions}.
 */
public class SubstrateEnterpriseOptions_OptionDescriptors implements OptionDescriptors {
    
    /**
     * Null until the first getContainer call, then reused for the lifetime of this instance.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstrateEnterpriseOptions.class);
        }
        return cachedContainer;
        
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name passes through the container's unprefixed method before the switch; an
        // unmatched name leaves the switch and yields null.
        switch(getContainer().unprefixed(value)) {
            // Every case repeats one pattern: the name twice, an option type of Debug, Expert or
            // User, a value class, help text, the container, the key, a stability level, a
            // deprecation flag and a message.
            case "AOTPriorityInline": return OptionDescriptor.create(
                "AOTPriorityInline",
                OptionType.Debug,
                Boolean.class,
                "Enable use of priority inlining during AOT compilation.",
                getContainer(), SubstrateEnterpriseOptions.AOTPriorityInline, "AOTPriorityInline", OptionStability.EXPERIMENTAL, false, "");
            // Long-valued, like ReservedAuxiliaryImageBytes further down.
            case "AuxiliaryImageBytes": return OptionDescriptor.create(
                "AuxiliaryImageBytes",
                OptionType.Expert,
                Long.class,
                "Size in bytes of the auxiliary image.",
                getContainer(), SubstrateEnterpriseOptions.AuxiliaryImageBytes, "AuxiliaryImageBytes", OptionStability.EXPERIMENTAL, false, "");
            // The only String-valued option in this set.
            case "AuxiliaryImagePath": return OptionDescriptor.create(
                "AuxiliaryImagePath",
                OptionType.Expert,
                String.class,
                "Path to the auxiliary image.",
                getContainer(), SubstrateEnterpriseOptions.AuxiliaryImagePath, "AuxiliaryImagePath", OptionStability.EXPERIMENTAL, false, "");
            case "CopyPrimitiveElementArrays": return OptionDescriptor.create(
                "CopyPrimitiveElementArrays",
                OptionType.Expert,
                Boolean.class,
                "Return copies of primitive element arrays when referencing them from native code.",
                getContainer(), SubstrateEnterpriseOptions.CopyPrimitiveElementArrays, "CopyPrimitiveElementArrays", OptionStability.EXPERIMENTAL, false, "");
            case "DeterministicInternedStringsGrouping": return OptionDescriptor.create(
                "DeterministicInternedStringsGrouping",
                OptionType.Expert,
                Boolean.class,
                "Groups interned strings into deterministic sub-arrays based on their characters so a given string maps to the same group across builds.",
                getContainer(), SubstrateEnterpriseOptions.DeterministicInternedStringsGrouping, "DeterministicInternedStringsGrouping", OptionStability.EXPERIMENTAL, false, "");
            // One of four User-type options here, along with PagefaultVisualization and the two
            // configuration-list options below; the rest are Debug or Expert.
            case "GraalOS": return OptionDescriptor.create(
                "GraalOS",
                OptionType.User,
                Boolean.class,
                "Compile the application for GraalOS.",
                getContainer(), SubstrateEnterpriseOptions.GraalOS, "GraalOS", OptionStability.EXPERIMENTAL, false, "");
            // This entry and the two after it are the only ones in this set that pass true as the
            // deprecation flag, and all three pass an empty message.
            case "ObjectInlining": return OptionDescriptor.create(
                "ObjectInlining",
                OptionType.Debug,
                Boolean.class,
                "Deprectated, has no effect.",
                getContainer(), SubstrateEnterpriseOptions.ObjectInlining, "ObjectInlining", OptionStability.EXPERIMENTAL, true, "");
            // Uses a multi-value class from com.oracle.svm.shared.option as its value class rather
            // than a single boxed value; it is the reason for the extra import.
            case "ObjectInliningConfigurationFiles": return OptionDescriptor.create(
                "ObjectInliningConfigurationFiles",
                OptionType.User,
                AccumulatingLocatableMultiOptionValue.Paths.class,
                "Deprectated, has no effect.",
                getContainer(), SubstrateEnterpriseOptions.ObjectInliningConfigurationFiles, "ObjectInliningConfigurationFiles", OptionStability.EXPERIMENTAL, true, "");
            // Same form as the Paths option above, but with the Strings variant of that
            // multi-value class.
            case "ObjectInliningConfigurationResources": return OptionDescriptor.create(
                "ObjectInliningConfigurationResources",
                OptionType.User,
                AccumulatingLocatableMultiOptionValue.Strings.class,
                "Deprectated, has no effect.",
                getContainer(), SubstrateEnterpriseOptions.ObjectInliningConfigurationResources, "ObjectInliningConfigurationResources", OptionStability.EXPERIMENTAL, true, "");
            case "OptionalIdentityHashCodes": return OptionDescriptor.create(
                "OptionalIdentityHashCodes",
                OptionType.Expert,
                Boolean.class,
                "Allocate memory for identity hash codes only for those objects that need it.",
                getContainer(), SubstrateEnterpriseOptions.OptionalIdentityHashCodes, "OptionalIdentityHashCodes", OptionStability.EXPERIMENTAL, false, "");
            case "PagefaultVisualization": return OptionDescriptor.create(
                "PagefaultVisualization",
                OptionType.User,
                Boolean.class,
                "Build an image for the Native Image Pagefault Visualization tool.",
                getContainer(), SubstrateEnterpriseOptions.PagefaultVisualization, "PagefaultVisualization", OptionStability.EXPERIMENTAL, false, "");
            // One of only two STABLE options in this set, with ReservedAuxiliaryImageBytes; the
            // other fifteen are EXPERIMENTAL.
            case "ProtectionKeys": return OptionDescriptor.create(
                "ProtectionKeys",
                OptionType.Debug,
                Boolean.class,
                "Enable support for Memory Protection Keys",
                getContainer(), SubstrateEnterpriseOptions.ProtectionKeys, "ProtectionKeys", OptionStability.STABLE, false, "");
            // Long-valued and STABLE, unlike AuxiliaryImageBytes, which is Expert and
            // EXPERIMENTAL.
            case "ReservedAuxiliaryImageBytes": return OptionDescriptor.create(
                "ReservedAuxiliaryImageBytes",
                OptionType.Debug,
                Long.class,
                "Size in bytes of an address space to reserve for auxiliary images.",
                getContainer(), SubstrateEnterpriseOptions.ReservedAuxiliaryImageBytes, "ReservedAuxiliaryImageBytes", OptionStability.STABLE, false, "");
            case "SafepointCheckInEpilogue": return OptionDescriptor.create(
                "SafepointCheckInEpilogue",
                OptionType.Debug,
                Boolean.class,
                "Check for safepoints in method epilogue",
                getContainer(), SubstrateEnterpriseOptions.SafepointCheckInEpilogue, "SafepointCheckInEpilogue", OptionStability.EXPERIMENTAL, false, "");
            case "StackOverflowCheckInPrologue": return OptionDescriptor.create(
                "StackOverflowCheckInPrologue",
                OptionType.Debug,
                Boolean.class,
                "Check for stack overflow in method prologue",
                getContainer(), SubstrateEnterpriseOptions.StackOverflowCheckInPrologue, "StackOverflowCheckInPrologue", OptionStability.EXPERIMENTAL, false, "");
            case "UseCompressedReferenceShift": return OptionDescriptor.create(
                "UseCompressedReferenceShift",
                OptionType.Debug,
                Boolean.class,
                "Use bit-shifting to enlarge the address range with narrow references.",
                getContainer(), SubstrateEnterpriseOptions.UseCompressedReferenceShift, "UseCompressedReferenceShift", OptionStability.EXPERIMENTAL, false, "");
            case "UseMethodChecks": return OptionDescriptor.create(
                "UseMethodChecks",
                OptionType.Debug,
                Boolean.class,
                "Perform method-based checks during inlining.",
                getContainer(), SubstrateEnterpriseOptions.UseMethodChecks, "UseMethodChecks", OptionStability.EXPERIMENTAL, false, "");
        }
        // Also reached when the unprefixed name matches none of the seventeen labels.
        return null;
    }
    
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // 17 equals the number of case labels in get. After the seventeenth next call i is
                // 17, and iteration stops.
                return i < 17;
            }
            
            @Override
            public OptionDescriptor next() {
                // Indices 0 to 16 follow the alphabetical order of the case labels in get. For
                // example, index 5 returns the GraalOS descriptor.
                switch (i++) {
                    case 0: return get("AOTPriorityInline");
                    case 1: return get("AuxiliaryImageBytes");
                    case 2: return get("AuxiliaryImagePath");
                    case 3: return get("CopyPrimitiveElementArrays");
                    case 4: return get("DeterministicInternedStringsGrouping");
                    case 5: return get("GraalOS");
                    case 6: return get("ObjectInlining");
                    case 7: return get("ObjectInliningConfigurationFiles");
                    case 8: return get("ObjectInliningConfigurationResources");
                    case 9: return get("OptionalIdentityHashCodes");
                    case 10: return get("PagefaultVisualization");
                    case 11: return get("ProtectionKeys");
                    case 12: return get("ReservedAuxiliaryImageBytes");
                    case 13: return get("SafepointCheckInEpilogue");
                    case 14: return get("StackOverflowCheckInPrologue");
                    case 15: return get("UseCompressedReferenceShift");
                    case 16: return get("UseMethodChecks");
                }
                // Reached when next is called with i at 17 or more, because no case exists beyond
                // 16.
                throw new NoSuchElementException();
            }
        };
    }
}
