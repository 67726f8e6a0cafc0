// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

public class LockFreePrefixTree {
    public static class HeapAllocator {
    }

    public static class Node {
    }

}
