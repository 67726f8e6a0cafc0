// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.frame;

/** The frame of one call: its arguments. */
public interface VirtualFrame {

    Object[] getArguments();
}
