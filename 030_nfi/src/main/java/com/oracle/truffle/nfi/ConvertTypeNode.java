package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;

/** Converts one value between its managed form and the form a native type takes. */
abstract class ConvertTypeNode extends Node {

    /**
     * Throws UnsupportedTypeException when the value cannot take the type's form.
     */
    abstract Object execute(NFIType type, Object value) throws UnsupportedTypeException;

    /** Converts a value to the native form of any type, through the conversion of the type. */
    abstract static class ConvertToNativeNode extends Node {

        /**
         * The type is a call argument, so one node serves every type.
         */
        abstract Object execute(Node node, NFIType type, Object value) throws UnsupportedTypeException;
    }

    /** Converts a native value of any type back to its managed form. */
    abstract static class ConvertFromNativeNode extends Node {

        abstract Object execute(Node node, NFIType type, Object value) throws UnsupportedTypeException;
    }
}
