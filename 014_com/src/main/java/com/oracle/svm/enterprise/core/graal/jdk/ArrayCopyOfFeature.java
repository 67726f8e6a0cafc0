/*
 * Registers graph builder plugins for copyOf and copyOfRange of java.util.Arrays. There are
 * plugins for the object forms that take a class and for each of eight primitive element kinds.
 * Each plugin normalizes its call to a start index and a new length, then passes them to
 * addCopyOf. addCopyOf adds the source array's length and pushes a single CopyOfNode as the call's
 * result. copyOf starts at index 0, while copyOfRange starts at from and takes to minus from
 * elements. Object copies carry the requested array class, and primitive copies carry null in its
 * place.
 */
package com.oracle.svm.enterprise.core.graal.jdk;

import com.oracle.graal.vector.replacements.CopyOfNode;
import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import java.util.Arrays;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.SubNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

/**
 * Parses {@link Arrays#copyOf} and {@link Arrays#copyOfRange} into a {@link CopyOfNode}, which the
 * analysis, the class initializer simulation and the string inlining phase handle as one copy.
 */
@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class ArrayCopyOfFeature implements InternalFeature {
    /**
     * These eight kinds each get their own copyOf and copyOfRange plugins; the object arrays are
     * registered separately, with a class argument.
     */
    private static final JavaKind[] PRIMITIVE_KINDS = {JavaKind.Boolean, JavaKind.Byte, JavaKind.Char, JavaKind.Short, JavaKind.Int, JavaKind.Long, JavaKind.Float, JavaKind.Double};

    @Override
    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // Every plugin below is matched against a method declared on Arrays by its name and
        // parameter types.
        InvocationPlugins.Registration r = new InvocationPlugins.Registration(plugins.getInvocationPlugins(), Arrays.class);
        // The object overloads without a class argument are inlined before analysis, so they reach
        // these with getClass() of the source as the new array type.
        r.register(new InvocationPlugin("copyOf", Object[].class, int.class, Class.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode original, ValueNode newLength, ValueNode newType) {
                // copyOf copies from index 0, so the start is a constant zero int node and the
                // requested length is used as given.
                return addCopyOf(b, JavaKind.Object, original, ConstantNode.forInt(0, b.getGraph()), newLength, newType);
            }
        });
        r.register(new InvocationPlugin("copyOfRange", Object[].class, int.class, int.class, Class.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode original, ValueNode from, ValueNode to, ValueNode newType) {
                // The new length is to minus from, added to the graph as a subtraction node; for
                // example, copyOfRange(a, 2, 7, c) gives start 2 and length 5.
                return addCopyOf(b, JavaKind.Object, original, from, b.add(SubNode.create(to, from, NodeView.DEFAULT)), newType);
            }
        });
        for (JavaKind kind : PRIMITIVE_KINDS) {
            // For the Int kind, toJavaClass() gives int.class and arrayType() gives int[].class,
            // which becomes the first parameter type to match.
            Class<?> arrayClass = kind.toJavaClass().arrayType();
            // Each anonymous plugin captures the loop's current kind, so the int[] plugin builds
            // an Int copy.
            r.register(new InvocationPlugin("copyOf", arrayClass, int.class) {
                @Override
                public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode original, ValueNode newLength) {
                    return addCopyOf(b, kind, original, ConstantNode.forInt(0, b.getGraph()), newLength, null);
                }
            });
            r.register(new InvocationPlugin("copyOfRange", arrayClass, int.class, int.class) {
                @Override
                public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode original, ValueNode from, ValueNode to) {
                    return addCopyOf(b, kind, original, from, b.add(SubNode.create(to, from, NodeView.DEFAULT)), null);
                }
            });
        }
    }

    /** Primitive copies take their type from the element kind, so they have no new array type. */
    private static boolean addCopyOf(GraphBuilderContext b, JavaKind kind, ValueNode original, ValueNode from, ValueNode newLength, ValueNode newObjectArrayType) {
        // CopyOfNode takes the source length as an input of its own, read here from the original
        // array.
        ValueNode sourceLength = b.add(new ArrayLengthNode(original));
        // addPush adds the node and pushes it as the Object result of the call, which is the new
        // array; returning true tells the parser that the call is replaced.
        b.addPush(JavaKind.Object, new CopyOfNode(kind, original, from, sourceLength, newLength, newObjectArrayType));
        return true;
    }
}
