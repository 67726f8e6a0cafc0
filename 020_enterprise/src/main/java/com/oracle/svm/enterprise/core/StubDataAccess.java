/*
 * Contract for reading and writing a stub data block reached through a pointer: indexed stub
 * values, indexed slots with load, exchange, alternate load and store, a counter, a flag, and a
 * query for the block size.
 */
package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.word.Pointer;

public interface StubDataAccess {

    void writeStubValue(Pointer dataPtr, int index, Pointer stubObj);

    long loadSlot(AllocatableValue statePreambleRef, Pointer dataPtr, int slotIndex);

    long exchangeSlot(AllocatableValue statePreambleRef, Pointer dataPtr, int slotIndex, long newValue);

    long loadAltSlot(AllocatableValue statePreambleRef, Pointer dataPtr, int slotIndex);

    void storeSlot(AllocatableValue statePreambleRef, Pointer dataPtr, int slotIndex, long newValue);

    long readCounter(Pointer dataPtr);

    void writeCounter(Pointer dataPtr, long newValue);

    long readFlag(Pointer dataPtr);

    void writeFlag(Pointer dataPtr, long newFlag);

    int allocateStubDataSize();
}
