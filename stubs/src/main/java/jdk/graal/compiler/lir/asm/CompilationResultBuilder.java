// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.asm;

import com.oracle.svm.core.meta.SharedMethod;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class CompilationResultBuilder {

    public Object getOptions() {
        return null;
    }

    public void blockComment(String arg0) {
    }

    /**
     * Records nothing here; the compiler's adds the call site to the result.
     */
    public void recordDirectCall(int arg0, int arg1, ResolvedJavaMethod arg2, Object arg3) {
    }

    public void recordIndirectCall(int arg0, int arg1, ResolvedJavaMethod arg2, Object arg3) {
    }

    public boolean usesConservativeLabelRanges() {
        return false;
    }

    public void recordIndirectCall(int arg0, int arg1, SharedMethod arg2, Object arg3) {
    }
    /** The assembler the instructions emit their code with. */
    public jdk.graal.compiler.asm.Assembler asm;
    /** The result the code and its infopoints go to. */
    public jdk.graal.compiler.code.CompilationResult compilationResult;
    public jdk.graal.compiler.lir.framemap.FrameMap frameMap;
    public Object frameContext;
    public jdk.vm.ci.code.TargetDescription target;
    /** The providers the code is generated with. */
    public jdk.graal.compiler.nodes.spi.CoreProviders providers;
}
