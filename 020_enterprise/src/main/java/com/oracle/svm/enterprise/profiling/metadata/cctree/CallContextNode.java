/*
 * A mutable tree node that holds a code position, a fixed parent and an array of children. The
 * array is reallocated on every add or remove. A child lookup is a linear scan by position
 * equality and returns the first match.
 */
package com.oracle.svm.enterprise.profiling.metadata.cctree;

import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;

import java.util.Arrays;

public class CallContextNode {

    private static final int DEFAULT_SIZE = 1;

    private final CodePosition2<?> position;
    private final CallContextNode parent;

    /**
     * Direct descendants of the current node.
     */
    private CallContextNode[] children;

    public CallContextNode(CodePosition2<?> position, CallContextNode parent) {
        this.position = position;
        children = new CallContextNode[0];
        // The node registers itself with its parent before the parent field is set, so the
        // parent's children array already holds it when the constructor returns.
        if (parent != null) {
            parent.addChild(this);
        }
        this.parent = parent;
    }

    public CallContextNode getChild(CodePosition2<?> position) {
        for (CallContextNode child : children) {
            if (child.getPosition().equals(position)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(CallContextNode child) {
        int childrenCount = children.length;
        // Grows by DEFAULT_SIZE, one slot, copying the whole array each time.
        children = Arrays.copyOf(children, childrenCount + DEFAULT_SIZE);
        children[childrenCount] = child;
    }

    public void addChildren(CallContextNode[] childrenToAdd) {
        int childrenCount = children.length;
        children = Arrays.copyOf(children, childrenCount + childrenToAdd.length);
        System.arraycopy(childrenToAdd, 0, children, childrenCount, childrenToAdd.length);
    }

    /**
     * Expects the child to occur exactly once, matched by identity. The new array is one slot
     * shorter, so an absent child makes the copy loop run past its end and throw
     * ArrayIndexOutOfBoundsException.
     */
    public void removeChild(CallContextNode child) {
        CallContextNode[] newChildren = new CallContextNode[children.length - 1];
        int i = 0;
        for (CallContextNode ch : children) {
            if (ch != child) {
                newChildren[i++] = ch;
            }
        }
        children = newChildren;
    }

    /**
     * True only when the node has no children: a CallContextLeaf that has children is not a leaf
     * here, while a plain node without children is.
     */
    public boolean isLeaf() {
        return getChildren().length == 0;
    }

    public CodePosition2<?> getPosition() {
        return position;
    }

    /**
     * @return Direct descendants of the current node.
     */
    public CallContextNode[] getChildren() {
        return children;
    }

    public CallContextNode getParent() {
        return parent;
    }
}
