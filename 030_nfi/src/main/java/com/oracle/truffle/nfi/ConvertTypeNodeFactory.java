/*
 * Two singleton nodes, one per direction, serve wherever a conversion node is asked for inline or
 * uncached; both factory methods return the same instance. Each execute reads the conversion from
 * the cachedState of the type it receives and runs that conversion's uncached instance, so one
 * node serves every type.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;

/**
 * The conversion nodes that work for a type known only when they run: each call applies the
 * uncached conversion node of the type it is given. The inlined forms keep no state of their own.
 */
final class ConvertTypeNodeFactory {

    private ConvertTypeNodeFactory() {
    }

    static final class ConvertToNativeNodeGen extends ConvertTypeNode.ConvertToNativeNode {

        /**
         * Shared by every caller, which the non-adoptable node allows.
         */
        private static final ConvertToNativeNodeGen UNCACHED = new ConvertToNativeNodeGen();

        /**
         * The inline target is ignored; there is no inlined state to bind.
         */
        static ConvertTypeNode.ConvertToNativeNode inline(@SuppressWarnings("unused") InlineSupport.InlineTarget target) {
            return UNCACHED;
        }

        static ConvertTypeNode.ConvertToNativeNode getUncached() {
            return UNCACHED;
        }

        /**
         * Behind a boundary, since the conversion to run depends on the type given at run time.
         */
        @Override
        @CompilerDirectives.TruffleBoundary
        Object execute(Node node, NFIType type, Object value) throws UnsupportedTypeException {
            return type.cachedState.toNative.getUncachedInstance().execute(type, value);
        }

        @Override
        public boolean isAdoptable() {
            // Returning false keeps the shared instance from being adopted into any one tree.
            return false;
        }
    }

    static final class ConvertFromNativeNodeGen extends ConvertTypeNode.ConvertFromNativeNode {

        private static final ConvertFromNativeNodeGen UNCACHED = new ConvertFromNativeNodeGen();

        static ConvertTypeNode.ConvertFromNativeNode inline(@SuppressWarnings("unused") InlineSupport.InlineTarget target) {
            return UNCACHED;
        }

        static ConvertTypeNode.ConvertFromNativeNode getUncached() {
            return UNCACHED;
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        Object execute(Node node, NFIType type, Object value) throws UnsupportedTypeException {
            return type.cachedState.fromNative.getUncachedInstance().execute(type, value);
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }
    }
}
