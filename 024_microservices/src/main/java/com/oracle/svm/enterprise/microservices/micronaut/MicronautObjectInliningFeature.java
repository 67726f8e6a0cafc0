/*
 * Native-image feature that, during points-to analysis, finds analyzed methods annotated with
 * Cacheable or CachePut and ensures a wrapper class exists for each one's declared return type.
 * duringAnalysis passes each such return type to registerWrapper. registerWrapper skips types
 * whose wrapper can already be loaded; otherwise createWrapperClass emits bytecode through
 * generateWrapperClass and defines it in the return type's class loader, and the class, its
 * methods and its constructors are then registered for runtime reflection. The generated class is
 * named after the return type plus Wrapper and implements ObjectInliningWrapper, which is the name
 * c looks up at run time.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import static org.objectweb.asm.Opcodes.*;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.hosted.FeatureImpl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeReflection;

/**
 * Generates and registers wrapper classes for the return types of Micronaut {@code @Cacheable} and
 * {@code @CachePut} methods.
 */
@AutomaticallyRegisteredFeature
public class MicronautObjectInliningFeature implements InternalFeature {

    /**
     * Also read by isInConfiguration to decide whether the feature is active at all.
     */
    private static String cacheableAnnotationName = "io.micronaut.cache.annotation.Cacheable";
    private static String cachePutAnnotationName = "io.micronaut.cache.annotation.CachePut";

    /**
     * Emits a Java 8 class that implements ObjectInliningWrapper, with one public field named
     * wrapped of the return type, a no-arg constructor, wrap and unwrap. Two forms of the type
     * name are needed because the field uses a descriptor such as Lcom/x/Foo; while INSTANCEOF and
     * CHECKCAST take an internal name such as com/x/Foo.
     */
    public static byte[] generateWrapperClass(String wrapperClassInternalName, String wrapperSourceName, String returnTypeDesc,
                                              String returnTypeInternalName) {

        // Flag 0 computes neither frames nor maximum stack and locals, so each method supplies its
        // own visitMaxs and declares the frame at its branch target with visitFrame.
        ClassWriter cw = new ClassWriter(0);

        FieldVisitor fv;
        MethodVisitor mv;

        cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, wrapperClassInternalName, null, "java/lang/Object", new String[]{"com/oracle/svm/enterprise/microservices/ObjectInliningWrapper"});

        cw.visitSource(wrapperSourceName, null);

