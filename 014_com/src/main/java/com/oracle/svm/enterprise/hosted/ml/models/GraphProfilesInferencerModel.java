/*
 * Base for graph models that run through an Inferencer. The constructor takes the environment from
 * the inferencer, opens a session on the model file and caches its input name. These are kept for
 * the object's lifetime and used directly by subclasses. clean releases them after the base and
 * preprocessing state. loadResource resolves and checks a named configuration file inside a model
 * directory.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.graal.compiler.enterprise.ml.models.GraphProfilesMLModel;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.shared.util.ClassUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.TimerKey;

import org.graalvm.collections.EconomicMap;

public abstract class GraphProfilesInferencerModel extends GraphProfilesMLModel {
    protected final Inferencer inferencer;
    protected final Inferencer.Env env;
    protected final Inferencer.Session session;
    protected final String inputName;

    /**
     * Named per concrete subclass, for example
     * GraphProfilesInferencerModel_GNNRegressionInferencerModel, so each model's inference time is
     * reported separately.
     */
    protected final TimerKey profileInferenceModelTimer;

    public GraphProfilesInferencerModel(EconomicMap<String, List<String>> encoders,
                    GraphMLFeaturesPreprocessing preprocessingUtils,
                    Path modelPath,
                    Inferencer inferencer) throws Inferencer.InferenceException {
        super(encoders, preprocessingUtils);
        this.inferencer = inferencer;
        this.env = inferencer.getEnvironment();
        // The session is opened for the model file path; if this throws, construction fails with
        // an InferenceException.
        this.session = env.getSession(modelPath);
        this.inputName = session.getInputName();

        this.profileInferenceModelTimer = DebugContext.timer("GraphProfilesInferencerModel_" + ClassUtil.getUnqualifiedName(this.getClass()))
                        .doc("Measure the time spent on ML model inference (using native ONNX calls).");
    }

    /**
     * After this call the session and environment are closed, so no further inference may run on
     * this instance.
     */
    @Override
    public void clean() throws Exception {
        // The base class and the preprocessing state are cleaned up first, then the native
        // resources are released: the session before the environment it was opened in.
        super.clean();
        preprocessingUtils.clean();
        session.close();
        env.close();
    }

    protected static Path loadResource(Path profileInferenceModelPath, String resourceName) throws IOException {
        // The resource is resolved as a child of the model directory; for example, a directory
        // models and model.onnx give models/model.onnx.
        final Path resourcePath = Path.of(String.valueOf(profileInferenceModelPath), resourceName);
        // Existence is checked before readability, so a missing file reports FileNotFoundException
        // rather than the permission message.
        if (!Files.exists(resourcePath)) {
            throw new FileNotFoundException(String.format("Profile inference ML model configuration file %s not found. Check if the file is at the specified path.", resourcePath));
        } else if (!Files.isReadable(resourcePath)) {
            throw new IOException(String.format("Profile inference ML model configuration file %s cannot be read. Check if you have read permissions for the file.", resourcePath));
        }
        return resourcePath;
    }
}
