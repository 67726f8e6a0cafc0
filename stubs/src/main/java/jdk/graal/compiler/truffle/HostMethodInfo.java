// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.truffle;

public class HostMethodInfo {

    public boolean isBytecodeInterpreterSwitch() {
        return false;
    }
}
