/*
 * Holds a plain numeric address. toPointer turns it into a word pointer, and close has nothing to
 * release.
 */
package com.oracle.svm.jnr;

import org.graalvm.word.PointerBase;
import org.graalvm.word.WordFactory;

class RawAddress extends NativeAddress {
	final long address;

	RawAddress(long address) {
		this.address = address;
	}

	@Override
	public void close() {
	}

	@Override
	public <T extends PointerBase> T toPointer() {
		return WordFactory.pointer(address);
	}
}
