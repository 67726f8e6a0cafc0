// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api;

/** Something that can be called with arguments: the root node of a tree, made callable. */
public interface CallTarget {

    Object call(Object... arguments);
}
