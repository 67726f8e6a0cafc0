/*
 * Publishes six hosted Debug-level Boolean options that switch on the outlining of StringBuilder
 * and StringBuffer append sequences, the outlining of indy string concatenations, materialization
 * of outlined sequences, and metric and counter printing. Each descriptor ties an option name to a
 * same-named field of SBOutliningOptionFlags and defaults to false. Callers look up one option by
 * name through get, or walk all six through iterator, which calls get for each name in a fixed
 * order.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class SboOutliningOptions implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String s) {
        // The lookup is an exact, case-sensitive match on the option name, and
        // OptionDescriptor.create is called on each lookup. For example,
        // get("PrintSBOutliningCounters") falls into the sixth case, while
        // get("printsboutliningcounters") reaches the default.
        switch (s) {
            case "OutlineIndyStringConcatenations":
                // The arguments are, in order: name, option type, value type, help text, declaring
                // class, field name, option key, deprecation flag, and deprecation message.
                return OptionDescriptor.create("OutlineIndyStringConcatenations", OptionType.Debug, Boolean.class, "Outline string concatenation operations represented by invoke dynamic (indy) calls.", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.class, "OutlineIndyStringConcatenations", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.OutlineIndyStringConcatenations, false, "");
            case "OutlineSBMaterializations":
                return OptionDescriptor.create("OutlineSBMaterializations", OptionType.Debug, Boolean.class, "Allow outlined sequences of (StringBuilder|StringBuffer).append() to be materialized into a (StringBuilder|StringBuilder) instance.", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.class, "OutlineSBMaterializations", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.OutlineSBMaterializations, false, "");
            case "OutlineStringBufferAppends":
                return OptionDescriptor.create("OutlineStringBufferAppends", OptionType.Debug, Boolean.class, "Attempt to outline sequences of StringBuffer.append() operations.", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.class, "OutlineStringBufferAppends", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.OutlineStringBufferAppends, false, "");
            case "OutlineStringBuilderAppends":
                return OptionDescriptor.create("OutlineStringBuilderAppends", OptionType.Debug, Boolean.class, "Attempt to outline sequences of StringBuilder.append() operations.", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.class, "OutlineStringBuilderAppends", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.OutlineStringBuilderAppends, false, "");
            case "PrintOutlinedSBMethodMetrics":
                return OptionDescriptor.create("PrintOutlinedSBMethodMetrics", OptionType.Debug, Boolean.class, "Print histogram and metrics about the OutlinedSBMethods created.", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.class, "PrintOutlinedSBMethodMetrics", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.PrintOutlinedSBMethodMetrics, false, "");
            case "PrintSBOutliningCounters":
                return OptionDescriptor.create("PrintSBOutliningCounters", OptionType.Debug, Boolean.class, "Print counters collected while attempting to outline sequences of StringBuffer and StringBuilder operations.", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.class, "PrintSBOutliningCounters", com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags.PrintSBOutliningCounters, false, "");
            // Unknown names yield null rather than an exception, so callers must check the result.
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a new iterator whose own cursor starts at zero, so several walks over
        // the options do not interfere with each other.
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                // The bound 6 must equal the number of cases in next and in get, or hasNext will
                // either stop early or allow a call that throws.
                return index < 6;
            }

            @Override
            public OptionDescriptor next() {
                // The index is incremented before the case is chosen. A call made after the sixth
                // option therefore throws NoSuchElementException, and because the index keeps
                // growing, hasNext stays false afterward.
                switch(index++) {
                    case 0:
                        return get("OutlineIndyStringConcatenations");
                    case 1:
                        return get("OutlineSBMaterializations");
                    case 2:
                        return get("OutlineStringBufferAppends");
                    case 3:
                        return get("OutlineStringBuilderAppends");
                    case 4:
                        return get("PrintOutlinedSBMethodMetrics");
                    case 5:
                        return get("PrintSBOutliningCounters");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
