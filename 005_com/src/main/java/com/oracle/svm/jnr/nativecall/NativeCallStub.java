package com.oracle.svm.jnr.nativecall;

import com.oracle.svm.core.annotate.InvokeJavaFunctionPointer;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.meta.InstalledCodeBuilder;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.graal.GraalSupport;
import com.oracle.svm.graal.SubstrateGraalUtils;
import com.oracle.svm.graal.meta.SubstrateInstalledCodeImpl;
import com.oracle.svm.jnr.SignatureConversion;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SpeculationLog;

import jnr.invoke.Signature;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.WordFactory;

/**
 * This class represents a dynamically generated stub that calls a native function pointer. The stub
 * takes its arguments as an {@code Object[]} and returns a boxed result. The {@link #holderType} is
 * used as the declaring class and to generate the stack trace element of the stub.
 * <p>
 * The arguments are converted according to the {@link #jnrSignature}; the signature is not verified
 * against the native function.
 *
 */
public final class NativeCallStub implements SharedRuntimeMethod {

    /**
     * The stub's installed code is entered through this interface, so its shape must match the
     * stub signature: one Object[] argument and an Object result.
     */
    interface NativeFunctionPointer extends CFunctionPointer {
        @InvokeJavaFunctionPointer
        Object invoke(Object[] args);
    }

    /**
     * The pseudo method standing for the native function that the stub calls.
     */
    private final ResolvedJavaMethod targetMethod;
    /**
     * Raw address of the native function; it is baked into the stub graph as a word constant, so
     * the stub is bound to this one address for its lifetime.
     */
    private final PointerBase pointer;
    private final Signature jnrSignature; // the jnr signature, used for argument and return conversion
    /**
     * Every stub has the same Java-visible signature, Object(Object[]), whatever the native
     * signature is; the native signature lives in the target method instead.
     */
    private final jdk.vm.ci.meta.Signature ciSignature; // generate stub signature with type Object

    private final StackTraceElement stackTraceElement;

    /**
     * Set only by compileAndInstall, so invoke and invalidate fail on a stub that was never
     * installed.
     */
    private SubstrateInstalledCode installedCode;

    /** The host type used to generate the stack trace element */
    private static ResolvedJavaType holderType;

    /**
     * holderType must already be set, normally by NativeCallFeature before analysis; the assertion
     * below checks this.
     */
    public NativeCallStub(PointerBase pointer, Signature jnrSignature, NativeTargetMethod targetMethod) {
        this.pointer = pointer;
        this.targetMethod = targetMethod;
        this.jnrSignature = jnrSignature;
        this.ciSignature = SignatureConversion.substrateSignature(Object.class, Object[].class);

        assert holderType != null;
        // Every stub shares this one stack trace element, whatever bci is asked for; the line
        // number is a fixed marker with no source behind it.
        this.stackTraceElement = new StackTraceElement(holderType.getName(), "callStub", "", 42);
    }

    /**
     * Shared by all stubs; changing it affects only stubs created afterwards, since the declaring
     * class is read through this field.
     */
    public static void setHolderType(ResolvedJavaType type) {
        holderType = type;
    }

    /**
     * Create and install a {@link NativeCallStub} from a JNR {@link Signature}.
     *
     * @param pointer The native function pointer of the target method
     * @param jnrSignature The JNR {@link Signature}, also converted into the Graal signature of the call
     * @return The generated native callee
     */
    public static NativeCallStub create(PointerBase pointer, Signature jnrSignature) {
        // The native signature is derived from the JNR signature here; use createFromCiSignature
        // when the two must differ.
        return createFromCiSignature(pointer, jnrSignature, SignatureConversion.toGraalSignature(jnrSignature));
    }

    /**
     * Create and install a {@link NativeCallStub} from a JNR {@link Signature} and a Graal signature.
     *
     * @param pointer The native function pointer of the target method
     * @param jnrSignature The JNR {@link Signature} used to convert arguments and return value
     * @param ciSignature The Graal {@link jdk.vm.ci.meta.Signature} used to resolve the signature
     *            for call node
     * @return The generated native callee
     */
    public static NativeCallStub createFromCiSignature(PointerBase pointer, Signature jnrSignature, jdk.vm.ci.meta.Signature ciSignature) {
        // The target method shares the holder type with the stub so both report the same declaring
        // class.
        NativeTargetMethod targetMethod = new NativeTargetMethod(ciSignature, holderType);
        NativeCallStub stub = new NativeCallStub(pointer, jnrSignature, targetMethod);
        // Compilation happens eagerly, so the stub is callable as soon as it is returned.
        stub.compileAndInstall();
        return stub;
    }

