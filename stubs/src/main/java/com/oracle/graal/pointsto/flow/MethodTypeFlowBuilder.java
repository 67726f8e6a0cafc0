// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.builder.TypeFlowBuilder;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.vector.replacements.CopyOfNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Builds the type flows of a method: the analysis walks the nodes of its graph; the builder's start, which parses no graph, reads its bytecode. */
public class MethodTypeFlowBuilder {
    protected PointsToAnalysis bb;
    protected PointsToAnalysisMethod method;
    protected MethodFlowsGraph flowsGraph;

    public MethodTypeFlowBuilder() {
    }

    protected MethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph) {
        this.bb = bb;
        this.method = method;
        this.flowsGraph = flowsGraph;
    }

    /** The flows of the graph, in the order of the code; the flow made by each instruction (and each parameter's mark). */
    private final List<TypeFlow<?>> flows = new ArrayList<>();
    private final Map<AbstractInsnNode, TypeFlow<?>> flowOf = new HashMap<>();
    private UnknownTypeFlow unknown;

    /**
     * Builds the flows of every method of the given classes from its class file, one graph each
     * in the analysis's one context (an empty one), and then links each call to the graphs of the
     * methods it reaches: its target, or for a virtual call the implementations in these classes.
     */
    public static void buildFlows(PointsToAnalysis bb, Collection<AnalysisType> classes) {
        Map<InvokeTypeFlow, List<AnalysisMethod>> calls = new LinkedHashMap<>();
        for (AnalysisType type : classes) {
            ClassNode classNode = new ClassNode();
            List<List<Integer>> bcis = new ArrayList<>();
            try (InputStream in = type.getJavaClass().getClassLoader().getResourceAsStream(type.getJavaClass().getName().replace('.', '/') + ".class")) {
                new ClassReader(in) {
                    @Override
                    protected void readBytecodeInstructionOffset(int bci) {
                        if (bci == 0) {
                            bcis.add(new ArrayList<>());
                        }
                        bcis.getLast().add(bci);
                    }
                }.accept(classNode, 0);
            } catch (IOException e) {
                continue;
            }
            Iterator<List<Integer>> methodBcis = bcis.iterator();
            for (MethodNode code : classNode.methods) {
                List<Integer> codeBcis = code.instructions.size() == 0 ? null : methodBcis.next();
                AnalysisMethod method = Stream.of(type.getDeclaredMethods(false), type.getDeclaredConstructors(false), new AnalysisMethod[]{type.getClassInitializer()}).flatMap(Stream::of).filter(
                                m -> m != null && m.getName().equals(code.name) && m.getWrapped().getSignature().toMethodDescriptor().equals(code.desc)).findFirst().orElse(null);
                if (codeBcis != null && method instanceof PointsToAnalysisMethod analysisMethod) {
                    MethodFlowsGraph graph = new MethodFlowsGraph();
                    graph.method = method;
                    graph.context = List.of();
                    try {
                        calls.putAll(new MethodTypeFlowBuilder(bb, analysisMethod, graph).apply(classNode.name, code, codeBcis, classes));
                        method.getTypeFlow().flows.add(graph);
                    } catch (AnalyzerException | LinkageError e) {
                        // A method whose code does not verify, or names what cannot be linked, has no graph.
                    }
                }
            }
        }
        calls.forEach((invoke, implementations) -> {
            for (AnalysisMethod callee : implementations) {
                MethodFlowsGraph graph = callee.getTypeFlow().getMethodFlowsGraph();
                if (graph != null && invoke.callees.add(graph)) {
                    for (int i = 0; i < Math.min(invoke.actualParameters.length, graph.parameters.length); i++) {
                        link(invoke.actualParameters[i], graph.parameters[i]);
                    }
                    Stream.of(graph.linearizedGraph).filter(FormalReturnTypeFlow.class::isInstance).forEach(formalReturn -> link(formalReturn, invoke.actualReturn));
                }
            }
        });
    }

    /**
     * Makes the flows of the method from its code: asm's analyzer tells, for each instruction,
     * which instructions made the values it takes (through locals, copies and casts, the value
     * itself), so each flow is linked to the flows of those instructions or parameters.
     */
    private Map<InvokeTypeFlow, List<AnalysisMethod>> apply(String owner, MethodNode code, List<Integer> bcis, Collection<AnalysisType> classes) throws AnalyzerException {
        Map<InvokeTypeFlow, List<AnalysisMethod>> calls = new LinkedHashMap<>();
        List<AnalysisType> parameterTypes = method.toParameterList();
        flowsGraph.parameters = new FormalParamTypeFlow[parameterTypes.size()];
        List<AbstractInsnNode> marks = new ArrayList<>();
        for (int i = 0; i < parameterTypes.size(); i++) {
            flowsGraph.parameters[i] = add(new FormalParamTypeFlow(), new BytecodePosition(null, method, 0), parameterTypes.get(i));
            flowsGraph.parameters[i].position = i;
            marks.add(new InsnNode(Opcodes.NOP));
            flowOf.put(marks.getLast(), flowsGraph.parameters[i]);
        }
        FormalReturnTypeFlow formalReturn = Type.getReturnType(code.desc) == Type.VOID_TYPE ? null : add(new FormalReturnTypeFlow(), new BytecodePosition(null, method, 0), method.getSignature().getReturnType());
        Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter(Opcodes.ASM9) {
            private int parameter;

            @Override
            public SourceValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
                return new SourceValue(type.getSize(), marks.get(parameter++));
            }

            @Override
            public SourceValue copyOperation(AbstractInsnNode insn, SourceValue value) {
                return value;
            }

            @Override
            public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) {
                return insn.getOpcode() == Opcodes.CHECKCAST ? value : super.unaryOperation(insn, value);
            }
        }).analyze(owner, code);
        if (method.isSynchronized() && !method.isStatic()) {
            link(flowsGraph.parameters[0], bb.getAllSynchronizedTypeFlow());
        }

        byte[] bytecode = method.getWrapped().getCode();
        Iterator<Integer> nextBci = bcis.iterator();
        for (AbstractInsnNode insn : code.instructions) {
            int opcode = insn.getOpcode();
            int bci = opcode < 0 ? -1 : nextBci.next();
            // Only field gets and puts, NEW and invokes other than invokedynamic make a flow in
            // this stub, and unreachable instructions (those with no frame) make none. Array loads
            // and stores therefore get no flow here, while the image builder's builder makes
            // indexed load and store flows for them.
            if (frames[code.instructions.indexOf(insn)] == null || opcode < Opcodes.GETSTATIC || opcode > Opcodes.NEW || opcode == Opcodes.INVOKEDYNAMIC) {
                continue;
            }
            Object member = resolve(bytecode, bci, opcode);
            BytecodePosition position = new BytecodePosition(null, method, bci);
            if (member instanceof AnalysisMethod target) {
                InvokeTypeFlow invoke = add(new InvokeTypeFlow(), position, null);
                invoke.targetMethod = target;
                String descriptor = ((MethodInsnNode) insn).desc;
                invoke.actualParameters = new TypeFlow<?>[Type.getArgumentTypes(descriptor).length + (opcode == Opcodes.INVOKESTATIC ? 0 : 1)];
                for (int i = 0; i < invoke.actualParameters.length; i++) {
                    invoke.actualParameters[i] = add(new ActualParameterTypeFlow(), position, null);
                }
                if (Type.getReturnType(descriptor) != Type.VOID_TYPE) {
                    invoke.actualReturn = add(new ActualReturnTypeFlow(), position, target.getSignature().getReturnType());
                }
                flowOf.put(insn, invoke);
                AnalysisType caller = method.getDeclaringClass();
                // A virtual or interface call is bound here once, to the concrete implementations
                // that resolve from the target among the given classes. The image builder's
                // analysis instead links such a call to the implementations of the receiver types
                // as those types reach its receiver flow.
                calls.put(invoke, opcode == Opcodes.INVOKESTATIC || opcode == Opcodes.INVOKESPECIAL ? List.of(target)
                                : classes.stream().filter(c -> !c.isAbstract() && target.getDeclaringClass().isAssignableFrom(c)).map(c -> c.resolveConcreteMethod(target, caller)).filter(Objects::nonNull).distinct().toList());
            } else if (member instanceof AnalysisField field) {
                boolean load = opcode == Opcodes.GETSTATIC || opcode == Opcodes.GETFIELD;
                boolean instance = opcode == Opcodes.GETFIELD || opcode == Opcodes.PUTFIELD;
                TypeFlow<?> access = add(load ? (instance ? new LoadFieldTypeFlow.LoadInstanceFieldTypeFlow() : new LoadFieldTypeFlow.LoadStaticFieldTypeFlow())
                                : (instance ? new StoreFieldTypeFlow.StoreInstanceFieldTypeFlow() : new StoreFieldTypeFlow.StoreStaticFieldTypeFlow()), position, field.getType());
                if (access instanceof LoadFieldTypeFlow loadFlow) {
                    loadFlow.field = field;
                } else {
                    ((StoreFieldTypeFlow) access).field = field;
                }
                flowOf.put(insn, access);
            } else if (member instanceof AnalysisType type) {
                flowOf.put(insn, add(new NewInstanceTypeFlow(position, type, true), position, type));
                link(flowOf.get(insn), bb.getAllInstantiatedTypeFlow());
            }
        }

        // The values each instruction takes: a call's arguments, an accessed field's object and stored value, a returned or locked value.
        for (AbstractInsnNode insn : code.instructions) {
            Frame<SourceValue> frame = frames[code.instructions.indexOf(insn)];
            TypeFlow<?> flow = flowOf.get(insn);
            if (flow instanceof InvokeTypeFlow invoke) {
                for (int i = 0; i < invoke.actualParameters.length; i++) {
                    linkValue(frame, invoke.actualParameters.length - 1 - i, invoke.actualParameters[i]);
                }
            } else if (flow instanceof LoadFieldTypeFlow || flow instanceof StoreFieldTypeFlow) {
                AnalysisField field = flow instanceof LoadFieldTypeFlow load ? load.field : ((StoreFieldTypeFlow) flow).field;
                FieldTypeFlow fieldFlow = field.isStatic() ? field.getStaticFieldFlow() : field.getInstanceFieldFlow();
                if (flow instanceof LoadFieldTypeFlow) {
                    link(fieldFlow, flow);
                } else {
                    linkValue(frame, 0, flow);
                    link(flow, fieldFlow);
                }
                if (!field.isStatic()) {
                    // The object whose field is accessed: the flows that make it observe the access.
                    List<TypeFlow<?>> objects = values(frame, flow instanceof LoadFieldTypeFlow ? 0 : 1);
                    objects.forEach(object -> object.observers.add(flow));
                    flow.receiver = objects.isEmpty() ? unknown() : objects.getFirst();
                }
            } else if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.ARETURN && frame != null) {
                linkValue(frame, 0, formalReturn);
            } else if (insn.getOpcode() == Opcodes.MONITORENTER && frame != null) {
                linkValue(frame, 0, bb.getAllSynchronizedTypeFlow());
            }
        }
        flowsGraph.linearizedGraph = flows.toArray(new TypeFlow<?>[0]);
        return calls;
    }

    /** The type, field or method that the instruction at {@code bci} names, as the method's constant pool resolves it; null when it cannot. */
    private Object resolve(byte[] bytecode, int bci, int opcode) {
        ResolvedJavaMethod wrapped = method.getWrapped();
        ConstantPool pool = wrapped.getConstantPool();
        int cpi = (bytecode[bci + 1] & 0xff) << 8 | bytecode[bci + 2] & 0xff;
        try {
            pool.loadReferencedType(cpi, opcode, false);
            return switch (opcode == Opcodes.NEW ? pool.lookupType(cpi, opcode) : opcode <= Opcodes.PUTFIELD ? pool.lookupField(cpi, wrapped, opcode) : pool.lookupMethod(cpi, opcode, wrapped)) {
                case ResolvedJavaType type -> bb.getUniverse().lookup(type);
                case ResolvedJavaField field -> bb.getUniverse().lookup(field);
                case ResolvedJavaMethod target -> bb.getUniverse().lookup(target);
                default -> null;
            };
        } catch (LinkageError e) {
            return null;
        }
    }

    /** The flows that make the value {@code depth} entries below the top of the frame's stack. */
    private List<TypeFlow<?>> values(Frame<SourceValue> frame, int depth) {
        return frame.getStack(frame.getStackSize() - 1 - depth).insns.stream().map(
                        insn -> flowOf.get(insn) instanceof InvokeTypeFlow invoke ? invoke.actualReturn : flowOf.get(insn)).filter(Objects::nonNull).distinct().toList();
    }

    private void linkValue(Frame<SourceValue> frame, int depth, TypeFlow<?> use) {
        values(frame, depth).forEach(value -> link(value, use));
    }

    private static void link(TypeFlow<?> flow, TypeFlow<?> use) {
        if (flow != null && use != null) {
            flow.uses.add(use);
            use.inputs.add(flow);
        }
    }

    /** The flow of the values that the method takes from where no flow is made (an array, a caught exception, a constant). */
    private UnknownTypeFlow unknown() {
        if (unknown == null) {
            unknown = add(new UnknownTypeFlow(), null, null);
        }
        return unknown;
    }

    /** Adds a flow to the method's graph, in the order of the code. */
    @SuppressWarnings("unchecked")
    private <F extends TypeFlow<?>> F add(F flow, Object source, AnalysisType declaredType) {
        ((TypeFlow<Object>) flow).source = source;
        flow.declaredType = declaredType;
        flow.graphRef = flowsGraph;
        flow.slot = flows.size();
        flows.add(flow);
        return flow;
    }

    /** Handles the node as an invocation of the method it stands for; only the analysis can. */
    protected void processMacroInvokable(TypeFlowsOfNodes state, ValueNode macroNode, boolean installResult) {
    }

    public static class TypeFlowsOfNodes {
        private final java.util.Map<ValueNode, TypeFlowBuilder<?>> flows = new java.util.IdentityHashMap<>();
        /**
         * Nothing in this stub assigns the predicate, so getPredicate always gives null. The image
         * builder's state carries a predicate as it walks the nodes of a graph.
         */
        private Object predicate;

        public TypeFlowBuilder<?> lookup(ValueNode arg0) {
            return flows.get(arg0);
        }

        public Object getPredicate() {
            return predicate;
        }

        public void add(CopyOfNode arg0, TypeFlowBuilder arg1) {
            flows.put(arg0, arg1);
        }
    }
}
