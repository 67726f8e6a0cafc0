// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vmaccess;

/** A module as the compiler sees it: here the run-time module it stands for. */
public class ResolvedJavaModule {
    private final Module module;

    public ResolvedJavaModule(Module module) {
        this.module = module;
    }

    public boolean isNamed() {
        return module.isNamed();
    }

    public String getName() {
        return module.getName();
    }
}
