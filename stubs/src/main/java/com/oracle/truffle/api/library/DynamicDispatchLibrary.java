// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.library;

/**
 * Lets a receiver name, at run time, the class whose exports serve it. No receiver in this
 * project does: every receiver is served by the exports of its own class.
 */
public abstract class DynamicDispatchLibrary extends Library {

    private static final LibraryFactory<DynamicDispatchLibrary> FACTORY = new LibraryFactory<>(DynamicDispatchLibrary.class) {
        // Ignores limit, which the framework uses to bound its dispatch cache.
        @Override
        protected DynamicDispatchLibrary createDispatchImpl(int limit) {
            return new Default();
        }

        @Override
        protected DynamicDispatchLibrary createDefault(Object receiver) {
            return new Default();
        }
    };

    /** The class whose exports serve the receiver, or null for the receiver's own class. */
    public Class<?> dispatch(Object receiver) {
        return null;
    }

    private static final class Default extends DynamicDispatchLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }
    }
}
