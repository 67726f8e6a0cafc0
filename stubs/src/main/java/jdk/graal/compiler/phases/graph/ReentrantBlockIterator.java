// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import java.util.List;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class ReentrantBlockIterator {

    public static void apply(Object arg0, HIRBlock arg1) {
    }

    public static Object apply(Object arg0, HIRBlock arg1, Object arg2, Object arg3) {
        return null;
    }

    public static class BlockIteratorClosure {

        protected Object getInitialState() {
            return null;
        }

        protected Object merge(HIRBlock merge, List states) {
            return null;
        }
    }

    public static class LoopInfo {
    }
}
