/*
 * Describes the seven ML profile inference hosted options to the option system, each bound to the
 * matching key in the ProfileInferenceOptions holder of class a. Lookup by name goes through get,
 * which builds a new descriptor on every call. The iterator walks the same names in a fixed
 * alphabetical order by calling get. A name added to one method must also be added to the other,
 * since nothing ties their lists together.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class ProfileInferenceOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String optionName) {
        // Unknown names fall to the default branch and yield null rather than throwing; where
        // default sits in the switch does not affect matching.
        switch (optionName) {
            default:
                return null;
            case "MLGraphFeaturesExtraction":
                // The name string, field name and key passed here must all agree with the field of
                // the same name in ProfileInferenceOptions.
                return OptionDescriptor.create(
                    "MLGraphFeaturesExtraction",
                    OptionType.Expert,
                    Boolean.class,
                    "Extract graph ML features to support the profile inference in the GraalVM Native Image.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "MLGraphFeaturesExtraction",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.MLGraphFeaturesExtraction,
                    false,
                    "");
            case "MLProfileInference":
                // The only option here typed as User rather than Expert; its key defaults to true,
                // but inference also needs optimization level O2 and a supported platform.
                return OptionDescriptor.create(
                    "MLProfileInference",
                    OptionType.User,
                    Boolean.class,
                    "Employ static profiler to infer profiles in the GraalVM Native Image.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "MLProfileInference",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.MLProfileInference,
                    false,
                    "");
            case "ClampMLInferredProfiles":
                // Boolean expert switch whose key defaults to true in ProfileInferenceOptions.
                return OptionDescriptor.create(
                    "ClampMLInferredProfiles",
                    OptionType.Expert,
                    Boolean.class,
                    "Clamp the ML-inferred profiles.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "ClampMLInferredProfiles",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.ClampMLInferredProfiles,
                    false,
                    "");
            case "MLProfileInferenceGuards":
                // Boolean expert switch for the guards; the three Guard thresholds below are typed
                // as Double instead.
                return OptionDescriptor.create(
                    "MLProfileInferenceGuards",
                    OptionType.Expert,
                    Boolean.class,
                    "Employ guards to tune the ML-inferred profiles.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "MLProfileInferenceGuards",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.MLProfileInferenceGuards,
                    false,
                    "");
            case "GuardMinLoopProbability":
                // Double-typed threshold whose key defaults to 0.2, a probability per its help
                // text.
                return OptionDescriptor.create(
                    "GuardMinLoopProbability",
                    OptionType.Expert,
                    Double.class,
                    "Minimum loop body execution probability.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "GuardMinLoopProbability",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.GuardMinLoopProbability,
                    false,
                    "");
            case "GuardMaxCondExitProbability":
                // Double-typed upper bound whose key defaults to 0.8.
                return OptionDescriptor.create(
                    "GuardMaxCondExitProbability",
                    OptionType.Expert,
                    Double.class,
                    "Maximum execution probability of a branch that contains the ControlSinkNode.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "GuardMaxCondExitProbability",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.GuardMaxCondExitProbability,
                    false,
                    "");
            case "GuardMinCondEstimatedAssembly":
                // Double-typed threshold defaulting to 50.0, measured as an estimated assembly
                // size rather than a probability.
                return OptionDescriptor.create(
                    "GuardMinCondEstimatedAssembly",
                    OptionType.Expert,
                    Double.class,
                    "Minimum estimated assembly size of a branch that triggers the exit guard.",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.class,
                    "GuardMinCondEstimatedAssembly",
                    com.oracle.svm.enterprise.hosted.ml.features.provider.a.ProfileInferenceOptions.GuardMinCondEstimatedAssembly,
                    false,
                    "");
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a fresh iterator with its own counter, so separate walks do not
        // disturb each other.
        return new Iterator<OptionDescriptor>() {
            private int i = 0;

            @Override
            public boolean hasNext() {
                // Seven matches the number of cases in next; changing the option set means
                // updating both.
                return i<7;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment picks the current slot and advances: the first call uses 0,
                // returns ClampMLInferredProfiles and leaves i at 1.
                switch(i++) {
                    case 0:
                        return ProfileInferenceOptionDescriptors.this.get("ClampMLInferredProfiles");
                    case 1:
                        return ProfileInferenceOptionDescriptors.this.get("GuardMaxCondExitProbability");
                    case 2:
                        return ProfileInferenceOptionDescriptors.this.get("GuardMinCondEstimatedAssembly");
                    case 3:
                        return ProfileInferenceOptionDescriptors.this.get("GuardMinLoopProbability");
                    case 4:
                        return ProfileInferenceOptionDescriptors.this.get("MLGraphFeaturesExtraction");
                    case 5:
                        return ProfileInferenceOptionDescriptors.this.get("MLProfileInference");
                    case 6:
                        return ProfileInferenceOptionDescriptors.this.get("MLProfileInferenceGuards");
                    default:
                        // Reached once i has passed 6, matching the Iterator contract for calls
                        // made after hasNext turns false.
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
