/*
 * Publishes the single option of StringInliningPhase, PreventStringValueEscaping, as an
 * Expert-level, experimental Boolean option descriptor. get builds a new descriptor bound to
 * StringInliningPhase.Options.PreventStringValueEscaping for that exact name. The iterator yields
 * it once by calling get.
 */
package com.oracle.svm.enterprise.hosted.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Contains {@link OptionDescriptor}s for all {@link StringInliningPhase} options.
 */
public class StringInliningOptionDescriptors implements OptionDescriptors {

    /**
     * The string switch matches case-sensitively and returns null for anything else. A null
     * argument throws NullPointerException, as a Java switch on a null String does.
     */
    public OptionDescriptor get(String value) {
        switch (value) {
            case "PreventStringValueEscaping":
                return OptionDescriptor.create(
                        "PreventStringValueEscaping",
                        OptionType.Expert,
                        Boolean.class,
                        "Determines if aggressive method inlining should be used to prevent escaping of String.value.",
                        StringInliningPhase.Options.class,
                        "PreventStringValueEscaping",
                        StringInliningPhase.Options.PreventStringValueEscaping,
                        OptionStability.EXPERIMENTAL, false, "");
            default:
                break;
        }
        return null;
    }

    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            public boolean hasNext() {
                // With one option, a single call to next exhausts the iterator, and a further call
                // throws NoSuchElementException.
                return i < 1;
            }

            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("PreventStringValueEscaping");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