        {
            fv = cw.visitField(ACC_PUBLIC, "wrapped", returnTypeDesc, null, null);
            fv.visitEnd();
        }
        {
            mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
            mv.visitCode();
            Label l0 = new Label();
            mv.visitLabel(l0);
            // These line numbers, and those in the other methods, only label the bytecode for
            // stack traces against the source name set above.
            mv.visitLineNumber(5, l0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            mv.visitInsn(RETURN);
            // One stack slot and one local, both holding this.
            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }
        {
            mv = cw.visitMethod(ACC_PUBLIC, "wrap", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            mv.visitCode();
            Label l0 = new Label();
            mv.visitLabel(l0);
            mv.visitLineNumber(11, l0);
            // If the argument is an instance of the return type, a new wrapper is stored in local
            // 2 and the argument is put into wrapped. Otherwise the argument is returned
            // unchanged, and that includes null, because INSTANCEOF yields 0 for null.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(INSTANCEOF, returnTypeInternalName);
            Label l1 = new Label();
            mv.visitJumpInsn(IFEQ, l1);
            Label l2 = new Label();
            mv.visitLabel(l2);
            mv.visitLineNumber(12, l2);
            mv.visitTypeInsn(NEW, wrapperClassInternalName);
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, wrapperClassInternalName, "<init>", "()V", false);
            mv.visitVarInsn(ASTORE, 2);
            Label l3 = new Label();
            mv.visitLabel(l3);
            mv.visitLineNumber(13, l3);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(CHECKCAST, returnTypeInternalName);
            mv.visitFieldInsn(PUTFIELD, wrapperClassInternalName, "wrapped", returnTypeDesc);
            Label l4 = new Label();
            mv.visitLabel(l4);
            mv.visitLineNumber(14, l4);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(ARETURN);
            mv.visitLabel(l1);
            mv.visitLineNumber(16, l1);
            // The frame at the branch target has the same locals as method entry and an empty
            // stack. The verifier needs it because frames are not computed.
            mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitInsn(ARETURN);
            // A maximum stack of 2 covers the NEW/DUP pair and the two loads before PUTFIELD. The
            // 3 locals are this, the argument and the new wrapper.
            mv.visitMaxs(2, 3);
            mv.visitEnd();
        }
        {
            mv = cw.visitMethod(ACC_PUBLIC, "unwrap", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            mv.visitCode();
            Label l0 = new Label();
            mv.visitLabel(l0);
            mv.visitLineNumber(21, l0);
            // Returns the wrapped field when the argument is this wrapper type, and the argument
            // itself otherwise, so unwrapping a plain value or null changes nothing.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(INSTANCEOF, wrapperClassInternalName);
            Label l1 = new Label();
            mv.visitJumpInsn(IFEQ, l1);
            Label l2 = new Label();
            mv.visitLabel(l2);
            mv.visitLineNumber(22, l2);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(CHECKCAST, wrapperClassInternalName);
            mv.visitFieldInsn(GETFIELD, wrapperClassInternalName, "wrapped", returnTypeDesc);
            mv.visitInsn(ARETURN);
            mv.visitLabel(l1);
            mv.visitLineNumber(24, l1);
            mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitInsn(ARETURN);
            // One stack slot and two locals, which are this and the argument.
            mv.visitMaxs(1, 2);
            mv.visitEnd();
        }
        cw.visitEnd();

        return cw.toByteArray();
    }

    /**
     * Defines the return type's class name with Wrapper appended in its class loader, for example
     * com.x.Box$Foo gives com.x.Box$FooWrapper. Returns null if defining fails.
     */
    public static Class<?> createWrapperClass(AnalysisType type) {
        String simpleName = type.getJavaClass().getSimpleName();

        String className = type.getJavaClass().getName();
        String wrapperClassName = className + "Wrapper";
        // targetInternalName becomes the INSTANCEOF and CHECKCAST operand. type.getName() below
        // supplies the descriptor form used as the field's type.
        String targetInternalName = className.replaceAll("\\.", "/");

        // The simple name in the source file name is replaced by itself plus Wrapper, so Foo.java
        // becomes FooWrapper.java.
        byte[] code = generateWrapperClass(
                wrapperClassName.replaceAll("\\.", "/"),
                type.getSourceFileName().replaceAll(simpleName, simpleName + "Wrapper"),
                type.getName(),
                targetInternalName);

        ClassLoader classLoader = type.getJavaClass().getClassLoader();

        try {
            // ClassLoader.defineClass is protected, so it is reached reflectively with
            // setAccessible. Defining the wrapper in the return type's loader lets the wrapper
            // reference that type, and lets wrapperExists find it through the same loader.
            Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            m.setAccessible(true);
            // A null ProtectionDomain gives the default domain. Any exception, including one
            // wrapped by invoke from defineClass, makes the method return null.
            return (Class<?>) m.invoke(classLoader, wrapperClassName, code, 0, code.length, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean wrapperExists(AnalysisType type) {
        String wrapperClassName = type.getJavaClass().getName() + "Wrapper";

        try {
            // Loads and initializes the wrapper through the return type's loader. A
            // ClassNotFoundException means no wrapper has been defined yet.
            return Class.forName(wrapperClassName, true, type.getJavaClass().getClassLoader()) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void registerWrapper(FeatureImpl.DuringAnalysisAccessImpl duringAnalysisAccess, AnalysisType returnType) {
        // Methods that share a return type, and repeated analysis passes, would otherwise try to
        // define the same class twice.
        if (wrapperExists(returnType)) {
            return;
        }
        Class<?> wrapperClass = createWrapperClass(returnType);
        // A wrapper that failed to define, or that the analysis cannot look up, is left
        // unregistered.
        if (wrapperClass == null || duringAnalysisAccess.getMetaAccess().lookupJavaType(wrapperClass) == null) {
            return;
        }
        RuntimeReflection.register(wrapperClass);
        RuntimeReflection.register(wrapperClass.getDeclaredMethods());
        RuntimeReflection.register(wrapperClass.getDeclaredConstructors());
        // Reflective instantiation lets c create the wrapper in the image through
        // getDeclaredConstructor().newInstance().
        RuntimeReflection.registerForReflectiveInstantiation(wrapperClass);
    }

    @Override
    public void duringAnalysis(Feature.DuringAnalysisAccess access) {

        FeatureImpl.DuringAnalysisAccessImpl duringAnalysisAccess = (FeatureImpl.DuringAnalysisAccessImpl) access;

        for (AnalysisMethod method : duringAnalysisAccess.getUniverse().getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                // An annotation type's toString is "interface " followed by the qualified name,
                // which is why contains is used rather than equals.
                if (annotation.annotationType().toString().contains(cacheableAnnotationName)
                        || annotation.annotationType().toString().contains(cachePutAnnotationName)) {
                    // Wraps the declared return type, the same type c uses for its lookup in
                    // doContextProceed.
                    registerWrapper(duringAnalysisAccess, (AnalysisType) method.getSignature().getReturnType(null));
                }
            }
        }
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // The feature is active only when the Cacheable annotation class can be found.
        return access.findClassByName(cacheableAnnotationName) != null;
    }
}
