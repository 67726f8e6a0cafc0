// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

public class CompressEncoding {
    public CompressEncoding(int arg0, int arg1) {
    }

    public Object getShift() { return null; }
}
