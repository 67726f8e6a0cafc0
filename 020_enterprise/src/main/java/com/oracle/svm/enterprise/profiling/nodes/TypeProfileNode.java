package com.oracle.svm.enterprise.profiling.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Counts one observation of the receiver type at the given index of the type array; at least 16
 * counters, and one more than the number of types, are allocated per profile.
 */
@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class TypeProfileNode extends ProfilingNode<Integer> {
  private static final NodeClass<TypeProfileNode> TYPE = NodeClass.create(TypeProfileNode.class);
  private final ResolvedJavaType[] types;

  public TypeProfileNode(Integer value, ResolvedJavaType[] types, byte flags) {
    super(TYPE, value, flags);
    // The value may equal types.length, one past the last type.
    assert types != null && 0 <= value && value <= types.length;
    this.types = types;
  }

  @Override
  protected Pair<Integer, Integer> computeLocation() {
    // The value is the counter offset within the profile.
    return lookupProfile(builder -> (start, offset) -> builder.internTypes(start, offset, types), Math.max(16, types.length + 1), value);
  }
}
