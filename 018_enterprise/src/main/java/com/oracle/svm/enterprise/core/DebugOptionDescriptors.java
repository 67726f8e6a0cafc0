/*
 * Maps each option name declared in DebugOptions and its nested InliningOptions to an
 * OptionDescriptor, and enumerates those descriptors in a fixed order. The get method switches on
 * the exact name and builds the descriptor with OptionDescriptor.create on each lookup, returning
 * null for a name it does not list. The iterator keeps a position counter and calls get with the
 * name for that position, so the descriptor contents are written only in get. Adding an option
 * needs three changes kept in step: a case in get, a case in nextDescriptor, and a raised bound in
 * hasNext.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.option.LocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Descriptors for the options declared in {@link DebugOptions}.
 */
public class DebugOptionDescriptors implements OptionDescriptors {
    /**
     * Lookup is by exact, case-sensitive name, so "debug" finds nothing. A null name makes the
     * string switch throw NullPointerException rather than return null.
     */
    @Override
    public OptionDescriptor get(String value) {
        // Each case passes, in order: the option name, its OptionType, the Java class of its
        // value, the help text, the class that declares the key, the field name within that class,
        // the key itself, and then the false flag and empty string that every entry here passes.
        switch (value) {
            // Cases are in alphabetical order, the same order nextDescriptor uses, which keeps the
            // iteration order easy to check against this list.
            case "AOTPriorityInline":
                return OptionDescriptor.create(
                        "AOTPriorityInline",
                        OptionType.Debug,
                        Boolean.class,
                        "Enable use of priority inlining during AOT compilation.",
                        DebugOptions.class,
                        "AOTPriorityInline",
                        DebugOptions.AOTPriorityInline,
                        false,
                        "");
            // Unlike most entries, the declaring class here is the nested InliningOptions, because
            // the key field lives in that class; the class and field-name arguments must name the
            // place the key is really declared.
            case "CompileInPerThreadReusedIsolates":
                return OptionDescriptor.create(
                        "CompileInPerThreadReusedIsolates",
                        OptionType.Debug,
                        Boolean.class,
                        "Create one reusable isolate per compilation thread as opposed to one isolate per compilation (enable through CompileInIsolates).",
                        DebugOptions.InliningOptions.class,
                        "CompileInPerThreadReusedIsolates",
                        DebugOptions.InliningOptions.CompileInPerThreadReusedIsolates,
                        false,
                        "");
            // Integer-valued. Setting it through DebugOptions also drives RuntimeDebugInfo through
            // the key's update handler: a value of 2 turns RuntimeDebugInfo on, while 0 or 1 turns
            // it off.
            case "Debug":
                return OptionDescriptor.create(
                        "Debug",
                        OptionType.Debug,
                        Integer.class,
                        "Control debug information output: 0 - no debuginfo, 1 - AOT code debuginfo, 2 - AOT and runtime code debuginfo.",
                        DebugOptions.class,
                        "Debug",
                        DebugOptions.Debug,
                        false,
                        "");
            // The key behind this entry is a runtime key, not a hosted one, although it is
            // described the same way as the hosted keys.
            case "DumpMethodsData":
                return OptionDescriptor.create(
                        "DumpMethodsData",
                        OptionType.Debug,
                        Boolean.class,
                        "Dump a JSON array containing all methods included in the image and exit.",
                        DebugOptions.class,
                        "DumpMethodsData",
                        DebugOptions.DumpMethodsData,
                        false,
                        "");
            case "ExtendedLinuxHeaders":
                return OptionDescriptor.create(
                        "ExtendedLinuxHeaders",
                        OptionType.Debug,
                        Boolean.class,
                        "Enable support for linux-specific headers",
                        DebugOptions.class,
                        "ExtendedLinuxHeaders",
                        DebugOptions.ExtendedLinuxHeaders,
                        false,
                        "");
            case "ProtectionKeys":
                return OptionDescriptor.create(
                        "ProtectionKeys",
                        OptionType.Debug,
                        Boolean.class,
                        "Enable support for Memory Protection Keys",
                        DebugOptions.class,
                        "ProtectionKeys",
                        DebugOptions.ProtectionKeys,
                        false,
                        "");
            // The value is read through getReservedAuxiliaryImageBytes, which turns zero, negative
            // or null values into an unsigned 0.
            case "ReservedAuxiliaryImageBytes":
                return OptionDescriptor.create(
                        "ReservedAuxiliaryImageBytes",
                        OptionType.Debug,
                        Integer.class,
                        "Size in bytes of an address space to reserve for auxiliary images.",
                        DebugOptions.class,
                        "ReservedAuxiliaryImageBytes",
                        DebugOptions.ReservedAuxiliaryImageBytes,
                        false,
                        "");
            case "RuntimeDebugInfo":
                return OptionDescriptor.create(
                        "RuntimeDebugInfo",
                        OptionType.Debug,
                        Boolean.class,
                        "Provide debuginfo for runtime-compiled code.",
                        DebugOptions.class,
                        "RuntimeDebugInfo",
                        DebugOptions.RuntimeDebugInfo,
                        false,
                        "");
            // The only String-valued option here; the key defaults to null, and
            // getRuntimeSourceDestDir then falls back to a sources directory under the image home.
            case "RuntimeSourceDestDir":
                return OptionDescriptor.create(
                        "RuntimeSourceDestDir",
                        OptionType.Debug,
                        String.class,
                        "Directory where Java source-files will be placed for the debugger",
                        DebugOptions.class,
                        "RuntimeSourceDestDir",
                        DebugOptions.RuntimeSourceDestDir,
                        false,
                        "");
            case "SafepointCheckInEpilogue":
                return OptionDescriptor.create(
                        "SafepointCheckInEpilogue",
                        OptionType.Debug,
                        Boolean.class,
                        "Check for safepoints in method epilogue",
                        DebugOptions.class,
                        "SafepointCheckInEpilogue",
                        DebugOptions.SafepointCheckInEpilogue,
                        false,
                        "");
            // The help text is built from two literals joined with +, so the descriptor sees it as
            // a single string.
            case "SourceLevelDebug":
                return OptionDescriptor.create(
                        "SourceLevelDebug",
                        OptionType.Debug,
                        Boolean.class,
                        "Preserve the local variable information for every Java source line to allow line-by-line stepping in the debugger. " +
                                "Allow the lookup of Java-level method information, e.g., in stack traces.",
                        DebugOptions.class,
                        "SourceLevelDebug",
                        DebugOptions.SourceLevelDebug,
                        false,
                        "");
            // The value class is the Strings list type; its values() list is split on commas by
            // packagePrefixPredicate to form the package prefixes.
            case "SourceLevelDebugFilter":
                return OptionDescriptor.create(
                        "SourceLevelDebugFilter",
                        OptionType.Debug,
                        LocatableMultiOptionValue.Strings.class,
                        "Constrain debug info generation to the comma-separated list of package prefixes given to this option.",
                        DebugOptions.class,
                        "SourceLevelDebugFilter",
                        DebugOptions.SourceLevelDebugFilter,
                        false,
                        "");
            // Also a Strings list, but its entries are split on File.pathSeparator by
            // ImageSourcePaths rather than on commas.
            case "SourceSearchPath":
                return OptionDescriptor.create(
                        "SourceSearchPath",
                        OptionType.Debug,
                        LocatableMultiOptionValue.Strings.class,
                        "List of used-defined paths (separated by the system's path-separator character) in addition to automatic SourceSearchPath detection.",
                        DebugOptions.class,
                        "SourceSearchPath",
                        DebugOptions.SourceSearchPath,
                        false,
                        "");
            case "StackOverflowCheckInPrologue":
                return OptionDescriptor.create(
                        "StackOverflowCheckInPrologue",
                        OptionType.Debug,
                        Boolean.class,
                        "Check for stack overflow in method prologue",
                        DebugOptions.class,
                        "StackOverflowCheckInPrologue",
                        DebugOptions.StackOverflowCheckInPrologue,
                        false,
                        "");
            case "StripDebugInfo":
                return OptionDescriptor.create(
                        "StripDebugInfo",
                        OptionType.Debug,
                        Boolean.class,
                        "Strip debug info from the image.",
                        DebugOptions.class,
                        "StripDebugInfo",
                        DebugOptions.StripDebugInfo,
                        false,
                        "");
            case "UseCompressedReferenceShift":
                return OptionDescriptor.create(
                        "UseCompressedReferenceShift",
                        OptionType.Debug,
                        Boolean.class,
                        "Use bit-shifting to enlarge the address range with narrow references.",
                        DebugOptions.class,
                        "UseCompressedReferenceShift",
                        DebugOptions.UseCompressedReferenceShift,
                        false,
                        "");
            case "UseCompressedReferences":
                return OptionDescriptor.create(
                        "UseCompressedReferences",
                        OptionType.Debug,
                        Boolean.class,
                        "Use compressed references (32-bit instead of 64-bit references to Java objects).",
                        DebugOptions.class,
                        "UseCompressedReferences",
                        DebugOptions.UseCompressedReferences,
                        false,
                        "");
            // One of only two options here with OptionType.User instead of OptionType.Debug; the
            // other is UseStringInlining.
            case "UseG1GC":
                return OptionDescriptor.create(
                        "UseG1GC",
                        OptionType.User,
                        Boolean.class,
                        "Determines if the G1 garbage collector should be used.",
                        DebugOptions.class,
                        "UseG1GC",
                        DebugOptions.UseG1GC,
                        false,
                        "");
            // Lookup goes through the same switch as every other name, so the spelling here must
            // match the key field name exactly.
            case "UseImagebuildDebugSections":
                return OptionDescriptor.create(
                        "UseImagebuildDebugSections",
                        OptionType.Debug,
                        Boolean.class,
                        "Emit debuginfo debug.svm.imagebuild.* sections with detailed image-build options.",
                        DebugOptions.class,
                        "UseImagebuildDebugSections",
                        DebugOptions.UseImagebuildDebugSections,
                        false,
                        "");
            case "UsePartialEscapeSelectiveInlining":
                return OptionDescriptor.create(
                        "UsePartialEscapeSelectiveInlining",
                        OptionType.Debug,
                        Boolean.class,
                        "Use PartialEscapeSelectiveInliningPhase to give PartialEscape phase more opportunities.",
                        DebugOptions.class,
                        "UsePartialEscapeSelectiveInlining",
                        DebugOptions.UsePartialEscapeSelectiveInlining,
                        false,
                        "");
            // User-level option whose key lives in InliningOptions, so the declaring class matches
            // the one used for CompileInPerThreadReusedIsolates.
            case "UseStringInlining":
                return OptionDescriptor.create(
                        "UseStringInlining",
                        OptionType.User,
                        Boolean.class,
                        "Determines if the string inlining optimization should be used",
                        DebugOptions.InliningOptions.class,
                        "UseStringInlining",
                        DebugOptions.InliningOptions.UseStringInlining,
                        false,
                        "");
        }
        // Reached for any name without a case, including the empty string, so callers must treat
        // null as "not declared here".
        return null;
    }

