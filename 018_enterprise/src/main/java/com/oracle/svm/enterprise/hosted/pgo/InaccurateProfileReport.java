/*
 * Collects profiling points whose expected and found profiles disagree, and writes them out as a
 * text report. Callers register two kinds of point, each keyed by its context path of method keys.
 * Conditional points carry per-successor bci and probability pairs; invoke points carry per-type
 * probabilities. Both maps are concurrent, so points can be added from parallel compilations.
 * exceedsAllowedInaccurate compares the total count against an option, and dumpToFile renders
 * buildReport into a file. clear nulls both maps, so no other method may be called after it.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.hosted.meta.HostedType;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;

public class InaccurateProfileReport {
    /**
     * Keyed by the full context path, so the same node reached through different inlining paths is
     * recorded separately.
     */
    private ConcurrentHashMap<List<MethodKey>, ConditionalEntry> conditionalPoints = new ConcurrentHashMap<>();
    private ConcurrentHashMap<List<MethodKey>, InvokeEntry> invokePoints = new ConcurrentHashMap<>();

    /**
     * Build code reaches the ImageSingletons entry through this; ReportFoldPlugin folds calls to
     * it in compiled graphs into a constant holding that singleton.
     */
    @Fold
    public static InaccurateProfileReport instance() {
        return ImageSingletons.lookup(InaccurateProfileReport.class);
    }

    public void addConditionalPoint(List<MethodKey> context, List<Pair<Integer, Double>> expected, List<Pair<Integer, Double>> found, String nodeName) {
        // putIfAbsent keeps the first entry recorded for a context and silently drops later ones,
        // so duplicates never raise the count checked by exceedsAllowedInaccurate.
        conditionalPoints.putIfAbsent(context, new ConditionalEntry(nodeName, expected, found));
    }

    public void addInvokePoint(List<MethodKey> context, Map<HostedType, Double> expected, Map<HostedType, Double> found, String nodeName) {
        invokePoints.putIfAbsent(context, new InvokeEntry(nodeName, expected, found));
    }

    void clear() {
        conditionalPoints = null;
        invokePoints = null;
    }

    boolean exceedsAllowedInaccurate() {
        // Strictly greater than the option: with an allowed value of 2, two points pass and a
        // third makes this true.
        return conditionalPoints.size() + invokePoints.size() > PGOFeature.PgoProfileOptions.AllowedNumberOfInaccurateProfiles.getValue();
    }

    private boolean hasNoPoints() {
        return conditionalPoints.isEmpty() && invokePoints.isEmpty();
    }

    void dumpToFile(String path) {
        // With nothing recorded, no file is created and any existing file at the path is left
        // untouched.
        if (hasNoPoints()) {
            return;
        }
        Path filePath = Paths.get(path).toAbsolutePath();
        if (filePath == null) {
            throw UserError.abort("Error: Invalid path.");
        }
        // A directory at the path is rejected before PrintWriter would fail on it with a less
        // specific error.
        if (Files.exists(filePath) && Files.isDirectory(filePath)) {
            throw UserError.abort("Error: Profile dump path is a directory (%s).", filePath.toAbsolutePath());
        }
        Path parent = filePath.getParent();
        // getParent is null only for a root path, which cannot name a file to write.
        if (parent == null) {
            throw UserError.abort("Error: directory for %s does not exist.", filePath.toAbsolutePath());
        }
        if (!Files.exists(parent)) {
            throw UserError.abort("Error: directory %s does not exist.", filePath.toAbsolutePath());
        }
        // PrintWriter creates or truncates the file; its FileNotFoundException is turned into a
        // user-facing abort.
        try (PrintWriter writer = new PrintWriter(filePath.toFile())) {
            writer.print(buildReport());
        } catch (FileNotFoundException e) {
            throw UserError.abort("Error: Specified verification file can not be created (%s).", filePath.toAbsolutePath());
        }
    }

    /**
     * Each section is emitted only when its map is non-empty, so an empty report is the empty
     * string.
     */
    String buildReport() {
        StringJoiner report = new StringJoiner("\n");
        if (!conditionalPoints.isEmpty()) {
            report.add("Conditional points with inaccurate profiles:");
            report.add(describeEntries(conditionalPoints));
        }
        if (!invokePoints.isEmpty()) {
            report.add("Invoke points with inaccurate profiles:");
            report.add(describeEntries(invokePoints));
        }
        return report.toString();
    }

    /**
     * Produces one line per entry, such as "Context: a < b, Node: n" followed by the entry
     * details; line order follows map iteration, not insertion.
     */
    private static String describeEntries(ConcurrentHashMap<List<MethodKey>, ? extends ProfileEntry> points) {
        StringJoiner report = new StringJoiner("");
        points.forEach((context, entry) -> {
            report.add("Context: ").add(InaccurateProfileReport.contextToString(context) + ", ").add(entry.describe()).add("\n");
        });
        return report.toString();

    }

    /**
     * Keys are joined in list order with " < ", so [m1, m2] becomes "m1 < m2"; an empty context
     * gives "".
     */
    private static String contextToString(List<MethodKey> context) {
        StringJoiner pathString = new StringJoiner(" < ");
        for (MethodKey key : context) {
            pathString.add(key.toString());
        }
        return pathString.toString();
    }

    /**
     * Shared part of both entry kinds: the node name printed first by every describe.
     */
    static class ProfileEntry {
        String nodeName;

        ProfileEntry(String nodeName) {
            this.nodeName = nodeName;
        }

        String describe() {
            StringJoiner report = new StringJoiner("");
            report.add("Node: ").add(nodeName);
            return report.toString();
        }
    }

    static class ConditionalEntry extends ProfileEntry {
        List<Pair<Integer, Double>> expectedSuccessors;
        List<Pair<Integer, Double>> foundSuccessors;

        ConditionalEntry(String nodeName, List<Pair<Integer, Double>> expectedSuccessors, List<Pair<Integer, Double>> foundSuccessors) {
            super(nodeName);
            this.expectedSuccessors = expectedSuccessors;
            this.foundSuccessors = foundSuccessors;
        }

        @Override
        String describe() {
            StringJoiner report = new StringJoiner("");
            report.add(super.describe()).add("\n");
            report.add("\tExpected profiles: ");
            report.add(formatProfiles(expectedSuccessors)).add("\n");
            report.add("\tFound profiles: ");
            report.add(formatProfiles(foundSuccessors)).add("\n");
            return report.toString();
        }

        /**
         * Each pair adds two comma-separated items, so (12, 0.75) renders as "successor bci: 12,
         * probability: 0.75"; an empty list renders as "".
         */
        private static String formatProfiles(List<Pair<Integer, Double>> successors) {
            StringJoiner profileString = new StringJoiner(", ");
            successors.forEach(pair -> profileString.add("successor bci: " + pair.getLeft()).add("probability: " + pair.getRight()));
            return profileString.toString();
        }
    }

    static class InvokeEntry extends ProfileEntry {
        Map<HostedType, Double> expectedTypes;
        Map<HostedType, Double> foundTypes;

        InvokeEntry(String nodeName, Map<HostedType, Double> expectedTypes, Map<HostedType, Double> foundTypes) {
            super(nodeName);
            this.expectedTypes = expectedTypes;
            this.foundTypes = foundTypes;
        }

        @Override
        String describe() {
            StringJoiner report = new StringJoiner("");
            report.add(super.describe()).add("\n");
            report.add("\tExpected profiles: ");
            report.add(formatTypeProfiles(expectedTypes)).add("\n");
            report.add("\tFound profiles: ");
            report.add(formatTypeProfiles(foundTypes)).add("\n");
            return report.toString();
        }

        /**
         * Same layout as formatProfiles, using the type's Java name; order follows the map's
         * iteration.
         */
        private static String formatTypeProfiles(Map<HostedType, Double> profiles) {
            StringJoiner profileString = new StringJoiner(", ");
            profiles.forEach((expectedType, prob) -> profileString.add("type: " + expectedType.toJavaName()).add("probability: " + prob));
            return profileString.toString();
        }
    }
}
