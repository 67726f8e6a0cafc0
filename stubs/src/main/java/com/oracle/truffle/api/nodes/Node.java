// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.TruffleLanguage.LanguageReference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** A node of a tree; a child knows its parent. */
public abstract class Node {

    private static final ReentrantLock GLOBAL_LOCK = new ReentrantLock();

    private Node parent;

    protected Node() {
    }

    public final Node getParent() {
        return parent;
    }

    /** Adopts the child: this node becomes its parent, and the child adopts its own children. */
    public final <T extends Node> T insert(T newChild) {
        if (newChild != null && newChild.isAdoptable()) {
            ((Node) newChild).parent = this;
            ((Node) newChild).adoptChildren();
        }
        return newChild;
    }

    private void adoptChildren() {
        for (Class<?> c = getClass(); c != Node.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Child.class) || field.isAnnotationPresent(Children.class)) {
                    field.setAccessible(true);
                    Object value;
                    try {
                        value = field.get(this);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    if (value instanceof Node child) {
                        insert(child);
                    } else if (value instanceof Node[] children) {
                        insert(children);
                    }
                }
            }
        }
    }

    public final <T extends Node> T[] insert(T[] newChildren) {
        if (newChildren != null) {
            for (T child : newChildren) {
                insert(child);
            }
        }
        return newChildren;
    }

    public boolean isAdoptable() {
        return true;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }

    public final RootNode getRootNode() {
        Node node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node instanceof RootNode root ? root : null;
    }

    /** The lock that guards changes to the tree: the root's, else one for all trees. */
    public final Lock getLock() {
        RootNode root = getRootNode();
        return root != null ? root.lock : GLOBAL_LOCK;
    }

    /**
     * Empty in this stub; in the framework it reports the specialization to the runtime, which may
     * then split the call target.
     */
    protected final void reportPolymorphicSpecialize() {
    }

    protected final <L extends TruffleLanguage<?>> LanguageReference<L> lookupLanguageReference(Class<L> languageClass) {
        return LanguageReference.create(languageClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final <C, L extends TruffleLanguage<C>> ContextReference<C> lookupContextReference(Class<L> languageClass) {
        return (ContextReference<C>) ContextReference.create((Class) languageClass);
    }

    /** Marks a field that holds a child node. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Child {
    }

    /** Marks a field that holds an array of child nodes. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Children {
    }
}
