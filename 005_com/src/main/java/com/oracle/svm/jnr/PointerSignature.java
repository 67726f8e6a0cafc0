/*
 * Builds compiler Signature objects for native calls, in which primitive types are kept and each
 * supported reference type is replaced by PointerBase. fromSignature converts an existing
 * signature and fromClasses converts Java classes. Both send every type through toPointerType and
 * wrap the results in a PointerSignature, which only returns what it was given.
 */
package com.oracle.svm.jnr;

import java.nio.Buffer;

import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

import org.graalvm.word.PointerBase;

public class PointerSignature implements Signature {

	private final JavaType[] parameterTypes;
	private final JavaType returnType;

	public PointerSignature(JavaType[] parameterTypes, JavaType returnType) {
		this.parameterTypes = parameterTypes;
		this.returnType = returnType;
	}

	public static Signature fromSignature(MetaAccessProvider metaAccess, Signature signature) {
		// The cast requires the input signature's types to be resolved already.
		ResolvedJavaType returnType = toPointerType(metaAccess, (ResolvedJavaType) signature.getReturnType(null));
		// The receiver is excluded, so only the declared parameters are converted.
		ResolvedJavaType[] parameterTypes = new ResolvedJavaType[signature.getParameterCount(false)];

		for (int i = 0; i < signature.getParameterCount(false); i++) {
			parameterTypes[i] = toPointerType(metaAccess, (ResolvedJavaType) signature.getParameterType(i, null));
		}
		return new PointerSignature(parameterTypes, returnType);
	}

	private static ResolvedJavaType toPointerType(MetaAccessProvider metaAccess, ResolvedJavaType originalType) {
		// Primitive types, void included, pass through unchanged, so a void return stays void.
		if (originalType.isPrimitive()) {
			return originalType;
		} else {
			ResolvedJavaType pointerType = metaAccess.lookupJavaType(jnr.ffi.Pointer.class);
			ResolvedJavaType charSequenceType = metaAccess.lookupJavaType(CharSequence.class);
			ResolvedJavaType ffiStructType = metaAccess.lookupJavaType(jnr.ffi.Struct.class);

			ResolvedJavaType nioBufferType = metaAccess.lookupJavaType(Buffer.class);

			// Arrays, jnr Pointers, CharSequences, jnr Structs and NIO Buffers, along with their
			// subtypes, all become PointerBase. For example, a String parameter passes the
			// CharSequence check.
			if (originalType.isArray() ||
							pointerType.isAssignableFrom(originalType) ||
							charSequenceType.isAssignableFrom(originalType) ||
							ffiStructType.isAssignableFrom(originalType) ||
							nioBufferType.isAssignableFrom(originalType)) {
				return metaAccess.lookupJavaType(PointerBase.class);
			} else {
				// Any other reference type, such as Object, is rejected here.
				throw new IllegalArgumentException("Unsupported parameter type " + originalType);
			}

		}
	}

	public static Signature fromClasses(MetaAccessProvider metaAccess, Class<?> returnType, Class<?>... parameterTypes) {
		JavaType[] nativeParameterTypes = new JavaType[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			nativeParameterTypes[i] = toPointerType(metaAccess, metaAccess.lookupJavaType(parameterTypes[i]));
		}
		ResolvedJavaType nativeReturnType = toPointerType(metaAccess, metaAccess.lookupJavaType(returnType));

		return new PointerSignature(nativeParameterTypes, nativeReturnType);
	}

	@Override
	public int getParameterCount(boolean receiver) {
		// Counting the receiver adds one, while getParameterType below indexes parameterTypes
		// directly.
		return parameterTypes.length + (receiver ? 1 : 0);
	}

	@Override
	public JavaType getParameterType(int index, ResolvedJavaType accessingObject) {
		return parameterTypes[index];
	}

	@Override
	public JavaType getReturnType(ResolvedJavaType accessingObject) {
		return returnType;
	}
}
