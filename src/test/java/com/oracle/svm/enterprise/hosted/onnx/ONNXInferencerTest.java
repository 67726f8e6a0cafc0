/*
 * Loads the ONNX inferencer once for the class through ProfileInferenceFeature, first registering
 * a BuildDirectoryProvider at target/builder-home if none is present. Small ONNX models are then
 * built byte by byte with OnnxPreprocessorTest.message, which takes field number and value pairs,
 * written into a shared temp directory and opened as sessions. The tests drive the four inference
 * calls: row-wise floats, the multi-input graph form, argmax classification and softmax
 * probabilities. A model file that is missing or cannot be parsed must fail with
 * InferenceException.
 */
package com.oracle.svm.enterprise.hosted.onnx;

import static com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessorTest.message;
import static com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessorTest.negationModel;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.BuildDirectoryProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

/** The engine as ProfileInferenceFeature loads it from the builder's home that the build prepares. */
public class ONNXInferencerTest {
    /**
     * ONNX TensorProto element type codes: 1 is float and 7 is int64.
     */
    private static final long FLOAT = 1;
    private static final long INT64 = 7;

    @TempDir
    static Path models;
    static Inferencer inferencer;
    static Inferencer.Env env;

    @BeforeAll
    static void loadEngine() throws Exception {
        // Guarded so that a provider an earlier test already registered is kept as it is.
        if (!ImageSingletons.contains(BuildDirectoryProvider.class)) {
            ImageSingletons.add(BuildDirectoryProvider.class, new BuildDirectoryProvider(Path.of("target", "builder-home").toAbsolutePath()));
        }
        inferencer = ProfileInferenceFeature.createONNXInferencerInstance();
        env = inferencer.getEnvironment();
    }

    /** A node of one output; an attribute is a message of its own. */
    private static byte[] node(String op, List<String> inputs, String output, byte[]... attributes) {
        List<Object> fields = new ArrayList<>();
        // Fields follow ONNX NodeProto: each input is a repeated field 1, field 2 is the output, 4
        // the op type and 5 each attribute.
        inputs.forEach(input -> fields.addAll(List.of(1, input)));
        fields.addAll(List.of(2, output, 4, op));
        for (byte[] attribute : attributes) {
            fields.addAll(List.of(5, attribute));
        }
        return message(fields.toArray());
    }

    private static byte[] intAttribute(String name, long value) {
        // AttributeProto fields are 1 for the name, 3 for the int value and 20 for the type, where
        // type 2 means INT.
        return message(1, name, 3, value, 20, 2L);
    }

    /** A tensor input or output of any shape. */
    private static byte[] tensor(String name, long elementType) {
        // ValueInfoProto field 1 is the name and field 2 a TypeProto. Its tensor_type (1) gives
        // only elem_type (1), so no shape is fixed.
        return message(1, name, 2, message(1, message(1, elementType)));
    }

    private static Inferencer.Session session(String name, byte[] model) throws Exception {
        // Files.write returns the path it wrote, which getSession then opens.
        return env.getSession(Files.write(models.resolve(name), model));
    }

    /** A model of the graph's fields, in opset 13. */
    private static byte[] model(Object... graphFields) {
        // ModelProto fields are 1 = IR version 8, 7 = the graph and 8 = an opset import of the
        // default domain "" at version 13. Within the graph, field 1 holds nodes, 11 inputs and 12
        // outputs.
        return message(1, 8L, 7, message(graphFields), 8, message(1, "", 2, 13L));
    }

    @Test
    void runsTheFourInferencesOnTheModelsInputsAndOutputs() throws Exception {
        // The engine must come from the named module, not from the test's class path.
        assertEquals("com.oracle.svm.svm_enterprise_onnx_runtime", inferencer.getClass().getModule().getName());

        Inferencer.Session rows = session("negate.onnx", negationModel());
        assertEquals("x", rows.getInputName());
        // negationModel names its input x, and each row comes back with every value negated.
        float[][] negated = inferencer.runInference(env, rows, rows.getInputName(), new float[][]{{1f, -2f}, {0.5f, 3f}});
        assertArrayEquals(new float[]{-1f, 2f}, negated[0]);
        assertArrayEquals(new float[]{-0.5f, -3f}, negated[1]);
        rows.close();

        // The graph model hands back its four inputs, flattened and in a row: they reach it in the order it declares them.
        Inferencer.Session graph = session("graph.onnx", model(
                        1, node("Constant", List.of(), "flat", message(1, "value_ints", 8, -1L, 20, 7L)),
                        1, node("Reshape", List.of("x", "flat"), "nodes"),
                        1, node("Reshape", List.of("edges", "flat"), "edgeRows"),
                        1, node("Concat", List.of("edgeRows", "splits", "directions"), "longs", intAttribute("axis", 0)),
                        1, node("Cast", List.of("longs"), "floats", intAttribute("to", FLOAT)),
                        1, node("Concat", List.of("nodes", "floats"), "y", intAttribute("axis", 0)),
                        11, tensor("x", FLOAT), 11, tensor("edges", INT64), 11, tensor("splits", INT64), 11, tensor("directions", INT64),
                        12, tensor("y", FLOAT)));
        // The Constant ints [-1] make each Reshape flatten its input. x [[1,2],[3,4]] gives
        // 1,2,3,4 and edges [[0,0],[1,1]] give 0,0,1,1. Splits 1,1 and directions 0,1 follow, and
        // the longs are cast to float and appended after the nodes, giving the twelve values
        // below.
        float[] flow = inferencer.runInference(env, graph, new float[][]{{1f, 2f}, {3f, 4f}}, new long[][]{{0, 0}, {1, 1}}, new long[]{1, 1}, new long[]{0, 1});
        assertArrayEquals(new float[]{1f, 2f, 3f, 4f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 1f}, flow);
        graph.close();

        Inferencer.Session classifier = session("classify.onnx", model(
                        1, node("ArgMax", List.of("x"), "label", intAttribute("axis", 1), intAttribute("keepdims", 0)),
                        1, node("Softmax", List.of("x"), "probabilities", intAttribute("axis", 1)),
                        11, tensor("x", FLOAT), 12, tensor("label", INT64), 12, tensor("probabilities", FLOAT)));
        // Argmax per row is 1, 0, 1. Softmax of {1,3} is 1/(1+e^2) ≈ 0.1192 and 0.8808, {2,0}
        // gives 0.8808 and 0.1192, and {0,5} gives 1/(1+e^5) ≈ 0.0067 and 0.9933.
        float[][] features = {{1f, 3f}, {2f, 0f}, {0f, 5f}};
        assertArrayEquals(new long[]{1, 0, 1}, inferencer.runInferenceClassification(env, classifier, "x", features));
        float[][] probabilities = inferencer.runInferenceClassificationLogits(env, classifier, "x", features, 2);
        assertEquals(3, probabilities.length);
        assertArrayEquals(new float[]{0.1192f, 0.8808f}, probabilities[0], 1e-4f);
        assertArrayEquals(new float[]{0.8808f, 0.1192f}, probabilities[1], 1e-4f);
        assertArrayEquals(new float[]{0.0067f, 0.9933f}, probabilities[2], 1e-4f);
        classifier.close();
    }

    @Test
    void reportsAModelItCannotOpenAsInferenceException() {
        // This file is never written, so opening it fails.
        assertThrows(Inferencer.InferenceException.class, () -> env.getSession(models.resolve("missing.onnx")));
        // Three bytes do not make a parsable model.
        assertThrows(Inferencer.InferenceException.class, () -> session("broken.onnx", new byte[]{1, 2, 3}));
    }
}
