/*
 * Builds, at image build time, two lookup tables that map jnr NativeType values and type aliases
 * to jnr.ffi.Type objects whose size and alignment are copied from jffi types. The constructor
 * fills nativeTypes first and then aliasTypes, and both go through typeFor. As a result, an alias
 * resolves to its own Type object that describes the same native type as its target. Aliases come
 * from the x86_64 Linux alias table, so alias sizes follow that platform. Native types that have
 * no case in typeFor get a BadType that carries the type's name, rather than causing an error.
 */
package com.oracle.svm.jnr;

import java.util.EnumMap;
import java.util.Map;

import jnr.ffi.NativeType;
import jnr.ffi.TypeAlias;
import jnr.ffi.provider.jffi.platform.x86_64.linux.TypeAliases;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class FfiTypeTable {
	/**
	 * Has an entry for every NativeType constant, because buildNativeTypes iterates over values().
	 */
	public final Map<NativeType, jnr.ffi.Type> nativeTypes;
	public final Map<TypeAlias, jnr.ffi.Type> aliasTypes;

	@Platforms(Platform.HOSTED_ONLY.class)
	public FfiTypeTable() {
		this.nativeTypes = buildNativeTypes();
		this.aliasTypes = buildAliasTypes();
	}

	@Platforms(Platform.HOSTED_ONLY.class)
	private static Map<NativeType, jnr.ffi.Type> buildNativeTypes() {
		// EnumMap keeps its keys in enum declaration order.
		EnumMap<NativeType, jnr.ffi.Type> types = new EnumMap<>(NativeType.class);
		for (NativeType type : NativeType.values()) {
			types.put(type, typeFor(type));
		}
		return types;
	}

	@Platforms(Platform.HOSTED_ONLY.class)
	private static Map<jnr.ffi.TypeAlias, jnr.ffi.Type> buildAliasTypes() {
		Map<jnr.ffi.TypeAlias, jnr.ffi.Type> aliasTypes = new EnumMap<>(jnr.ffi.TypeAlias.class);
		// Each alias target is resolved again through typeFor instead of being looked up in
		// nativeTypes, so the two maps hold distinct objects for the same native type.
		for (Map.Entry<jnr.ffi.TypeAlias, jnr.ffi.NativeType> alias : TypeAliases.ALIASES.entrySet()) {
			aliasTypes.put(alias.getKey(), typeFor(alias.getValue()));
		}

		return aliasTypes;
	}

	@Platforms(Platform.HOSTED_ONLY.class)
	private static jnr.ffi.Type typeFor(NativeType nativeType) {
		switch (nativeType) {
			case VOID:
				return new FfiType(com.kenai.jffi.Type.VOID, NativeType.VOID);
			case SCHAR:
				return new FfiType(com.kenai.jffi.Type.SCHAR, NativeType.SCHAR);
			case UCHAR:
				return new FfiType(com.kenai.jffi.Type.UCHAR, NativeType.UCHAR);
			case SSHORT:
				return new FfiType(com.kenai.jffi.Type.SSHORT, NativeType.SSHORT);
			case USHORT:
				return new FfiType(com.kenai.jffi.Type.USHORT, NativeType.USHORT);
			case SINT:
				return new FfiType(com.kenai.jffi.Type.SINT, NativeType.SINT);
			case UINT:
				return new FfiType(com.kenai.jffi.Type.UINT, NativeType.UINT);
			case SLONG:
				return new FfiType(com.kenai.jffi.Type.SLONG, NativeType.SLONG);
			case ULONG:
				return new FfiType(com.kenai.jffi.Type.ULONG, NativeType.ULONG);
			// The long long types map to fixed 64-bit jffi types, while SLONG and ULONG above use
			// jffi's long types.
			case SLONGLONG:
				return new FfiType(com.kenai.jffi.Type.SINT64, NativeType.SLONGLONG);
			case ULONGLONG:
				return new FfiType(com.kenai.jffi.Type.UINT64, NativeType.ULONGLONG);
			case FLOAT:
				return new FfiType(com.kenai.jffi.Type.FLOAT, NativeType.FLOAT);
			case DOUBLE:
				return new FfiType(com.kenai.jffi.Type.DOUBLE, NativeType.DOUBLE);
			case ADDRESS:
				return new FfiType(com.kenai.jffi.Type.POINTER, NativeType.ADDRESS);
			// Any constant not listed above, for example a struct or buffer kind, becomes a
			// BadType named after the constant.
			default:
				return new jnr.ffi.provider.BadType(nativeType.toString());
		}
	}

	/**
	 * Copies size and alignment out of the jffi type once, in the constructor, so the getters just
	 * return the stored ints.
	 */
	private static final class FfiType extends jnr.ffi.Type {
		private final int alignment;
		private final int size;
		private final NativeType nativeType;

		@Platforms(Platform.HOSTED_ONLY.class)
		FfiType(com.kenai.jffi.Type type, NativeType nativeType) {
			this.alignment = type.alignment();
			this.size = type.size();
			this.nativeType = nativeType;
		}

		@Override
		public int alignment() {
			return alignment;
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public NativeType getNativeType() {
			return nativeType;
		}
	}
}
