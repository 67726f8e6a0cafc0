/*
 * Maps option names to descriptors for a fixed set of 22 options and lists them all in a fixed
 * order. get is a string switch that builds the descriptor for a known name. The iterator walks a
 * counter from 0 to 21 and calls get with the name for each index, so every option it yields comes
 * from get. Besides EnterpriseOptions and its nested EngineCacheOptions and ExperimentalOptions,
 * three entries refer to options held in PointsToOptionValues. The names, the two switches and the
 * iterator's bound have to be kept in step by hand.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.pointsto.options.PointsToOptionValues;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Option descriptors for the options declared in {@link EnterpriseOptions} and its nested classes.
 */
public class SvmOptionDescriptors implements OptionDescriptors {
    /**
     * Matching is exact and case-sensitive. A name without a case, such as useG1GC with a
     * lower-case u, falls through to return null instead of throwing.
     */
    @SuppressWarnings("unused")
    public OptionDescriptor get(String value) {
        // Each case passes, in order, the option name, its kind (Debug, Expert or User), its value
        // class, help text, declaring class, field name, the option key itself and its stability.
        // In all 22 cases the name and the field name are the same string.
        switch (value) {
            case "AOTPriorityInline": {
                return OptionDescriptor.create("AOTPriorityInline", OptionType.Debug, Boolean.class, "Enable use of priority inlining during AOT compilation.", EnterpriseOptions.class, "AOTPriorityInline", EnterpriseOptions.AOTPriorityInline, OptionStability.EXPERIMENTAL, false, "");
            }
            // Declared in the nested EngineCacheOptions class, so the declaring-class argument is
            // that class rather than EnterpriseOptions.
            case "AuxiliaryEngineCache": {
                return OptionDescriptor.create("AuxiliaryEngineCache", OptionType.Debug, Boolean.class, "Enable the auxiliary engine cache features at runtime.", EnterpriseOptions.EngineCacheOptions.class, "AuxiliaryEngineCache", EnterpriseOptions.EngineCacheOptions.AuxiliaryEngineCache, OptionStability.STABLE, false, "");
            }
            case "CompileInPerThreadReusedIsolates": {
                // One of three entries declared in ExperimentalOptions, together with
                // MaxReservedAddressSpaceSize and UseStringInlining.
                return OptionDescriptor.create("CompileInPerThreadReusedIsolates", OptionType.Debug, Boolean.class, "Create one reusable isolate per compilation thread as opposed to one isolate per compilation (enable through CompileInIsolates).", EnterpriseOptions.ExperimentalOptions.class, "CompileInPerThreadReusedIsolates", EnterpriseOptions.ExperimentalOptions.CompileInPerThreadReusedIsolates, OptionStability.EXPERIMENTAL, false, "");
            }
            case "CopyPrimitiveElementArrays": {
                return OptionDescriptor.create("CopyPrimitiveElementArrays", OptionType.Expert, Boolean.class, "Return copies of primitive element arrays when referencing them from native code.", EnterpriseOptions.class, "CopyPrimitiveElementArrays", EnterpriseOptions.CopyPrimitiveElementArrays, OptionStability.EXPERIMENTAL, false, "");
            }
            case "DumpMethodsData": {
                return OptionDescriptor.create("DumpMethodsData", OptionType.Debug, Boolean.class, "Dump a JSON array containing all methods included in the image and exit.", EnterpriseOptions.class, "DumpMethodsData", EnterpriseOptions.DumpMethodsData, OptionStability.EXPERIMENTAL, false, "");
            }
            case "GraalOS": {
                // One of three User-kind options, with UseG1GC and UseStringInlining; every other
                // entry is Debug or Expert.
                return OptionDescriptor.create("GraalOS", OptionType.User, Boolean.class, "Compile the application for GraalOS.", EnterpriseOptions.class, "GraalOS", EnterpriseOptions.GraalOS, OptionStability.EXPERIMENTAL, false, "");
            }
            case "InspectGraphs": {
                // One of three options taken from PointsToOptionValues, together with the two
                // TypeFlowPrinter radius entries.
                return OptionDescriptor.create("InspectGraphs", OptionType.Debug, Boolean.class, "Inspect analysis graphs.", PointsToOptionValues.class, "InspectGraphs", PointsToOptionValues.InspectGraphs, OptionStability.EXPERIMENTAL, false, "");
            }
            case "MaxReservedAddressSpaceSize": {
                // Long-valued; its help text gives 0 as meaning no limit.
                return OptionDescriptor.create("MaxReservedAddressSpaceSize", OptionType.Expert, Long.class, "Maximum allowed address space size for the Java heap (0: no limit).", EnterpriseOptions.ExperimentalOptions.class, "MaxReservedAddressSpaceSize", EnterpriseOptions.ExperimentalOptions.MaxReservedAddressSpaceSize, OptionStability.EXPERIMENTAL, false, "");
            }
            case "MaxRuntimeCodeOffsetInstructions": {
                // Integer-valued, unlike the mostly Boolean entries; the only other Integer
                // options are the two TypeFlowPrinter radii.
                return OptionDescriptor.create("MaxRuntimeCodeOffsetInstructions", OptionType.Expert, Integer.class, "The maximum number of instructions to randomly offset the entry of runtime installed methods. Use this option for less predictable entry points.", EnterpriseOptions.class, "MaxRuntimeCodeOffsetInstructions", EnterpriseOptions.MaxRuntimeCodeOffsetInstructions, OptionStability.EXPERIMENTAL, false, "");
            }
            case "OptionalIdentityHashCodes": {
                return OptionDescriptor.create("OptionalIdentityHashCodes", OptionType.Expert, Boolean.class, "Allocate memory for identity hash codes only for those objects that need it.", EnterpriseOptions.class, "OptionalIdentityHashCodes", EnterpriseOptions.OptionalIdentityHashCodes, OptionStability.EXPERIMENTAL, false, "");
            }
            case "ProtectionKeys": {
                // Marked STABLE, as are AuxiliaryEngineCache, ReservedAuxiliaryImageBytes and
                // UseCompressedReferences; all other entries are EXPERIMENTAL.
                return OptionDescriptor.create("ProtectionKeys", OptionType.Debug, Boolean.class, "Enable support for Memory Protection Keys", EnterpriseOptions.class, "ProtectionKeys", EnterpriseOptions.ProtectionKeys, OptionStability.STABLE, false, "");
            }
            case "ReservedAuxiliaryImageBytes": {
                return OptionDescriptor.create("ReservedAuxiliaryImageBytes", OptionType.Debug, Long.class, "Size in bytes of an address space to reserve for auxiliary images.", EnterpriseOptions.class, "ReservedAuxiliaryImageBytes", EnterpriseOptions.ReservedAuxiliaryImageBytes, OptionStability.STABLE, false, "");
            }
            case "SafepointCheckInEpilogue": {
                return OptionDescriptor.create("SafepointCheckInEpilogue", OptionType.Debug, Boolean.class, "Check for safepoints in method epilogue", EnterpriseOptions.class, "SafepointCheckInEpilogue", EnterpriseOptions.SafepointCheckInEpilogue, OptionStability.EXPERIMENTAL, false, "");
            }
            case "StackOverflowCheckInPrologue": {
                return OptionDescriptor.create("StackOverflowCheckInPrologue", OptionType.Debug, Boolean.class, "Check for stack overflow in method prologue", EnterpriseOptions.class, "StackOverflowCheckInPrologue", EnterpriseOptions.StackOverflowCheckInPrologue, OptionStability.EXPERIMENTAL, false, "");
            }
            case "TypeFlowPrinterInRadius": {
                // Integer radius; according to its help text, 0 limits printing to the target flow
                // alone.
                return OptionDescriptor.create("TypeFlowPrinterInRadius", OptionType.Debug, Integer.class, "How many levels of inputs to print. A value of 0 prints only the target flow.", PointsToOptionValues.class, "TypeFlowPrinterInRadius", PointsToOptionValues.TypeFlowPrinterInRadius, OptionStability.EXPERIMENTAL, false, "");
            }
            case "TypeFlowPrinterOutRadius": {
                return OptionDescriptor.create("TypeFlowPrinterOutRadius", OptionType.Debug, Integer.class, "How many levels of outputs to print. A value of 0 prints only the target flow.", PointsToOptionValues.class, "TypeFlowPrinterOutRadius", PointsToOptionValues.TypeFlowPrinterOutRadius, OptionStability.EXPERIMENTAL, false, "");
            }
            case "UseCompressedReferenceShift": {
                return OptionDescriptor.create("UseCompressedReferenceShift", OptionType.Debug, Boolean.class, "Use bit-shifting to enlarge the address range with narrow references.", EnterpriseOptions.class, "UseCompressedReferenceShift", EnterpriseOptions.UseCompressedReferenceShift, OptionStability.EXPERIMENTAL, false, "");
            }
            case "UseCompressedReferences": {
                return OptionDescriptor.create("UseCompressedReferences", OptionType.Debug, Boolean.class, "Use compressed references (32-bit instead of 64-bit references to Java objects).", EnterpriseOptions.class, "UseCompressedReferences", EnterpriseOptions.UseCompressedReferences, OptionStability.STABLE, false, "");
            }
            case "UseG1GC": {
                return OptionDescriptor.create("UseG1GC", OptionType.User, Boolean.class, "Determines if the G1 garbage collector should be used.", EnterpriseOptions.class, "UseG1GC", EnterpriseOptions.UseG1GC, OptionStability.EXPERIMENTAL, false, "");
            }
            case "UseMethodChecks": {
                return OptionDescriptor.create("UseMethodChecks", OptionType.Debug, Boolean.class, "Perform method-based checks during inlining.", EnterpriseOptions.class, "UseMethodChecks", EnterpriseOptions.UseMethodChecks, OptionStability.EXPERIMENTAL, false, "");
            }
            case "UsePartialEscapeSelectiveInlining": {
                return OptionDescriptor.create("UsePartialEscapeSelectiveInlining", OptionType.Debug, Boolean.class, "Use PartialEscapeSelectiveInliningPhase to give PartialEscape phase more opportunities.", EnterpriseOptions.class, "UsePartialEscapeSelectiveInlining", EnterpriseOptions.UsePartialEscapeSelectiveInlining, OptionStability.EXPERIMENTAL, false, "");
            }
            case "UseStringInlining": {
                // Last case in alphabetical order, matching index 21 in the iterator.
                return OptionDescriptor.create("UseStringInlining", OptionType.User, Boolean.class, "Determines if the string inlining optimization should be used", EnterpriseOptions.ExperimentalOptions.class, "UseStringInlining", EnterpriseOptions.ExperimentalOptions.UseStringInlining, OptionStability.EXPERIMENTAL, false, "");
            }
        }
        // Reached for any name without a case. The iterator never gets this null because it asks
        // only for listed names.
        return null;
    }

