/*
 * Builds NFI signatures with the front end's SignatureRootNode on the Panama backend and calls C
 * library functions through them: pow with two doubles, and qsort with a managed comparison passed
 * as a closure. CompareInts gets an interop export, registered in a static block, that makes it
 * executable and compares the ints at the two addresses it is given. A qsort signature whose
 * callback takes one argument checks that a failure inside a closure comes out of the native call
 * as an IllegalStateException.
 */
package com.oracle.truffle.nfi;

import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.DOUBLE;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.POINTER;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.SINT32;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.UINT64;
import static com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType.VOID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.nfi.SignatureRootNode.ArgumentBuilderNode;
import com.oracle.truffle.nfi.SignatureRootNode.GetTypeNode;
import com.oracle.truffle.nfi.SignatureRootNodeFactory.AddArgumentNodeGen;
import com.oracle.truffle.nfi.SignatureRootNodeFactory.BuildSignatureNodeGen;
import com.oracle.truffle.nfi.SignatureRootNodeFactory.GetSignatureTypeNodeGen;
import com.oracle.truffle.nfi.SignatureRootNodeFactory.GetSimpleTypeNodeGen;
import com.oracle.truffle.nfi.SignatureRootNodeFactory.SetRetTypeNodeGen;
import com.oracle.truffle.nfi.api.SignatureLibrary;
import com.oracle.truffle.nfi.backend.panama.PanamaBackendAccess;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.junit.jupiter.api.Test;

/** Signatures that the front end builds on the foreign function backend, and calls through them. */
class NFISignatureTest {

    /**
     * Uncached libraries serve any receiver without an adopting node, which suits calls made
     * straight from a test.
     */
    private static final InteropLibrary INTEROP = LibraryFactory.resolve(InteropLibrary.class).getUncached();
    private static final SignatureLibrary SIGNATURES = LibraryFactory.resolve(SignatureLibrary.class).getUncached();

    /** A managed comparison of two ints in native memory, as C's qsort calls it. */
    static final class CompareInts {
    }

    static {
        // Registered in the static initializer, so the export is in place before any test hands a
        // CompareInts to interop.
        LibraryExport.register(CompareInts.class, new LibraryExport<InteropLibrary>(InteropLibrary.class, CompareInts.class, false) {
            @Override
            protected InteropLibrary createUncached(Object receiver) {
                return new InteropLibrary() {
                    @Override
                    public boolean accepts(Object value) {
                        return value instanceof CompareInts;
                    }

                    @Override
                    public boolean isExecutable(Object value) {
                        return true;
                    }

                    @Override
                    public Object execute(Object value, Object... args) throws ArityException {
                        // qsort's comparator takes two pointers; any other count is an arity
                        // error, which the closure turns into a failed call.
                        if (args.length != 2) {
                            throw ArityException.create(2, 2, args.length);
                        }
                        // Each argument is the address of an int, as a Long: pointers to 3 and 1
                        // give Integer.compare(3, 1) = 1, so qsort puts 1 first.
                        return Integer.compare(intAt((Long) args[0]), intAt((Long) args[1]));
                    }
                };
            }

            @Override
            protected InteropLibrary createCached(Object receiver) {
                return createUncached(receiver);
            }
        });
    }

    private static int intAt(long address) {
        // A segment made from a bare address has size zero; reinterpret(4) gives it room for one
        // int, so the read at offset 0 is in bounds.
        return MemorySegment.ofAddress(address).reinterpret(4).get(ValueLayout.JAVA_INT, 0);
    }

    private static BuildSignatureNodeGen signature(NativeSimpleType ret, GetTypeNode... args) {
        ArgumentBuilderNode[] builders = new ArgumentBuilderNode[args.length + 1];
        // The first builder sets the return type; each later one appends an argument type in
        // order.
        builders[0] = SetRetTypeNodeGen.create(GetSimpleTypeNodeGen.create(ret));
        for (int i = 0; i < args.length; i++) {
            builders[i + 1] = AddArgumentNodeGen.create(args[i]);
        }
        return (BuildSignatureNodeGen) BuildSignatureNodeGen.create(builders);
    }

    private static Object build(BuildSignatureNodeGen signature) {
        // Running the root node with the backend's API returns the built signature object.
        return new SignatureRootNode(signature).getCallTarget().call(new API(PanamaBackendAccess.backend()));
    }

    private static Object libc(String name) throws Exception {
        // Looks up a symbol of the default library as an interop member.
        return INTEROP.readMember(PanamaBackendAccess.defaultLibrary(), name);
    }

    @Test
    void callsNativeFunction() throws Exception {
        Object pow = build(signature(DOUBLE, GetSimpleTypeNodeGen.create(DOUBLE), GetSimpleTypeNodeGen.create(DOUBLE)));
        // 2.5 squared is 6.25; the int 2 is accepted for a parameter declared as double.
        assertEquals(6.25, SIGNATURES.call(pow, libc("pow"), 2.5, 2));
    }

    @Test
    void closureArgumentIsCalledBack() throws Exception {
        // A signature used as an argument type makes that argument a function pointer, so a
        // managed executable passed there becomes a closure with this signature.
        GetTypeNode compare = GetSignatureTypeNodeGen.create(signature(SINT32, GetSimpleTypeNodeGen.create(POINTER), GetSimpleTypeNodeGen.create(POINTER)));
        // qsort(base, count, size, compare), with the two sizes as unsigned 64-bit values.
        Object qsort = build(signature(VOID, GetSimpleTypeNodeGen.create(POINTER), GetSimpleTypeNodeGen.create(UINT64), GetSimpleTypeNodeGen.create(UINT64), compare));
        try (Arena arena = Arena.ofConfined()) {
            // Three ints in confined memory, freed when the try block ends, after the check.
            MemorySegment ints = arena.allocateFrom(ValueLayout.JAVA_INT, 3, 1, 2);
            // Sorts 3 elements of 4 bytes each, and qsort calls CompareInts through the closure's
            // upcall stub.
            SIGNATURES.call(qsort, libc("qsort"), ints.address(), 3, 4, new CompareInts());
            assertArrayEquals(new int[]{1, 2, 3}, ints.toArray(ValueLayout.JAVA_INT));
            // A closure whose function takes the wrong number of arguments fails the native call that reached it.
            GetTypeNode oneArgument = GetSignatureTypeNodeGen.create(signature(SINT32, GetSimpleTypeNodeGen.create(POINTER)));
            // Same qsort signature, but its callback signature declares only one pointer.
            Object qsortOneArgument = build(signature(VOID, GetSimpleTypeNodeGen.create(POINTER), GetSimpleTypeNodeGen.create(UINT64), GetSimpleTypeNodeGen.create(UINT64), oneArgument));
            // Each callback passes one argument, so CompareInts throws ArityException; the closure
            // wraps it, the upcall parks it and returns zero, and the call rethrows it after qsort
            // returns.
            assertThrows(IllegalStateException.class, () -> SIGNATURES.call(qsortOneArgument, libc("qsort"), ints.address(), 3, 4, new CompareInts()));
        }
    }
}