    public ResolvedJavaMethod getTargetMethod() {
        return targetMethod;
    }

    public PointerBase getPointer() {
        return pointer;
    }

    public Signature getJnrSignature() {
        return jnrSignature;
    }

    private static OptionValues getOptionValues() {
        return ImageSingletons.lookup(RuntimeOptionValues.class);
    }

    /**
     * Order matters: the installed code object must exist before install, and invoke later reads
     * its address.
     */
    private void compileAndInstall() {
        Providers providers = GraalSupport.getRuntimeConfig().getProviders();

        CallStubGraphBuilder builder = new CallStubGraphBuilder();
        StructuredGraph graph = builder.buildGraph(getOptionValues(), this, providers);
        CompilationResult compilationResult = SubstrateGraalUtils.compileGraph(this, graph);
        installedCode = new SubstrateInstalledCodeImpl(compilationResult.getName(), this);
        InstalledCodeBuilder codeBuilder = new InstalledCodeBuilder(this, compilationResult, installedCode, null);
        codeBuilder.install();
    }

    public Object invoke(Object... args) {
        // Calls the compiled stub code, not the native pointer; the stub unpacks args and forwards
        // them to the native function.
        NativeFunctionPointer funcPtr = (NativeFunctionPointer) WordFactory.pointer(installedCode.getAddress());
        return funcPtr.invoke(args);
    }

    public void invalidate() {
        installedCode.invalidate();
    }

    @Override
    public byte[] getCode() {
        // The stub has no bytecode; its graph is built directly by CallStubGraphBuilder.
        return null;
    }

    @Override
    public int getCodeSize() {
        return 0;
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return holderType;
    }

    @Override
    public int getMaxLocals() {
        // With the static modifier no receiver is counted, so for the single Object[] parameter
        // this gives 1 * 2 = 2 locals.
        return getSignature().getParameterCount(!Modifier.isStatic(getModifiers())) * 2;
    }

    @Override
    public int getMaxStackSize() {
        // Derived size: 2 locals gives a stack size of 4.
        return getMaxLocals() * 2;
    }

    @Override
    public int getModifiers() {
        return Modifier.PUBLIC | Modifier.STATIC;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public boolean isVarArgs() {
        return false;
    }

    @Override
    public boolean isBridge() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isDeclared() {
        return true;
    }

    @Override
    public boolean isClassInitializer() {
        return false;
    }

    @Override
    public boolean isConstructor() {
        return false;
    }

    @Override
    public boolean canBeStaticallyBound() {
        throw VMError.unimplemented();
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        throw VMError.unimplemented();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        // The bci is ignored because the stub has no bytecode positions.
        return stackTraceElement;
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        throw VMError.unimplemented();
    }

    @Override
    public void reprofile() {
        throw VMError.unimplemented();
    }

    @Override
    public ConstantPool getConstantPool() {
        throw VMError.unimplemented();
    }

    @Override
    public Annotation[] getAnnotations() {
        return new Annotation[0];
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return new Annotation[0];
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        throw VMError.unimplemented();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        throw VMError.unimplemented();
    }

    @Override
    public boolean canBeInlined() {
        // The stub may be inlined into callers, unlike its native target method, which is never
        // inlined.
        return true;
    }

    @Override
    public boolean hasNeverInlineDirective() {
        return false;
    }

    @Override
    public boolean shouldBeInlined() {
        return true;
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        return null;
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        return null;
    }

    @Override
    public Constant getEncoding() {
        throw VMError.unimplemented();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        throw VMError.unimplemented();
    }

    @Override
    public String getName() {
        return "native_call_stub";
    }

    @Override
    public jdk.vm.ci.meta.Signature getSignature() {
        return ciSignature;
    }

    @Override
    public boolean isEntryPoint() {
        return false;
    }

    @Override
    public SharedMethod[] getImplementations() {
        throw VMError.unimplemented();
    }

    @Override
    public boolean isDeoptTarget() {
        return false;
    }

    @Override
    public boolean canDeoptimize() {
        // The stub has no deoptimization entry, which matches NoDeoptStub below.
        return false;
    }

    @Override
    public int getVTableIndex() {
        throw VMError.unimplemented();
    }

    @Override
    public Deoptimizer.StubType getDeoptStubType() {
        return Deoptimizer.StubType.NoDeoptStub;
    }

    @Override
    public int getCodeOffsetInImage() {
        throw VMError.unimplemented();
    }

    @Override
    public int getDeoptOffsetInImage() {
        return 0;
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public int getEncodedGraphStartOffset() {
        throw VMError.shouldNotReachHere();
    }
}
