// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import com.oracle.svm.webimage.functionintrinsics.JSFunctionDefinition;
import com.oracle.svm.webimage.functionintrinsics.JSGenericFunctionDefinition;

import jdk.vm.ci.meta.JavaKind;

/** The JavaScript arrays that hold Java arrays. */
public final class Array {
    private Array() {
    }

    /** The constructor of the typed array for a primitive kind; objects go in plain arrays. */
    public static JSFunctionDefinition getConstructor(JavaKind kind) {
        String name = switch (kind) {
            case Boolean, Byte -> "Int8Array";
            case Short -> "Int16Array";
            case Char -> "Uint16Array";
            case Int -> "Int32Array";
            case Float -> "Float32Array";
            case Long -> "BigInt64Array";
            case Double -> "Float64Array";
            default -> "Array";
        };
        return new JSGenericFunctionDefinition(name, 1, false, null, false);
    }
}
