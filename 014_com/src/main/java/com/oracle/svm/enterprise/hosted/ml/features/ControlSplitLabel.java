package com.oracle.svm.enterprise.hosted.ml.features;

import org.graalvm.collections.EconomicMap;

/**
 * Interface that all <code>ControlSplitFeatures</code> used for labeling
 * <code>ControlSplitNodes</code> need to implement.
 */
public interface ControlSplitLabel {

    /**
     * Set the passed label and labelCount on the branch NodeSourcePosition BCI.
     *
     * @param label Label that needs to be set on the given branch.
     * @param labelCount LabelCount that needs to be set on the given branch.
     */
    void setLabel(EconomicMap<Integer, Double> label, EconomicMap<Integer, Long> labelCount);

    /**
     * Total number of label observations summed over all branches.
     */
    long getLabelCount();
}
