package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.MethodLabels.Temperature;
import com.oracle.svm.util.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Maintains the association between methods and their execution temperature labels:
 * <b>cold</b>, <b>regular</b> and <b>hot</b>.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class MethodLabelStore {

    /**
     * Concurrent map so labels can be saved from several threads; a missing key means no label was
     * saved yet.
     */
    private final Map<AnalysisMethod, Temperature> labels;

    public MethodLabelStore() {
        this.labels = new ConcurrentHashMap<AnalysisMethod, Temperature>();
    }

    /**
     * Saves a label for a specific method. If there is already a different label
     * assigned to the method, and that label has a higher priority, the new label is ignored.
     *
     * @param target The method to associate the label with.
     * @param label  The label to be saved for the method.
     */
    private void saveLabel(AnalysisMethod target, Temperature label) {
        // The check, read and put are separate map operations, not one atomic step, so two threads
        // labelling the same method at once may both pass the check. A label of equal or lower
        // priority replaces the stored one; only a strictly hotter stored label is kept, e.g. HOT
        // then COLD keeps HOT, while COLD then HOT stores HOT.
        if (labels.containsKey(target) && labels.get(target).isHotterThan(label)) {
            LogUtils.warning("Attempted to save label '" + label + "', but a higher-priority label '" + labels.get(target) +
                            "' is already saved for method: " + DebugFormat.describeMethod(target) + ". Ignoring the new label.");
            return;
        }
        labels.put(target, label);
    }

    // Marks method's label as cold.
    public void markCold(AnalysisMethod method) {
        saveLabel(method, Temperature.COLD);
    }

    // Marks method's label as regular.
    public void markRegular(AnalysisMethod method) {
        saveLabel(method, Temperature.REGULAR);
    }

    // Marks method's label as hot.
    public void markHot(AnalysisMethod method) {
        saveLabel(method, Temperature.HOT);
    }

    /**
     * Returns the label for the given method.
     *
     * @param method The method for which the label is requested.
     * @return The label for the specified method.
     * @throws IllegalStateException If method label is missing.
     */
    public Temperature getLabel(AnalysisMethod method) throws IllegalStateException {
        // A missing label is an error instead of a default temperature, so every queried method
        // must have been marked first.
        if (!labels.containsKey(method)) {
            throw new IllegalStateException("Cannot fetch label for method: " + DebugFormat.describeMethod(method));
        }
        return labels.get(method);
    }

    // Clears the method labels.
    public void clear() {
        labels.clear();
    }

    public static MethodLabelStore getInstance() {
        // Returns null when no store is registered, so callers must check for null.
        return ImageSingletons.contains(MethodLabelStore.class) ? ImageSingletons.lookup(MethodLabelStore.class) : null;
    }
}
