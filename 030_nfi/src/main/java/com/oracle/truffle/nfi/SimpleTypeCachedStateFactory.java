package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.api.SerializableLibrary;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * Resolved once when the class loads, so lookups share one factory per library type.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private static final LibraryFactory<BackendNativePointerLibrary> BACKEND_NATIVE_POINTER_LIBRARY_ = LibraryFactory.resolve(BackendNativePointerLibrary.class);

    private static final LibraryFactory<SerializableLibrary> SERIALIZABLE_LIBRARY_ = LibraryFactory.resolve(SerializableLibrary.class);

    public static List<NodeFactory<? extends ConvertTypeNode>> getFactories() {
        // The factories are listed in a fixed order and the list is immutable. Callers that index
        // into it depend on this order.
        return List.of(NopConvertFactory.getInstance(), NothingFactory.getInstance(), InjectedFactory.getInstance(), NullableToNativeFactory.getInstance(), PointerFromNativeFactory.getInstance(), ToInt8Factory.getInstance(), FromUInt8Factory.getInstance(), ToInt16Factory.getInstance(), FromUInt16Factory.getInstance(), ToInt32Factory.getInstance(), FromUInt32Factory.getInstance(), ToInt64Factory.getInstance(),
                        ToFloatFactory.getInstance(), ToDoubleFactory.getInstance(), ToFP80Factory.getInstance(), FromFP80Factory.getInstance(), ToFP128Factory.getInstance(), FromFP128Factory.getInstance());
    }

    @GeneratedBy(SimpleTypeCachedState.NopConvert.class)
    static final class NopConvertFactory implements NodeFactory<SimpleTypeCachedState.NopConvert> {

        /**
         * Stateless singleton; the private constructor keeps getInstance() as the only way to
         * obtain it.
         */
        private static final NopConvertFactory NOP_CONVERT_FACTORY_INSTANCE = new NopConvertFactory();

        private NopConvertFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.NopConvert> getNodeClass() {
            return SimpleTypeCachedState.NopConvert.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // One entry per execute argument, in order: typeArg, then valueArg.
            return List.of(Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // A single empty signature means create() takes no arguments.
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.NopConvert createNode(Object... arguments) {
            // Only the empty argument list from getNodeSignatures() is accepted. Any argument,
            // including a single null, throws instead of being ignored.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.NopConvert getUncachedInstance() {
            return NopConvertNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.NopConvert> getInstance() {
            return NOP_CONVERT_FACTORY_INSTANCE;
        }

        @GeneratedBy(SimpleTypeCachedState.NopConvert.class)
        static final class NopConvertNodeGen extends SimpleTypeCachedState.NopConvert implements GenerateAOT.Provider {

            /**
             * Created once per class load and shared by getUncachedInstance() and getUncached().
             */
            private static final Uncached UNCACHED = new Uncached();

            private NopConvertNodeGen() {
            }

            @Override
            Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                // The cached and uncached paths both delegate to the same doConvert, so conversion
                // results match whichever one a caller uses.
                return doConvert(typeArg, valueArg);
            }

            @Override
            public NodeCost getCost() {
                // Only one specialization exists, so the cached node always reports itself as
                // monomorphic.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Only adoptable nodes must hold the AST lock while being prepared for AOT. The
                // uncached singleton reports itself as not adoptable, so it skips the check. The
                // cast assumes getLock() returns a ReentrantLock.
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            }

            @GeneratedBy(SimpleTypeCachedState.NopConvert.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.NopConvert {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                    return doConvert(typeArg, valueArg);
                }

                @Override
                public NodeCost getCost() {
                    // Reported as megamorphic because one uncached instance handles every call
                    // site.
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // Returning false keeps this shared singleton out of any node tree, so one
                    // instance can serve every caller without a parent. DenyReplace above also
                    // forbids replacing it in place.
                    return false;
                }

            }

        }
        /**
         * NeverDefault tells the DSL this never returns null, so cached fields holding the result
         * need no default-value check.
         */
        @NeverDefault
        public static SimpleTypeCachedState.NopConvert create() {
            // Each call builds a fresh cached node for adoption into one tree. Use getUncached()
            // when no tree is available.
            return new NopConvertNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.NopConvert getUncached() {
            return NopConvertNodeGen.UNCACHED;
        }
    }

    @GeneratedBy(SimpleTypeCachedState.Nothing.class)
    static final class NothingFactory implements NodeFactory<SimpleTypeCachedState.Nothing> {

        private static final NothingFactory NOTHING_FACTORY_INSTANCE = new NothingFactory();

        private NothingFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.Nothing> getNodeClass() {
            return SimpleTypeCachedState.Nothing.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.Nothing createNode(Object... arguments) {
            // Only the empty signature is accepted; any argument throws.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.Nothing getUncachedInstance() {
            return NothingNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.Nothing> getInstance() {
            return NOTHING_FACTORY_INSTANCE;
        }

        @GeneratedBy(SimpleTypeCachedState.Nothing.class)
        static final class NothingNodeGen extends SimpleTypeCachedState.Nothing implements GenerateAOT.Provider {

            private static final Uncached UNCACHED = new Uncached();

            private NothingNodeGen() {
            }

            @Override
            Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                return doConvert(typeArg, valueArg);
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Same rule as in NopConvertNodeGen: only adoptable nodes need the AST lock held
                // during AOT preparation.
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            }

            @GeneratedBy(SimpleTypeCachedState.Nothing.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.Nothing {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                    return doConvert(typeArg, valueArg);
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // Not adoptable, so this single instance is shared by all callers without a
                    // parent.
                    return false;
                }

            }

        }
        @NeverDefault
        public static SimpleTypeCachedState.Nothing create() {
            return new NothingNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.Nothing getUncached() {
            return NothingNodeGen.UNCACHED;
        }
    }

    @GeneratedBy(SimpleTypeCachedState.Injected.class)
    static final class InjectedFactory implements NodeFactory<SimpleTypeCachedState.Injected> {

        private static final InjectedFactory INJECTED_FACTORY_INSTANCE = new InjectedFactory();

        private InjectedFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.Injected> getNodeClass() {
            return SimpleTypeCachedState.Injected.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.Injected createNode(Object... arguments) {
            // Only the empty signature is accepted; any argument throws.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.Injected getUncachedInstance() {
            return InjectedNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.Injected> getInstance() {
            return INJECTED_FACTORY_INSTANCE;
        }

        @GeneratedBy(SimpleTypeCachedState.Injected.class)
        static final class InjectedNodeGen extends SimpleTypeCachedState.Injected implements GenerateAOT.Provider {

            private static final Uncached UNCACHED = new Uncached();

            private InjectedNodeGen() {
            }

            @Override
            Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                return doConvert(typeArg, valueArg);
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Same rule as in NopConvertNodeGen: the lock check applies to adoptable nodes
                // only.
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            }

            @GeneratedBy(SimpleTypeCachedState.Injected.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.Injected {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                    return doConvert(typeArg, valueArg);
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // Not adoptable, so this single instance is shared by all callers without a
                    // parent.
                    return false;
                }

            }

        }
        @NeverDefault
        public static SimpleTypeCachedState.Injected create() {
            return new InjectedNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.Injected getUncached() {
            return InjectedNodeGen.UNCACHED;
        }
    }

}
