/*
 * Describes the three ProfilingData options, ProfilesDumpFile, ProfilingDumpPeriod and
 * ProfilingDumpVerbose, to the option system. get strips any prefix from the name through a lazily
 * created OptionsContainer for ProfilingData.Options and returns the matching descriptor, and the
 * iterator calls get with each name in that fixed order.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// Checkstyle: stop
public class ProfilingData_Options_OptionDescriptors implements OptionDescriptors {
  private OptionsContainer cachedContainer;

  public OptionsContainer getContainer() {
    // Built on first use and then reused; get calls getContainer again for each descriptor it
    // creates.
    if (cachedContainer == null) {
      cachedContainer = new OptionsContainer.Default(ProfilingData.Options.class);
    }
    return cachedContainer;
  }

  @Override
  public OptionDescriptor get(String value) {
    // A name matching none of the cases yields null.
    switch(getContainer().unprefixed(value)) {
      case "ProfilesDumpFile":
        return OptionDescriptor.create("ProfilesDumpFile", OptionType.Debug, String.class, "Value should point to a profile dump file.", getContainer(), ProfilingData.Options.ProfilesDumpFile, "ProfilesDumpFile", OptionStability.EXPERIMENTAL, false, "");
      case "ProfilingDumpPeriod":
        // The help text states that a period above zero is in seconds, and that zero or negative
        // values, including the default -1, turn periodic dumps off.
        return OptionDescriptor.create("ProfilingDumpPeriod", OptionType.Debug, Integer.class, "Integer greater than zero representing the duration in seconds that will be used to trigger a profile dump. Any integer less than one disables periodic dumps.", getContainer(), ProfilingData.Options.ProfilingDumpPeriod, "ProfilingDumpPeriod", OptionStability.EXPERIMENTAL, false, "");
      case "ProfilingDumpVerbose":
        return OptionDescriptor.create("ProfilingDumpVerbose", OptionType.Debug, Boolean.class, "Emit a message to stderr after dumping a profile.", getContainer(), ProfilingData.Options.ProfilingDumpVerbose, "ProfilingDumpVerbose", OptionStability.EXPERIMENTAL, false, "");
      default:
        return null;
    }
  }

  @Override
  public Iterator<OptionDescriptor> iterator() {
    return new Iterator<>() {
      int i = 0;
      public boolean hasNext() {
        // The bound 3 must equal the number of cases in next; a fourth call to next throws
        // NoSuchElementException.
        return i < 3;
      }

      public OptionDescriptor next() {
        switch(i++) {
          case 0:
          return get("ProfilesDumpFile");
          case 1:
          return get("ProfilingDumpPeriod");
          case 2:
          return get("ProfilingDumpVerbose");
          default:
            throw new NoSuchElementException();
        }
      }
    }
    ;
  }
}
