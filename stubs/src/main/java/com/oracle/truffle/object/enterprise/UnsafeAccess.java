// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.object.enterprise;

/** The object model's raw access to the fields of objects, which UnsafeAccessFeature makes reachable by its name. */
public final class UnsafeAccess {
    private UnsafeAccess() {
    }
}
