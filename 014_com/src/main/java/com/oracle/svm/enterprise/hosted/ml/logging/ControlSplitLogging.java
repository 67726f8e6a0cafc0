/*
 * Collects, for each compiled method and if node, the branch probability taken from the execution
 * profile next to the one predicted by the ML model, then writes every entry to a CSV file sorted
 * by execution-weighted error. All state sits in one static synchronized map, which starts out
 * null, so initLoggingInstances must run before any add, update, clear or log call.
 * addLoggingInstance records an entry using the graph's last schedule, and updateLoggingInstance
 * later attaches a guarded probability to an entry that already exists. logInstances computes the
 * derived metrics over all entries, writes the file and prints a method filter built from the
 * worst entries.
 */
package com.oracle.svm.enterprise.hosted.ml.logging;

import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.shared.util.LogUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;

/**
 * Logging util to dump a comparison of the predicted and collected execution profiles into a CSV
 * file.
 */

public class ControlSplitLogging {

    /**
     * One CSV row: the fixed values come from the constructor, while frequency and the two error
     * values stay zero until computeReportingMetrics runs.
     */
    private static final class ControlSplitLoggingInstance {
        private final double profiledProbability;
        private final double predictedProbability;
        private double guardedProbability;
        private final long executionCount;
        private double executionFrequency;
        private double absoluteError;
        private double weightedAbsoluteError;
        private final NodeSourcePosition nodeSourcePosition;
        private final HIRBlock block;

        ControlSplitLoggingInstance(double profiledProbability, double predictedProbability, long executionCount, NodeSourcePosition nodeSourcePosition, HIRBlock block) {
            this.profiledProbability = profiledProbability;
            this.predictedProbability = predictedProbability;
            // NaN means no guarded probability was set; log turns it into an empty CSV cell.
            this.guardedProbability = Double.NaN;
            this.executionCount = executionCount;
            this.nodeSourcePosition = nodeSourcePosition;
            this.block = block;
        }

        private void setGuardedProbability(double guardedProbability) {
            this.guardedProbability = guardedProbability;
        }

        /**
         * Example: count 25 of a total of 100 gives frequency 0.25; predicted 0.9 against profiled
         * 0.7 gives absolute error 0.2 and weighted error 0.05. A zero total makes the frequency
         * NaN or infinite, because this is floating-point division.
         */
        private void computeReportingMetrics(long totalExecutionCount) {
            this.executionFrequency = (double) this.executionCount / (double) totalExecutionCount;
            this.absoluteError = Math.abs(this.predictedProbability - this.profiledProbability);
            this.weightedAbsoluteError = this.absoluteError * this.executionFrequency;
        }

        private long getExecutionCount() {
            return executionCount;
        }

        private double getWeightedAbsoluteError() {
            return weightedAbsoluteError;
        }

        private String log(ResolvedJavaMethod method, IfNode node) {
            final String guardedProbabilityFormatted = Double.isNaN(guardedProbability) ? "" : String.format("%.4f", guardedProbability);
            // The values follow the header column order; the block frequency is read from the
            // block at write time, not when the entry was stored.
            return String.format("\"%s\",\"%s\",%s,%s,%s,%.4f,%.4f,%.4f,%s,%.12f,%d,%.12f,%.12f",
                            method.getDeclaringClass().toJavaName(true),
                            method.getName(),
                            node,
                            nodeSourcePosition.getBCI(),
                            block,
                            block.getRelativeFrequency(),
                            profiledProbability,
                            predictedProbability,
                            guardedProbabilityFormatted,
                            executionFrequency,
                            executionCount,
                            absoluteError,
                            weightedAbsoluteError);
        }
    }

    /**
     * Map from resolved java method and if node to ML prediction and execution profile.
     */
    private static Map<Pair<ResolvedJavaMethod, IfNode>, ControlSplitLoggingInstance> instances;

    /**
     * Any entries collected before are dropped, because this replaces the map.
     */
    public static void initLoggingInstances() {
        instances = Collections.synchronizedMap(new HashMap<>());
    }

