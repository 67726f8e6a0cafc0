// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

public class ArrayCopySnippets {

    public static class Templates {
    }

    protected int heapWordSize() {
        return 0;
    }

    public boolean hubsEqual(Object nonNullSrc, Object nonNullDest) {
        return false;
    }

    public boolean layoutHelpersEqual(Object nonNullSrc, Object nonNullDest) {
        return false;
    }

    protected boolean useOriginalArraycopy() {
        return false;
    }

    public static class ArrayCopyTypeCheck {
    }

    public static class Counters {
    }
}
