// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.code.ImageCodeInfo;
import com.oracle.svm.core.meta.SharedMethod;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;
import jdk.vm.ci.meta.SpeculationLog;

public interface SharedRuntimeMethod extends SharedMethod {
    /**
     * Each default here is a fixed null, zero or false in this stub, while JVMCI's
     * ResolvedJavaMethod leaves the name, modifiers, signature, declaring class and stack trace
     * element to each implementation, which gives real values; an implementer here has to override
     * every one it relies on.
     */
    default String getName() { return null; }
    default int getModifiers() { return 0; }
    default boolean isEntryPoint() { return false; }
    default SubstrateCallingConventionKind getCallingConventionKind() { return null; }
    default boolean hasCalleeSavedRegisters() { return false; }
    default SharedMethod[] getImplementations() { return null; }
    default boolean isDeoptTarget() { return false; }
    default boolean canDeoptimize() { return false; }
    default int getVTableIndex() { return 0; }
    default Deoptimizer.StubType getDeoptStubType() { return null; }
    default boolean hasCodeOffsetInImage() { return false; }
    default int getCodeOffsetInImage() { return 0; }
    default int getDeoptOffsetInImage() { return 0; }
    default boolean isUninterruptible() { return false; }
    default boolean needSafepointCheck() { return !isUninterruptible(); }
    default boolean isForeignCallTarget() { return false; }
    default boolean isSnippet() { return false; }
    default ImageCodeInfo getImageCodeInfo() { return null; }
    default boolean hasImageCodeOffset() { return hasCodeOffsetInImage(); }
    default int getImageCodeOffset() { return getCodeOffsetInImage(); }
    default int getImageCodeDeoptOffset() { return getDeoptOffsetInImage(); }
    default byte[] getCode() { return null; }
    default int getCodeSize() { return 0; }
    default ResolvedJavaType getDeclaringClass() { return null; }
    default int getMaxLocals() { return 0; }
    default int getMaxStackSize() { return 0; }
    default boolean isSynthetic() { return false; }
    default boolean isVarArgs() { return false; }
    default boolean isBridge() { return false; }
    default boolean isDefault() { return false; }
    default boolean isClassInitializer() { return false; }
    default boolean isConstructor() { return false; }
    default boolean canBeStaticallyBound() { return false; }
    default ExceptionHandler[] getExceptionHandlers() { return null; }
    default StackTraceElement asStackTraceElement(int bci) { return null; }
    default ProfilingInfo getProfilingInfo(boolean includeNormal,  boolean includeOSR) { return null; }
    default void reprofile() {}
    default ConstantPool getConstantPool() { return null; }
    default Annotation[][] getParameterAnnotations() { return null; }
    default Type[] getGenericParameterTypes() { return null; }
    default boolean canBeInlined() { return false; }
    default boolean hasNeverInlineDirective() { return false; }
    default boolean shouldBeInlined() { return false; }
    default LineNumberTable getLineNumberTable() { return null; }
    default LocalVariableTable getLocalVariableTable() { return null; }
    default Constant getEncoding() { return null; }
    default boolean isInVirtualMethodTable(ResolvedJavaType resolved) { return false; }
    default SpeculationLog getSpeculationLog() { return null; }
    default boolean isAnnotationPresent(Class<? extends Annotation> aClass) { return false; }
    default <T extends Annotation> T getAnnotation(Class<T> aClass) { return null; }
    default <T extends Annotation> T getDeclaredAnnotation(Class<T> aClass) { return null; }
    default Annotation[] getAnnotations() { return null; }
    default Annotation[] getDeclaredAnnotations() { return null; }
    default int getEncodedGraphStartOffset() { return 0; }
    default Signature getSignature() { return null; }
}
