/*
 * Encodes a one-node ONNX model by hand in protobuf wire format, loads it into an ONNX Runtime
 * session, and checks that OnnxPreprocessor runs rows through that session. The model negates its
 * input, so each output row is its input row with every sign flipped.
 */
package com.oracle.svm.enterprise.hosted.ml.features.preprocessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

public class OnnxPreprocessorTest {
    /** A protobuf field: its key, then the varint or the length-delimited bytes. */
    private static void field(ByteArrayOutputStream out, int number, Object value) {
        boolean varint = value instanceof Long;
        // The key is the field number shifted left by 3, with the wire type in the low bits: 0 for
        // varint and 2 for length-delimited. For example, field 2 carrying bytes gives a key of
        // 18.
        varint(out, (number << 3) | (varint ? 0 : 2));
        if (varint) {
            varint(out, (Long) value);
        } else {
            // A nested message is passed as the byte[] that message returned, and is written with
            // its length first like a string.
            byte[] bytes = value instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            varint(out, bytes.length);
            out.writeBytes(bytes);
        }
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Writes 7 bits per byte, lowest bits first, setting the top bit while more bytes follow;
        // for 300 this gives 0xAC then 0x02. The unsigned shift lets the loop end for negative
        // values as well.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    public static byte[] message(Object... numbersAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments alternate between field number and value, so an odd count fails on the missing
        // value.
        for (int i = 0; i < numbersAndValues.length; i += 2) {
            field(out, (Integer) numbersAndValues[i], numbersAndValues[i + 1]);
        }
        return out.toByteArray();
    }

    /** A float tensor of shape [N, 2] named name. */
    private static byte[] valueInfo(String name) {
        // The first dimension is the symbolic name N and the second is the fixed size 2.
        byte[] shape = message(1, message(2, "N"), 1, message(1, 2L));
        return message(1, name, 2, message(1, message(1, 1L, 2, shape)));
    }

    /** An ONNX model whose one node negates its input: y = -x. */
    public static byte[] negationModel() {
        byte[] node = message(1, "x", 2, "y", 4, "Neg");
        byte[] graph = message(1, node, 2, "negate", 11, valueInfo("x"), 12, valueInfo("y"));
        return message(1, 8L, 7, graph, 8, message(1, "", 2, 13L));
    }

    @Test
    void preprocessesRowsThroughTheSession() throws Exception {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        OrtSession session = environment.createSession(negationModel(), new OrtSession.SessionOptions());
        OnnxPreprocessor preprocessor = new OnnxPreprocessor(environment, session);
        // Row {1, -2} becomes {-1, 2} and row {0.5, 3} becomes {-0.5, -3}.
        float[][] rows = preprocessor.preprocess(new float[][]{{1f, -2f}, {0.5f, 3f}});
        assertArrayEquals(new float[]{-1f, 2f}, rows[0]);
        assertArrayEquals(new float[]{-0.5f, -3f}, rows[1]);
        session.close();
    }
}
