package com.oracle.svm.enterprise.hosted.ml.logging;

import com.oracle.svm.enterprise.hosted.ml.features.provider.MLProfileInferenceFeature;
import com.oracle.svm.util.LogUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;

/**
 * Class ProfileComparisonLogger implements the ML debug tool to explore the ML predictions.
 * <p>
 * The class logs each ML profile prediction, generates a CSV report, and writes it to the specified
 * path.
 */
public class ProfileComparisonLogger {

    /**
     * One row of the report. The profiled and predicted values come from record(). The guarded
     * value is filled in later if guards run. The error fields stay zero until computeErrors() is
     * called from writeCsv().
     */
    private static final class PredictionEntry {

        private final double profiledProbability;
        private final double predictedProbability;
        private double guardedProbability;
        private final long executionCount;
        private double globalFrequency;
        private double absoluteError;
        private double weightedError;
        private final NodeSourcePosition sourcePosition;
        private final HIRBlock block;

        PredictionEntry(double profiledProbability, double predictedProbability, long executionCount, NodeSourcePosition sourcePosition, HIRBlock block) {
            this.profiledProbability = profiledProbability;
            this.predictedProbability = predictedProbability;
            // NaN marks "no guard result". toCsvRow() writes NaN as an empty cell, so a real guard
            // output of NaN is indistinguishable from a missing one.
            this.guardedProbability = Double.NaN;
            this.executionCount = executionCount;
            this.sourcePosition = sourcePosition;
            this.block = block;
        }

        private void setGuardedProbability(double guardedProbability) {
            this.guardedProbability = guardedProbability;
        }

        private void computeErrors(long totalExecutions) {
            // This is the node's share of all recorded executions. For example, 250 out of a total
            // of 1000 gives 0.25. If the total is zero, the result is NaN, or NaN for 0/0, and the
            // weighted error becomes NaN too.
            this.globalFrequency = (double) executionCount / totalExecutions;
            this.absoluteError = Math.abs(predictedProbability - profiledProbability);
            // Weighting by frequency ranks a mispredicted hot branch above a mispredicted cold
            // one. For example, an error of 0.4 at frequency 0.25 gives 0.1.
            this.weightedError = absoluteError * globalFrequency;
        }

        private long getExecutionCount() {
            return executionCount;
        }

        private double getWeightedError() {
            return weightedError;
        }

        private String toCsvRow(ResolvedJavaMethod method, IfNode node) {
            // The declaring class and method name are quoted because Java names can contain
            // characters such as '$'. The other columns are unquoted, so node and block text must
            // not contain commas or the columns shift.
            String guarded = Double.isNaN(guardedProbability) ? "" : String.format("%.4f", guardedProbability);
            return String.format(
                    "\"%s\",\"%s\",%s,%s,%s,%.4f,%.4f,%.4f,%s,%.12f,%d,%.12f,%.12f",
                    method.getDeclaringClass().toJavaName(true), // declaring class
                    method.getName(),                          // method name
                    node,                                      // node
                    sourcePosition.getBCI(),                    // bci
                    block,                                     // block
                    block.getRelativeFrequency(),              // block frequency
                    profiledProbability,                       // profiled probability
                    predictedProbability,                      // predicted probability
                    guarded,                                   // guarded probability
                    globalFrequency,                           // global frequency
                    executionCount,                            // execution count
                    absoluteError,                             // absolute error
                    weightedError);                            // weighted error
        }
    }

    /**
     * This stays null until initialize() runs. record(), clear() and writeCsv() dereference it, so
     * initialize() must be called first. The synchronized wrapper guards single calls only, not
     * the check-then-act sequences below.
     */
    private static Map<Pair<ResolvedJavaMethod, IfNode>, PredictionEntry> entries;

