/*
 * Makes the nine options declared in MLProfileInferenceFeature.MLOptions findable by the Graal
 * option system, either by name or by walking all of them. A string switch in get maps each option
 * name to an OptionDescriptor.create call. The iterator counts an index from 0 to 8 and passes the
 * matching name back to get. The names in next, the cases in get and the bound in hasNext must
 * therefore stay in step. A new option needs a case in get, an index in next and a higher bound in
 * hasNext.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Holds no state of its own, so lookups and iterations on one instance do not affect each other.
 */
public class MLInferenceOptionDescriptors implements OptionDescriptors {

    /**
     * Returns null for an unknown name, so callers must test the result. A null argument throws
     * NullPointerException, because a Java switch on a String dereferences it.
     */
    @Override
    public OptionDescriptor get(String value) {
        // The case label is the name the option is looked up by. It must equal the first argument
        // of create, or get would return a descriptor whose name differs from the key used to find
        // it.
        switch (value) {
            // A Boolean option in the Expert category. The sixth argument repeats the name as the
            // field name in MLOptions, and the seventh is that field's key object. The trailing
            // false and empty string are passed alike for all nine options.
            case "ClampMLInferredProfiles":
                return OptionDescriptor.create("ClampMLInferredProfiles", OptionType.Expert, Boolean.class, "Clamp the ML-inferred profiles.", MLProfileInferenceFeature.MLOptions.class, "ClampMLInferredProfiles", MLProfileInferenceFeature.MLOptions.ClampMLInferredProfiles, OptionStability.EXPERIMENTAL, false, "");
            // A Double-valued Expert option. Its parsed value type is Double, so the option system
            // expects a decimal number for it rather than a flag.
            case "GuardMaxCondExitProbability":
                return OptionDescriptor.create("GuardMaxCondExitProbability", OptionType.Expert, Double.class, "Maximum execution probability of a branch that contains the ControlSinkNode.", MLProfileInferenceFeature.MLOptions.class, "GuardMaxCondExitProbability", MLProfileInferenceFeature.MLOptions.GuardMaxCondExitProbability, OptionStability.EXPERIMENTAL, false, "");
            // Another Double-valued Expert option, with the same field name and key pattern as the
            // other cases.
            case "GuardMinCondEstimatedAssembly":
                return OptionDescriptor.create("GuardMinCondEstimatedAssembly", OptionType.Expert, Double.class, "Minimum estimated assembly size of a branch that triggers the exit guard.", MLProfileInferenceFeature.MLOptions.class, "GuardMinCondEstimatedAssembly", MLProfileInferenceFeature.MLOptions.GuardMinCondEstimatedAssembly, OptionStability.EXPERIMENTAL, false, "");
            // A Double-valued Expert option. It is the third Double-valued option listed in this
            // switch.
            case "GuardMinLoopProbability":
                return OptionDescriptor.create("GuardMinLoopProbability", OptionType.Expert, Double.class, "Minimum loop body execution probability.", MLProfileInferenceFeature.MLOptions.class, "GuardMinLoopProbability", MLProfileInferenceFeature.MLOptions.GuardMinLoopProbability, OptionStability.EXPERIMENTAL, false, "");
            // The only String-valued option and the only one in the Debug category. It uses the
            // create overload that takes an extra array of help lines between the one-line help
            // text and the declaring class. These lines give the long usage text, with program,
            // command and CSV column descriptions, shown beyond the short help.
            case "LogMLInference":
                return OptionDescriptor.create("LogMLInference", OptionType.Debug, String.class, "Log profiles predicted by the ML model, profiles tuned with the profile inference guards, and profiles collected via instrumentation profiling.", new String[]{
                        "The value should point to an ML inference log file.",
                        "",
                        "The `LogMLInference` flag introduces the ML Debug Tool mode that enables debugging of the ML profile inference in",
                        "the Graal compiler.",
                        "",
                        "# Usage",
                        "",
                        "1) Position to the `graal-enterprise/substratevm-enterprise/` directory.",
                        "",
                        "2) Code program you want to inspect, for example, `SortExample.java`:",
                        "",
                        "    import java.util.Arrays;",
                        "    import java.util.Random;",
                        "",
                        "    public class SortExample {",
                        "",
                        "        public static void main(String args[]) {",
                        "            int n = 30_000_000;",
                        "            int[] data = generateRandomArray(n, 0L);",
                        "            long startTime = System.nanoTime();",
                        "            heapSort(data, 0, data.length);",
                        "            long stopTime = System.nanoTime();",
                        "            long delta = (stopTime - startTime) / 1_000_000;",
                        "            System.out.println(\"Array of \" + n + \" elements sorted in: \" + delta + \" miliseconds.\");",
                        "        }",
                        "",
                        "        private static void heapSort(int[] a, int low, int high) {",
                        "            for (int k = (low + high) >>> 1; k > low; ) {",
                        "                pushDown(a, --k, a[k], low, high);",
                        "            }",
                        "            while (--high > low) {",
                        "                int max = a[low];",
                        "                pushDown(a, low, a[high], low, high);",
                        "                a[high] = max;",
                        "            }",
                        "        }",
                        "",
                        "        private static void pushDown(int[] a, int p, int value, int low, int high) {",
                        "            for (int k ;; a[p] = a[p = k]) {",
                        "                k = (p << 1) - low + 2; // Index of the right child",
                        "                if (k > high) {",
                        "                    break;",
                        "                }",
                        "                if (k == high || a[k] < a[k - 1]) {",
                        "                    --k;",
                        "                }",
                        "                if (a[k] <= value) {",
                        "                    break;",
                        "                }",
                        "            }",
                        "            a[p] = value;",
                        "        }",
                        "",
                        "        public static int[] generateRandomArray(int n, long seed) {",
                        "            Random random = new Random(seed);",
                        "            int[] arr = new int[n];",
                        "            for (int i = 0; i < n; i++) {",
                        "                arr[i] = random.nextInt();",
                        "            }",
                        "            return arr;",
                        "        }",
                        "    }",
                        "",
                        "3) Run the `mx ml debug` command:",
                        "",
                        "   mx ml debug --input-file SortExample.java",
                        "",
                        "The tool compiles the input program, runs the ML inference to predict branch profiles and apply the profile inference",
                        "heuristics to tune the predicted profiles. Also, the tool performs the instrumented-image build and profile-collection",
                        "run to collect branch profiles. The tool generates a .csv report in which you can find details about the particular",
                        "prediction. For each `If` node the tool reports its declaring class, name of the method in which the node is located,",
                        "node, node source position, block, block frequency, profiled execution probability of the true branch of the node,",
                        "predicted execution probability of the true branch of the node, execution probability tuned by the profile inference",
                        "heuristics (guards), global execution frequency of the node, execution count of the node, absolute error and the",
                        "weighted absolute error (absolute error multiplied by the global execution frequency of a node) of the ML prediction.",
                        "Nodes are sorted in decreasing order according to the weighted absolute error.",
                        "",
                        "4) If you want to plot the graphs of the specific methods, please use the argument `--method-filter`.",
                        "   For example, to plot the graphs of the `heapSort` and `pushDown` methods from the previous example, run:",
                        "",
                        "   mx ml debug --input-file SortExample.java --method-filter=heapSort,pushDown",
                        "",
                        "This way, besides profile logging, the tool runs the Ideal Graph Visualizer (IGV) in the background and draw the graphs",
                        "of the methods matching the regex filter.",
                        "",
                        "# Benchmarks",
                        "",
                        "To debug the ML predictions in the native image benchmarks we introduce the `profile-inference-debug-ee` JVM config",
                        "that enables benchmarks to run in the debug mode. For example, to log profiles in the `scala-kmeans` benchmark, run:",
                        "",
                        "    mx --java-home $JAVA_HOME --env ni-ee benchmark --ignore-suite-commit-info nativeimage-benchmarks",
                        "    renaissance-native-image:scala-kmeans -- --jvm=native-image --jvm-config=profile-inference-debug-ee",
                        "",
                        "# Logging the ML predictions without the `mx` tool",
                        "",
                        "To log the ML predictions when using the native-image command please provide the collected profiles, enable the ML",
                        "feature extraction and ML profile inference in the command line, and provide the log file for the profile comparison.",
                        "For example, to debug the `HeapSort` example, please run:",
                        "",
                        "    native-image --pgo=default.iprof HeapSort -H:+MLGraphFeaturesExtraction -H:+MLProfileInference",
                        "    -H:LogMLInference=ml-inference-log.sortexample.csv",
                        "",
                        "To debug the specific functions (e.g., `findClosest`) in the IGV, run:",
                        "",
                        "    mx --java-home $JAVA_HOME --env ni-ee benchmark --ignore-suite-commit-info nativeimage-benchmarks renaissance-native-image:scala-kmeans --",
                        "    --jvm=native-image --jvm-config=profile-inference-debug-ee -Dnative-image.benchmark.extra-image-build-argument=-H:Dump=:2",
                        "    -Dnative-image.benchmark.extra-image-build-argument=-H:PrintGraph=Network -Dnative-image.benchmark.extra-image-build-argument=-H:MethodFilter=findClosest"
                }, MLProfileInferenceFeature.MLOptions.class, "LogMLInference", MLProfileInferenceFeature.MLOptions.LogMLInference, OptionStability.EXPERIMENTAL, false, "");
            // A Boolean option in the Expert category. Its name, field name and key follow the
            // same three-way match as the other cases.
            case "MLGraphFeaturesExtraction":
                return OptionDescriptor.create("MLGraphFeaturesExtraction", OptionType.Expert, Boolean.class, "Extract graph ML features to support the profile inference in the GraalVM Native Image.", MLProfileInferenceFeature.MLOptions.class, "MLGraphFeaturesExtraction", MLProfileInferenceFeature.MLOptions.MLGraphFeaturesExtraction, OptionStability.EXPERIMENTAL, false, "");
            // One of the two options in the User category; every other one in this switch is
            // Expert or Debug. That category decides how it is grouped when options are listed.
            case "MLProfileInference":
                return OptionDescriptor.create("MLProfileInference", OptionType.User, Boolean.class, "Employ static profiler to infer profiles in the GraalVM Native Image.", MLProfileInferenceFeature.MLOptions.class, "MLProfileInference", MLProfileInferenceFeature.MLOptions.MLProfileInference, OptionStability.EXPERIMENTAL, false, "");
            // A Boolean Expert option. Its help text ties it to the guard thresholds declared in
            // the Guard cases above.
            case "MLProfileInferenceGuards":
                return OptionDescriptor.create("MLProfileInferenceGuards", OptionType.Expert, Boolean.class, "Employ guards to tune the ML-inferred profiles.", MLProfileInferenceFeature.MLOptions.class, "MLProfileInferenceGuards", MLProfileInferenceFeature.MLOptions.MLProfileInferenceGuards, OptionStability.EXPERIMENTAL, false, "");
            // The second User-category Boolean option. Like all nine, it is marked
            // OptionStability.EXPERIMENTAL.
            case "MLProfileInferenceUseGNNModel":
                return OptionDescriptor.create("MLProfileInferenceUseGNNModel", OptionType.User, Boolean.class, "Employ GNN ML model to infer profiles in the GraalVM Native Image.", MLProfileInferenceFeature.MLOptions.class, "MLProfileInferenceUseGNNModel", MLProfileInferenceFeature.MLOptions.MLProfileInferenceUseGNNModel, OptionStability.EXPERIMENTAL, false, "");
            // An unknown name falls through to null instead of throwing. A misspelled name in next
            // would therefore show up as a null element during iteration, not as an error.
            default:
                return null;
        }
    }

