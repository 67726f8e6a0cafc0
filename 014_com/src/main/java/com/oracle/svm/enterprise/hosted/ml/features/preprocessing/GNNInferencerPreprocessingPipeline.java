/*
 * Standardizes feature matrices in place. It uses per-column mean and standard deviation vectors,
 * which come either straight to the constructor or from a JSON map read by load. The constructor
 * keeps only the columns whose transform would change values. preprocessImpl then updates just
 * those columns in each row.
 */
package com.oracle.svm.enterprise.hosted.ml.features.preprocessing;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.graal.compiler.enterprise.ml.models.GraphProfilesMLModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

/**
 * Standardizes feature columns with the mean and standard deviation vectors loaded from a JSON
 * file under the keys "mean" and "std". Columns with a mean of 0 and a standard deviation of 1 are
 * left untouched.
 */
public class GNNInferencerPreprocessingPipeline extends GraphMLFeaturesPreprocessing {
    /**
     * The three lists run in parallel: entry i holds the mean, the deviation and the original
     * column index of the i-th kept column.
     */
    private final ArrayList<Float> mean;
    private final ArrayList<Float> std;
    private final ArrayList<Integer> indices;
    private static final String MEAN_KEY = "mean";
    private static final String STD_KEY = "std";

    public GNNInferencerPreprocessingPipeline(List<? extends Number> mean, List<? extends Number> std) {
        assert mean.size() == std.size() : "Mean and standard deviation vectors must be of the same size";
        this.mean = new ArrayList<>();
        this.std = new ArrayList<>();
        this.indices = new ArrayList<>();
        for (int i = 0; i < mean.size(); ++i) {
            float meanValue = mean.get(i).floatValue();
            float stdValue = std.get(i).floatValue();
            // A column with mean 0 and std 1 maps x to (x - 0) / 1 = x, so it is dropped. With
            // mean [0, 2.5] and std [1, 0.5], only column 1 is kept and indices becomes [1].
            if (meanValue != 0 || stdValue != 1) {
                this.mean.add(meanValue);
                this.std.add(stdValue);
                this.indices.add(i);
            }
        }
    }

    /**
     * Mutates and returns the same array. With the example above, a value of 3.5 in column 1
     * becomes (3.5 - 2.5) / 0.5 = 2. If no column was kept, every row comes back unchanged.
     */
    public float[][] preprocessImpl(float[][] features) {
        for (int row = 0; row < features.length; ++row) {
            // Apply preprocessing.
            for (int i = 0; i < indices.size(); ++i) {
                int col = indices.get(i);
                features[row][col] -= mean.get(i);
                features[row][col] /= std.get(i);
            }
        }
        return features;
    }

    @Override
    public void clean() throws Exception {
    }

    public static GNNInferencerPreprocessingPipeline load(Path path) throws JsonParserException, IOException {
        EconomicMap<String, Object> vectors = GraphProfilesMLModel.loadMap(path);
        assert vectors.containsKey(MEAN_KEY) : "Missing '" + MEAN_KEY + "' key while loading preprocessing configuration from path: " + path;
        assert vectors.containsKey(STD_KEY) : "Missing '" + STD_KEY + "' key while loading preprocessing configuration from path: " + path;
        return new GNNInferencerPreprocessingPipeline((List<? extends Number>) vectors.get(MEAN_KEY), (List<? extends Number>) vectors.get(STD_KEY));
    }
}
