// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

public class SubstrateBasicLoweringProvider extends jdk.graal.compiler.replacements.DefaultJavaLoweringProvider {
    /** Whether the code is compiled by the LLVM back end. */
    public boolean targetingLLVM() {
        return com.oracle.svm.core.SubstrateOptions.useLLVMBackend();
    }

}
