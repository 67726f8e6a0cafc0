/*
 * Pins a Java array in the constructor so the address of element 0 stays fixed until close unpins
 * it.
 */
package com.oracle.svm.jnr;

import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.word.PointerBase;

class PinnedArrayAddress extends NativeAddress {
	final PinnedObject pinnedArray;

	PinnedArrayAddress(Object array) {
		this.pinnedArray = PinnedObject.create(array);
	}

	@Override
	public void close() {
		pinnedArray.close();
	}

	@Override
	public <T extends PointerBase> T toPointer() {
		return pinnedArray.addressOfArrayElement(0);
	}
}
