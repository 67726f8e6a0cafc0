// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import com.oracle.graal.pointsto.flow.AnalysisParsedGraph;

public class GraphDecoder {
    public GraphDecoder(AnalysisParsedGraph arg0, StructuredGraph arg1) {
    }


    public static class LoopScope {
    }

    public Object decode(EncodedGraph arg0) {
        return null;
    }
}
