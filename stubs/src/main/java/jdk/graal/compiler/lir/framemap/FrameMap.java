// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.framemap;

public class FrameMap {
    private jdk.vm.ci.code.RegisterConfig registerConfig;

    /** The register configuration of the compiled method's frame. */
    public jdk.vm.ci.code.RegisterConfig getRegisterConfig() {
        // Always null here; the compiler's gives the configuration it was built with.
        return registerConfig;
    }

}
