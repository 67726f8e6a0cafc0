/*
 * Describes the twelve profile-inference options declared in ProfileInferenceFeature.Options so
 * the options framework can find them by name or list them. Lookup goes through get, which maps a
 * bare option name to a newly created OptionDescriptor bound to that option's key and to a shared
 * container. Iteration walks a fixed index from 0 to 11 and calls get with each name in turn. The
 * container is built lazily on first use and then reused by every descriptor this instance
 * creates.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Works from hand-written switch tables. The names in get, the count in hasNext and the cases in
 * next must be kept in step whenever an option is added or removed.
 */
public class ProfileInferenceOptions implements OptionDescriptors {

    /**
     * Container for ProfileInferenceFeature.Options. It stays null until getContainer is first
     * called and does not change after that.
     */
    private OptionsContainer cachedContainer;

    /**
     * Supplies the container that every descriptor built by this instance refers to.
     */
    @Override
    public OptionsContainer getContainer() {
        // Creates the container on the first request only. Later calls return the same instance,
        // including the repeated calls made while building a single descriptor.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(ProfileInferenceFeature.Options.class);
        }
        return cachedContainer;
    }

    /**
     * Maps an option name to its descriptor. Every call creates a fresh descriptor object, and
     * nothing is cached per option.
     */
    public OptionDescriptor get(String name) {
        // The incoming name is first passed through the container's unprefixed, so the case labels
        // below can be plain option names.
        switch (getContainer().unprefixed(name)) {
            // In every case the trailing arguments mark the option as experimental and not
            // deprecated, with an empty deprecation message. The same string is given as both the
            // option name and the field name.
            case "ClampMLInferredProfiles":
                // Expert-level Boolean flag. Its key is taken from
                // ProfileInferenceFeature.Options, like every other key in this table.
                return OptionDescriptor.create("ClampMLInferredProfiles", OptionType.Expert, Boolean.class, "Clamp the ML-inferred profiles.", getContainer(), ProfileInferenceFeature.Options.ClampMLInferredProfiles,
                                "ClampMLInferredProfiles", OptionStability.EXPERIMENTAL, false, "");
            // The next three cases describe numeric guard thresholds, all expert-level and of type
            // Double, so their values are parsed as floating-point numbers.
            case "GuardMaxCondExitProbability":
                // Upper limit on the execution probability of a branch that holds a
                // ControlSinkNode, as the help text states.
                return OptionDescriptor.create("GuardMaxCondExitProbability", OptionType.Expert, Double.class, "Maximum execution probability of a branch that contains the ControlSinkNode.",
                                getContainer(), ProfileInferenceFeature.Options.GuardMaxCondExitProbability, "GuardMaxCondExitProbability", OptionStability.EXPERIMENTAL, false, "");
            // Second guard threshold: a size limit rather than a probability.
            case "GuardMinCondEstimatedAssembly":
                // Least estimated assembly size a branch must have before the exit guard is
                // triggered, per its help text.
                return OptionDescriptor.create("GuardMinCondEstimatedAssembly", OptionType.Expert, Double.class, "Minimum estimated assembly size of a branch that triggers the exit guard.",
                                getContainer(), ProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly, "GuardMinCondEstimatedAssembly", OptionStability.EXPERIMENTAL, false, "");
            // Third guard threshold: the least execution probability of a loop body.
            case "GuardMinLoopProbability":
                return OptionDescriptor.create("GuardMinLoopProbability", OptionType.Expert, Double.class, "Minimum loop body execution probability.", getContainer(), ProfileInferenceFeature.Options.GuardMinLoopProbability,
                                "GuardMinLoopProbability", OptionStability.EXPERIMENTAL, false, "");
            // The only Debug-type option here and the only String-valued one. Its value names the
            // log file that receives predicted, guard-tuned and instrumentation-collected
            // profiles.
            case "LogMLInference":
                // The help text is a text block, so the Java compiler strips its common leading
                // whitespace and the source indentation does not appear in the printed help. It
                // carries a usage guide, an example program and sample command lines.
                return OptionDescriptor.create("LogMLInference", OptionType.Debug, String.class,
                                """
                                                Log profiles predicted by the ML model, profiles tuned with the profile inference guards, and profiles collected via instrumentation profiling.
                                                The value should point to an ML inference log file.

                                                The `LogMLInference` flag introduces the ML Debug Tool mode that enables debugging of the ML profile inference in
                                                the Graal compiler.

                                                # Usage

                                                1) Position to the `graal-enterprise/substratevm-enterprise/` directory.

                                                2) Code program you want to inspect, for example, `SortExample.java`:

                                                    import java.util.Arrays;
                                                    import java.util.Random;

                                                    public class SortExample {

                                                        public static void main(String args[]) {
                                                            int n = 30_000_000;
                                                            int[] data = generateRandomArray(n, 0L);
                                                            long startTime = System.nanoTime();
                                                            heapSort(data, 0, data.length);
                                                            long stopTime = System.nanoTime();
                                                            long delta = (stopTime - startTime) / 1_000_000;
                                                            System.out.println("Array of " + n + " elements sorted in: " + delta + " miliseconds.");
                                                        }

                                                        private static void heapSort(int[] a, int low, int high) {
                                                            for (int k = (low + high) >>> 1; k > low; ) {
                                                                pushDown(a, --k, a[k], low, high);
                                                            }
                                                            while (--high > low) {
                                                                int max = a[low];
                                                                pushDown(a, low, a[high], low, high);
                                                                a[high] = max;
                                                            }
                                                        }

                                                        private static void pushDown(int[] a, int p, int value, int low, int high) {
                                                            for (int k ;; a[p] = a[p = k]) {
                                                                k = (p << 1) - low + 2; // Index of the right child
                                                                if (k > high) {
                                                                    break;
                                                                }
                                                                if (k == high || a[k] < a[k - 1]) {
                                                                    --k;
                                                                }
                                                                if (a[k] <= value) {
                                                                    break;
                                                                }
                                                            }
                                                            a[p] = value;
                                                        }

                                                        public static int[] generateRandomArray(int n, long seed) {
                                                            Random random = new Random(seed);
                                                            int[] arr = new int[n];
                                                            for (int i = 0; i < n; i++) {
                                                                arr[i] = random.nextInt();
                                                            }
                                                            return arr;
                                                        }
                                                    }

                                                3) Run the `mx ml debug` command:

                                                   mx ml debug --input-file SortExample.java

                                                The tool compiles the input program, runs the ML inference to predict branch profiles and apply the profile inference
                                                heuristics to tune the predicted profiles. Also, the tool performs the instrumented-image build and profile-collection
                                                run to collect branch profiles. The tool generates a .csv report in which you can find details about the particular
                                                prediction. For each `If` node the tool reports its declaring class, name of the method in which the node is located,
                                                node, node source position, block, block frequency, profiled execution probability of the true branch of the node,
                                                predicted execution probability of the true branch of the node, execution probability tuned by the profile inference
                                                heuristics (guards), global execution frequency of the node, execution count of the node, absolute error and the
                                                weighted absolute error (absolute error multiplied by the global execution frequency of a node) of the ML prediction.
                                                Nodes are sorted in decreasing order according to the weighted absolute error.

                                                4) If you want to plot the graphs of the specific methods, please use the argument `--method-filter`.
                                                   For example, to plot the graphs of the `heapSort` and `pushDown` methods from the previous example, run:

                                                   mx ml debug --input-file SortExample.java --method-filter=heapSort,pushDown

                                                This way, besides profile logging, the tool runs the Ideal Graph Visualizer (IGV) in the background and draw the graphs
                                                of the methods matching the regex filter.

                                                # Benchmarks

                                                To debug the ML predictions in the native image benchmarks we introduce the `profile-inference-debug-ee` JVM config
                                                that enables benchmarks to run in the debug mode. For example, to log profiles in the `scala-kmeans` benchmark, run:

                                                    mx --java-home $JAVA_HOME --env ni-ee benchmark --ignore-suite-commit-info nativeimage-benchmarks
                                                    renaissance-native-image:scala-kmeans -- --jvm=native-image --jvm-config=profile-inference-debug-ee

                                                # Logging the ML predictions without the `mx` tool

                                                To log the ML predictions when using the native-image command please provide the collected profiles, enable the ML
                                                feature extraction and ML profile inference in the command line, and provide the log file for the profile comparison.
                                                For example, to debug the `HeapSort` example, please run:

                                                    native-image --pgo=default.iprof HeapSort -H:+MLGraphFeaturesExtraction -H:+MLProfileInference
                                                    -H:LogMLInference=ml-inference-log.sortexample.csv

                                                To debug the specific functions (e.g., `findClosest`) in the IGV, run:

                                                    mx --java-home $JAVA_HOME --env ni-ee benchmark --ignore-suite-commit-info nativeimage-benchmarks renaissance-native-image:scala-kmeans --
                                                    --jvm=native-image --jvm-config=profile-inference-debug-ee -Dnative-image.benchmark.extra-image-build-argument=-H:Dump=:2
                                                    -Dnative-image.benchmark.extra-image-build-argument=-H:PrintGraph=Network -Dnative-image.benchmark.extra-image-build-argument=-H:MethodFilter=findClosest""",
                                                getContainer(), ProfileInferenceFeature.Options.LogMLInference, "LogMLInference",
                                                OptionStability.EXPERIMENTAL, false, "");
            // The remaining cases are all Boolean flags. This one, MLExtractCallGraphFeatures,
            // MLProfileInference and MLProfileInferenceUseGNNModel are User-level; the other three
            // are Expert-level.
            case "MLCallCountProfileInference":
                // Covers call count profiles of methods in the call graph, as opposed to the
                // branch profiles the logging option reports.
                return OptionDescriptor.create("MLCallCountProfileInference", OptionType.User, Boolean.class, "Employ a static profiler to infer call count profiles of methods in the call graph.",
                                getContainer(), ProfileInferenceFeature.Options.MLCallCountProfileInference, "MLCallCountProfileInference", OptionStability.EXPERIMENTAL, false, "");
            // Controls extraction of features describing both the call graph and the IR graphs of
            // methods.
            case "MLExtractCallGraphFeatures":
                return OptionDescriptor.create("MLExtractCallGraphFeatures", OptionType.User, Boolean.class, "Extract features that characterize call graph and IR graphs of methods.", getContainer(),
                                ProfileInferenceFeature.Options.MLExtractCallGraphFeatures, "MLExtractCallGraphFeatures", OptionStability.EXPERIMENTAL, false, "");
            // Controls extraction of graph features for profile inference. The LogMLInference help
            // enables it together with MLProfileInference on the command line.
            case "MLGraphFeaturesExtraction":
                return OptionDescriptor.create("MLGraphFeaturesExtraction", OptionType.Expert, Boolean.class,
                                "Extract graph ML features to support the profile inference in the GraalVM Native Image.", getContainer(), ProfileInferenceFeature.Options.MLGraphFeaturesExtraction, "MLGraphFeaturesExtraction",
                                OptionStability.EXPERIMENTAL, false, "");
            // General switch for ML profile inference. The logging instructions in the
            // LogMLInference help turn it on alongside MLGraphFeaturesExtraction.
            case "MLProfileInference":
                return OptionDescriptor.create("MLProfileInference", OptionType.User, Boolean.class, "Employ static profiler to infer profiles in the GraalVM Native Image.", getContainer(),
                                ProfileInferenceFeature.Options.MLProfileInference, "MLProfileInference", OptionStability.EXPERIMENTAL, false, "");
            // Controls whether guards tune the inferred profiles. The Guard-prefixed thresholds
            // above have help texts that describe guard limits.
            case "MLProfileInferenceGuards":
                return OptionDescriptor.create("MLProfileInferenceGuards", OptionType.Expert, Boolean.class,
                                "Employ guards to tune the ML-inferred profiles.", getContainer(), ProfileInferenceFeature.Options.MLProfileInferenceGuards, "MLProfileInferenceGuards", OptionStability.EXPERIMENTAL, false, "");
            // Selects the GNN model for profile inference.
            case "MLProfileInferenceUseGNNModel":
                return OptionDescriptor.create("MLProfileInferenceUseGNNModel", OptionType.User, Boolean.class,
                                "Employ GNN ML model to infer profiles in the GraalVM Native Image.", getContainer(), ProfileInferenceFeature.Options.MLProfileInferenceUseGNNModel, "MLProfileInferenceUseGNNModel",
                                OptionStability.EXPERIMENTAL, false, "");
            // Asks for the deployed model's inference to be checked against a predefined sample
            // set.
            case "VerifyMLModelInference":
                return OptionDescriptor.create("VerifyMLModelInference", OptionType.Expert, Boolean.class,
                                "Verify the deployed ML model's inference using a set of predefined samples.", getContainer(), ProfileInferenceFeature.Options.VerifyMLModelInference, "VerifyMLModelInference",
                                OptionStability.EXPERIMENTAL, false, "");
        }
        // Any name that matches no case yields null rather than an exception, so callers of get
        // must check the result.
        return null;
    }

    /**
     * Lists all twelve descriptors in the same alphabetical order as the cases in get.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a new iterator starting at index 0, so repeated listings each begin
        // again from the first option.
        return new Iterator<OptionDescriptor>() {
            // Index of the next option to return. It counts up from 0 and reaches 12 after the
            // last option.
            int i = 0;

            @Override
            public boolean hasNext() {
                // The literal 12 equals the number of cases in next. If it is not changed along
                // with the cases, iteration will either skip options or throw before reaching the
                // end.
                return i < 12;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment reads the index and advances it in one step. For example, the
                // first call sees 0, returns ClampMLInferredProfiles and leaves i at 1.
                switch (i++) {
                    case 0:
                        // Each name passed to get matches one of its cases exactly, so next
                        // returns a descriptor, never null, for indexes 0 through 11.
                        return get("ClampMLInferredProfiles");
                    case 1:
                        return get("GuardMaxCondExitProbability");
                    case 2:
                        return get("GuardMinCondEstimatedAssembly");
                    case 3:
                        return get("GuardMinLoopProbability");
                    case 4:
                        // Index 4 falls in the middle of the alphabetical order, so the long-help
                        // logging option is listed fifth.
                        return get("LogMLInference");
                    case 5:
                        return get("MLCallCountProfileInference");
                    case 6:
                        return get("MLExtractCallGraphFeatures");
                    case 7:
                        return get("MLGraphFeaturesExtraction");
                    case 8:
                        return get("MLProfileInference");
                    case 9:
                        return get("MLProfileInferenceGuards");
                    case 10:
                        return get("MLProfileInferenceUseGNNModel");
                    case 11:
                        // Last index. After this call i is 12, and hasNext reports false.
                        return get("VerifyMLModelInference");
                }
                // Reached only when next is called after hasNext has returned false, with i at 12
                // or above. The exception follows the Iterator contract, and the index still
                // advances on each such call.
                throw new NoSuchElementException();
            }
        };
    }
}
