// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** The part of memory that an access reads or writes. */
public abstract class LocationIdentity {
    /** Any part of memory. */
    public static final LocationIdentity ANY_LOCATION = new LocationIdentity() {
        @Override
        public String toString() {
            return "ANY_LOCATION";
        }
    };

    public boolean isInit() {
        return false;
    }

    public static Object any() {
        return null;
    }

    public boolean isAny() {
        return false;
    }
}
