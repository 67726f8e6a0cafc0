package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.RootNode;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;

/**
 * A managed function that native code can call: an upcall stub whose address is the pointer.
 * The stub calls the call target of a {@link CallClosureNode} with the function first, then the
 * native arguments; the stub's memory is freed once the closure is no longer reachable.
 */
final class PanamaClosure {

    private static final MethodHandle UPCALL;

    static {
        try {
            UPCALL = MethodHandles.lookup().findStatic(PanamaClosure.class, "upcall", MethodType.methodType(Object.class, CallTarget.class, Object.class, Object.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** What a closure's function threw on this thread, for the native call that reached it to throw. */
    static final ThreadLocal<Throwable> PENDING_EXCEPTION = new ThreadLocal<>();

    private final MemorySegment stub;

    private PanamaClosure(MemorySegment stub) {
        this.stub = stub;
    }

    private static Object upcall(CallTarget target, Object executable, Object failed, Object[] args) {
        Object[] frameArgs = new Object[args.length + 1];
        frameArgs[0] = executable;
        System.arraycopy(args, 0, frameArgs, 1, args.length);
        try {
            return target.call(frameArgs);
        } catch (Throwable t) {
            // Native code cannot take an exception: it gets a zero, and its caller the exception.
            PENDING_EXCEPTION.set(t);
            return failed;
        }
    }

    private static PanamaClosure create(PanamaSignature.CachedSignatureInfo signature, CallTarget target, Object executable) {
        Class<?> ret = signature.retType.carrier();
        Object failed = ret == MemorySegment.class ? MemorySegment.NULL : ret == void.class ? null : Array.get(Array.newInstance(ret, 1), 0);
        MethodHandle entry = MethodHandles.insertArguments(UPCALL, 0, target, executable, failed).asCollector(Object[].class, signature.argTypes.length).asType(signature.upcallType());
        return new PanamaClosure(Linker.nativeLinker().upcallStub(entry, signature.descriptor, Arena.ofAuto()));
    }

    boolean isPointer() {
        return true;
    }

    long asPointer() {
        return stub.address();
    }

    /** Runs a closure's function with the native arguments and gives its result in native form. */
    abstract static class CallClosureNode extends RootNode {

        final PanamaSignature.CachedSignatureInfo signature;
        @Children final ArgumentNode[] convertRet;

        CallClosureNode(PanamaSignature.CachedSignatureInfo signature) {
            super(null);
            this.signature = signature;
            this.convertRet = insert(new ArgumentNode[]{signature.retType.createArgumentNode()});
        }

        Object doCall(VirtualFrame frame, Object receiver, InteropLibrary interop) {
            Object[] frameArgs = frame.getArguments();
            Object[] args = new Object[frameArgs.length - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = signature.argTypes[i].toManaged(frameArgs[i + 1]);
            }
            try {
                return convertRet[0].execute(interop.execute(receiver, args));
            } catch (InteropException e) {
                // The upcall hands this on to the native call that reached the closure.
                throw new IllegalStateException("The function of a closure failed: " + e.getMessage(), e);
            }
        }
    }

    /** The closures of one function: the function is part of the call target. */
    static final class MonomorphicClosureInfo {

        private final PanamaSignature.CachedSignatureInfo signature;
        private final CallTarget target;
        private final Object executable;

        private MonomorphicClosureInfo(PanamaSignature.CachedSignatureInfo signature, Object executable) {
            this.signature = signature;
            this.executable = executable;
            this.target = PanamaClosureFactory.CallClosureNodeGen.create(signature, new ClosureArgumentNode.ConstArgumentNode(executable)).getCallTarget();
        }

        static MonomorphicClosureInfo create(PanamaSignature.CachedSignatureInfo signature, Object executable) {
            return new MonomorphicClosureInfo(signature, executable);
        }

        PanamaClosure createClosure() {
            return PanamaClosure.create(signature, target, executable);
        }
    }

    /** The closures of any function of one signature: the function is the call's first argument. */
    static final class PolymorphicClosureInfo {

        private final PanamaSignature.CachedSignatureInfo signature;
        private final CallTarget target;

        private PolymorphicClosureInfo(PanamaSignature.CachedSignatureInfo signature) {
            this.signature = signature;
            this.target = PanamaClosureFactory.CallClosureNodeGen.create(signature, new ClosureArgumentNode.GetArgumentNode()).getCallTarget();
        }

        static PolymorphicClosureInfo create(PanamaSignature.CachedSignatureInfo signature) {
            return new PolymorphicClosureInfo(signature);
        }

        PanamaClosure createClosure(Object executable) {
            return PanamaClosure.create(signature, target, executable);
        }
    }
}
