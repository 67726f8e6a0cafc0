// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.InstanceOfSnippetsTemplates;
import jdk.graal.compiler.replacements.SnippetTemplate;

/**
 * Type checks of the open type world, by type ID: a class check compares the ID of the class at
 * the checked type's depth of the object's class chain, an interface check looks for the ID among
 * the object's interfaces.
 */
public class OpenTypeWorldSnippets extends SubstrateTemplates {
    protected final OptionValues options;

    protected OpenTypeWorldSnippets(OptionValues options, Providers providers) {
        super(options, providers);
        this.options = options;
    }

    /** Registers the lowering of instanceof. */
    public void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, Providers providers) {
        lowerings.put(InstanceOfNode.class, new InstanceOfLowering(options, providers));
    }

    /** Whether the class at {@code typeIDDepth} of the hub's class chain has {@code typeID}. */
    protected static SubstrateIntrinsics.Any classTypeCheck(int typeID, int typeIDDepth, DynamicHub hub, SubstrateIntrinsics.Any trueValue, SubstrateIntrinsics.Any falseValue) {
        // Instead of reading the hub's type ID data, this loads the class by name and walks its
        // superclasses. Once reversed, index 0 is Object, so for a String hub depth 1 is String.
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = classOf(hub); c != null; c = c.getSuperclass()) {
            chain.add(c);
        }
        Collections.reverse(chain);
        // A depth past the chain gives falseValue, not an index exception.
        return typeIDDepth < chain.size() && DynamicHub.fromClass(chain.get(typeIDDepth)).getTypeID() == typeID ? trueValue : falseValue;
    }

    /** Whether an interface of the hub's class, or of one of its superclasses, has {@code typeID}. */
    protected static SubstrateIntrinsics.Any interfaceTypeCheck(int typeID, DynamicHub hub, SubstrateIntrinsics.Any trueValue, SubstrateIntrinsics.Any falseValue) {
        Deque<Class<?>> todo = new ArrayDeque<>();
        for (Class<?> c = classOf(hub); c != null; c = c.getSuperclass()) {
            Collections.addAll(todo, c.getInterfaces());
        }
        while (!todo.isEmpty()) {
            Class<?> i = todo.pop();
            if (DynamicHub.fromClass(i).getTypeID() == typeID) {
                return trueValue;
            }
            Collections.addAll(todo, i.getInterfaces());
        }
        return falseValue;
    }

    private static Class<?> classOf(DynamicHub hub) {
        return classOf(hub.getName());
    }

    private static Class<?> classOf(String name) {
        try {
            // With false, loading runs no static initializer; a name this loader cannot find
            // throws IllegalStateException.
            return Class.forName(name, false, OpenTypeWorldSnippets.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + name, e);
        }
    }

    /** Lowers an instanceof to the type ID check of {@link #instanceOfSnippet}. */
    public class InstanceOfLowering implements NodeLoweringProvider<InstanceOfNode> {
        private final SnippetTemplate.SnippetInfo typeIDSnippet;

        public InstanceOfLowering(OptionValues options, Providers providers) {
            this.typeIDSnippet = snippet(providers, OpenTypeWorldSnippets.class, "instanceOfSnippet");
        }

        @Override
        public void lower(InstanceOfNode node, LoweringTool tool) {
            SharedType toType = (SharedType) node.type().getType();
            DynamicHub hub = DynamicHub.fromClass(classOf(toType.toClassName()));
            InstanceOfSnippetsTemplates.InstanceOfUsageReplacer replacer = new InstanceOfSnippetsTemplates.InstanceOfUsageReplacer(ConstantNode.forInt(1, node.graph()),
                            ConstantNode.forInt(0, node.graph()));
            SnippetTemplate.Arguments args = makeArgumentsForInexactType(replacer, tool, node, toType, hub);
            template(tool, node, args).instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        /** The arguments of the check against a type that is not known exactly. */
        protected SnippetTemplate.Arguments makeArgumentsForInexactType(InstanceOfSnippetsTemplates.InstanceOfUsageReplacer replacer, LoweringTool tool, InstanceOfNode node, SharedType toType,
                        DynamicHub hub) {
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(typeIDSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
            args.add("object", node.getValue());
            args.add("trueValue", replacer.trueValue);
            args.add("falseValue", replacer.falseValue);
            args.add("allowsNull", node.allowsNull());
            args.add("typeID", hub.getTypeID());
            args.add("typeIDDepth", hub.getTypeIDDepth());
            return args;
        }
    }
}
