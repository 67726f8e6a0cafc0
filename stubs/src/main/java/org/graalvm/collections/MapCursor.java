// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

public interface MapCursor<K, V> extends UnmodifiableMapCursor<K, V> {
    void remove();

    V setValue(V newValue);
}
