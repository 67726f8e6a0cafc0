// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.code;

public class SourceMapping {

    public int getEndOffset() {
        return 0;
    }

    public int getStartOffset() {
        return 0;
    }

    private jdk.vm.ci.code.BytecodePosition sourcePosition;

    public jdk.vm.ci.code.BytecodePosition getSourcePosition() {
        return sourcePosition;
    }
}
