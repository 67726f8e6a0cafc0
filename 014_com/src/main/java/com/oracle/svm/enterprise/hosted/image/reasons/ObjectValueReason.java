/*
 * Adds a short value fingerprint below an ObjectReason so that objects of the same class can be
 * told apart. create turns the heap object's hosted constant into the run-time object and derives
 * a text from it through an ordered chain of type checks. It canonicalizes that text and uses it
 * as the child key. When no text can be derived it returns null and makes no reason. The two
 * static sets decide which type names are rendered by toString and which by hashCode.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.graal.pointsto.heap.ImageHeapConstant;
import com.oracle.svm.core.hub.DynamicHubCompanion;
import com.oracle.svm.core.jni.access.JNIAccessibleClass;
import com.oracle.svm.core.jni.access.JNIAccessibleMethod;
import com.oracle.svm.core.jni.access.JNIAccessibleMethodDescriptor;
import com.oracle.svm.core.jni.access.JNINativeLinkage;
import com.oracle.svm.core.meta.DirectSubstrateObjectConstant;
import com.oracle.svm.core.reflect.SubstrateAccessor;
import com.oracle.svm.core.reflect.SubstrateConstructorAccessor;
import com.oracle.svm.core.reflect.SubstrateMethodAccessor;
import com.oracle.svm.graal.SubstrateGraalUtils;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.meta.HostedClass;
import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;
import com.oracle.svm.hosted.meta.HostedMetaAccess;

import java.util.Set;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.util.EconomicHashSet;
import jdk.vm.ci.meta.JavaConstant;

public final class ObjectValueReason extends ReasonWithObjectInfos {
    /**
     * Matched against the exact Java name of the object's class, so a subclass of a listed type
     * does not match by name.
     */
    private static final Set<String> stringifiableTypes = new EconomicHashSet<>();
    /**
     * Checked only after stringifiableTypes, so a type listed in both sets is rendered by
     * toString.
     */
    private static final Set<String> hashableTypes = new EconomicHashSet<>();

    static {
        stringifiableTypes.add("java.lang.Class");
        stringifiableTypes.add("java.lang.Package");
        stringifiableTypes.add("java.lang.invoke.MemberName");
        stringifiableTypes.add("java.lang.invoke.MethodType");
        stringifiableTypes.add("java.lang.invoke.LambdaForm$Kind");
        stringifiableTypes.add("java.lang.invoke.LambdaForm$NamedFunction");
        stringifiableTypes.add("java.lang.module.ModuleDescriptor$Exports");
        stringifiableTypes.add("java.lang.module.ModuleDescriptor$Requires");
        stringifiableTypes.add("java.lang.reflect.Method");
        stringifiableTypes.add("java.math.BigInteger");
        stringifiableTypes.add("sun.misc.FDBigInteger");
        stringifiableTypes.add("sun.util.locale.BaseLocale");

        hashableTypes.add("jdk.internal.module.ServicesCatalog$ServiceProvider");
    }

    public static ObjectValueReason create(IdGenerator idGenerator, ObjectReason parent, NativeImageHeap.ObjectInfo info,
                                           HostedMetaAccess hMetaAccess, HostedConstantReflectionProvider hConstantReflection) {
        ImageHeapConstant reasonConstant = info.getConstant();
        // Both a missing constant and a constant without a hosted object make create return null,
        // so callers must handle a null result.
        if (reasonConstant == null || reasonConstant.getHostedObject() == null) {
            /* We cannot generate a stable description for this object. */
            return null;
        }

        // Only a DirectSubstrateObjectConstant exposes the object to inspect; any other run-time
        // constant ends the method here.
        JavaConstant runtimeConstant = SubstrateGraalUtils.hostedToRuntime(reasonConstant, hConstantReflection);
        if (!(runtimeConstant instanceof DirectSubstrateObjectConstant dsoc)) {
            /* We cannot extract a run-time object from this object constant. */
            return null;
        }
        Object obj = dsoc.getObject();

        StringBuilder valueStrBuilder = new StringBuilder();
        HostedClass clazz = info.getClazz();

        // The key is the hashCode followed directly, with no separator, by the code points of the
        // first, middle and last characters joined by '.'. For "abc": hashCode 96354, middle index
        // 3/2 = 1, giving "9635497.98.99". The empty string yields just "0".
        if (obj instanceof String s) {
            /*
             * Strings are valuable information for debugging. We don't use the whole string to not
             * overly bloat generated data, but this fuzzy identifier should still be useful enough
             * for debugging.
             */
            valueStrBuilder.append(s.hashCode());
            int stringLength = s.length();
            if (stringLength > 0) {
                valueStrBuilder.append((int) s.charAt(0)).append('.').append((int) s.charAt(stringLength / 2)).append('.').append((int) s.charAt(stringLength - 1));
            }
        } else if (isBoxedPrimitive(obj)) {
            /* Values of boxed primitives (like Integers) are valuable information for debugging. */
            valueStrBuilder.append(obj);
        } else if (clazz.isEnum()) {
            // Enums are keyed by constant name, so a constant RED gives "RED".
            valueStrBuilder.append(((Enum<?>) obj).name());
        } else {
            // The branches below are tried in order and the first match wins; an object that
            // matches none leaves the builder empty.
            String constantJavaTypeName = clazz.toJavaName(true);
            if (isStringifiable(obj, constantJavaTypeName)) {
                /* The toString method solely should be enough for debugging. */
                valueStrBuilder.append(obj.toString());
            } else if (isHashable(obj, constantJavaTypeName)) {
                /*
                 * To get some information over the actual object, the hashCode is the second
                 * option. It is not 100% safe but very useful, especially in a heap path.
                 */
                valueStrBuilder.append(obj.hashCode());
            } else if (obj instanceof SubstrateConstructorAccessor || obj instanceof SubstrateMethodAccessor) {
                // Both accessor kinds share SubstrateAccessor, so the cast holds; the key is the
                // member's simple name.
                valueStrBuilder.append(((SubstrateAccessor) obj).getMember().getName());
            } else if (obj instanceof JNIAccessibleClass reasonClass && !reasonClass.isNegative()) {
                // A negative JNIAccessibleClass skips this branch and goes on to the later checks.
                valueStrBuilder.append(toStableClassName(reasonClass.getClassObject(), hMetaAccess));
            } else if (obj instanceof JNIAccessibleMethod reasonMethod) {
                /* We currently do not support negative JNIAccessibleMethods here. */
                valueStrBuilder.append(reasonMethod.getModifiers()).append("-").append(toStableClassName(reasonMethod.getDeclaringClassObject(), hMetaAccess));
            } else if (obj instanceof DynamicHubCompanion companion) {
                // Keyed by the stable name of the class that the companion's hub stands for.
                valueStrBuilder.append(toStableClassName(companion.getDynamicHub().getHostedJavaClass(), hMetaAccess));
            } else if (obj instanceof OptionDescriptor optionDescriptor) {
                valueStrBuilder.append(optionDescriptor.getName());
            }
        }

        // Catches every object that no branch handled; no reason is created for such objects.
        if (valueStrBuilder.isEmpty()) {
            return null;
        }

        // The whole assembled text is canonicalized, so names embedded in toString output pass
        // through the same step as other reason keys.
        String value = canonicalizeClassAndMethodNames(valueStrBuilder.toString());

        return parent.getOrCreateChild(value, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new ObjectValueReason(id, parent, value);
        });
    }

    /**
     * Covers all eight boxed primitive wrappers; a String never reaches this check because it is
     * handled first.
     */
    private static boolean isBoxedPrimitive(Object obj) {
        return obj instanceof Boolean || obj instanceof Byte || obj instanceof Character || obj instanceof Short ||
                obj instanceof Integer || obj instanceof Long || obj instanceof Float || obj instanceof Double;
    }

    /**
     * JNINativeLinkage instances qualify whatever their type name, just as
     * JNIAccessibleMethodDescriptor instances do in isHashable.
     */
    private static boolean isStringifiable(Object obj, String javaTypeName) {
        return stringifiableTypes.contains(javaTypeName) || obj instanceof JNINativeLinkage;
    }

    private static boolean isHashable(Object obj, String javaTypeName) {
        return hashableTypes.contains(javaTypeName) || obj instanceof JNIAccessibleMethodDescriptor;
    }

    public static ObjectValueReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new ObjectValueReason(id, parent, value));
    }

    private ObjectValueReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }

    @Override
    public ObjectReason parent() {
        return (ObjectReason) super.parent();
    }

    @Override
    public String toString() {
        return parent().toString();
    }
}
