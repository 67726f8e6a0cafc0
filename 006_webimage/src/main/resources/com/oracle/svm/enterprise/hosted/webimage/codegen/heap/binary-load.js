/*
 * Loads the image heap that BinaryBootImageHeapLowerer wrote into binary_buffer.
 *
 * The data is a list of segments, one per string, array and object, followed by the object list:
 * its count and the offset of each segment. Ints, shorts and object numbers are signed LEB128,
 * chars unsigned LEB128, a long is its low and then its high int, floats and doubles are raw
 * little-endian bytes, bytes and booleans one byte each (booleans of an array eight to a byte).
 * A segment starts with its type byte: 0xF for a string, else the kind of the values in bits 0-3
 * (the order of JavaKind: 0 boolean, 1 byte, 2 short, 3 char, 4 int, 5 float, 6 long, 7 double,
 * 8 object), bit 4 for an array and bit 6 for an array whose elements all have one value, which
 * is written once. Then comes the object's number: C holds each object under it.
 *
 * constructStaticObjects makes every string, array and object of the heap; loadStaticObjects
 * then fills the elements and fields, which may refer to any object of the heap. The layout of an
 * object's class comes from the runtime: runtime.classLayout(classId) gives
 * {create(), fields: [[name, kind], ...]}, with the kind -1 for a field that holds a method
 * pointer (written as a long). runtime.setHub and runtime.setIdentityHashCode keep an object's
 * hub and identity hash code.
 */

const BINARY_STRING_TAG = 0xF;
const BINARY_ARRAY_BIT = 0x10;
const BINARY_ALL_EQUAL_BIT = 0x40;

class BinaryHeapReader {
    constructor(buffer, offset) {
        this.view = new DataView(buffer);
        this.pos = offset;
    }

    byte() {
        return this.view.getInt8(this.pos++);
    }

    u32() {
        let result = 0;
        let shift = 0;
        let b;
        do {
            b = this.view.getUint8(this.pos++);
            result |= (b & 0x7f) << shift;
            shift += 7;
        } while (b & 0x80);
        return result >>> 0;
    }

    i32() {
        let result = 0;
        let shift = 0;
        let b;
        do {
            b = this.view.getUint8(this.pos++);
            result |= (b & 0x7f) << shift;
            shift += 7;
        } while (b & 0x80);
        if (shift < 32 && (b & 0x40)) {
            result |= ~0 << shift;
        }
        return result | 0;
    }

    i64() {
        const low = this.i32();
        const high = this.i32();
        return (BigInt(high) << 32n) | BigInt(low >>> 0);
    }

    f32() {
        const value = this.view.getFloat32(this.pos, true);
        this.pos += 4;
        return value;
    }

    f64() {
        const value = this.view.getFloat64(this.pos, true);
        this.pos += 8;
        return value;
    }

    bytes(length) {
        const bytes = new Uint8Array(this.view.buffer, this.pos, length);
        this.pos += length;
        return bytes;
    }

    value(kind) {
        switch (kind) {
            case 0:
                return this.byte() !== 0;
            case 1:
                return this.byte();
            case 2:
            case 4:
                return this.i32();
            case 3:
                return this.u32();
            case 5:
                return this.f32();
            case -1:
            case 6:
                return this.i64();
            case 7:
                return this.f64();
            case 8: {
                const num = this.i32();
                return num === -1 ? null : C[num];
            }
        }
        throw new Error("no binary heap values of kind " + kind);
    }
}

function binaryHeapSegments(objectListOffset) {
    const reader = new BinaryHeapReader(binary_buffer, objectListOffset);
    const count = reader.i32();
    const offsets = [];
    for (let i = 0; i < count; i++) {
        offsets.push(reader.i32());
    }
    return offsets;
}

function constructStaticObjects(objectListOffset) {
    const decoder = new TextDecoder();
    for (const offset of binaryHeapSegments(objectListOffset)) {
        const reader = new BinaryHeapReader(binary_buffer, offset);
        const tag = reader.byte() & 0xFF;
        const num = reader.i32();
        if (tag === BINARY_STRING_TAG) {
            C[num] = decoder.decode(reader.bytes(reader.i32()));
        } else if (tag & BINARY_ARRAY_BIT) {
            C[num] = new arrayConstructors[tag & 0xF](reader.i32());
        } else {
            C[num] = runtime.classLayout(reader.i32()).create();
        }
    }
}

function loadStaticObjects(objectListOffset) {
    for (const offset of binaryHeapSegments(objectListOffset)) {
        const reader = new BinaryHeapReader(binary_buffer, offset);
        const tag = reader.byte() & 0xFF;
        const object = C[reader.i32()];
        if (tag === BINARY_STRING_TAG) {
            continue;
        }
        if (tag & BINARY_ARRAY_BIT) {
            const length = reader.i32();
            runtime.setHub(object, C[reader.i32()]);
            runtime.setIdentityHashCode(object, reader.i32());
            const kind = tag & 0xF;
            const count = tag & BINARY_ALL_EQUAL_BIT ? 1 : length;
            const values = [];
            if (kind === 0) {
                for (let i = 0; i < count; i += 8) {
                    const bits = reader.byte();
                    for (let j = 0; j < 8 && i + j < count; j++) {
                        values.push((bits >> j) & 1);
                    }
                }
            } else {
                for (let i = 0; i < count; i++) {
                    values.push(reader.value(kind));
                }
            }
            for (let i = 0; i < length; i++) {
                object[i] = values[count === 1 ? 0 : i];
            }
        } else {
            const layout = runtime.classLayout(reader.i32());
            runtime.setIdentityHashCode(object, reader.i32());
            for (const [name, kind] of layout.fields) {
                object[name] = reader.value(kind);
            }
        }
    }
}
