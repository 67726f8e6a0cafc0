/*
 * Supplies jnr-ffi with the runtime for native images: native byte order, a type table taken from
 * the FfiTypeTable image singleton, a SubstrateMemoryManager and errno access. One instance is
 * created on the first getInstance call and reused.
 */
package com.oracle.svm.jnr.ffi;

import com.oracle.svm.core.headers.Errno;
import com.oracle.svm.core.util.VMError;

import java.nio.ByteOrder;
import java.util.EnumMap;

import com.oracle.svm.jnr.FfiTypeTable;

import jnr.ffi.ObjectReferenceManager;
import jnr.ffi.Type;
import jnr.ffi.TypeAlias;
import jnr.ffi.provider.AbstractRuntime;
import jnr.ffi.provider.ClosureManager;
import jnr.ffi.provider.MemoryManager;

import org.graalvm.nativeimage.ImageSingletons;

public class SubstrateRuntime extends AbstractRuntime {
    private final MemoryManager memoryManager;
    private static SubstrateRuntime instance;

    SubstrateRuntime() {
        // The native type map is copied into a new EnumMap, so this runtime does not share the
        // singleton's map object.
        super(ByteOrder.nativeOrder(), new EnumMap<>(ImageSingletons.lookup(FfiTypeTable.class).nativeTypes));
        memoryManager = new SubstrateMemoryManager(this);
    }

    public static SubstrateRuntime getInstance() {
        if (instance == null) {
            instance = new SubstrateRuntime();
        }
        return instance;
    }

    @Override
    public int getLastError() {
        // Returns the thread's current errno value; setLastError writes the same value.
        return Errno.errno();
    }

    @Override
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    @Override
    public void setLastError(int error) {
        Errno.set_errno(error);
    }

    @Override
    public Type findType(TypeAlias aliasType) {
        // Alias types are looked up in the singleton's table on every call rather than kept in
        // this runtime.
        return ImageSingletons.lookup(FfiTypeTable.class).aliasTypes.get(aliasType);
    }

    @Override
    public ClosureManager getClosureManager() {
        throw VMError.unimplemented();
    }

    @Override
    public boolean isCompatible(jnr.ffi.Runtime otherRuntime) {
        throw VMError.unimplemented();
    }

    @Override
    public <T> ObjectReferenceManager<T> newObjectReferenceManager() {
        throw VMError.unimplemented();
    }
}
