/*
 * Standardizes selected feature columns in place by subtracting a per-column mean and dividing by
 * a per-column standard deviation. The vectors come either from the constructor or from a JSON
 * file with "mean" and "std" arrays. Columns whose mean is 0 and whose std is 1 are dropped at
 * construction, so normalize only touches columns that actually change.
 */
package com.oracle.svm.enterprise.hosted.ml.features.preprocessing;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.Preprocessor;
import com.oracle.graal.compiler.enterprise.ml.models.ModelUtil;

import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

public class MeanStdScaler extends Preprocessor {
    private final ArrayList<Float> means;
    private final ArrayList<Float> stds;
    /**
     * Original column index for each kept entry; it is parallel to means and stds, so position j
     * in all three lists describes one column.
     */
    private final ArrayList<Integer> featureIndices;

    private static final String MEAN_KEY = "mean";
    private static final String STD_KEY = "std";

    /**
     * Both lists must be the same length; entry i applies to feature column i.
     */
    public MeanStdScaler(List<? extends Number> mean, List<? extends Number> std) {
        assert mean.size() == std.size() : "Mean and standard deviation vectors must be of the same size";

        this.means = new ArrayList<>();
        this.stds = new ArrayList<>();
        this.featureIndices = new ArrayList<>();

        for (int i = 0; i < mean.size(); i++) {
            float meanValue = mean.get(i).floatValue();
            float stdValue = std.get(i).floatValue();

            // Filter out identity scaling.
            if (meanValue != 0.f || stdValue != 1.f) {
                // Example: mean [0, 2] and std [1, 4] keep only column 1, giving means [2], stds
                // [4] and featureIndices [1].
                this.means.add(meanValue);
                this.stds.add(stdValue);
                this.featureIndices.add(i);
            }
        }
    }

    /**
     * Mutates and returns the same array. With the example above, the row [5, 10] becomes [5, (10
     * - 2) / 4] = [5, 2]. Every row must have more columns than the largest kept index.
     */
    public float[][] normalize(float[][] features) {
        for (int i = 0; i < features.length; i++) {
            for (int j = 0; j < this.featureIndices.size(); j++) {
                int index = this.featureIndices.get(j);
                features[i][index] -= this.means.get(j);
                features[i][index] /= this.stds.get(j);
            }
        }

        return features;
    }

    @Override
    public void close() throws Exception {
    }

    /**
     * The unchecked casts assume the JSON values are lists of numbers; assertions only check that
     * both keys are present.
     */
    @SuppressWarnings("unchecked")
    public static MeanStdScaler load(Path path) throws JsonParserException, IOException {
        EconomicMap<String, Object> json = ModelUtil.readJson(path);
        assert json.containsKey(MEAN_KEY) : "Missing 'mean' key while loading preprocessing configuration from path: " + path;
        assert json.containsKey(STD_KEY) : "Missing 'std' key while loading preprocessing configuration from path: " + path;

        return new MeanStdScaler((List<? extends Number>) json.get(MEAN_KEY), (List<? extends Number>) json.get(STD_KEY));
    }
}
