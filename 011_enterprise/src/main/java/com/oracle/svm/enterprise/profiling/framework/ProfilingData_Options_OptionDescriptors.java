/*
 * Describes the three options of ProfilingData.Options (ProfilesDumpFile, ProfilingDumpPeriod,
 * ProfilingDumpVerbose) to the option system. get compares the container's unprefixed form of a
 * name with bare option names and builds a new OptionDescriptor for each match. The iterator
 * yields the three descriptors in a fixed order by calling get with each name. A single lazily
 * created OptionsContainer for ProfilingData.Options is shared by get and every descriptor.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

@SuppressWarnings("all")
public class ProfilingData_Options_OptionDescriptors implements OptionDescriptors {
  /**
   * Built on the first getContainer call and kept for later calls.
   */
  private OptionsContainer cachedContainer;

  public OptionsContainer getContainer() {
    if (cachedContainer == null) {
      cachedContainer = new OptionsContainer.Default(ProfilingData.Options.class);
    }
    return cachedContainer;
  }

  @Override
  public OptionDescriptor get(String name) {
    switch (getContainer().unprefixed(name)) {
      // String option holding the dump file path.
      case "ProfilesDumpFile": return OptionDescriptor.create(
          "ProfilesDumpFile",
          OptionType.Debug,
          String.class,
          "Value should point to a profile dump file.",
          getContainer(),
          ProfilingData.Options.ProfilesDumpFile,
          "ProfilesDumpFile",
          OptionStability.EXPERIMENTAL,
          false,
          "");
      // Integer option: values above zero give the dump interval in seconds, for example 30 means
      // every 30 seconds, and anything below one disables periodic dumps.
      case "ProfilingDumpPeriod": return OptionDescriptor.create(
          "ProfilingDumpPeriod",
          OptionType.Debug,
          Integer.class,
          "Integer greater than zero representing the duration in seconds that will be used to trigger a profile dump. Any integer less than one disables periodic dumps.",
          getContainer(),
          ProfilingData.Options.ProfilingDumpPeriod,
          "ProfilingDumpPeriod",
          OptionStability.EXPERIMENTAL,
          false,
          "");
      // Boolean option that controls printing a message to stderr after each dump.
      case "ProfilingDumpVerbose": return OptionDescriptor.create(
          "ProfilingDumpVerbose",
          OptionType.Debug,
          Boolean.class,
          "Emit a message to stderr after dumping a profile.",
          getContainer(),
          ProfilingData.Options.ProfilingDumpVerbose,
          "ProfilingDumpVerbose",
          OptionStability.EXPERIMENTAL,
          false,
          "");
    }
    // Any name outside the three cases gives null, not an exception.
    return null;
  }

  @Override
  public Iterator<OptionDescriptor> iterator() {
    return new Iterator<>() {
      int i = 0;

      @Override
      public boolean hasNext() {
        // The bound 3 must equal the number of cases in next; adding an option means updating
        // both.
        return i < 3;
      }

      @Override
      public OptionDescriptor next() {
        // i is advanced before the case runs, so the calls return descriptors 0, 1 and 2 in order.
        switch (i++) {
          case 0: return get("ProfilesDumpFile");
          case 1: return get("ProfilingDumpPeriod");
          case 2: return get("ProfilingDumpVerbose");
        }
        // Thrown on a fourth next call, once i has passed the last case.
        throw new NoSuchElementException();
      }
    };
  }
}
