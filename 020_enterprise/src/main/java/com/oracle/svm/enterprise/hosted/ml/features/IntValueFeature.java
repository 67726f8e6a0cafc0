/*
 * Wraps one int feature that extraction appends as exactly one vector entry, ignoring the category
 * list.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

/**
 * Wraps a primitive int value.
 */
public class IntValueFeature implements Feature {
    private final int value;

    public IntValueFeature(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void extract(List<Integer> destination, List<String> alphabet) {
        destination.add(value);
    }
}
