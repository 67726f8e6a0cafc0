/*
 * A named metadata element that adds an int array signature. It writes itself as a JSON object and
 * reads the array back through fromJson. It equals another instance of exactly this class only
 * when the base fields and the array contents match.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import com.oracle.svm.enterprise.profiling.ProfilingMaps;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class SignatureElement extends NamedElement {

    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;

    private int[] signature;

    public SignatureElement() {
        // Gives a two-element signature: KIND_NONE, then 0.
        this(0, "", KIND_NONE, 0);
    }

    public SignatureElement(Object obj) {
        fromJson(obj);
    }

    public SignatureElement(int id, String name, int[] signature) {
        super(id, name);
        this.signature = signature;
    }

    public SignatureElement(int id, String name, int kind, int arg1, int... args) {
        this(id, name, buildSignature(kind, arg1, args));
    }

    /**
     * Lays out kind, then arg1, then args. For kind 1, arg1 7 and args {3, 4}, the result is [1,
     * 7, 3, 4], always two longer than args.
     */
    private static int[] buildSignature(int kind, int arg1, int... args) {
        int[] signature = new int[args.length + 2];
        signature[0] = kind;
        signature[1] = arg1;
        System.arraycopy(args, 0, signature, 2, args.length);
        return signature;
    }

    public int[] getSignature() {
        return signature;
    }

    /**
     * A comma is written only after entries that are not last, so [1, 7] prints as [1,7] and an
     * empty array prints as [].
     */
    public void writeTo(OutputStreamWriter writer) throws IOException {
        writer.append("{\"id\":").append(Integer.toString(id)).append(",");
        writer.append("\"name\":\"").append(name).append("\",");
        writer.append("\"signature\":[");
        for (int i = 0; i < signature.length; i += 1) {
            writer.append(Integer.toString(signature[i]));
            if (i < (signature.length - 1)) {
                writer.append(",");
            }
        }
        writer.append("]");
        writer.append("}");
    }

    @Override
    public void fromJson(Object value) {
        // Base fields are read first, then the signature array from the same value.
        super.fromJson(value);
        signature = ProfilingMaps.getArray(value, "signature", int[].class);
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
        result = 31 * result + Arrays.hashCode(signature);
        return result;
    }

}