    /**
     * Each call returns an independent iterator starting at position 0. The descriptors come from
     * get, so they are built as the iteration proceeds, not in advance.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Shared by hasNext and nextDescriptor; it is the index of the next descriptor to hand
            // out.
            int position = 0;

            @Override
            public boolean hasNext() {
                // The bound 21 equals the number of cases 0 through 20 in nextDescriptor; if a
                // case is added without raising it, the new descriptor is never reached.
                return position < 21;
            }

            @Override
            public OptionDescriptor next() {
                // Does not call hasNext first. Past the end, the switch below finds no case and
                // throws NoSuchElementException, as the Iterator contract requires.
                return nextDescriptor();
            }

            private OptionDescriptor nextDescriptor() {
                // The post-increment switches on the current value and then advances it, so the
                // first call takes case 0. The counter advances even on the call that ends up
                // throwing.
                switch (position++) {
                    // Each case passes a literal name to get, so a misspelled literal would return
                    // null from next instead of failing.
                    case 0:
                        return DebugOptionDescriptors.this.get("AOTPriorityInline");
                    case 1:
                        return DebugOptionDescriptors.this.get("CompileInPerThreadReusedIsolates");
                    case 2:
                        return DebugOptionDescriptors.this.get("Debug");
                    case 3:
                        return DebugOptionDescriptors.this.get("DumpMethodsData");
                    case 4:
                        return DebugOptionDescriptors.this.get("ExtendedLinuxHeaders");
                    case 5:
                        return DebugOptionDescriptors.this.get("ProtectionKeys");
                    case 6:
                        return DebugOptionDescriptors.this.get("ReservedAuxiliaryImageBytes");
                    case 7:
                        return DebugOptionDescriptors.this.get("RuntimeDebugInfo");
                    case 8:
                        return DebugOptionDescriptors.this.get("RuntimeSourceDestDir");
                    case 9:
                        return DebugOptionDescriptors.this.get("SafepointCheckInEpilogue");
                    case 10:
                        return DebugOptionDescriptors.this.get("SourceLevelDebug");
                    case 11:
                        return DebugOptionDescriptors.this.get("SourceLevelDebugFilter");
                    case 12:
                        return DebugOptionDescriptors.this.get("SourceSearchPath");
                    case 13:
                        return DebugOptionDescriptors.this.get("StackOverflowCheckInPrologue");
                    case 14:
                        return DebugOptionDescriptors.this.get("StripDebugInfo");
                    case 15:
                        return DebugOptionDescriptors.this.get("UseCompressedReferenceShift");
                    case 16:
                        return DebugOptionDescriptors.this.get("UseCompressedReferences");
                    case 17:
                        return DebugOptionDescriptors.this.get("UseG1GC");
                    case 18:
                        return DebugOptionDescriptors.this.get("UseImagebuildDebugSections");
                    case 19:
                        return DebugOptionDescriptors.this.get("UsePartialEscapeSelectiveInlining");
                    case 20:
                        return DebugOptionDescriptors.this.get("UseStringInlining");
                }
                // Reached once position has passed 20, for example on the 22nd call to next.
                throw new NoSuchElementException();
            }
        };
    }
}
