package com.oracle.svm.enterprise.hosted.ml.logging;

import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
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
 * Reports the errors of the ML predicted branch probabilities against the dynamically collected profiles.
 */
public class ProfileErrorReport {

    /**
     * One row of the error report; the error fields are filled only by computeErrors, so they read
     * as zero until writeCsv runs.
     */
    private static final class BranchRecord {
        private final double profiledProbability;
        private final double predictedProbability;
        private double guardedProbability;
        private final long executionCount;
        private double globalExecutionFrequency;
        private double absoluteError;
        private double weightedAbsoluteError;
        private final NodeSourcePosition sourcePosition;
        private final HIRBlock block;

        /**
         * Constructs a BranchRecord with the given profiled and predicted probabilities and execution count.
         *
         * @param profiledProbability  the probability from the dynamically collected profiles
         * @param predictedProbability the ML-predicted probability
         * @param executionCount       the number of times the branch was executed
         * @param sourcePosition       the source position of the branch
         * @param block                the block in HIR
         */
        BranchRecord(double profiledProbability, double predictedProbability, long executionCount, NodeSourcePosition sourcePosition, HIRBlock block) {
            this.profiledProbability = profiledProbability;
            this.predictedProbability = predictedProbability;
            // NaN marks "no guarded probability recorded"; formatRow turns it into an empty CSV
            // cell.
            this.guardedProbability = Double.NaN;
            this.executionCount = executionCount;
            this.sourcePosition = sourcePosition;
            this.block = block;
        }

        private void setGuardedProbability(double guardedProbability) {
            this.guardedProbability = guardedProbability;
        }

        private void computeErrors(long totalExecutionCount) {
            // Share of all recorded executions; with counts 30 and 70, this branch's frequency is
            // 0.3. A total of zero gives NaN or infinity.
            this.globalExecutionFrequency = (double) this.executionCount / totalExecutionCount;
            this.absoluteError = Math.abs(this.predictedProbability - this.profiledProbability);
            // Weights the error by hotness: error 0.5 at frequency 0.3 gives 0.15, so a hot branch
            // outranks a cold one with the same error.
            this.weightedAbsoluteError = this.absoluteError * globalExecutionFrequency;
        }

        private long getExecutionCount() {
            return executionCount;
        }

        private double getWeightedAbsoluteError() {
            return weightedAbsoluteError;
        }

        private String formatRow(ResolvedJavaMethod method, IfNode ifNode) {
            String formattedGuardedProbability = Double.isNaN(guardedProbability) ? "" : "%.4f".formatted(guardedProbability);
            // Class and method names are quoted because they may contain commas; the column order
            // must match the header in writeCsv.
            return "\"%s\",\"%s\",%s,%s,%s,%.4f,%.4f,%.4f,%s,%.12f,%d,%.12f,%.12f".formatted(method.getDeclaringClass().toJavaName(true), method.getName(),
                    ifNode, sourcePosition.getBCI(), block, block.getRelativeFrequency(),
                    profiledProbability, predictedProbability, formattedGuardedProbability, globalExecutionFrequency,
                    executionCount, absoluteError, weightedAbsoluteError);
        }
    }

    /**
     * Keyed by method and node together, since the same IfNode object belongs to one graph but a
     * method may be compiled more than once.
     */
    private static Map<Pair<ResolvedJavaMethod, IfNode>, BranchRecord> branchProfiles;

    /**
     * Must run before any other method here; until then the map is null and every call fails.
     */
    public static void initialize() {
        // Synchronized because branches may be recorded from several compilation threads at once.
        branchProfiles = Collections.synchronizedMap(new HashMap<>());
    }

    public static void reset() {
        branchProfiles.clear();
    }

    /**
     * Adds a control flow split node with its probabilities and execution count to the error report.
     *
     * @param graph                     the graph to which the node belongs
     * @param ifNode                    the control flow split node
     * @param profiledProbability       the profiled probability
     * @param predictedBranchProbability the predicted probability
     * @param executionCount            the number of times the node was executed
     */
    public static void recordBranch(StructuredGraph graph, IfNode ifNode, double profiledProbability, double predictedBranchProbability, long executionCount) {
        Pair<ResolvedJavaMethod, IfNode> key = Pair.create(graph.method(), ifNode);
        // Each branch may be recorded only once per report; reset clears the map between runs.
        assert !branchProfiles.containsKey(key);
        // Relies on the graph having a last schedule, since the block is looked up from it.
        HIRBlock block = (HIRBlock) graph.getLastSchedule().getNodeToBlockMap().get(ifNode);
        branchProfiles.put(key, new BranchRecord(profiledProbability, predictedBranchProbability, executionCount, ifNode.getNodeSourcePosition(), block));
    }

