/*
 * Exposes the two boolean debug options declared in AuxiliaryImageTracing.Options as Graal option
 * descriptors, looked up by name or walked by iteration. get builds a new descriptor on each call,
 * and the iterator steps a counter over the same two names and delegates to get, so both paths
 * return matching descriptors.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class AuxiliaryImageTracing_OptionDescriptors implements OptionDescriptors {
  public OptionDescriptor get(String param) {
    switch (param) {
      case "TraceAuxiliaryImageClassHistogram":
        return OptionDescriptor.create("TraceAuxiliaryImageClassHistogram", OptionType.Debug, Boolean.class, "Enables detailed tracing of auxiliary image events.", AuxiliaryImageTracing.Options.class, "TraceAuxiliaryImageClassHistogram", AuxiliaryImageTracing.Options.TraceAuxiliaryImageClassHistogram, OptionStability.EXPERIMENTAL, false, "");
      case "TraceAuxiliaryImageReferenceTree":
        return OptionDescriptor.create("TraceAuxiliaryImageReferenceTree", OptionType.Debug, Boolean.class, "Enables detailed tracing of auxiliary image events.", AuxiliaryImageTracing.Options.class, "TraceAuxiliaryImageReferenceTree", AuxiliaryImageTracing.Options.TraceAuxiliaryImageReferenceTree, OptionStability.EXPERIMENTAL, false, "");
      // Any other name yields null rather than throwing, so callers must check the result.
      default: return null;
    }
  }

  public Iterator<OptionDescriptor> iterator() {
    return new Iterator<OptionDescriptor>() {
      int index = 0;
      public boolean hasNext() {
        return index < 2;
      }
      public OptionDescriptor next() {
        // The post-increment switches on the old index; once it passes 1, every further call falls
        // through to the exception.
        switch(index++) {
          case 0: return get("TraceAuxiliaryImageClassHistogram");
          case 1: return get("TraceAuxiliaryImageReferenceTree");
        }
        throw new NoSuchElementException();
      }
    };
  }
}
