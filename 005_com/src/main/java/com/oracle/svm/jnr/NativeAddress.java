package com.oracle.svm.jnr;

import jnr.ffi.Pointer;

import org.graalvm.word.PointerBase;

/**
 * A native address handed to a call; close it after the call so any pinned array is released.
 */
public abstract class NativeAddress implements AutoCloseable {
	@SuppressWarnings("unchecked")
	public static <T extends PointerBase> T pointerOf(NativeAddress address) {
		return address.toPointer();
	}

	public abstract <T extends PointerBase> T toPointer();

	/**
	 * Null maps to address 0; a heap-backed Pointer pins its array; any other Pointer uses its raw
	 * address.
	 */
	public static NativeAddress fromPointer(Pointer pointer) {
		if (pointer == null) {
			return new RawAddress(0);
		} else if (pointer.hasArray()) {
			return new PinnedArrayAddress(pointer.array());
		} else {
			return new RawAddress(pointer.address());
		}
	}

	@Override
	public abstract void close();
}
