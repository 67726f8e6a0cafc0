// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.oracle.svm.webimage.object.ObjectInspector.ObjectDefinition;

import jdk.vm.ci.meta.JavaConstant;

/** The objects of the image heap, each with its number and, where the code names it, its name. */
public class ConstantIdentityMapping {
    private final List<IdentityNode> nodes = new ArrayList<>();
    private final Map<JavaConstant, IdentityNode> byConstant = new HashMap<>();
    private int nextNum;

    /** One object of the heap. */
    public static final class IdentityNode {
        private final int num;
        private final ObjectDefinition definition;
        private final String name;

        IdentityNode(int num, ObjectDefinition definition, String name) {
            this.num = num;
            this.definition = definition;
            this.name = name;
        }

        public int getNum() {
            return num;
        }

        public ObjectDefinition getDefinition() {
            return definition;
        }

        public boolean hasName() {
            return name != null;
        }

        public String getName() {
            return name;
        }
    }

    /** Adds the object under the next number; name is null for an object the code does not name. */
    public IdentityNode define(ObjectDefinition definition, String name) {
        IdentityNode node = new IdentityNode(nextNum++, definition, name);
        nodes.add(node);
        byConstant.put(definition.getConstant(), node);
        return node;
    }

    /** A number for an object that the runtime makes itself, such as a class's hub. */
    public IdentityNode reserve(String name) {
        return new IdentityNode(nextNum++, null, name);
    }

    public Iterable<IdentityNode> identityNodes() {
        return nodes;
    }

    public IdentityNode getIdentityNode(JavaConstant constant) {
        IdentityNode node = byConstant.get(constant);
        if (node == null) {
            throw new IllegalArgumentException("not in the image heap: " + constant);
        }
        return node;
    }
}
