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

    public static LocationIdentity any() {
        return ANY_LOCATION;
    }

    public boolean isAny() {
        return this == ANY_LOCATION;
    }

    /** The memory of an object being initialized. */
    public static final LocationIdentity INIT_LOCATION = new LocationIdentity() {
        @Override
        public boolean isInit() {
            return true;
        }

        @Override
        public String toString() {
            return "INIT_LOCATION";
        }
    };
}
