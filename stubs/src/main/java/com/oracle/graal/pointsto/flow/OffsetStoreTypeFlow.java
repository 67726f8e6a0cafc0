// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** A store into an array element or an offset of an object. */
public class OffsetStoreTypeFlow extends TypeFlow<BytecodePosition> {

    public static class StoreIndexedTypeFlow extends OffsetStoreTypeFlow {
    }

    public static class UnsafeStoreTypeFlow extends OffsetStoreTypeFlow {
    }

    public static class UnsafePartitionStoreTypeFlow extends OffsetStoreTypeFlow {
    }

    public static class JavaWriteTypeFlow extends OffsetStoreTypeFlow {
    }

    public static class AtomicWriteTypeFlow extends OffsetStoreTypeFlow {
    }

    public static class CompareAndSwapTypeFlow extends OffsetStoreTypeFlow {
    }
}
