package com.oracle.dwarf.info;

/**
 * An entry that covers a range of code, given as offsets from the code base of its unit.
 */
public interface CodeRange {

    long getLowPc();

    long getHighPc();

    void setLowPc(long lowPc);

    void setHighPc(long highPc);
}
