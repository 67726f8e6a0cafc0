package com.oracle.truffle.nfi.backend.spi.types;

/** The simple types of native signatures. */
public enum NativeSimpleType {
    VOID,
    UINT8,
    SINT8,
    UINT16,
    SINT16,
    UINT32,
    SINT32,
    UINT64,
    SINT64,
    FLOAT,
    DOUBLE,
    /**
     * The foreign function backend has no type for FP80, FP128, OBJECT or NULLABLE.
     */
    FP80,
    FP128,
    POINTER,
    STRING,
    OBJECT,
    NULLABLE
}
