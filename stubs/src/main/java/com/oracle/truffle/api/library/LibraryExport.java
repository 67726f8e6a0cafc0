// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.util.BitSet;

/** The messages of one library that one receiver class exports. */
public abstract class LibraryExport<T extends Library> {

    final Class<? extends T> library;
    final Class<?> receiverClass;

    /**
     * This stub ignores defaultExport, and the longer constructor also ignores aot and priority,
     * which the framework uses to pick and order default exports.
     */
    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean defaultExport) {
        this.library = library;
        this.receiverClass = receiverClass;
    }

    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean defaultExport, boolean aot, int priority) {
        this(library, receiverClass, defaultExport);
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    /** Registers the exports that the declaring class makes. */
    public static void register(Class<?> declaringClass, LibraryExport<?>... exports) {
        for (LibraryExport<?> export : exports) {
            LibraryFactory.resolve(export.library).addExport(export);
        }
    }

    /** A cached library node must be adopted before it is used. */
    protected static boolean assertAdopted(Node node) {
        return Library.assertAdopted(node);
    }

    protected static FinalBitSet createMessageBitSet(LibraryFactory<?> factory, String... messageNames) {
        BitSet bits = new BitSet();
        for (String name : messageNames) {
            bits.set(factory.messageIndex(name));
        }
        return FinalBitSet.valueOf(bits);
    }

    /** Wraps an export that implements {@link DelegateExport}. */
    protected static <T extends Library> T createDelegate(LibraryFactory<T> factory, T delegateExport) {
        FinalBitSet messages = ((DelegateExport) delegateExport).getDelegateExportMessages();
        return factory.createDelegate(delegateExport, message -> messages.get(factory.messageIndex(message)));
    }

    /** An export that answers only some messages and forwards the others to a delegate. */
    public interface DelegateExport {

        FinalBitSet getDelegateExportMessages();

        Object readDelegateExport(Object receiver);

        Library getDelegateExportLibrary(Object delegate);
    }
}
