/*
 * Converts between Java class lists, Substrate signatures, jnr invoke signatures and the
 * PointerSignature form used for native calls. substrateSignature resolves classes through the
 * runtime meta access. toGraalSignature extracts the Java types from an invoke signature and
 * passes them to PointerSignature.fromClasses. invokeSignature builds a jnr signature whose
 * parameter and result types are all declared primitive, with the native type chosen by
 * nativeTypeOf.
 */
package com.oracle.svm.jnr;

import com.oracle.svm.graal.meta.SubstrateSignature;
import com.oracle.svm.graal.meta.SubstrateType;

import jdk.vm.ci.meta.Signature;

import jnr.invoke.NativeType;
import jnr.invoke.ParameterType;
import jnr.invoke.ResultType;

import org.graalvm.word.PointerBase;

public class SignatureConversion {
	public static SubstrateSignature substrateSignature(Class<?> returnType, Class<?>... parameterTypes) {
		SubstrateType[] substrateParameterTypes = new SubstrateType[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			substrateParameterTypes[i] = substrateType(parameterTypes[i]);
		}
		SubstrateType substrateReturnType = substrateType(returnType);

		return new SubstrateSignature(substrateParameterTypes, substrateReturnType);
	}

	private static SubstrateType substrateType(Class<?> javaClass) {
		// The cast assumes the runtime meta access returns SubstrateType instances.
		return (SubstrateType) MetaAccessUtil.metaAccess().lookupJavaType(javaClass);
	}

	public static Signature toGraalSignature(jnr.invoke.Signature invokeSignature) {
		int parameterCount = invokeSignature.getParameterCount();
		Class[] parameterTypes = new Class[parameterCount];
		for (int i = 0; i < parameterCount; i++) {
			// Only the Java class is kept, because fromClasses derives the native form from the
			// classes themselves.
			parameterTypes[i] = invokeSignature.getParameterType(i).javaType();
		}

		return PointerSignature.fromClasses(MetaAccessUtil.metaAccess(), invokeSignature.getResultType().javaType(), parameterTypes);
	}

	public static jnr.invoke.Signature invokeSignature(Class<?> returnType, Class<?>... parameterTypes) {
		// Pointer and array types are also declared primitive here, with nativeTypeOf supplying
		// the native type. For example, int.class gives UINT.
		ResultType invokeResultType = ResultType.primitive(nativeTypeOf(returnType), returnType);
		ParameterType[] invokeParamenterTypes = new ParameterType[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			NativeType invokeType = nativeTypeOf(parameterTypes[i]);
			invokeParamenterTypes[i] = ParameterType.primitive(invokeType, parameterTypes[i]);
		}

		return jnr.invoke.Signature.getSignature(invokeResultType, invokeParamenterTypes);
	}

	public static NativeType nativeTypeOf(Class<?> javaType) {
		NativeType result = null;

		// Integral Java primitives map to unsigned native types of the same width: byte to UCHAR,
		// short to USHORT, int to UINT and long to ULONG.
		if (javaType.equals(Void.TYPE)) {
			result = NativeType.VOID;
		} else if (javaType.equals(Byte.TYPE)) {
			result = NativeType.UCHAR;
		} else if (javaType.equals(Short.TYPE)) {
			result = NativeType.USHORT;
		} else if (javaType.equals(Integer.TYPE)) {
			result = NativeType.UINT;
		} else if (javaType.equals(Long.TYPE)) {
			result = NativeType.ULONG;

		} else if (javaType.equals(Float.TYPE)) {
			result = NativeType.FLOAT;

		} else if (javaType.equals(Double.TYPE)) {
			result = NativeType.DOUBLE;

		} else if (PointerBase.class.isAssignableFrom(javaType)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(byte[].class)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(short[].class)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(int[].class)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(long[].class)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(float[].class)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(double[].class)) {
			result = NativeType.POINTER;

		} else if (javaType.equals(jnr.ffi.Pointer.class)) {
			result = NativeType.POINTER;
		} else {
			// Types such as boolean, char, char[] or String end up here.
			throw new IllegalArgumentException("Unsupported type " + javaType);
		}

		return result;
	}
}
