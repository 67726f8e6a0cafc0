// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

public interface UnmodifiableMapCursor<K, V> {
    boolean advance();

    K getKey();

    V getValue();
}