    /**
     * Records the guarded probability of the true branch for a specified method and {@link IfNode}, updating an
     * existing entry in the {@code branchProfiles} map. Branches that were not recorded before are ignored.
     *
     * @param method              the method containing the {@link IfNode} representing the branch
     * @param ifNode              {@link IfNode} for which the guarded probability of the true branch is recorded
     * @param trueBranchProbability guarded probability of the true branch
     */
    public static void recordGuardedProbability(ResolvedJavaMethod method, IfNode ifNode, double trueBranchProbability) {
        Pair<ResolvedJavaMethod, IfNode> key = Pair.create(method, ifNode);
        // A branch without a prior recordBranch call is skipped, so guarded values never create
        // rows on their own.
        if (branchProfiles.containsKey(key)) {
            branchProfiles.get(key).setGuardedProbability(trueBranchProbability);
        }
    }

    /**
     * Writes the error report to a CSV file.
     *
     * @param mlErrorReportPath file path for the ML error report
     */
    public static void writeCsv(Path mlErrorReportPath) {
        try (FileWriter csvWriter = new FileWriter(mlErrorReportPath.toString())) {
            csvWriter.write(
                    "Declaring Class,Method Name,Node,NodeSourcePosition,Block,Block Frequency,Profiled Probability,Predicted Probability,Guarded Probability,Global Execution Frequency,Execution Count,Absolute Error,Weighted Absolute Error"
                            + System.lineSeparator());

            // Summed over all records first, because every record's frequency needs the grand
            // total.
            long totalExecutionCount = 0;
            for (BranchRecord branchRecord : branchProfiles.values()) {
                totalExecutionCount += branchRecord.getExecutionCount();
            }

            /* Compute the execution frequency and errors before sorting */
            for (BranchRecord branchRecord : branchProfiles.values()) {
                branchRecord.computeErrors(totalExecutionCount);
            }

            /*
             * Sort from hottest and most mispredicted to the coolest and most accurately predicted
             */
            List<Map.Entry<Pair<ResolvedJavaMethod, IfNode>, BranchRecord>> sortedProfiles = branchProfiles.entrySet().stream().sorted(
                            Comparator.comparing((Map.Entry<?, BranchRecord> entry) -> entry.getValue().getWeightedAbsoluteError(), Comparator.reverseOrder()))
                    .toList();

            for (Map.Entry<Pair<ResolvedJavaMethod, IfNode>, BranchRecord> entry : sortedProfiles) {
                Pair<ResolvedJavaMethod, IfNode> key = entry.getKey();
                csvWriter.write(entry.getValue().formatRow(key.getLeft(), key.getRight()) + System.lineSeparator());
            }

            LogUtils.info(String.format("Comparison of the ML predicted and dynamically collected profiles dumped to a CSV file: %s",
                    mlErrorReportPath.toAbsolutePath()));

            /* Collect the names of the methods among the 10 most mispredicted branches */
            List<String> topMispredictedMethods = new ArrayList<>();
            // Looks at no more than the 10 worst rows, and fewer when the report is shorter.
            for (int i = 0; i < Math.min(sortedProfiles.size(), 10); i++) {
                String methodName = sortedProfiles.get(i).getKey().getLeft().getName();
                // The same method may hold several of the top branches; its name is listed once,
                // in first-seen order.
                if (!topMispredictedMethods.contains(methodName)) {
                    topMispredictedMethods.add(methodName);
                }
            }
            LogUtils.info(
                    String.format("To inspect the methods with the largest prediction error, please use the following method filter: --method-filter=%s.",
                            String.join(",", topMispredictedMethods)));

        } catch (IOException e) {
            // Errors are passed on as non-fatal, so a failed report write does not stop the build.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e.getCause(), "Error writing to CSV file: " + e.getMessage(), false);
        }
    }
}
