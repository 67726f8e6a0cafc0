// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

public class ArrayCopySnippets {

    /** The snippets of array copies, instantiated for the graphs they lower; only the compiler can. */
    public static class Templates {
        private final ArrayCopySnippets snippets;

        public Templates(ArrayCopySnippets snippets, jdk.graal.compiler.replacements.SnippetCounter.Group.Factory factory, jdk.graal.compiler.options.OptionValues options,
                        jdk.graal.compiler.phases.util.Providers providers) {
            this.snippets = snippets;
        }

        public void lower(ArrayCopyNode arraycopy, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
            lower(arraycopy, false, tool);
        }

        public void lower(ArrayCopyNode arraycopy, boolean mayExpandThisArraycopy, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
            // Throws in this stub; the compiler's templates instantiate the matching copy snippet.
            throw new UnsupportedOperationException("snippets are instantiated by the compiler");
        }

        public void lower(ArrayCopyWithDelayedLoweringNode arraycopy, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
            lower((ArrayCopyNode) arraycopy, true, tool);
        }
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

    /** How the element types of the two arrays are checked. */
    public enum ArrayCopyTypeCheck {
        NO_ARRAY_TYPE_CHECK
    }

    /** The counters of the snippets' paths. */
    public static class Counters {
        public final jdk.graal.compiler.replacements.SnippetCounter checkSuccessCounter = new jdk.graal.compiler.replacements.SnippetCounter();
        public final jdk.graal.compiler.replacements.SnippetCounter checkAIOOBECounter = new jdk.graal.compiler.replacements.SnippetCounter();
    }

    /** Copies with the stub of the element kind, the arrays known to be of that kind. */
    protected void doArraycopyExactStubCallSnippet(Object src, int srcPos, Object dest, int destPos, int length, jdk.vm.ci.meta.JavaKind elementKind, org.graalvm.word.LocationIdentity locationIdentity,
                    Counters counters) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /** Copies objects, checking each against the destination's element type. */
    protected void doCheckcastArraycopySnippet(Object src, int srcPos, Object dest, int destPos, int length, jdk.vm.ci.meta.JavaKind elementKind, org.graalvm.word.LocationIdentity arrayLocation,
                    Counters counters) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /** Copies between arrays whose types are unknown. */
    protected void doGenericArraycopySnippet(Object src, int srcPos, Object dest, int destPos, int length, jdk.vm.ci.meta.JavaKind elementKind, org.graalvm.word.LocationIdentity arrayLocation,
                    Counters counters, boolean exceptionSeen) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /** A copy known to fail: the plain call throws the exception. */
    protected void doFailingArraycopySnippet(Object src, int srcPos, Object dest, int destPos, int length, jdk.vm.ci.meta.JavaKind elementKind, Counters counters) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /** Checks the types and bounds; the positions and length, known to be in bounds. */
    protected int[] checkTypesAndLimits(Object src, int srcPos, Object dest, int destPos, int length, jdk.vm.ci.meta.JavaKind elementKind, ArrayCopyTypeCheck arrayTypeCheck, Counters counters,
                    boolean exceptionSeen) {
        // Checks nothing in this stub and passes the values through; the compiler's checks throw
        // on a bad type or bound.
        return createCheckLimitsResult(srcPos, destPos, length);
    }

    protected static int[] createCheckLimitsResult(int srcPos, int destPos, int length) {
        return new int[]{srcPos, destPos, length};
    }
}
