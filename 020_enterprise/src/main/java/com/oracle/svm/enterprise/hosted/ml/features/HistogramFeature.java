/*
 * Holds a count per Graal IR node class and writes it out as an integer vector that follows a
 * given list of category names. Classes are matched to categories through the text of their
 * Class.toString form. Categories that are absent from the map contribute zero.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * A histogram feature counts occurrences of node classes in the {@code StructuredGraph}'s node
 * space.
 */
public class HistogramFeature implements Feature {
    /**
     * Counts keyed by node class. The reference passed in is stored as is, so later changes to
     * that map show up in extracted values.
     */
    private final EconomicMap<Class<? extends Node>, Integer> histogram;

    public HistogramFeature(EconomicMap<Class<? extends Node>, Integer> histogram) {
        this.histogram = histogram;
    }

    public EconomicMap<Class<? extends Node>, Integer> getHistogram() {
        return histogram;
    }

    @Override
    public void extract(List<Integer> destination, List<String> categories) {
        // The categories fix the length and order of the vector, so no output can be built without
        // them.
        if (categories == null) {
            GraalError.shouldNotReachHere("Can not get histogram feature value without the list of its categories.");
        }
        fillHistogram(histogram, destination, categories);
    }

    private static void fillHistogram(EconomicMap<Class<? extends Node>, Integer> histogram, List<Integer> destination, List<String> categories) {
        // Re-keys the counts by Class.toString text, such as "class " followed by the qualified
        // name, because that text is what category names are compared against.
        EconomicMap<String, Integer> nodeClassCounts = EconomicMap.create(Equivalence.DEFAULT);
        histogram.getKeys().forEach(nodeClass -> nodeClassCounts.put(nodeClass.toString(), histogram.get(nodeClass)));
        // Appends one entry per category, in category order. With categories [A, B] and counts
        // {A=3}, destination receives 3 and then 0. A category listed twice yields its entry
        // twice.
        for (final String g : categories) {
            if (nodeClassCounts.containsKey(g)) {
                destination.add(nodeClassCounts.get(g));
            } else {
                destination.add(0);
            }
        }
    }
}
