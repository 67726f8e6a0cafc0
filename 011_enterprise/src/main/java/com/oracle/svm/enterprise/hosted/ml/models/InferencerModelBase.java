package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeatureTransformer;
import com.oracle.graal.compiler.enterprise.ml.models.MLModel;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer.InferenceException;
import com.oracle.svm.util.ClassUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.TimerKey;

import org.graalvm.collections.EconomicMap;

/**
 * Holds one inference environment and session per model, both opened in the constructor and
 * released in close.
 */
public abstract class InferencerModelBase extends MLModel {
    /**
     * Inference backend to be used by this model.
     */
    protected final Inferencer inferencer;

    /**
     * Inference environment to be used by this model.
     */
    protected final Inferencer.Env environment;

    /**
     * Inference session to be used by this model.
     */
    protected final Inferencer.Session session;

    /**
     * Input name to be used by this model.
     */
    protected final String inputName;

    /**
     * Timer key for actual inference.
     */
    protected final TimerKey inferenceTimer;

    public InferencerModelBase(EconomicMap<String, List<String>> encoders, FeatureTransformer transformer, Path path, Inferencer inferencer) throws InferenceException {
        super(encoders, transformer);
        this.inferencer = inferencer;
        // The environment must exist before the session, since the session is created from it.
        this.environment = inferencer.getEnvironment();
        this.session = environment.getSession(path);
        this.inputName = session.getInputName();
        this.inferenceTimer = DebugContext
                .timer("GraphProfilesInferencerModel_" + ClassUtil.getUnqualifiedName(this.getClass()))
                .doc("Measure the time spent on ML model inference (using native ONNX calls).");
    }

    /**
     * Releases the transformer, session and environment, in that order.
     */
    @Override
    public void close() throws Exception {
        super.close();
        // For classification models the transformer is null, so it is only closed when present.
        if (transformer != null) {
            transformer.close();
        }
        session.close();
        environment.close();
    }

    /**
     * Resolve and check if given path contains needed file, and point to it.
     */
    protected static Path resolveRequiredFile(Path dir, String name) throws IOException {
        // Built from the string form of dir, so a relative dir resolves against the working
        // directory.
        Path path = Path.of(String.valueOf(dir), name);
        if (!Files.exists(path)) {
            throw new FileNotFoundException(String.format(
                    "Profile inference ML model configuration file %s not found. Check if the file is at the specified path.",
                    path));
        }

        // Checked apart from existence so the message can point at permissions instead of a wrong
        // path.
        if (!Files.isReadable(path)) {
            throw new IOException(String.format(
                    "Profile inference ML model configuration file %s cannot be read. Check if you have read permissions for the file.",
                    path));
        }

        return path;
    }
}
