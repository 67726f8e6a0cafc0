/*
 * Turns a parsed signature into a tree of nodes that builds the NFI signature for the backend of
 * the API passed in. BuildSignatureNode creates a backend signature builder and wraps it, together
 * with an NFIType array builder, in an NFISignature.SignatureBuilder. It runs every
 * ArgumentBuilderNode in array order on that wrapper and then finishes through the signature
 * builder library. The GetTypeNode subclasses each produce an NFIType that pairs a backend type
 * with the front end's conversion state. A function pointer type nests a whole BuildSignatureNode
 * and keeps the inner signature as its runtime data.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;
import com.oracle.truffle.nfi.backend.spi.util.ProfiledArrayBuilder.ArrayBuilderFactory;

/**
 * Builds a parsed signature for a backend: the backend's signature builder, wrapped in the front
 * end's, gets the return type and each argument type, then builds the signature. Its call takes
 * the {@link API} as the first argument.
 */
final class SignatureRootNode extends RootNode {

    @Child private BuildSignatureNode buildSignature;

    SignatureRootNode(BuildSignatureNode buildSignature) {
        // No language is given to this root node.
        super(null);
        this.buildSignature = insert(buildSignature);
    }

    @Override
    protected Object execute(VirtualFrame frame) {
        // Argument 0 must be an API, or the cast throws. Any further arguments are ignored.
        return buildSignature.execute((API) frame.getArguments()[0]);
    }

    /** One step of building: sets the return type, adds an argument, or makes the signature varargs. */
    abstract static class ArgumentBuilderNode extends Node {

        abstract void execute(API api, Object builder);
    }

    /** Gives a type of the signature. */
    abstract static class GetTypeNode extends Node {

        abstract Object execute(API api);
    }

    abstract static class BuildSignatureNode extends Node {

        /**
         * The array order is the order in which steps hit the builder, and so the order in which
         * arguments are added to the signature.
         */
        @Children final ArgumentBuilderNode[] argBuilders;

        BuildSignatureNode(ArgumentBuilderNode[] argBuilders) {
            // insert adopts every element of the array, so each step can run as a child of this
            // node.
            this.argBuilders = insert(argBuilders);
        }

        abstract Object execute(API api);

        /**
         * argBuilders is a final child array, so this annotation lets compiled code unroll the
         * loop into one straight call per step.
         */
        @ExplodeLoop
        Object doBuild(API api, NFIBackendLibrary backendLibrary, NFIBackendSignatureBuilderLibrary sigBuilderLibrary, ArrayBuilderFactory factory) {
            Object backendBuilder;
            try {
                // A backend that cannot create a signature builder is treated as an impossible
                // state and fails hard, not as a user error.
                backendBuilder = backendLibrary.createSignatureBuilder(api.backend);
            } catch (UnsupportedMessageException e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
            // Steps see this front-end wrapper and not the bare backend builder, so the NFIType of
            // each type can be collected beside the backend's own type.
            NFISignature.SignatureBuilder builder = new NFISignature.SignatureBuilder(backendBuilder, factory.allocate(NFIType.class));
            for (ArgumentBuilderNode argBuilder : argBuilders) {
                argBuilder.execute(api, builder);
            }
            // Building goes through the wrapper, which holds both the backend builder and the
            // collected types.
            return sigBuilderLibrary.build(builder);
        }
    }

    abstract static class SetRetTypeNode extends ArgumentBuilderNode {

        @Child GetTypeNode retType;

        SetRetTypeNode(GetTypeNode retType) {
            this.retType = insert(retType);
        }

        void setRetType(API api, Object builder, NFIBackendSignatureBuilderLibrary sigBuilderLib) {
            // The type node runs again on every build, so a nested signature type is rebuilt each
            // time.
            sigBuilderLib.setReturnType(builder, retType.execute(api));
        }
    }

    abstract static class AddArgumentNode extends ArgumentBuilderNode {

        @Child GetTypeNode argType;

        AddArgumentNode(GetTypeNode argType) {
            this.argType = insert(argType);
        }

        void addArgument(API api, Object builder, NFIBackendSignatureBuilderLibrary sigBuilderLib) {
            sigBuilderLib.addArgument(builder, argType.execute(api));
        }
    }

    abstract static class MakeVarargs extends ArgumentBuilderNode {

        /**
         * The API is not needed here. Only the builder is marked as varargs.
         */
        static void makeVarargs(@SuppressWarnings("unused") API api, Object builder, NFIBackendSignatureBuilderLibrary sigBuilderLib) {
            sigBuilderLib.makeVarargs(builder);
        }
    }

    abstract static class GetSimpleTypeNode extends GetTypeNode {

        final NativeSimpleType type;

        GetSimpleTypeNode(NativeSimpleType type) {
            this.type = type;
        }

        Object getType(API api, NFIBackendLibrary backendLibrary) {
            try {
                // The conversion state comes from the per-type table. Simple types carry no
                // runtime data.
                return new NFIType(SimpleTypeCachedState.get(type), backendLibrary.getSimpleType(api.backend, type), null);
            } catch (UnsupportedMessageException e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }
    }

    abstract static class GetArrayTypeNode extends GetTypeNode {

        final NativeSimpleType type;

        GetArrayTypeNode(NativeSimpleType type) {
            this.type = type;
        }

        Object getType(API api, NFIBackendLibrary backendLibrary) {
            try {
                // Every array type shares the ARRAY state whatever its element type; the element
                // type reaches only the backend.
                return new NFIType(SimpleTypeCachedState.ARRAY, backendLibrary.getArrayType(api.backend, type), null);
            } catch (UnsupportedMessageException e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }
    }

    abstract static class GetEnvTypeNode extends GetTypeNode {

        static Object getType(API api, NFIBackendLibrary backendLibrary) {
            try {
                // ENV state has a managed argument count of 0, so this type takes no value from
                // the caller.
                return new NFIType(SimpleTypeCachedState.ENV, backendLibrary.getEnvType(api.backend), null);
            } catch (UnsupportedMessageException e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }
    }

    /** A function pointer type: a pointer for the backend, with the signature of the function. */
    abstract static class GetSignatureTypeNode extends GetTypeNode {

        @Child BuildSignatureNode buildSignature;

        GetSignatureTypeNode(BuildSignatureNode buildSignature) {
            this.buildSignature = insert(buildSignature);
        }

        Object getType(API api, NFIBackendLibrary backendLibrary) {
            // The inner signature is built first, recursively, and becomes this type's runtime
            // data.
            Object signature = buildSignature.execute(api);
            try {
                // To the backend this is a plain POINTER. Only the NFIType, through its state and
                // runtime data, knows that it is a function.
                return new NFIType(SignatureTypeCachedState.INSTANCE, backendLibrary.getSimpleType(api.backend, NativeSimpleType.POINTER), signature);
            } catch (UnsupportedMessageException e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }
    }
}
