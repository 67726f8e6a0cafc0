/*
 * A named element that also carries an int array signature, written as a JSON array under
 * "signature" after id and name, and read back from it. Slots 0 and 1 hold two separate values and
 * any further ints follow from slot 2. Equality and hashing compare the array by content, on top
 * of the id and name checks.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;

import java.io.IOException;
import java.util.Arrays;

import jdk.graal.compiler.util.json.JsonBuilder;

public class SignedElement extends NamedElement {
    public static final String SIGNATURE_KEY = "signature";
    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;

    @UnknownObjectField
    private int[] signature;

    public SignedElement() {
        // The two int arguments select the varargs constructor with no trailing ids, so the
        // signature is [0, 0].
        this(Element.DEFAULT_VALUE, Element.EMPTY_NAME, 0, 0);
    }

    public SignedElement(Object json) {
        fromJson(json);
    }

    public SignedElement(int id, String name, int[] signature) {
        super(id, name);
        this.signature = signature;
    }

    public SignedElement(int id, String name, int signature_0, int signature_1, int... normalKlassId) {
        this(id, name, createSignature(signature_0, signature_1, normalKlassId));
    }

    /**
     * Fills slot 0 and slot 1, then copies the rest from slot 2. For (5, 7, 3, 9) the result is
     * [5, 7, 3, 9], and with no trailing ids it has length 2.
     */
    private static int[] createSignature(int signature_0, int signature_1, int... normalKlassId) {
        var fullSignature = new int[SLOT_2 + normalKlassId.length];
        fullSignature[SLOT_0] = signature_0;
        fullSignature[SLOT_1] = signature_1;
        System.arraycopy(normalKlassId, 0, fullSignature, SLOT_2, normalKlassId.length);
        return fullSignature;
    }

    public int[] getSignature() {
        // Returns the stored field itself, so changes to the array show up in equals and hashCode.
        return signature;
    }

    @Override
    protected void writeFields(JsonBuilder.ObjectBuilder builder) throws IOException {
        super.writeFields(builder);
        try (var methodSigBuilder = builder.append(SIGNATURE_KEY).array()) {
            for (var id : this.signature) {
                methodSigBuilder.append(id);
            }
        }
    }

    @Override
    public void fromJson(Object json) {
        // The superclass reads id and name first, then the signature is read as an int array.
        super.fromJson(json);
        this.signature = ProfilingJsonUtils.getPrimitiveArray(json, SIGNATURE_KEY, int[].class);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        SignedElement that = (SignedElement) obj;
        return Arrays.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Arrays.hashCode(signature);
        return result;
    }
}
