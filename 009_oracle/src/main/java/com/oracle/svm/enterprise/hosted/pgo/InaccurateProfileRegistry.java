/*
 * Collects profiling points whose expected and found profiles differ, keys them by their context
 * frames, and turns them into a text report. Callers record branch mismatches (successor bci with
 * probability) and invoke mismatches (receiver type with probability) through the two add methods.
 * Both stores are concurrent maps, so records may come from several threads. The owner can then
 * compare the total against the AllowedNumberOfInaccurateProfiles option and write the report to a
 * file. After release drops both maps, no other method may be called.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.ContextFrame;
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

public class InaccurateProfileRegistry {
    private ConcurrentHashMap<List<ContextFrame>, ConditionalProfileEntry> conditionalEntries = new ConcurrentHashMap<>();
    private ConcurrentHashMap<List<ContextFrame>, InvokeProfileEntry> invokeEntries = new ConcurrentHashMap<>();

    @Fold
    public static InaccurateProfileRegistry instance() {
        return ImageSingletons.lookup(InaccurateProfileRegistry.class);
    }

    /**
     * putIfAbsent keeps only the first entry for each context, so a later mismatch for an equal
     * frame list is dropped. Counts are therefore per distinct context. List keys must not be
     * changed after insertion.
     */
    public void addConditionalEntry(List<ContextFrame> context, List<Pair<Integer, Double>> expectedValues, List<Pair<Integer, Double>> foundValues, String nodeLabel) {
        conditionalEntries.putIfAbsent(context, new ConditionalProfileEntry(nodeLabel, expectedValues, foundValues));
    }

    /**
     * Invoke entries live in their own map, so one context can appear once here and once among the
     * conditional entries.
     */
    public void addInvokeEntry(List<ContextFrame> context, Map<HostedType, Double> expectedValues, Map<HostedType, Double> foundValues, String nodeLabel) {
        invokeEntries.putIfAbsent(context, new InvokeProfileEntry(nodeLabel, expectedValues, foundValues));
    }

    /**
     * Nulls both maps so they can be reclaimed. Any later call to an add, count, dump or report
     * method throws NullPointerException.
     */
    void release() {
        conditionalEntries = null;
        invokeEntries = null;
    }

    /**
     * Sums distinct contexts of both kinds. With a limit of 5, three conditional and three invoke
     * entries give 6 > 5, which is true; exactly 5 still gives false.
     */
    boolean exceedsInaccurateLimit() {
        return conditionalEntries.size() + invokeEntries.size() > PGOFeature.PgoProfileOptions.AllowedNumberOfInaccurateProfiles.getValue();
    }

    private boolean hasNoEntries() {
        return conditionalEntries.isEmpty() && invokeEntries.isEmpty();
    }

    /**
     * Returns without creating a file when nothing was recorded. Every path or I/O problem below
     * ends in a UserError abort rather than an unchecked I/O exception.
     */
    void writeDump(String dumpFile) {
        if (hasNoEntries()) {
            return;
        }
        // A relative name is resolved against the working directory, so "dump.txt" becomes that
        // directory plus "dump.txt".
        final Path file = Paths.get(dumpFile).toAbsolutePath();
        if (file == null) {
            throw UserError.abort("Error: Invalid path.");
        }
        // A directory at the target path is rejected up front, so PrintWriter never tries to open
        // it.
        if (Files.exists(file) && Files.isDirectory(file)) {
            throw UserError.abort("Error: Profile dump path is a directory (%s).", file.toAbsolutePath());
        }
        // The parent directory must already exist; this method never creates directories.
        Path parentDirectory = file.getParent();
        if (parentDirectory == null) {
            throw UserError.abort("Error: directory for %s does not exist.", file.toAbsolutePath());
        } else if (!Files.exists(parentDirectory)) {
            throw UserError.abort("Error: directory %s does not exist.", file.toAbsolutePath());
        } else {
            // PrintWriter creates or truncates the file. try-with-resources closes and flushes it
            // even if building the report throws.
            try (PrintWriter out = new PrintWriter(file.toFile())) {
                String report = buildReport();
                out.print(report);
            } catch (FileNotFoundException e) {
                throw UserError.abort("Error: Specified verification file can not be created (%s).", file.toAbsolutePath());
            }
        }
    }

    /**
     * A section and its heading appear only for a non-empty map, and sections are joined by
     * newlines. Entry order within a section follows map iteration, not the order entries were
     * added.
     */
    String buildReport() {
        StringJoiner report = new StringJoiner("\n");
        if (!conditionalEntries.isEmpty()) {
            report.add("Conditional points with inaccurate profiles:");
            String conditionalSummary = formatEntries(conditionalEntries);
            report.add(conditionalSummary);
        }
        if (!invokeEntries.isEmpty()) {
            report.add("Invoke points with inaccurate profiles:");
            String invokeSummary = formatEntries(invokeEntries);
            report.add(invokeSummary);
        }
        return report.toString();
    }

    private static String formatEntries(ConcurrentHashMap<List<ContextFrame>, ? extends ProfileEntry> entries) {
        StringJoiner joiner = new StringJoiner("");
        // Each entry yields "Context: <frames>, " followed by describe() and an extra "\n". Both
        // subclass describe() results already end in a newline, so entries end up separated by a
        // blank line.
        entries.forEach((context, entry) -> joiner.add("Context: ").add(formatContext(context) + ", ").add(entry.describe()).add("\n"));
        return joiner.toString();
    }

    private static String formatContext(List<ContextFrame> context) {
        // Frames are joined in list order, so [a, b] renders as "a < b". An empty context renders
        // as an empty string.
        StringJoiner joiner = new StringJoiner(" < ");
        for (ContextFrame frame : context) {
            joiner.add(frame.toString());
        }
        return joiner.toString();
    }

    /**
     * Base report entry; describe() gives "Node: <label>", and subclasses add the expected and
     * found values after it.
     */
    static class ProfileEntry {
        String nodeLabel;

        ProfileEntry(String nodeLabel) {
            this.nodeLabel = nodeLabel;
        }

        String describe() {
            return "Node: " + nodeLabel;
        }
    }

    /**
     * Branch mismatch entry: each pair holds a successor bci and its probability.
     */
    static class ConditionalProfileEntry extends ProfileEntry {
        List<Pair<Integer, Double>> expectedValues;
        List<Pair<Integer, Double>> foundValues;

        ConditionalProfileEntry(String nodeLabel, List<Pair<Integer, Double>> expectedValues, List<Pair<Integer, Double>> foundValues) {
            super(nodeLabel);
            this.expectedValues = expectedValues;
            this.foundValues = foundValues;
        }

        @Override
        String describe() {
            StringJoiner joiner = new StringJoiner("");
            joiner.add(super.describe()).add("\n");
            joiner.add("\tExpected profiles: ");
            String expected = formatPairs(expectedValues);
            joiner.add(expected).add("\n");
            joiner.add("\tFound profiles: ");
            String found = formatPairs(foundValues);
            joiner.add(found).add("\n");
            return joiner.toString();
        }

        private static String formatPairs(List<Pair<Integer, Double>> profiles) {
            StringJoiner joiner = new StringJoiner(", ");
            // Each pair contributes two comma-separated items, so [(12, 0.25)] renders as
            // "successor bci: 12, probability: 0.25". An empty list renders as an empty string.
            profiles.forEach(pair -> joiner.add("successor bci: " + pair.getLeft()).add("probability: " + pair.getRight()));
            return joiner.toString();
        }
    }

    /**
     * Invoke mismatch entry holding a probability for each receiver type.
     */
    static class InvokeProfileEntry extends ProfileEntry {
        Map<HostedType, Double> expectedValues;
        Map<HostedType, Double> foundValues;

        InvokeProfileEntry(String nodeLabel, Map<HostedType, Double> expectedValues, Map<HostedType, Double> foundValues) {
            super(nodeLabel);
            this.expectedValues = expectedValues;
            this.foundValues = foundValues;
        }

        @Override
        String describe() {
            StringJoiner joiner = new StringJoiner("");
            joiner.add(super.describe()).add("\n");
            joiner.add("\tExpected profiles: ");
            String expected = formatTypes(expectedValues);
            joiner.add(expected).add("\n");
            joiner.add("\tFound profiles: ");
            String found = formatTypes(foundValues);
            joiner.add(found).add("\n");
            return joiner.toString();
        }

        private static String formatTypes(Map<HostedType, Double> profiles) {
            StringJoiner joiner = new StringJoiner(", ");
            // Types print by their Java name, in the map's iteration order, e.g. "type:
            // java.lang.String, probability: 0.5".
            profiles.forEach((type, probability) -> joiner.add("type: " + type.toJavaName()).add("probability: " + probability));
            return joiner.toString();
        }
    }
}
