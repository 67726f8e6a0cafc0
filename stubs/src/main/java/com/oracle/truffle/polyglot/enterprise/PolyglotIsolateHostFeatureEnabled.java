// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.polyglot.enterprise;

/** The marker whose singleton tells that the image hosts polyglot isolates. */
public final class PolyglotIsolateHostFeatureEnabled {
}
