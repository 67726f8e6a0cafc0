// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodeinfo;

public enum NodeSize {
    SIZE_IGNORED,
    SIZE_0,
    SIZE_UNKNOWN,
    SIZE_256,
    SIZE_512,
    SIZE_128,
    SIZE_1,
    SIZE_1024;
}
