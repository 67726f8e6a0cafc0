/*
 * Records one hotness label per analysis method in a concurrent map. The cold, regular and hot
 * adders all pass through add, which replaces a stored label only when that label does not report
 * itself hotter than the new one. Readers fetch a label with getLabel, which fails for methods
 * that were never labeled. The registered singleton, if any, is reached through instance.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodLabel;
import com.oracle.svm.shared.util.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/// Utility class that stores method hotness labels.
@Platforms(Platform.HOSTED_ONLY.class)
public final class MethodLabelProvider {
    private final Map<AnalysisMethod, AnalysisMethodLabel.MethodHotnessCategory> labels;

    public MethodLabelProvider() {
        this.labels = new ConcurrentHashMap<>();
    }

    private void add(AnalysisMethod method, AnalysisMethodLabel.MethodHotnessCategory category) {
        // When the stored label is hotter, a warning naming both labels and the method identifier
        // is logged and the new label is dropped. An equal or colder stored label is overwritten,
        // so adding the same category twice just stores it again.
        if (labels.containsKey(method) && labels.get(method).hotterThan(category)) {
            LogUtils.warning("Attempted to save label '" + category +
                    "', but a higher-priority label '" + labels.get(method) +
                    "' is already saved for method: " +
                    MLIDProvider.getMethodID(method) + ". Ignoring the new label.");
            return;
        }
        labels.put(method, category);
    }

    public void addCold(AnalysisMethod method) {
        add(method, AnalysisMethodLabel.MethodHotnessCategory.COLD);
    }

    public void addRegular(AnalysisMethod method) {
        add(method, AnalysisMethodLabel.MethodHotnessCategory.REGULAR);
    }

    public void addHot(AnalysisMethod method) {
        add(method, AnalysisMethodLabel.MethodHotnessCategory.HOT);
    }

    /**
     * Throws instead of returning null, so a method must be labeled through one of the adders
     * before its label is asked for.
     */
    public AnalysisMethodLabel.MethodHotnessCategory getLabel(AnalysisMethod method) throws IllegalStateException {
        if (!labels.containsKey(method)) {
            throw new IllegalStateException("Cannot fetch label for method: " + MLIDProvider.getMethodID(method));
        }
        return labels.get(method);
    }

    public void clear() {
        labels.clear();
    }

    /**
     * In case the ML Features provider is enabled, please use the static function to get the extracted metadata
     * provided by the feature. The methods return <b>null</b> when the features provider is disabled.
     */
    public static MethodLabelProvider instance() {
        return ImageSingletons.contains(MethodLabelProvider.class) ? ImageSingletons.lookup(MethodLabelProvider.class) : null;
    }
}
