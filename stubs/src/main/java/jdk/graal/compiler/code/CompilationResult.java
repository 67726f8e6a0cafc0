// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.code;

import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Target code stays null, its size 0, and getMethods and getName return null; the compiler's
 * result holds the emitted code, its size and its name.
 */
public class CompilationResult {

    private final java.util.List<SourceMapping> sourceMappings = new java.util.ArrayList<>();

    /** Which code ranges came from which source positions. */
    public java.util.List<SourceMapping> getSourceMappings() {
        return sourceMappings;
    }

    public int getTargetCodeSize() {
        return 0;
    }

    private final java.util.List<Infopoint> infopoints = new java.util.ArrayList<>();

    public void addInfopoint(Infopoint infopoint) {
        infopoints.add(infopoint);
    }

    public java.util.List<Infopoint> getInfopoints() {
        return infopoints;
    }

    private final java.util.List<jdk.vm.ci.code.site.DataPatch> dataPatches = new java.util.ArrayList<>();

    public java.util.List<jdk.vm.ci.code.site.DataPatch> getDataPatches() {
        return dataPatches;
    }

    private byte[] targetCode;

    public byte[] getTargetCode() {
        return targetCode;
    }

    public ResolvedJavaMethod[] getMethods() {
        return null;
    }

    public String getName() {
        return null;
    }
}
