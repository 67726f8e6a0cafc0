/*
 * Extends the id-and-name element with an int array signature. The array is built from a kind, a
 * patch index and patched kinds, or read from the JSON field named signature. It is written as a
 * JSON list after the id and name, and equality and hashing also cover its contents.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import com.oracle.svm.enterprise.profiling.JsonReader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class SignatureElement extends BaseElement {

    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;

    private int[] signature;

    public SignatureElement() {
        // Resolves to the varargs constructor with kind 0, patch index 0 and no patched kinds,
        // which gives the signature [0,0].
        this(DEFAULT_ID, DEFAULT_NAME, KIND_ZERO, KIND_ZERO);
    }

    public SignatureElement(Object patchJsonObject) {
        load(patchJsonObject);
    }

    public SignatureElement(int id, String name, int[] signature) {
        super(id, name);
        this.signature = signature;
    }

    public SignatureElement(int id, String name, int kind, int patchIndex, int... patchedKinds) {
        this(id, name, buildSignature(kind, patchIndex, patchedKinds));
    }

    private static int[] buildSignature(int kind, int patchIndex, int[] patchedKinds) {
        // Lays out the kind, then the patch index, then the patched kinds; kind 1, index 3 and
        // kinds 2, 0 give [1,3,2,0].
        int[] result = new int[patchedKinds.length + 2];
        result[0] = kind;
        result[1] = patchIndex;
        System.arraycopy(patchedKinds, 0, result, 2, patchedKinds.length);
        return result;
    }

    public int[] getSignature() {
        return signature;
    }

    @Override
    public void writeJson(OutputStreamWriter writer) throws IOException {
        writer.append("{\"id\":").append(Integer.toString(id)).append(",");
        writer.append("\"name\":\"").append(name).append("\",");
        writer.append("\"signature\":[");
        // Commas go only between numbers, for example {"id":7,"name":"m","signature":[1,3,2,0]}.
        for (int i = 0; i < signature.length; i++) {
            writer.append(Integer.toString(signature[i]));
            if (i < signature.length - 1) {
                writer.append(",");
            }
        }
        writer.append("]");
        writer.append("}");
    }

    @Override
    public void load(Object jsonObject) {
        super.load(jsonObject);
        // Reads the id and name first through the base load, then reads the signature array.
        signature = JsonReader.getValue(jsonObject, "signature", int[].class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        SignatureElement that = (SignatureElement) o;
        return Arrays.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the array contents into the base hash, so elements that are equal by Arrays.equals
        // hash alike.
        result = 31 * result + Arrays.hashCode(signature);
        return result;
    }
}
