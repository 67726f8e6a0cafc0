/*
 * Compiler phase that moves the parsing of a constant String.format format to build time. run
 * finds calls to either String.format overload. intrinsify checks that the format is constant and
 * the varargs array is freshly allocated. storedValues recovers that array's elements from the
 * stores before the call, and parse splits the format. Only when all of these succeed does the
 * call get a new array of literals and arguments, a compact conversion string and the matching
 * StringFormatter.format target; otherwise it is left unchanged.
 */
package com.oracle.svm.enterprise.core.stringformat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.oracle.svm.core.option.HostedOptionKey;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.java.StoreIndexedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Replaces a call of {@code String.format} whose format is a constant and whose arguments are a
 * fresh array with a call of {@link StringFormatter}: the format is parsed here into literals and
 * conversions, each literal becomes an {@code s} argument of its own, and the formatter gets one
 * conversion character (with an optional width digit) per argument. Formats with anything the
 * formatter does not handle (flags, precision, argument indices, other conversions) are left alone.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class StringFormatPhase extends BasePhase<CoreProviders> {

    public static class StringFormatOptions {
        public static final HostedOptionKey<Boolean> IntrinsifyStringFormat = new HostedOptionKey<>(true);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        MetaAccessProvider metaAccess = providers.getMetaAccess();
        // lookup throws IllegalStateException if a format overload is missing, which fails the
        // whole phase rather than skipping calls.
        ResolvedJavaMethod format = lookup(metaAccess, String.class, String.class, Object[].class);
        ResolvedJavaMethod localeFormat = lookup(metaAccess, String.class, Locale.class, String.class, Object[].class);
        List<Invoke> invokes = new ArrayList<>();
        // The invokes are copied first because intrinsify adds nodes to the graph while this loop
        // runs.
        graph.getInvokes().forEach(invokes::add);
        for (Invoke invoke : invokes) {
            CallTargetNode callTarget = invoke.callTarget();
            // The locale overload takes the Locale first, so its format is argument 1 rather than
            // 0, and it is paired with the StringFormatter overload of the same shape.
            boolean withLocale = localeFormat.equals(callTarget.targetMethod());
            if (withLocale || format.equals(callTarget.targetMethod())) {
                intrinsify(graph, providers, invoke, callTarget, withLocale ? 1 : 0,
                                withLocale ? lookup(metaAccess, StringFormatter.class, Locale.class, String.class, Object[].class) : lookup(metaAccess, StringFormatter.class, String.class, Object[].class));
            }
        }
    }

    private static ResolvedJavaMethod lookup(MetaAccessProvider metaAccess, Class<?> holder, Class<?>... parameterTypes) {
        try {
            return metaAccess.lookupJavaMethod(holder.getDeclaredMethod("format", parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void intrinsify(StructuredGraph graph, CoreProviders providers, Invoke invoke, CallTargetNode callTarget, int formatIndex, ResolvedJavaMethod intrinsic) {
        NodeInputList<ValueNode> arguments = callTarget.arguments();
        SnippetReflectionProvider snippetReflection = providers.getSnippetReflection();
        // A non-constant format gives a null constant here; a null format, or a varargs array that
        // was not allocated in this graph, also leaves the call alone.
        JavaConstant formatConstant = arguments.get(formatIndex).asJavaConstant();
        if (formatConstant == null || formatConstant.isNull() || !(arguments.get(formatIndex + 1) instanceof NewArrayNode array)) {
            return;
        }
        // If any element cannot be recovered, parse is skipped and specs stays null.
        ValueNode[] values = storedValues(array);
        StringBuilder compact = new StringBuilder();
        List<FormatSpec> specs = values == null ? null : parse(snippetReflection.asObject(String.class, formatConstant), values, compact);
        if (specs == null) {
            return;
        }
        FixedNode invokeNode = (FixedNode) invoke.asFixedNode();
        NewArrayNode newArray = graph.add(new NewArrayNode(providers.getMetaAccess().lookupJavaType(Object.class), ConstantNode.forInt(specs.size(), graph), true));
        // The allocation and every store go before the invoke, so the array is complete when the
        // call runs; for "id=%d" with argument x, specs is [literal "id=", x] and the array has
        // length 2.
        graph.addBeforeFixed(invokeNode, (FixedWithNextNode) newArray);
        for (int i = 0; i < specs.size(); i++) {
            FormatSpec spec = specs.get(i);
            ValueNode value = spec.literal != null ? ConstantNode.forConstant(snippetReflection.forObject(spec.literal), providers.getMetaAccess(), graph) : spec.argument;
            StoreIndexedNode store = graph.add(new StoreIndexedNode(newArray, ConstantNode.forInt(i, graph), null, null, JavaKind.Object, value));
            store.setStateAfter((FrameState) invoke.stateDuring());
            graph.addBeforeFixed(invokeNode, store);
        }
        // The arguments and target change only after all new nodes are in place.
        arguments.set(formatIndex, ConstantNode.forConstant(snippetReflection.forObject(compact.toString()), providers.getMetaAccess(), graph));
        arguments.set(formatIndex + 1, newArray);
        callTarget.setTargetMethod(intrinsic);
    }

    /** The values stored into a fresh array at constant indices, or null if any is unknown. */
    private static ValueNode[] storedValues(NewArrayNode array) {
        // The length must be constant to size the result; new Object[2] gives two slots.
        if (!(array.length() instanceof ValueNode length) || length.asJavaConstant() == null) {
            return null;
        }
        ValueNode[] values = new ValueNode[length.asJavaConstant().asInt()];
        // Walks the fixed nodes after the allocation up to the first invoke that takes this array;
        // reaching any node that is not a FixedWithNextNode first gives null.
        for (FixedNode node = array.next(); ; node = ((FixedWithNextNode) node).next()) {
            if (node instanceof Invoke call && call.callTarget().arguments().contains(array)) {
                break;
            }
            if (!(node instanceof FixedWithNextNode)) {
                return null;
            }
            // Stores at non-constant indices are ignored, and a later store to an index overwrites
            // an earlier one, so the last store before the call wins.
            if (node instanceof StoreIndexedNode store && store.array() == array && store.index().asJavaConstant() != null) {
                values[store.index().asJavaConstant().asInt()] = store.value();
            }
        }
        // A slot that was never stored to makes the whole result null.
        for (ValueNode value : values) {
            if (value == null) {
                return null;
            }
        }
        return values;
    }

    /**
     * Splits {@code format} into literals and conversions of {@code arguments} and writes the
     * formatter's conversion for each into {@code compact}; null if the format has anything the
     * formatter does not handle, or names more arguments than there are.
     */
    static List<FormatSpec> parse(String format, ValueNode[] arguments, StringBuilder compact) {
        List<FormatSpec> specs = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int argIndex = 0;
        int pos = 0;
        while (pos < format.length()) {
            char c = format.charAt(pos++);
            if (c != '%') {
                literal.append(c);
                continue;
            }
            // A lone '%' at the end of the format is rejected.
            if (pos == format.length()) {
                return null;
            }
            char next = format.charAt(pos++);
            // %% and %n go into the literal text and use no argument; %n takes the build machine's
            // line separator.
            if (next == '%') {
                literal.append('%');
                continue;
            } else if (next == 'n') {
                literal.append(System.lineSeparator());
                continue;
            }
            int width = -1;
            if (next == '0') {
                /* Only a zero-padded width of one digit: "%05d". */
                if (pos + 1 >= format.length() || format.charAt(pos) < '1' || format.charAt(pos) > '9') {
                    return null;
                }
                // For "%05d", width becomes 5 and next is the character after the digit; the
                // bounds check above ensures that character exists.
                width = format.charAt(pos++) - '0';
                next = format.charAt(pos++);
                if (next != StringFormatter.decimalConversion && next != StringFormatter.hexLowerConversion && next != StringFormatter.hexUpperConversion) {
                    return null;
                }
            }
            // An unsupported conversion, or one past the last recovered argument, rejects the
            // whole format.
            if (StringFormatter.supportedConversions.indexOf(next) < 0 || argIndex == arguments.length) {
                return null;
            }
            // Pending text is flushed as its own spec with a string conversion in compact, so
            // specs and compact stay in the same order.
            if (!literal.isEmpty()) {
                specs.add(new FormatSpec(literal.toString()));
                compact.append(StringFormatter.stringConversion);
                literal.setLength(0);
            }
            specs.add(new FormatSpec(next, arguments[argIndex], argIndex));
            argIndex++;
            // A width adds one digit character after the conversion, so "a%05db" gives string
            // conversion, the numeric conversion, '5', then string conversion again.
            compact.append(next);
            if (width >= 0) {
                compact.append((char) ('0' + width));
            }
        }
        // Text after the last conversion becomes a final literal spec.
        if (!literal.isEmpty()) {
            specs.add(new FormatSpec(literal.toString()));
            compact.append(StringFormatter.stringConversion);
        }
        // Arguments beyond the last conversion are not rejected; they are left out of specs.
        return specs;
    }
}
