// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.deopt;

public class SubstrateInstalledCode {
    public boolean isAlive() { return false; }
    public long getEntryPoint() { return 0; }

    /** The address of the installed code, 0 until installed. */
    public long getAddress() {
        return getEntryPoint();
    }

    public void invalidate() {
    }
    /** Forgets the address of the code, which is then no longer installed. */
    public void clearAddress() {
    }
    public Object getMethod() { return null; }

    /** Makes the installed code object that compiled code is installed into. */
    public interface Factory {
        SubstrateInstalledCode createSubstrateInstalledCode();
    }
}
