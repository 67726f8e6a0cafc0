/*
 * Static helpers that obtain addresses from pinned buffers, pinned arrays and C string holders,
 * and that close pinned objects.
 */
package com.oracle.svm.jnr;

import com.oracle.svm.core.heap.PinnedBuffer;

import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.PointerBase;

public class NativeMemoryUtil {
	public static <T extends PointerBase> T addressOfBuffer(PinnedBuffer pinnedBuffer) {
		// A direct buffer is addressed at offset 0, while a heap buffer passes its current
		// position. For example, position 16 yields addressOf(16).
		return (T) pinnedBuffer.addressOf(pinnedBuffer.getBuffer().isDirect() ? 0 : pinnedBuffer.getBuffer().position());
	}

	public static void closePinned(PinnedObject pinnedObject) {
		pinnedObject.close();
	}

	public static PointerBase firstElementAddress(PinnedObject pinnedObject) {
		// Address of element 0, which is the start of the pinned array's data.
		return pinnedObject.addressOfArrayElement(0);
	}

	public static PointerBase charPointerAddress(CTypeConversion.CCharPointerHolder charPointerHolder) {
		return charPointerHolder.get();
	}

}
