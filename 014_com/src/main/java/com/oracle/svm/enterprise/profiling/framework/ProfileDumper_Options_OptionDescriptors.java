/*
 * Describes the one ProfileDumper option, ProfilesIncludeException, to the option system: get maps
 * a name to its descriptor, and the iterator yields that same descriptor by calling get. Both go
 * through one lazily created OptionsContainer for ProfileDumper.Options, whose unprefixed call
 * strips any prefix from the requested name before it is matched.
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
public class ProfileDumper_Options_OptionDescriptors implements OptionDescriptors {
  private OptionsContainer cachedContainer;

  public OptionsContainer getContainer() {
    if (cachedContainer == null) {
      cachedContainer = new OptionsContainer.Default(ProfileDumper.Options.class);
    }
    return cachedContainer;
  }

  @Override
  public OptionDescriptor get(String value) {
    // Unrecognized names give null rather than an exception.
    switch(getContainer().unprefixed(value)) {
      case "ProfilesIncludeException":
        return OptionDescriptor.create("ProfilesIncludeException", OptionType.Debug, Boolean.class, "If an exception happens during profile dumping, include it in the profile dump. Useful for debugging issues in shutdown hooks.", getContainer(), ProfileDumper.Options.ProfilesIncludeException, "ProfilesIncludeException", OptionStability.EXPERIMENTAL, false, "");
      default:
        return null;
    }
  }

  @Override
  public Iterator<OptionDescriptor> iterator() {
    return new Iterator<>() {
      int i = 0;
      public boolean hasNext() {
        // The bound 1 matches the single case in next; after that, next throws
        // NoSuchElementException.
        return i < 1;
      }

      public OptionDescriptor next() {
        switch(i++) {
          case 0:
          return get("ProfilesIncludeException");
          default:
            throw new NoSuchElementException();
        }
      }
    }
    ;
  }
}
