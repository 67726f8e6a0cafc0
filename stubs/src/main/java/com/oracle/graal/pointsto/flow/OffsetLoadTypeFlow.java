// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** A load from an array element or an offset of an object. */
public class OffsetLoadTypeFlow extends TypeFlow<BytecodePosition> {

    public static class LoadIndexedTypeFlow extends OffsetLoadTypeFlow {
    }

    public static class UnsafeLoadTypeFlow extends OffsetLoadTypeFlow {
    }

    public static class JavaReadTypeFlow extends OffsetLoadTypeFlow {
    }

    public static class AtomicReadTypeFlow extends OffsetLoadTypeFlow {
    }
}