    public static void clearLoggingInstances() {
        instances.clear();
    }

    public static void addLoggingInstance(StructuredGraph graph, IfNode node, double profiledProbability, double predictedProbability, long executionCount) {
        final ResolvedJavaMethod method = graph.method();
        final Pair<ResolvedJavaMethod, IfNode> entry = Pair.create(method, node);
        // Each method and node pair may be added only once; with assertions disabled, a duplicate
        // silently replaces the earlier entry.
        assert !instances.containsKey(entry);
        // Relies on the graph having been scheduled; the block is the one that the last schedule
        // assigns to the if node.
        final StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();
        final HIRBlock block = (HIRBlock) schedule.getNodeToBlockMap().get(node);
        instances.put(entry, new ControlSplitLoggingInstance(profiledProbability,
                        predictedProbability,
                        executionCount,
                        node.getNodeSourcePosition(),
                        block));
    }

    public static void updateLoggingInstance(ResolvedJavaMethod method, IfNode node, double guardedProbability) {
        final Pair<ResolvedJavaMethod, IfNode> entry = Pair.create(method, node);
        // Pairs that were never added are ignored without error.
        if (instances.containsKey(entry)) {
            instances.get(entry).setGuardedProbability(guardedProbability);
        }
    }

    public static void logInstances(Path outputPath) {
        try (FileWriter writer = new FileWriter(outputPath.toString())) {
            // write header
            writer.write("Declaring Class,Method Name,Node,NodeSourcePosition,Block,Block Frequency,Profiled Probability,Predicted Probability,Guarded Probability,Global Execution Frequency,Execution Count,Absolute Error,Weighted Absolute Error" +
                            System.lineSeparator());

            // The total must cover every entry before any metric is computed, which is why summing
            // and computing are two separate passes.
            long totalCount = 0;
            for (ControlSplitLoggingInstance instance : instances.values()) {
                totalCount += instance.getExecutionCount();
            }
            for (ControlSplitLoggingInstance instance : instances.values()) {
                instance.computeReportingMetrics(totalCount);
            }

            // write data, sorted by the loss value in descending order
            final var sortedInstances = instances.entrySet().stream().sorted(Comparator.comparing((Function<Map.Entry<Pair<ResolvedJavaMethod, IfNode>, ControlSplitLoggingInstance>, Double>) entry -> entry.getValue()
                            .getWeightedAbsoluteError(), Comparator.reverseOrder())).toList();
            // Rows come out by weighted absolute error, largest first, so the worst-predicted ifs
            // head the file.
            for (var entry : sortedInstances) {
                final Pair<ResolvedJavaMethod, IfNode> pair = entry.getKey();
                final ControlSplitLoggingInstance instance = entry.getValue();
                writer.write(instance.log(pair.getLeft(), pair.getRight()) + System.lineSeparator());
            }

            LogUtils.info("Comparison of the ML predicted and dynamically collected profiles dumped to a CSV file: " + outputPath.toAbsolutePath());

            // Only method names are kept, without their declaring class, because they form the
            // suggested --method-filter value.
            final List<String> targetMethods = new ArrayList<>();
            // Takes at most the first ten sorted rows; a method with several bad ifs is listed
            // once, so the filter may name fewer than ten methods.
            for (int i = 0; i < Math.min(sortedInstances.size(), 10); i++) { // get up to top 10
                                                                             // methods by loss
                String method = sortedInstances.get(i).getKey().getLeft().getName();
                if (!targetMethods.contains(method)) { // add method only once
                    targetMethods.add(method);
                }
            }
            LogUtils.info(String.format("To inspect the methods with the largest prediction error, please use the following method filter: --method-filter=%s.", String.join(",", targetMethods)));

        } catch (IOException e) {
            // Passes the exception's cause, which may be null, together with its message; the
            // partly written file is left in place.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e.getCause(), "Error writing to CSV file: " + e.getMessage(), false);
        }
    }
}
