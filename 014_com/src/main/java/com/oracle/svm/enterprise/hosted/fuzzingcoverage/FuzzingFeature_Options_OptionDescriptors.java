/*
 * Descriptor table for FuzzingFeature.Options. get strips the container prefix from a name, builds
 * a descriptor from the matching key, type, help text and EXPERIMENTAL stability, and returns null
 * for unknown names. The iterator visits the same five names in alphabetical order by calling get.
 * A new option therefore needs a case in get, a case in next and an updated count in hasNext.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class FuzzingFeature_Options_OptionDescriptors implements OptionDescriptors {

  /**
   * Created on the first getContainer call and reused after that.
   */
  private OptionsContainer cachedContainer;

  @Override
  public OptionsContainer getContainer() {
    if (this.cachedContainer == null) {
      this.cachedContainer = new OptionsContainer.Default(FuzzingFeature.Options.class);
    }
    return this.cachedContainer;
  }

  @Override
  public OptionDescriptor get(String value) {
    OptionsContainer container = this.getContainer();
    // Lookup uses the unprefixed name, so a prefixed option name and its bare form resolve to the
    // same descriptor.
    switch (container.unprefixed(value)) {
      // Each help string repeats the @Option annotation text and must be kept in sync with it by
      // hand; every option is typed as OptionType.Debug.
      case "FuzzingEnableAFLManualInit": return OptionDescriptor.create("FuzzingEnableAFLManualInit", OptionType.Debug, Boolean.class, "Enable manual AFL init (including fork) on entry", container, FuzzingFeature.Options.FuzzingEnableAFLManualInit, "FuzzingEnableAFLManualInit", OptionStability.EXPERIMENTAL, false, "");
      case "FuzzingEnableCmpLog": return OptionDescriptor.create("FuzzingEnableCmpLog", OptionType.Debug, Boolean.class, "Enable instrumentation for tracking comparison operations (cmplog/trace-cmp) for dataflow-guided fuzzing", container, FuzzingFeature.Options.FuzzingEnableCmpLog, "FuzzingEnableCmpLog", OptionStability.EXPERIMENTAL, false, "");
      case "FuzzingMemCmp": return OptionDescriptor.create("FuzzingMemCmp", OptionType.Debug, FuzzingFeature.SanitizerMemCmpKinds.class, "Enable instrumentation for tracking memory compare ops (String.equals, Array.equals) for dataflow-guided fuzzing", container, FuzzingFeature.Options.FuzzingMemCmp, "FuzzingMemCmp", OptionStability.EXPERIMENTAL, false, "");
      case "SanitizeCoverage": return OptionDescriptor.create("SanitizeCoverage", OptionType.Debug, FuzzingFeature.SanitizeCoverageKinds.class, "Specify coverage instrumentation implementation for fuzzing support", container, FuzzingFeature.Options.SanitizeCoverage, "SanitizeCoverage", OptionStability.EXPERIMENTAL, false, "");
      case "SanitizeCoveragePCTable": return OptionDescriptor.create("SanitizeCoveragePCTable", OptionType.Debug, Boolean.class, "Enable instrumentation for LLVM's PC Table", container, FuzzingFeature.Options.SanitizeCoveragePCTable, "SanitizeCoveragePCTable", OptionStability.EXPERIMENTAL, false, "");
    }
    // Unknown names fall through to null rather than throwing.
    return null;
  }

  @Override
  public Iterator<OptionDescriptor> iterator() {
    return new Iterator<OptionDescriptor>() {
      int i = 0;
      @Override
      public boolean hasNext() {
        // The literal 5 must equal the number of cases in next and in get.
        return i < 5;
      }
      @Override
      public OptionDescriptor next() {
        // Post-increment returns the entry for the current index and then advances it: the first
        // call gives index 0, the fifth gives index 4, and a sixth call throws
        // NoSuchElementException.
        switch (i++) {
          case 0: return get("FuzzingEnableAFLManualInit");
          case 1: return get("FuzzingEnableCmpLog");
          case 2: return get("FuzzingMemCmp");
          case 3: return get("SanitizeCoverage");
          case 4: return get("SanitizeCoveragePCTable");
          default:
            throw new NoSuchElementException();
        }
      }
    };
  }
}
