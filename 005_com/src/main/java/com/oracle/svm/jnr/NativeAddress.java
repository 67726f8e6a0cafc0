/*
 * Turns a jnr Pointer into an object that yields a word pointer and must be closed after use.
 * fromPointer chooses the form. A null pointer becomes address 0. An array-backed pointer pins its
 * array and, when needed, offsets from element 0. Any other pointer keeps its raw address.
 */
package com.oracle.svm.jnr;

import jnr.ffi.Pointer;

import org.graalvm.word.PointerBase;

public abstract class NativeAddress implements AutoCloseable {
	@SuppressWarnings("unchecked")
	public static <T extends PointerBase> T pointerOf(NativeAddress address) {
		return address.toPointer();
	}

	public abstract <T extends PointerBase> T toPointer();

	public static NativeAddress fromPointer(Pointer pointer) {
		if (pointer == null) {
			return new RawAddress(0);
		} else if (pointer.hasArray()) {
			// Pinning keeps the array in place while its address is in use. The array offset is
			// added to the address of element 0, so an offset of 8 gives that address plus 8.
			return offsetBy(new PinnedArrayAddress(pointer.array()), pointer.arrayOffset());
		} else {
			return new RawAddress(pointer.address());
		}
	}

	private static NativeAddress offsetBy(final NativeAddress base, final int offset) {
		// An offset of 0 returns the base as is, with no wrapper.
		if (offset == 0) {
			return base;
		}
		return new NativeAddress() {
			@Override
			@SuppressWarnings("unchecked")
			public <T extends PointerBase> T toPointer() {
				return (T) base.<org.graalvm.word.Pointer>toPointer().add(offset);
			}

			@Override
			public void close() {
				// Closing the wrapper closes the base, which releases the pinned array.
				base.close();
			}
		};
	}

	@Override
	public abstract void close();
}
