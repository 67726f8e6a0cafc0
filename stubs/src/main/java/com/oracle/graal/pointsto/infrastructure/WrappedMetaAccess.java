// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

/** A meta access that wraps another one. */
public interface WrappedMetaAccess {
}
