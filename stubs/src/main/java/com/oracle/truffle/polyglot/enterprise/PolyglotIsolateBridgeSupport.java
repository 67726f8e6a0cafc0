// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.NativeBridgeSupport;

public class PolyglotIsolateBridgeSupport extends NativeBridgeSupport {
}
