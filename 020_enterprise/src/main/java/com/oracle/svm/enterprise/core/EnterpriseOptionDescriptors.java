/*
 * Serves as a fixed lookup table of enterprise option descriptors. get maps an option name to a
 * newly created descriptor through a string switch and returns null for unknown names. The
 * iterator yields the same 26 descriptors in alphabetical order by calling get with each name in
 * turn. Adding an option therefore takes three matching edits: a case in get, a case in next, and
 * the bound in hasNext. A name in next that get does not know would make the iterator return null
 * for it.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class EnterpriseOptionDescriptors implements OptionDescriptors {
    /**
     * Each call invokes OptionDescriptor.create anew, and nothing is cached here.
     */
    @Override
    public OptionDescriptor get(String value) {
        // A switch on a String throws NullPointerException for a null name, so callers must pass a
        // non-null name.
        switch (value) {
            case "AOTPriorityInline":
                // Every entry follows one argument pattern: name, option type, value class, help
                // text, declaring class, field name, option key, stability, then a deprecation
                // flag and its message, which is empty when the option is not deprecated.
                return OptionDescriptor.create("AOTPriorityInline", OptionType.Debug, Boolean.class,
                    "Enable use of priority inlining during AOT compilation.", EnterpriseCoreOptions.class, "AOTPriorityInline",
                    EnterpriseCoreOptions.AOTPriorityInline, OptionStability.EXPERIMENTAL, false, "");
            // Keys can live in nested holder classes such as EngineCacheOptions. In that case the
            // declaring-class argument names the holder, not EnterpriseCoreOptions itself.
            case "AuxiliaryEngineCache":
                return OptionDescriptor.create("AuxiliaryEngineCache", OptionType.Debug, Boolean.class,
                    "Enable the auxiliary engine cache features at runtime.", EnterpriseCoreOptions.EngineCacheOptions.class, "AuxiliaryEngineCache",
                    EnterpriseCoreOptions.EngineCacheOptions.AuxiliaryEngineCache, OptionStability.STABLE, false, "");
            // AuxiliaryImageBytes and AuxiliaryImagePath are the two options that
            // EnterpriseIsolateArgumentParser fills from the isolate-creation parameters.
            case "AuxiliaryImageBytes":
                return OptionDescriptor.create("AuxiliaryImageBytes", OptionType.Expert, Long.class,
                    "Size in bytes of the auxiliary image.", EnterpriseCoreOptions.class, "AuxiliaryImageBytes",
                    EnterpriseCoreOptions.AuxiliaryImageBytes, OptionStability.EXPERIMENTAL, false, "");
            case "AuxiliaryImagePath":
                return OptionDescriptor.create("AuxiliaryImagePath", OptionType.Expert, String.class,
                    "Path to the auxiliary image.", EnterpriseCoreOptions.class, "AuxiliaryImagePath",
                    EnterpriseCoreOptions.AuxiliaryImagePath, OptionStability.EXPERIMENTAL, false, "");
            // IsolateAndStringOptions is the holder for this option and also for
            // MaxReservedAddressSpaceSize and UseStringInlining.
            case "CompileInPerThreadReusedIsolates":
                return OptionDescriptor.create("CompileInPerThreadReusedIsolates", OptionType.Debug, Boolean.class,
                    "Create one reusable isolate per compilation thread as opposed to one isolate per compilation (enable through CompileInIsolates).",
                    EnterpriseCoreOptions.IsolateAndStringOptions.class, "CompileInPerThreadReusedIsolates", EnterpriseCoreOptions.IsolateAndStringOptions.CompileInPerThreadReusedIsolates, OptionStability.EXPERIMENTAL, false, "");
            // When this option is true at build time, PrimitiveArrayViewFeature installs
            // CopiedPrimitiveArrayViewSupport, which hands native code unmanaged copies instead of
            // heap addresses.
            case "CopyPrimitiveElementArrays":
                return OptionDescriptor.create("CopyPrimitiveElementArrays", OptionType.Expert, Boolean.class,
                    "Return copies of primitive element arrays when referencing them from native code.", EnterpriseCoreOptions.class,
                    "CopyPrimitiveElementArrays", EnterpriseCoreOptions.CopyPrimitiveElementArrays, OptionStability.EXPERIMENTAL, false, "");
            case "DumpMethodsData":
                return OptionDescriptor.create("DumpMethodsData", OptionType.Debug, Boolean.class,
                    "Dump a JSON array containing all methods included in the image and exit.", EnterpriseCoreOptions.class,
                    "DumpMethodsData", EnterpriseCoreOptions.DumpMethodsData, OptionStability.EXPERIMENTAL, false, "");
            // This is one of five User-type entries, together with
            // ObjectInliningConfigurationFiles, ObjectInliningConfigurationResources, UseG1GC and
            // UseStringInlining. All other entries are Debug or Expert.
            case "GraalOS":
                return OptionDescriptor.create("GraalOS", OptionType.User, Boolean.class,
                    "Compile the application for GraalOS.", EnterpriseCoreOptions.class,
                    "GraalOS", EnterpriseCoreOptions.GraalOS, OptionStability.EXPERIMENTAL, false, "");
            // The option name and the field-name argument are both InspectGraphs, while the key
            // passed is PointsToOptions.trackPointsToFlows.
            case "InspectGraphs":
                return OptionDescriptor.create("InspectGraphs", OptionType.Debug, Boolean.class,
                    "Inspect analysis graphs.", EnterpriseCoreOptions.PointsToOptions.class,
                    "InspectGraphs", EnterpriseCoreOptions.PointsToOptions.trackPointsToFlows, OptionStability.EXPERIMENTAL, false, "");
            case "MaxReservedAddressSpaceSize":
                return OptionDescriptor.create("MaxReservedAddressSpaceSize", OptionType.Expert, Long.class,
                    "Maximum allowed address space size for the Java heap (0: no limit).", EnterpriseCoreOptions.IsolateAndStringOptions.class,
                    "MaxReservedAddressSpaceSize", EnterpriseCoreOptions.IsolateAndStringOptions.MaxReservedAddressSpaceSize, OptionStability.EXPERIMENTAL, false, "");
            // This is one of three Integer-valued options, together with the two type-flow printer
            // radii.
            case "MaxRuntimeCodeOffset":
                return OptionDescriptor.create("MaxRuntimeCodeOffset", OptionType.Expert, Integer.class,
                    "The maximum number words to randomly offset the entry of runtime installed methods. Use this option for less predictable entry points.",
                    EnterpriseCoreOptions.class, "MaxRuntimeCodeOffset", EnterpriseCoreOptions.MaxRuntimeCodeOffset, OptionStability.EXPERIMENTAL, false, "");
            // This entry and the next two set the deprecation flag to true but leave the
            // deprecation message empty.
            case "ObjectInlining":
                return OptionDescriptor.create("ObjectInlining", OptionType.Debug, Boolean.class,
                    "Deprectated, has no effect.", EnterpriseCoreOptions.class,
                    "ObjectInlining", EnterpriseCoreOptions.ObjectInlining, OptionStability.EXPERIMENTAL, true, "");
            case "ObjectInliningConfigurationFiles":
                // The value class accumulates multiple path values, unlike the scalar Boolean,
                // Long, Integer and String types used elsewhere in this table.
                return OptionDescriptor.create("ObjectInliningConfigurationFiles", OptionType.User, AccumulatingLocatableMultiOptionValue.Paths.class,
                    "Deprectated, has no effect.", EnterpriseCoreOptions.class,
                    "ObjectInliningConfigurationFiles", EnterpriseCoreOptions.ObjectInliningConfigurationFiles, OptionStability.EXPERIMENTAL, true, "");
            case "ObjectInliningConfigurationResources":
                return OptionDescriptor.create("ObjectInliningConfigurationResources", OptionType.User, AccumulatingLocatableMultiOptionValue.Strings.class,
                    "Deprectated, has no effect.", EnterpriseCoreOptions.class,
                    "ObjectInliningConfigurationResources", EnterpriseCoreOptions.ObjectInliningConfigurationResources, OptionStability.EXPERIMENTAL, true, "");
            case "OptionalIdentityHashCodes":
                return OptionDescriptor.create("OptionalIdentityHashCodes", OptionType.Expert, Boolean.class,
                    "Allocate memory for identity hash codes only for those objects that need it.", EnterpriseCoreOptions.class,
                    "OptionalIdentityHashCodes", EnterpriseCoreOptions.OptionalIdentityHashCodes, OptionStability.EXPERIMENTAL, false, "");
            // EnterpriseCommittedMemoryProviderFeature reads this option and installs the
            // address-range committed-memory provider only while it is false.
            case "ProtectionKeys":
                return OptionDescriptor.create("ProtectionKeys", OptionType.Debug, Boolean.class,
                    "Enable support for Memory Protection Keys",
                    EnterpriseCoreOptions.class,
                    "ProtectionKeys",
                    EnterpriseCoreOptions.ProtectionKeys,
                    OptionStability.STABLE, false, "");
            // This is a separate key from AuxiliaryImageBytes, with Debug type and STABLE
            // stability, whereas AuxiliaryImageBytes is Expert and EXPERIMENTAL.
            case "ReservedAuxiliaryImageBytes":
                return OptionDescriptor.create("ReservedAuxiliaryImageBytes", OptionType.Debug, Long.class,
                    "Size in bytes of an address space to reserve for auxiliary images.",
                    EnterpriseCoreOptions.class,
                    "ReservedAuxiliaryImageBytes",
                    EnterpriseCoreOptions.ReservedAuxiliaryImageBytes,
                    OptionStability.STABLE, false, "");
            case "SafepointCheckInEpilogue":
                return OptionDescriptor.create("SafepointCheckInEpilogue", OptionType.Debug, Boolean.class,
                    "Check for safepoints in method epilogue", EnterpriseCoreOptions.class,
                    "SafepointCheckInEpilogue", EnterpriseCoreOptions.SafepointCheckInEpilogue, OptionStability.EXPERIMENTAL, false, "");
            case "StackOverflowCheckInPrologue":
                return OptionDescriptor.create("StackOverflowCheckInPrologue", OptionType.Debug, Boolean.class,
                    "Check for stack overflow in method prologue", EnterpriseCoreOptions.class,
                    "StackOverflowCheckInPrologue", EnterpriseCoreOptions.StackOverflowCheckInPrologue, OptionStability.EXPERIMENTAL, false, "");
            // The in-radius descriptor binds PointsToOptions.maxIterations and the out-radius
            // descriptor binds PointsToOptions.maxDepth, while the field-name argument of each
            // repeats its option name.
            case "TypeFlowPrinterInRadius":
                return OptionDescriptor.create("TypeFlowPrinterInRadius", OptionType.Debug, Integer.class,
                    "How many levels of inputs to print. A value of 0 prints only the target flow.",
                    EnterpriseCoreOptions.PointsToOptions.class,
                    "TypeFlowPrinterInRadius", EnterpriseCoreOptions.PointsToOptions.maxIterations, OptionStability.EXPERIMENTAL, false, "");
            case "TypeFlowPrinterOutRadius":
                return OptionDescriptor.create("TypeFlowPrinterOutRadius", OptionType.Debug, Integer.class,
                    "How many levels of outputs to print. A value of 0 prints only the target flow.",
                    EnterpriseCoreOptions.PointsToOptions.class,
                    "TypeFlowPrinterOutRadius", EnterpriseCoreOptions.PointsToOptions.maxDepth, OptionStability.EXPERIMENTAL, false, "");
            case "UseCompressedReferenceShift":
                return OptionDescriptor.create("UseCompressedReferenceShift", OptionType.Debug, Boolean.class,
                    "Use bit-shifting to enlarge the address range with narrow references.", EnterpriseCoreOptions.class,
                    "UseCompressedReferenceShift", EnterpriseCoreOptions.UseCompressedReferenceShift, OptionStability.EXPERIMENTAL, false, "");
            // This is one of four STABLE entries, together with AuxiliaryEngineCache,
            // ProtectionKeys and ReservedAuxiliaryImageBytes. Every other entry is EXPERIMENTAL.
            case "UseCompressedReferences":
                return OptionDescriptor.create("UseCompressedReferences", OptionType.Debug, Boolean.class,
                    "Use compressed references (32-bit instead of 64-bit references to Java objects).", EnterpriseCoreOptions.class,
                    "UseCompressedReferences", EnterpriseCoreOptions.UseCompressedReferences, OptionStability.STABLE, false, "");
            // This is the only entry that sets the deprecation flag and also gives a non-empty
            // message, which points users to the --gc option.
            case "UseG1GC":
                return OptionDescriptor.create("UseG1GC", OptionType.User, Boolean.class,
                    "Determines if the G1 garbage collector should be used.",
                    EnterpriseCoreOptions.G1GcOptions.class,
                    "UseG1GC",
                    EnterpriseCoreOptions.G1GcOptions.UseG1GC,
                    OptionStability.EXPERIMENTAL, true, "Please use '--gc=G1' instead");
            case "UseMethodChecks":
                return OptionDescriptor.create("UseMethodChecks", OptionType.Debug, Boolean.class,
                    "Perform method-based checks during inlining.", EnterpriseCoreOptions.class,
                    "UseMethodChecks", EnterpriseCoreOptions.UseMethodChecks, OptionStability.EXPERIMENTAL, false, "");
            case "UseStringInlining":
                return OptionDescriptor.create("UseStringInlining", OptionType.User, Boolean.class,
                    "Determines if the string inlining optimization should be used", EnterpriseCoreOptions.IsolateAndStringOptions.class,
                    "UseStringInlining", EnterpriseCoreOptions.IsolateAndStringOptions.UseStringInlining, OptionStability.EXPERIMENTAL, false, "");
        }
        // Reached for any name not listed in the switch, including names that differ only in
        // letter case.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts the descriptors handed out so far and reaches 26 after the last one.
            int i = 0;
            @Override
            public boolean hasNext() {
                // This bound of 26 must equal the number of cases in next and in get.
                return i < 26;
            }
            @Override
            public OptionDescriptor next() {
                // The post-increment selects by the old index. For example, the first call sees 0,
                // returns AOTPriorityInline and leaves i at 1; the 26th call sees 25 and returns
                // UseStringInlining.
                switch(i++) {
                    // Names here must match the case labels in get exactly, because a misspelling
                    // yields null rather than an error.
                    case 0: return get("AOTPriorityInline");
                    case 1: return get("AuxiliaryEngineCache");
                    case 2: return get("AuxiliaryImageBytes");
                    case 3: return get("AuxiliaryImagePath");
                    case 4: return get("CompileInPerThreadReusedIsolates");
                    case 5: return get("CopyPrimitiveElementArrays");
                    case 6: return get("DumpMethodsData");
                    case 7: return get("GraalOS");
                    case 8: return get("InspectGraphs");
                    case 9: return get("MaxReservedAddressSpaceSize");
                    case 10: return get("MaxRuntimeCodeOffset");
                    case 11: return get("ObjectInlining");
                    case 12: return get("ObjectInliningConfigurationFiles");
                    case 13: return get("ObjectInliningConfigurationResources");
                    case 14: return get("OptionalIdentityHashCodes");
                    case 15: return get("ProtectionKeys");
                    case 16: return get("ReservedAuxiliaryImageBytes");
                    case 17: return get("SafepointCheckInEpilogue");
                    case 18: return get("StackOverflowCheckInPrologue");
                    case 19: return get("TypeFlowPrinterInRadius");
                    case 20: return get("TypeFlowPrinterOutRadius");
                    case 21: return get("UseCompressedReferenceShift");
                    case 22: return get("UseCompressedReferences");
                    case 23: return get("UseG1GC");
                    case 24: return get("UseMethodChecks");
                    case 25: return get("UseStringInlining");
                }
                // Any call after the 26th lands here, as the Iterator contract requires once
                // hasNext returns false.
                throw new NoSuchElementException();
            }
        };
    }
}