    /**
     * Yields descriptors in the same alphabetical order as the switch cases. Each call creates a
     * new iterator starting at index 0, so separate iterations do not affect each other.
     */
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next option to return; only next advances it.
            int i = 0;
            public boolean hasNext() {
                // 22 must equal the number of cases in both switches. An option added to get but
                // not here is never iterated, and a bound larger than the case count makes next
                // throw before hasNext turns false.
                return i < 22;
            }
            public OptionDescriptor next() {
                // Post-increment means the switch sees the old index and i advances even when no
                // case matches. For example, with i at 21, next returns UseStringInlining and
                // leaves i at 22, so hasNext becomes false.
                switch (i++) {
                    case 0: return get("AOTPriorityInline");
                    case 1: return get("AuxiliaryEngineCache");
                    case 2: return get("CompileInPerThreadReusedIsolates");
                    case 3: return get("CopyPrimitiveElementArrays");
                    case 4: return get("DumpMethodsData");
                    case 5: return get("GraalOS");
                    case 6: return get("InspectGraphs");
                    case 7: return get("MaxReservedAddressSpaceSize");
                    case 8: return get("MaxRuntimeCodeOffsetInstructions");
                    case 9: return get("OptionalIdentityHashCodes");
                    case 10: return get("ProtectionKeys");
                    case 11: return get("ReservedAuxiliaryImageBytes");
                    case 12: return get("SafepointCheckInEpilogue");
                    case 13: return get("StackOverflowCheckInPrologue");
                    case 14: return get("TypeFlowPrinterInRadius");
                    case 15: return get("TypeFlowPrinterOutRadius");
                    case 16: return get("UseCompressedReferenceShift");
                    case 17: return get("UseCompressedReferences");
                    case 18: return get("UseG1GC");
                    case 19: return get("UseMethodChecks");
                    case 20: return get("UsePartialEscapeSelectiveInlining");
                    case 21: return get("UseStringInlining");
                }
                // A call to next with i at 22 or more ends here, and the index has still been
                // incremented.
                throw new NoSuchElementException();
            }
        };
    }

}
