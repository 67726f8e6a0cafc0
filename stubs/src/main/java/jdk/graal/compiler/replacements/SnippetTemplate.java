// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The graph of a snippet, ready to be put in place of a node. */
public class SnippetTemplate {
    /** Replaces the usages of a replaced node. */
    public interface UsageReplacer {
        void replace(Node oldNode, Node newNode);
    }

    /** The replacer that hands each usage to the new node. */
    public static final UsageReplacer DEFAULT_REPLACER = (oldNode, newNode) -> {
    };

    /** A snippet method and what the compiler knows of it. */
    public static class SnippetInfo {
        private final Class<?> declaringClass;
        private final String methodName;

        public SnippetInfo(Class<?> declaringClass, String methodName) {
            this.declaringClass = declaringClass;
            this.methodName = methodName;
        }
    }

    /** The arguments a snippet is instantiated with. */
    public static class Arguments {
        private final SnippetInfo info;
        private final StructuredGraph.GuardsStage guardsStage;
        private final LoweringTool.LoweringStage loweringStage;

        public Arguments(SnippetInfo info, StructuredGraph graph, LoweringTool.LoweringStage loweringStage) {
            this(info, graph.getGuardsStage(), loweringStage);
        }

        public Arguments(SnippetInfo info, StructuredGraph.GuardsStage guardsStage, LoweringTool.LoweringStage loweringStage) {
            this.info = info;
            this.guardsStage = guardsStage;
            this.loweringStage = loweringStage;
        }

        /**
         * Records nothing in this stub, unlike the compiler's, which keeps each argument by its
         * name.
         */
        public void add(String arg0, Object arg1) {}

        /** Adds an array argument of a {@code VarargsParameter}, each element of the given stamp. */
        public void addVarargs(String name, Class<?> componentType, jdk.graal.compiler.core.common.type.Stamp stamp, Object value) {
            add(name, value);
        }
    }

    private boolean mayRemoveLocation;

    public void setMayRemoveLocation(boolean mayRemoveLocation) {
        this.mayRemoveLocation = mayRemoveLocation;
    }

    /** Puts the snippet's graph in place of the node; only the compiler can do this. */
    public void instantiate(MetaAccessProvider metaAccess, FixedNode replacee, UsageReplacer replacer, Arguments args) {
        throw new UnsupportedOperationException("snippets are instantiated by the compiler");
    }

    /** Puts the snippet's graph in place of a floating node, such as a type check; only the compiler can do this. */
    public void instantiate(MetaAccessProvider metaAccess, jdk.graal.compiler.nodes.calc.FloatingNode replacee, UsageReplacer replacer, Arguments args) {
        throw new UnsupportedOperationException("snippets are instantiated by the compiler");
    }

    public void instantiate(MetaAccessProvider metaAccess, jdk.graal.compiler.nodes.calc.FloatingNode replacee, UsageReplacer replacer, jdk.graal.compiler.nodes.spi.LoweringTool tool, Arguments args) {
        instantiate(metaAccess, replacee, replacer, args);
    }
    /** The snippets of a class and the templates made from them. */
    public abstract static class AbstractTemplates {
        protected final jdk.graal.compiler.options.OptionValues options;
        protected final jdk.graal.compiler.api.replacements.SnippetReflectionProvider snippetReflection;

        protected AbstractTemplates(jdk.graal.compiler.options.OptionValues options, jdk.graal.compiler.phases.util.Providers providers) {
            this.options = options;
            this.snippetReflection = providers.getSnippetReflection();
        }

        protected SnippetInfo snippet(jdk.graal.compiler.phases.util.Providers providers, Class<?> declaringClass, String methodName, org.graalvm.word.LocationIdentity... killedLocations) {
            return new SnippetInfo(declaringClass, methodName);
        }

        /** The template of the snippet the arguments name; only the compiler can make one. */
        protected SnippetTemplate template(LoweringTool tool, Node node, Arguments args) {
            throw new UnsupportedOperationException("snippet templates are made by the compiler");
        }
    }
}
