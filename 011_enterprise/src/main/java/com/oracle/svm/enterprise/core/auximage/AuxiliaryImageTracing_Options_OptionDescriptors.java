/*
 * Describes three expert boolean tracing options so an option framework can look them up by name
 * or enumerate them. get compares the name after the container's unprefixed step and builds a new
 * descriptor for a known name, bound to its option key; unknown names yield null. The iterator
 * walks the same three names in a fixed order by calling get, so both paths return equivalent
 * descriptors.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class AuxiliaryImageTracing_Options_OptionDescriptors implements OptionDescriptors {
   /**
    * Created on the first getContainer call and reused afterwards, so every descriptor built later
    * shares one container.
    */
   private OptionsContainer cachedContainer;

   public OptionsContainer getContainer() {
      if (cachedContainer == null) {
         cachedContainer = new OptionsContainer.Default(AuxiliaryImageTracing.Options.class);
      }
      return cachedContainer;
   }

   public OptionDescriptor get(final String value) {
      // The case labels hold the bare option names, so any prefix must be removed by unprefixed
      // before matching.
      switch (getContainer().unprefixed(value)) {
         case "TraceAuxiliaryImageClassHistogram": return OptionDescriptor.create(
            "TraceAuxiliaryImageClassHistogram",
            OptionType.Expert,
            Boolean.class,
            "Enables detailed inspection of auxiliary image classes.",
            getContainer(),
            AuxiliaryImageTracing.Options.TraceAuxiliaryImageClassHistogram,
            "TraceAuxiliaryImageClassHistogram",
            OptionStability.EXPERIMENTAL,
            false, "");
         case "TraceAuxiliaryImageOperations": return OptionDescriptor.create(
            "TraceAuxiliaryImageOperations",
            OptionType.Expert,
            Boolean.class,
            "Enables detailed tracing of auxiliary image operations.",
            getContainer(),
            AuxiliaryImageTracing.Options.TraceAuxiliaryImageOperations,
            "TraceAuxiliaryImageOperations",
            OptionStability.EXPERIMENTAL,
            false, "");
         case "TraceAuxiliaryImageReferenceTree": return OptionDescriptor.create(
            "TraceAuxiliaryImageReferenceTree",
            OptionType.Expert,
            Boolean.class,
            "Enables detailed inspection of auxiliary image reference trees.",
            getContainer(),
            AuxiliaryImageTracing.Options.TraceAuxiliaryImageReferenceTree,
            "TraceAuxiliaryImageReferenceTree",
            OptionStability.EXPERIMENTAL,
            false, "");
      }
      // Null tells the caller that this container defines no option of that name.
      return null;
   }

   public Iterator<OptionDescriptor> iterator() {
      return new Iterator<OptionDescriptor>() {
         int i = 0;

         public boolean hasNext() {
            // The bound 3 must match the number of cases in next and in get.
            return i < 3;
         }

         public OptionDescriptor next() {
            // The index advances before the switch dispatches, so after the third descriptor
            // hasNext turns false and another next call throws NoSuchElementException.
            switch (i++) {
               case 0: return get("TraceAuxiliaryImageClassHistogram");
               case 1: return get("TraceAuxiliaryImageOperations");
               case 2: return get("TraceAuxiliaryImageReferenceTree");
               default: throw new NoSuchElementException();
            }
         }
      };
   }

}
