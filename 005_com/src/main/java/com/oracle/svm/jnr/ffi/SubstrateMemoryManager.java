/*
 * Gives the SubstrateRuntime its jnr-ffi memory factory. All four allocation methods return an
 * ArrayMemoryIO of the requested size and do not consult the clear flag, while the newPointer
 * variants wrap an existing address or buffer.
 */
package com.oracle.svm.jnr.ffi;

import java.nio.ByteBuffer;

import jnr.ffi.Pointer;
import jnr.ffi.provider.BoundedMemoryIO;
import jnr.ffi.provider.IntPointer;
import jnr.ffi.provider.MemoryManager;
import jnr.ffi.provider.jffi.ArrayMemoryIO;
import jnr.ffi.provider.jffi.ByteBufferMemoryIO;

public final class SubstrateMemoryManager implements MemoryManager {
    private final jnr.ffi.Runtime runtime;

    public SubstrateMemoryManager(jnr.ffi.Runtime runtime) {
        this.runtime = runtime;
    }

    @Override
    public Pointer allocate(int size) {
        return new ArrayMemoryIO(runtime, size);
    }

    @Override
    public Pointer allocateDirect(int size) {
        return new ArrayMemoryIO(runtime, size);
    }

    @Override
    public Pointer allocateDirect(int size, boolean clear) {
        return new ArrayMemoryIO(runtime, size);
    }

    @Override
    public Pointer allocateTemporary(int size, boolean clear) {
        return new ArrayMemoryIO(runtime, size);
    }

    @Override
    public Pointer newOpaquePointer(long address) {
        return new IntPointer(runtime, address);
    }

    @Override
    public Pointer newPointer(ByteBuffer buf) {
        return new ByteBufferMemoryIO(runtime, buf);
    }

    @Override
    public Pointer newPointer(long address) {
        // Unlike newOpaquePointer, this returns a SubstratePointer that reads and writes the
        // memory at the address directly.
        return new SubstratePointer(runtime, address);
    }

    @Override
    public Pointer newPointer(long address, long size) {
        // The bounded view starts at offset 0 of a SubstratePointer at the address, so reads and
        // writes are limited to size bytes from that address.
        return new BoundedMemoryIO(newPointer(address), 0, size);
    }
}
