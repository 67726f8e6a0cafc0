/*
 * Describes the thirteen options held in ProfileInferenceFeature.Options to the compiler option
 * framework. get turns an option name into an OptionDescriptor carrying its option type, value
 * class, help text, owning container and option key, and returns null for names it does not know.
 * The iterator walks the same thirteen names with a counter and hands each step to get. Every
 * descriptor, whether obtained by lookup or by iteration, therefore comes from the same switch and
 * refers to the single container cached by getContainer.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Holds no option values itself; each descriptor only points at a static field of
 * ProfileInferenceFeature.Options, where the values are kept.
 */
public class ProfileInferenceFeature_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Null until the first getContainer call, then reused so that every descriptor built
     * afterwards refers to the same container instance. It is not final because it is filled
     * lazily.
     */
    private jdk.graal.compiler.options.OptionsContainer cachedContainer;

    @Override
    public jdk.graal.compiler.options.OptionsContainer getContainer() {
        // The first call builds a default container for the Options class, and later calls return
        // that one, so callers of getContainer never receive null.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(ProfileInferenceFeature.Options.class);
        }
        return cachedContainer;
    }

    /**
     * Every case passes the same pieces in the same order: the option name, its option type, its
     * value class, its help text, the shared container, its key from
     * ProfileInferenceFeature.Options, the name again, EXPERIMENTAL stability, false and an empty
     * string.
     */
    @Override
    public OptionDescriptor get(String value) {
        // The lookup name first goes through the container's unprefixed, so the case labels match
        // bare option names. A name that matches no label falls out of the switch to the null
        // return.
        switch (getContainer().unprefixed(value)) {
            // An expert-level Boolean. The same string serves as the case label, the descriptor
            // name and the second name argument, and it also names the key field. Renaming the
            // option therefore means changing all of these plus its entry in the iterator.
            case "ClampMLInferredProfiles":
                return OptionDescriptor.create(
                                "ClampMLInferredProfiles",
                                OptionType.Expert,
                                Boolean.class,
                                "Clamp the ML-inferred profiles.",
                                getContainer(),
                                ProfileInferenceFeature.Options.ClampMLInferredProfiles,
                                "ClampMLInferredProfiles",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // The three Guard options are all Double-valued expert settings. This one is described
            // as an upper bound on a branch's execution probability, while the next two are
            // described as lower bounds.
            case "GuardMaxCondExitProbability":
                return OptionDescriptor.create(
                                "GuardMaxCondExitProbability",
                                OptionType.Expert,
                                Double.class,
                                "Maximum execution probability of a branch that contains the ControlSinkNode.",
                                getContainer(),
                                ProfileInferenceFeature.Options.GuardMaxCondExitProbability,
                                "GuardMaxCondExitProbability",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // Also Double-valued, but it describes an estimated assembly size rather than a
            // probability. Nothing in these descriptors bounds a value, so a size or probability
            // outside its expected range is not rejected here.
            case "GuardMinCondEstimatedAssembly":
                return OptionDescriptor.create(
                                "GuardMinCondEstimatedAssembly",
                                OptionType.Expert,
                                Double.class,
                                "Minimum estimated assembly size of a branch that triggers the exit guard.",
                                getContainer(),
                                ProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly,
                                "GuardMinCondEstimatedAssembly",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // The lower bound for loop body probability. As with the other Double options, the
            // descriptor records only Double.class as the value type and supplies no default; any
            // default stays with the key in the Options class.
            case "GuardMinLoopProbability":
                return OptionDescriptor.create(
                                "GuardMinLoopProbability",
                                OptionType.Expert,
                                Double.class,
                                "Minimum loop body execution probability.",
                                getContainer(),
                                ProfileInferenceFeature.Options.GuardMinLoopProbability,
                                "GuardMinLoopProbability",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // The only Debug-type option and the only String-valued one; its value is expected to
            // be a path to the log file. The whole text block, including the sample program and
            // commands, is passed as the help string.
            case "LogMLInference":
                return OptionDescriptor.create(
                                "LogMLInference",
                                OptionType.Debug,
                                String.class,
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
                                getContainer(),
                                ProfileInferenceFeature.Options.LogMLInference,
                                "LogMLInference",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // A user-level Boolean. Its classification threshold in the next case is a separate
            // expert-level option, so the switch and its tuning value are exposed at different
            // option levels.
            case "MLCallCountProfileInference":
                return OptionDescriptor.create(
                                "MLCallCountProfileInference",
                                OptionType.User,
                                Boolean.class,
                                "Employ a static profiler to infer call count profiles of methods in the call graph.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLCallCountProfileInference,
                                "MLCallCountProfileInference",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // A Double threshold that splits call counts into cold and warm methods. Nothing in
            // the descriptor ties it to the switch above, so each is set independently.
            case "MLCallCountProfileInferenceClassificationThreshold":
                return OptionDescriptor.create(
                                "MLCallCountProfileInferenceClassificationThreshold",
                                OptionType.Expert,
                                Double.class,
                                "Threshold for classifying call counts into cold and warm methods.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLCallCountProfileInferenceClassificationThreshold,
                                "MLCallCountProfileInferenceClassificationThreshold",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // A user-level Boolean for extracting call graph and IR graph features. It is separate
            // from the expert-level MLGraphFeaturesExtraction that follows, so the two can be set
            // independently.
            case "MLExtractCallGraphFeatures":
                return OptionDescriptor.create(
                                "MLExtractCallGraphFeatures",
                                OptionType.User,
                                Boolean.class,
                                "Extract features that characterize call graph and IR graphs of methods.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLExtractCallGraphFeatures,
                                "MLExtractCallGraphFeatures",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // The names appear in alphabetical order in both the switch and the iterator, so their
            // order carries no meaning. A new option can slot in by name, as long as both lists
            // shift together.
            case "MLGraphFeaturesExtraction":
                return OptionDescriptor.create(
                                "MLGraphFeaturesExtraction",
                                OptionType.Expert,
                                Boolean.class,
                                "Extract graph ML features to support the profile inference in the GraalVM Native Image.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLGraphFeaturesExtraction,
                                "MLGraphFeaturesExtraction",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // A user-level Boolean. The three options that follow begin with this same name, but
            // the switch matches whole strings, so a lookup of MLProfileInference never returns
            // one of them.
            case "MLProfileInference":
                return OptionDescriptor.create(
                                "MLProfileInference",
                                OptionType.User,
                                Boolean.class,
                                "Employ static profiler to infer profiles in the GraalVM Native Image.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLProfileInference,
                                "MLProfileInference",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // An expert-level Boolean with EXPERIMENTAL stability, like every option here. Its key
            // is the MLProfileInferenceGuards field of the Options class.
            case "MLProfileInferenceGuards":
                return OptionDescriptor.create(
                                "MLProfileInferenceGuards",
                                OptionType.Expert,
                                Boolean.class,
                                "Employ guards to tune the ML-inferred profiles.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLProfileInferenceGuards,
                                "MLProfileInferenceGuards",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // A user-level Boolean that selects the GNN model. Boolean.class here means the
            // descriptor describes only a true or false value for it.
            case "MLProfileInferenceUseGNNModel":
                return OptionDescriptor.create(
                                "MLProfileInferenceUseGNNModel",
                                OptionType.User,
                                Boolean.class,
                                "Employ GNN ML model to infer profiles in the GraalVM Native Image.",
                                getContainer(),
                                ProfileInferenceFeature.Options.MLProfileInferenceUseGNNModel,
                                "MLProfileInferenceUseGNNModel",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            // The last entry, at iterator index 12. Adding an option after it needs a new case in
            // this switch, a case 13 in next and a bound of 14 in hasNext.
            case "VerifyMLModelInference":
                return OptionDescriptor.create(
                                "VerifyMLModelInference",
                                OptionType.Expert,
                                Boolean.class,
                                "Verify the deployed ML model's inference using a set of predefined samples.",
                                getContainer(),
                                ProfileInferenceFeature.Options.VerifyMLModelInference,
                                "VerifyMLModelInference",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
        }
        // Unknown names yield null rather than an exception, so callers of get must check for null
        // before using the result.
        return null;
    }

    /**
     * Produces the descriptors in a fixed order by calling get for each known name. Iteration and
     * lookup stay consistent only as long as both lists name the same options.
     */
    @Override
    public java.util.Iterator<OptionDescriptor> iterator() {
        return new java.util.Iterator<>() {
            // Position of the next descriptor. It only grows, and each iterator returned by this
            // method starts its own count at 0.
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 13 equals the number of cases in next, indices 0 through 12, and must
                // change together with them.
                return i < 13;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment reads the current index and advances it in one step. For
                // example, a call made with i at 4 returns LogMLInference and leaves i at 5.
                switch (i++) {
                    case 0:
                        return get("ClampMLInferredProfiles");
                    case 1:
                        return get("GuardMaxCondExitProbability");
                    case 2:
                        return get("GuardMinCondEstimatedAssembly");
                    case 3:
                        return get("GuardMinLoopProbability");
                    case 4:
                        return get("LogMLInference");
                    case 5:
                        return get("MLCallCountProfileInference");
                    case 6:
                        return get("MLCallCountProfileInferenceClassificationThreshold");
                    case 7:
                        return get("MLExtractCallGraphFeatures");
                    case 8:
                        return get("MLGraphFeaturesExtraction");
                    case 9:
                        return get("MLProfileInference");
                    case 10:
                        return get("MLProfileInferenceGuards");
                    case 11:
                        return get("MLProfileInferenceUseGNNModel");
                    case 12:
                        return get("VerifyMLModelInference");
                }
                // Reached once i has passed 12, which matches the Iterator contract for calls past
                // the end. Because i still advanced, every further call also throws.
                throw new java.util.NoSuchElementException();
            }
        };
    }
}
