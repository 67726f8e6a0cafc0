// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

public class NodeFlood {

    public void addAll(Object arg0) {
    }

    public void add(Object arg0) {
    }
}
