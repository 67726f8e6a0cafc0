// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/** The bytes of a section being built, with the relocations the builder records at their offsets. */
public class RelocatableBuffer {
    private final ByteBuffer byteBuffer;
    private final Map<Integer, Info> relocations = new TreeMap<>();

    public RelocatableBuffer(long size, ByteOrder byteOrder) {
        this.byteBuffer = ByteBuffer.wrap(new byte[Math.toIntExact(size)]).order(byteOrder);
    }

    public byte[] getBackingArray() {
        return byteBuffer.array();
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /** Hands each relocation and its offset to the action, in the order of the offsets. */
    public void forEachRelocation(BiConsumer<Info, Integer> action) {
        // Nothing in this stub adds relocations, so the action never runs.
        relocations.forEach((offset, info) -> action.accept(info, offset));
    }

    /** A relocation: how many bytes it patches and what it refers to. */
    public static class Info {
        private int relocationSize;
        private Object targetObject;

        public int getRelocationSize() {
            return relocationSize;
        }

        public Object getTargetObject() {
            return targetObject;
        }
    }
}
