/*
 * Describes the build options held in EnterpriseOptions for the options framework. get maps an
 * option name to an OptionDescriptor, and iterator walks every name in a fixed order by calling
 * get. Both share one OptionsContainer built lazily from EnterpriseOptions. Each descriptor
 * records the option's kind, value type, help text, the EnterpriseOptions field, its name and its
 * stability.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class CoreOptionDescriptors implements OptionDescriptors {

    /**
     * Built on the first getContainer call and reused by every later call, including the calls
     * made inside get.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String optionName) {
        // The name is matched after the container's unprefixed step, and an unknown name falls to
        // the default branch and returns null rather than throwing.
        return switch (getContainer().unprefixed(optionName)) {
            // Each case passes the same string as name and field name, and OptionDescriptor.create
            // is called again on every lookup.
            case "AOTPriorityInline" -> OptionDescriptor.create("AOTPriorityInline", OptionType.Debug, Boolean.class, "Enable use of priority inlining during AOT compilation.", getContainer(), EnterpriseOptions.AOTPriorityInline, "AOTPriorityInline", OptionStability.EXPERIMENTAL, false, "");
            // Value type Long, a size in bytes; AuxiliaryImagePath on the next line is the only
            // String-valued option here.
            case "AuxiliaryImageBytes" -> OptionDescriptor.create("AuxiliaryImageBytes", OptionType.Expert, Long.class, "Size in bytes of the auxiliary image.", getContainer(), EnterpriseOptions.AuxiliaryImageBytes, "AuxiliaryImageBytes", OptionStability.EXPERIMENTAL, false, "");
            case "AuxiliaryImagePath" -> OptionDescriptor.create("AuxiliaryImagePath", OptionType.Expert, String.class, "Path to the auxiliary image.", getContainer(), EnterpriseOptions.AuxiliaryImagePath, "AuxiliaryImagePath", OptionStability.EXPERIMENTAL, false, "");
            case "CopyPrimitiveElementArrays" -> OptionDescriptor.create("CopyPrimitiveElementArrays", OptionType.Expert, Boolean.class, "Return copies of primitive element arrays when referencing them from native code.", getContainer(), EnterpriseOptions.CopyPrimitiveElementArrays, "CopyPrimitiveElementArrays", OptionStability.EXPERIMENTAL, false, "");
            case "GraalOS" -> OptionDescriptor.create("GraalOS", OptionType.User, Boolean.class, "Compile the application for GraalOS.", getContainer(), EnterpriseOptions.GraalOS, "GraalOS", OptionStability.EXPERIMENTAL, false, "");
            // Value type Integer, which the help text gives as a count of words, not bytes.
            case "MaxRuntimeCodeOffset" -> OptionDescriptor.create("MaxRuntimeCodeOffset", OptionType.Expert, Integer.class, "The maximum number words to randomly offset the entry of runtime installed methods. Use this option for less predictable entry points.", getContainer(), EnterpriseOptions.MaxRuntimeCodeOffset, "MaxRuntimeCodeOffset", OptionStability.EXPERIMENTAL, false, "");
            // The ninth argument is true only for this entry and the next two, the ones whose help
            // text says they have no effect.
            case "ObjectInlining" -> OptionDescriptor.create("ObjectInlining", OptionType.Debug, Boolean.class, "Deprectated, has no effect.", getContainer(), EnterpriseOptions.ObjectInlining, "ObjectInlining", OptionStability.EXPERIMENTAL, true, "");
            // The value type is a multi-option of paths, so repeated uses accumulate rather than
            // replace; the next entry does the same with strings.
            case "ObjectInliningConfigurationFiles" -> OptionDescriptor.create("ObjectInliningConfigurationFiles", OptionType.User, AccumulatingLocatableMultiOptionValue.Paths.class, "Deprectated, has no effect.", getContainer(), EnterpriseOptions.ObjectInliningConfigurationFiles, "ObjectInliningConfigurationFiles", OptionStability.EXPERIMENTAL, true, "");
            case "ObjectInliningConfigurationResources" -> OptionDescriptor.create("ObjectInliningConfigurationResources", OptionType.User, AccumulatingLocatableMultiOptionValue.Strings.class, "Deprectated, has no effect.", getContainer(), EnterpriseOptions.ObjectInliningConfigurationResources, "ObjectInliningConfigurationResources", OptionStability.EXPERIMENTAL, true, "");
            case "OptionalIdentityHashCodes" -> OptionDescriptor.create("OptionalIdentityHashCodes", OptionType.Expert, Boolean.class, "Allocate memory for identity hash codes only for those objects that need it.", getContainer(), EnterpriseOptions.OptionalIdentityHashCodes, "OptionalIdentityHashCodes", OptionStability.EXPERIMENTAL, false, "");
            // This entry, ReservedAuxiliaryImageBytes and UseCompressedReferences are the three
            // marked STABLE, and all the others here are EXPERIMENTAL.
            case "ProtectionKeys" -> OptionDescriptor.create("ProtectionKeys", OptionType.Debug, Boolean.class, "Enable support for Memory Protection Keys", getContainer(), EnterpriseOptions.ProtectionKeys, "ProtectionKeys", OptionStability.STABLE, false, "");
            case "ReservedAuxiliaryImageBytes" -> OptionDescriptor.create("ReservedAuxiliaryImageBytes", OptionType.Debug, Long.class, "Size in bytes of an address space to reserve for auxiliary images.", getContainer(), EnterpriseOptions.ReservedAuxiliaryImageBytes, "ReservedAuxiliaryImageBytes", OptionStability.STABLE, false, "");
            case "SafepointCheckInEpilogue" -> OptionDescriptor.create("SafepointCheckInEpilogue", OptionType.Debug, Boolean.class, "Check for safepoints in method epilogue", getContainer(), EnterpriseOptions.SafepointCheckInEpilogue, "SafepointCheckInEpilogue", OptionStability.EXPERIMENTAL, false, "");
            case "StackOverflowCheckInPrologue" -> OptionDescriptor.create("StackOverflowCheckInPrologue", OptionType.Debug, Boolean.class, "Check for stack overflow in method prologue", getContainer(), EnterpriseOptions.StackOverflowCheckInPrologue, "StackOverflowCheckInPrologue", OptionStability.EXPERIMENTAL, false, "");
            case "UseCompressedReferenceShift" -> OptionDescriptor.create("UseCompressedReferenceShift", OptionType.Debug, Boolean.class, "Use bit-shifting to enlarge the address range with narrow references.", getContainer(), EnterpriseOptions.UseCompressedReferenceShift, "UseCompressedReferenceShift", OptionStability.EXPERIMENTAL, false, "");
            case "UseCompressedReferences" -> OptionDescriptor.create("UseCompressedReferences", OptionType.Debug, Boolean.class, "Use compressed references (32-bit instead of 64-bit references to Java objects).", getContainer(), EnterpriseOptions.UseCompressedReferences, "UseCompressedReferences", OptionStability.STABLE, false, "");
            case "UseMethodChecks" -> OptionDescriptor.create("UseMethodChecks", OptionType.Debug, Boolean.class, "Perform method-based checks during inlining.", getContainer(), EnterpriseOptions.UseMethodChecks, "UseMethodChecks", OptionStability.EXPERIMENTAL, false, "");
            default -> null;
        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The iterator keeps only a position counter and looks each descriptor up by name through
        // get, so a name listed in next must also have a case in get, or the iterator yields null
        // for it.
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // 17 is the number of cases in next (0 to 16), so adding an option means raising
                // this bound and adding both a next case and a get case.
                return i < 17;
            }

            @Override
            public OptionDescriptor next() {
                // The counter is incremented even when the switch throws, so calling next past the
                // end keeps throwing NoSuchElementException.
                switch (i++) {
                    // The names are listed alphabetically, in the same order as the cases in get.
                    case 0: return get("AOTPriorityInline");
                    case 1: return get("AuxiliaryImageBytes");
                    case 2: return get("AuxiliaryImagePath");
                    case 3: return get("CopyPrimitiveElementArrays");
                    case 4: return get("GraalOS");
                    case 5: return get("MaxRuntimeCodeOffset");
                    case 6: return get("ObjectInlining");
                    case 7: return get("ObjectInliningConfigurationFiles");
                    case 8: return get("ObjectInliningConfigurationResources");
                    case 9: return get("OptionalIdentityHashCodes");
                    case 10: return get("ProtectionKeys");
                    case 11: return get("ReservedAuxiliaryImageBytes");
                    case 12: return get("SafepointCheckInEpilogue");
                    case 13: return get("StackOverflowCheckInPrologue");
                    case 14: return get("UseCompressedReferenceShift");
                    case 15: return get("UseCompressedReferences");
                    case 16: return get("UseMethodChecks");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
