// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.utilities;

import java.util.BitSet;

/** A bit set that does not change after it is made. */
public final class FinalBitSet {

    private final BitSet bits;

    private FinalBitSet(BitSet bits) {
        this.bits = (BitSet) bits.clone();
    }

    public static FinalBitSet valueOf(BitSet bits) {
        return new FinalBitSet(bits);
    }

    public boolean get(int index) {
        return bits.get(index);
    }
}
