// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

public class SubstrateCallingConventionType implements jdk.vm.ci.code.CallingConvention.Type {
    /** How a Java method of the image receives its arguments. */
    public static final SubstrateCallingConventionType JavaCallee = new SubstrateCallingConventionType();
    /** How an entry point receives its arguments from C code. */
    public static final SubstrateCallingConventionType NativeCallee = new SubstrateCallingConventionType();
}
