/*
 * Describes the single ProfilesIncludeException option of ProfileDumper.Options to the option
 * system. get maps a name to a descriptor and builds a new OptionDescriptor on each matching call.
 * The iterator walks the known names in a fixed order by calling get. Both share one lazily
 * created OptionsContainer for ProfileDumper.Options.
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
public class ProfileDumper_Options_OptionDescriptors implements OptionDescriptors {
  /**
   * Created on the first getContainer call and reused after that.
   */
  private OptionsContainer cachedContainer;

  public OptionsContainer getContainer() {
    if (cachedContainer == null) {
      cachedContainer = new OptionsContainer.Default(ProfileDumper.Options.class);
    }
    return cachedContainer;
  }

  @Override
  public OptionDescriptor get(String name) {
    // The switch compares the container's unprefixed form of the name with bare option names.
    switch (getContainer().unprefixed(name)) {
      case "ProfilesIncludeException": return OptionDescriptor.create(
          "ProfilesIncludeException",
          OptionType.Debug,
          Boolean.class,
          "If an exception happens during profile dumping, include it in the profile dump. Useful for debugging issues in shutdown hooks.",
          getContainer(),
          ProfileDumper.Options.ProfilesIncludeException,
          "ProfilesIncludeException",
          OptionStability.EXPERIMENTAL,
          false,
          "");
    }
    // Unknown names give null rather than an exception.
    return null;
  }

  @Override
  public Iterator<OptionDescriptor> iterator() {
    return new Iterator<>() {
      int i = 0;

      @Override
      public boolean hasNext() {
        // The bound 1 must equal the number of cases in next.
        return i < 1;
      }

      @Override
      public OptionDescriptor next() {
        switch (i++) {
          case 0: return get("ProfilesIncludeException");
        }
        // Reached when next is called after the last case, for example a second call once i has
        // gone from 0 to 1.
        throw new NoSuchElementException();
      }
    };
  }
}