    /**
     * Each call returns a new cursor starting at index 0. Several iterations can run at once, and
     * a finished one can be restarted by asking for a new iterator.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // An anonymous Iterator that enumerates by index rather than over a stored list. Each
        // element is built through get on demand.
        return new Iterator<OptionDescriptor>() {

            // The index of the next option to return. It is only ever increased, by next.
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 9 is the number of cases in next, 0 through 8. Raising the cases
                // without raising this bound would hide the new options from iteration.
                return i < 9;
            }

            // Returns the descriptor for the current index, then advances it. The order follows
            // the alphabetical order of the cases in get.
            @Override
            public OptionDescriptor next() {
                // The post-increment advances the index before the switch matches. Even a call
                // that ends in the exception leaves i above 8, so hasNext stays false afterwards.
                switch (i++) {
                    // Index 0. With i starting at 0, the first call to next returns this option.
                    case 0: return get("ClampMLInferredProfiles");
                    // Index 1, the first of the three Double-valued Guard options in the order.
                    case 1: return get("GuardMaxCondExitProbability");
                    // Index 2. Its name must match the case in get exactly, or this element would
                    // be null.
                    case 2: return get("GuardMinCondEstimatedAssembly");
                    // Index 3, the last of the three Double-valued Guard options.
                    case 3: return get("GuardMinLoopProbability");
                    // Index 4 gives the descriptor that carries the long help text.
                    case 4: return get("LogMLInference");
                    // Index 5. The name here is the same literal the matching case in get switches
                    // on.
                    case 5: return get("MLGraphFeaturesExtraction");
                    // Index 6, the first of the two User-category options.
                    case 6: return get("MLProfileInference");
                    // Index 7. Like each entry here, it goes through get rather than building its
                    // own descriptor.
                    case 7: return get("MLProfileInferenceGuards");
                    // Index 8 is the last valid index. After it, i equals 9 and hasNext reports
                    // false.
                    case 8: return get("MLProfileInferenceUseGNNModel");
                }
                // Reached only when next is called after hasNext has returned false. This follows
                // the Iterator contract instead of returning null.
                throw new NoSuchElementException();
            }
        };
    }
}
