// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.truffle.polyglot.enterprise;

public class PolyglotIsolateGuestFeatureEnabled {
}
