/*
 * Intercepts new-instance bytecodes during hosted parsing and, only for the String type, emits its
 * own allocation node instead of the default one.
 */
package com.oracle.svm.enterprise.hosted.stringinlining;

import com.oracle.svm.enterprise.core.guards.TypeAllocationNode;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.NodePlugin;

/**
 * This plugin replaces the allocation of a new java.lang.String Object with a
 * TypeAllocationNode.
 */
class StringNewInstancePlugin implements NodePlugin {

    @Override
    public boolean handleNewInstance(GraphBuilderContext b, ResolvedJavaType type) {
        // Returning true tells the builder the bytecode is handled, so the new node must be pushed
        // as the object reference that new leaves on the stack. Returning false lets normal
        // handling proceed.
        if (type instanceof HostedType && StringValueLookup.getInstance().isStringType((HostedType) type)) {
            ValueNode obj = b.append(new TypeAllocationNode(type, b.getAssumptions()));
            b.push(JavaKind.Object, obj);
            return true;
        } else {
            return false;
        }
    }

}
