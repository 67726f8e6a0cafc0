/*
 * Describes the three options of BuildReportFeature.Options to the option system. get maps an
 * option name, after the container's unprefixed step, to a descriptor with its type, value class,
 * help text, key, stability and deprecation data. The iterator walks the same three names in a
 * fixed order. The container is created lazily on first use and then reused.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Provides {@link OptionDescriptor}s for {@link BuildReportFeature.Options}.
 */
public class BuildReportFeature_Options_OptionDescriptors implements OptionDescriptors {
  /**
   * Created on the first getContainer call and shared by every descriptor returned afterwards.
   */
  private OptionsContainer cachedContainer;

  @Override
  public OptionsContainer getContainer() {
    if (this.cachedContainer == null) {
      this.cachedContainer = new OptionsContainer.Default(BuildReportFeature.Options.class);
    }
    return this.cachedContainer;
  }

  @Override
  public OptionDescriptor get(String value) {
    // Names not listed here return null, which lets callers tell an unknown option from a known
    // one.
    switch (getContainer().unprefixed(value)) {
      case "BuildReport" :
        // The true flag and the message mark BuildReport as deprecated, matching the @Option
        // annotation on its key.
        return OptionDescriptor.create(
          "BuildReport",
          OptionType.User,
          Boolean.class,
          "Create a Native Image Build Report.",
          getContainer(),
          BuildReportFeature.Options.BuildReport,
          "BuildReport",
          OptionStability.EXPERIMENTAL,
          true,
          "please use '--emit build-report' to generate Build Reports instead"
        );
      case "BuildReportMappedCodeSizeBreakdown" :
        return OptionDescriptor.create(
          "BuildReportMappedCodeSizeBreakdown",
          OptionType.Expert,
          Boolean.class,
          """
          Include mapped machine code size breakdown in the Build Report (only available when node source position tracking is enabled).""",
          getContainer(),
          BuildReportFeature.Options.BuildReportMappedCodeSizeBreakdown,
          "BuildReportMappedCodeSizeBreakdown",
          OptionStability.EXPERIMENTAL,
          false,
          ""
        );
      case "Emit" :
        // Emit's value class is the accumulating string type, so repeated uses add entries instead
        // of replacing earlier ones.
        return OptionDescriptor.create(
          "Emit",
          OptionType.User,
          AccumulatingLocatableMultiOptionValue.Strings.class,
          "Emit additional data as a result of the build. Use 'build-report' to emit a detailed Build Report, for example: '--emit build-report' or '--emit build-report=/tmp/report.html'",
          getContainer(),
          BuildReportFeature.Options.Emit,
          "Emit",
          OptionStability.EXPERIMENTAL,
          false,
          ""
        );
      default :
        return null;
    }
  }

  @Override
  public Iterator<OptionDescriptor> iterator() {
    // Each new iterator starts at 0 and yields BuildReport, BuildReportMappedCodeSizeBreakdown and
    // Emit in that order.
    return new Iterator<OptionDescriptor>() {
      int i = 0;

      @Override
      public boolean hasNext() {
        // The bound 3 must match the cases in next and in get; calling next after the third
        // descriptor throws NoSuchElementException.
        return i < 3;
      }

      @Override
      public OptionDescriptor next() {
        switch (i++) {
          case 0 :
            return get("BuildReport");
          case 1 :
            return get("BuildReportMappedCodeSizeBreakdown");
          case 2 :
            return get("Emit");
          default :
            throw new NoSuchElementException();
        }
      }
    };
  }
}
