// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** An object that takes part in interop through its exported messages. */
public interface TruffleObject {
}