    /**
     * Initializes {@link ProfileComparisonLogger#entries} to record ML predictions.
     */
    public static void initialize() {
        // This replaces any earlier map, so predictions recorded before a second call are dropped.
        entries = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Clears the predictions in {@link ProfileComparisonLogger#entries}.
     */
    public static void clear() {
        entries.clear();
    }

    /**
     * Records an ML prediction for an 'If' node in a method, including ML-predicted and ground
     * truth(profile-collected) probability, and execution count for that particular node during the
     * profile collection.
     *
     * @param graph the graph of the method where the prediction is made
     * @param node the 'If' node for which the prediction is made
     * @param profiledProbability profile-based probability
     * @param predictedProbability machine-learning prediction
     * @param executionCount dynamically profiled execution count
     */
    public static void record(StructuredGraph graph, IfNode node, double profiledProbability, double predictedProbability, long executionCount) {
        Pair<ResolvedJavaMethod, IfNode> pair = Pair.create(graph.method(), node);
        // Each (method, node) pair is recorded once. With assertions off, a duplicate silently
        // replaces the earlier entry, including any guarded probability already set.
        assert !entries.containsKey(pair);
        // This requires the graph to have a last schedule. The block can be null if the node is
        // absent from that schedule's node-to-block map, and toCsvRow() then fails when it reads
        // the block frequency.
        HIRBlock block = graph.getLastSchedule().getNodeToBlockMap().get(node);
        entries.put(pair, new PredictionEntry(profiledProbability, predictedProbability, executionCount, node.getNodeSourcePosition(), block));
    }

    /**
     * Has no effect for a pair that record() never saw, so guard results for unrecorded nodes are
     * dropped and no entry is created.
     */
    public static void recordGuardedProbability(ResolvedJavaMethod method, IfNode node, double guardedProbability) {
        Pair<ResolvedJavaMethod, IfNode> pair = Pair.create(method, node);

        if (entries.containsKey(pair)) {
            PredictionEntry entry = entries.get(pair);
            entry.setGuardedProbability(guardedProbability);
        }
    }

    /**
     * Generates a CSV report on the ML prediction and writes it to the specified path.
     *
     * @param path the path where the CSV report should be written
     */
    public static void writeCsv(Path path) {
        // FileWriter truncates an existing file and uses the platform default charset.
        try (FileWriter writer = new FileWriter(path.toString())) {
            writer.write("Declaring Class,Method Name,Node,NodeSourcePosition,Block,Block Frequency,Profiled Probability,Predicted Probability,Guarded Probability,Global Execution Frequency," +
                    "Execution Count,Absolute Error,Weighted Absolute Error" + System.lineSeparator());

            // The total has to be summed over all entries before computeErrors(), because each
            // global frequency is relative to it. Doing both in one pass would use partial totals.
            long totalCount = 0;
            for (PredictionEntry entry : entries.values()) {
                totalCount += entry.getExecutionCount();
            }
            for (PredictionEntry entry : entries.values()) {
                entry.computeErrors(totalCount);
            }

            // Sorted in descending order of weighted error, as the help text for LogMLInference
            // promises. NaN weighted errors rank above every number under this comparator.
            List<Map.Entry<Pair<ResolvedJavaMethod, IfNode>, PredictionEntry>> sortedEntries = entries.entrySet().stream()
                    .sorted(Comparator.comparing(e -> e.getValue().getWeightedError(), Comparator.reverseOrder()))
                    .toList();

            for (Map.Entry<Pair<ResolvedJavaMethod, IfNode>, PredictionEntry> entry : sortedEntries) {
                Pair<ResolvedJavaMethod, IfNode> pair = entry.getKey();
                ResolvedJavaMethod method = pair.getLeft();
                IfNode node = pair.getRight();
                PredictionEntry prediction = entry.getValue();
                writer.write(prediction.toCsvRow(method, node) + System.lineSeparator());
            }

            LogUtils.info("Comparison of the ML predicted and dynamically collected profiles dumped to a CSV file: " + path.toAbsolutePath());

            // Collects the distinct method names among the ten worst rows, keeping their rank
            // order, to build the --method-filter hint. If there are no entries, the hint has an
            // empty filter.
            List<String> filters = new ArrayList<>();
            for (int i = 0; i < Math.min(sortedEntries.size(), 10); i++) {
                String method = sortedEntries.get(i).getKey().getLeft().getName();
                if (!filters.contains(method)) {
                    filters.add(method);
                }
            }

            LogUtils.info(String.format("To inspect the methods with the largest prediction error, please use the following method filter: --method-filter=%s.", String.join(",", filters)));
        } catch (IOException e) {
            // The cause of the IOException is passed rather than the exception itself, and it is
            // often null. The message carries the detail. The false argument is passed to
            // reportInferenceIssue; what it controls is not visible here.
            MLProfileInferenceFeature.reportInferenceIssue(e.getCause(), "Error writing to CSV file: " + e.getMessage(), false);
        }
    }
}
