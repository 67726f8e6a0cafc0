/*
 * Builds DWARF debug-information, line-number and call-frame sections for a set of compiled
 * methods, using their compilation results and JVMCI metadata. writeSections creates the sections
 * through addSections, calls onLayoutComplete on each in list order, and then registers the
 * elements of every section with the relocation source. For the info section, ScopeTreeBuilder
 * turns a compilation's infopoints into a tree: MethodScope nodes stand for inlined calls and
 * plain ScopeNode nodes for local-variable bci ranges. EntryBuilder then walks that tree to emit
 * method, inlined-method, parameter and local-variable entries with pc-ranged locations. The line
 * section turns sorted, de-overlapped infopoints into rows, and the frame section turns prologue
 * and epilogue code marks into frame programs; file indexes come from one cache in the line
 * section.
 */
package com.oracle.dwarf.graal;

import com.oracle.dwarf.DwarfConfig;
import com.oracle.dwarf.data.AttributeEncoding;
import com.oracle.dwarf.data.LocationExpression;
import com.oracle.dwarf.entries.ConcreteMethodEntry;
import com.oracle.dwarf.entries.DebugDataEntry;
import com.oracle.dwarf.entries.DebugInfoEntry;
import com.oracle.dwarf.entries.DebugScopeEntry;
import com.oracle.dwarf.entries.FormalParameterEntry;
import com.oracle.dwarf.entries.LocalVariableEntry;
import com.oracle.dwarf.entries.MethodDeclarationEntry;
import com.oracle.dwarf.entries.MethodEntry;
import com.oracle.dwarf.entries.PlaceholderEntry;
import com.oracle.dwarf.entries.TypeEntry;
import com.oracle.dwarf.frame.FrameCie;
import com.oracle.dwarf.frame.FrameDescriptionEntry;
import com.oracle.dwarf.frame.FrameProgramBuilder;
import com.oracle.dwarf.sections.DebugSectionBase;
import com.oracle.dwarf.sections.DwarfSection;
import com.oracle.dwarf.sections.FrameSection;
import com.oracle.dwarf.sections.LineSectionBase;
import com.oracle.dwarf.sections.RelocationSource;
import com.oracle.objectfile.LayoutDecision;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;

import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jdk.vm.ci.code.BytecodeFrame;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.StackSlot;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.code.site.InfopointReason;
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.InvokeTarget;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.JavaValue;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.Local;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Value;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.debug.DebugContext;

/**
 * Abstract provider base. Subclasses supply the info and frame sections, method start indexes and
 * code-mark sets. lookupType, getFileIndex and getConfig are answered here from the meta-access
 * provider, the line section and the DWARF configuration.
 */
public abstract class DebugInfoBuilder implements DebugInfoProvider {
    protected final DebugContext debugContext;
    protected final MetaAccessProvider metaAccess;
    protected final ObjectFile objectFile;
    protected final RelocationSource sections;

    /**
     * Set only by addSections. getFileIndex dereferences it, so file-index lookups work only after
     * writeSections has created the sections.
     */
    private LineInfoSection lineSection;
    private final Path sourceRoot;
    private final List<Path> sourceSearchPaths;
    private final DwarfConfig dwarfConfig;

    public DebugInfoBuilder(DebugContext debugContext, ObjectFile objectFile, RelocationSource sections, MetaAccessProvider metaAccess, Path sourceRoot, List<Path> sourceSearchPaths, DwarfConfig dwarfConfig) {
        this.debugContext = debugContext;
        this.metaAccess = metaAccess;
        this.objectFile = objectFile;
        this.sections = sections;
        this.sourceRoot = sourceRoot;
        this.sourceSearchPaths = sourceSearchPaths;
        this.dwarfConfig = dwarfConfig;
    }

    /**
     * Runs in a fixed order: all sections are created first, then each gets onLayoutComplete, and
     * elements are registered only after every onLayoutComplete has returned. The guarantee throws
     * a JVMCIError when no object file was given.
     */
    public void writeSections() {
        JVMCIError.guarantee(objectFile != null, getClass().getName() + " has no object file set");

        // This local list shadows the sections field; the field, a RelocationSource, is reached as
        // this.sections below.
        List<DwarfSection> sections = new ArrayList<>();
        addSections(sections);

        for (var s : sections) {
            s.onLayoutComplete();
        }

        // Flattens the elements of all sections in list order and passes each to the relocation
        // source's register method.
        sections.stream().flatMap(x -> x.getElements().stream()).forEach(this.sections::register);
    }

    /**
     * Subclasses build the info section around the given line section, so the line section has to
     * exist before this is called.
     */
    protected abstract DebugInfoSectionBase createInfoSection(LineSectionBase lineSection);

    /**
     * The list order is info, line, frame, and writeSections calls onLayoutComplete in that order.
     * The line section is stored in the field before the info section is built because
     * getFileIndex reads it.
     */
    protected void addSections(List<DwarfSection> sections) {
        // The line section receives this builder as its provider, plus a PathResolver over the
        // configured search paths, which fileIndexOf uses to locate source files relative to
        // sourceRoot.
        lineSection = new LineInfoSection(debugContext, objectFile, this.sections, this, sourceRoot, new PathResolver(debugContext, sourceSearchPaths, true));
        sections.add(createInfoSection(lineSection));

        sections.add(lineSection);
        sections.add(createFrameSection());
    }

    /**
     * Returns a FrameSectionBase, whose constructor builds the CIE shared by all frame entries.
     */
    protected abstract FrameSectionBase createFrameSection();

    /**
     * The returned index serves as the start address of a method's code throughout. It is the base
     * added to infopoint pc offsets in EntryBuilder, the FDE initial location when no fixed
     * address is set, and the start address of the method's line sequence.
     */
    @Override
    abstract public int getMethodIndex(ResolvedJavaMethod method);

    /**
     * Factory that all three sections use to create a CodeMarkSet per compilation; prologue and
     * epilogue marks are read from it.
     */
    @Override
    abstract public CodeMarkSet.CodeMarkSetFactory getCodeMarkSets();



    /**
     * Info section base: buildEntries produces one method entry per compiled method, and
     * subclasses decide how Java types become type entries.
     */
    public abstract static class DebugInfoSectionBase extends DebugSectionBase {

        private final DebugInfoProvider provider;
        protected final DebugContext debugContext;

        protected DebugInfoSectionBase(DebugContext debugContext, ObjectFile owner, RelocationSource sections, LineSectionBase lineSection, DebugInfoProvider provider) {
            super(owner, sections, lineSection);
            this.provider = provider;
            this.debugContext = debugContext;
        }

        /**
         * When the provider's base configuration has no base, isNonCompressed reports false for
         * every value.
         */
        protected boolean usesBase() {
            return provider.getBaseConfig().hasBase();
        }

        @Override
        protected void buildEntries() {
            // Methods declared in array classes come back null and are skipped. declarationFor
            // appends inlined-method declarations during the tree walk, so they land in the entry
            // list before the method entry of the compilation that uses them.
            provider.forEachCompiledMethod((method, compilation) -> {
                MethodEntry compiledEntry = buildMethodEntry(method, compilation, provider.getConfig());
                if (compiledEntry != null) {
                    getInfoSection().getEntries().add(compiledEntry);
                }
            });
        }

        /**
         * hasCompressedOops is the value isNonCompressed computed for the value's location, which
         * lets subclasses pick a different type entry for each case.
         */
        protected abstract TypeEntry typeEntry(JavaType type, boolean hasCompressedOops);

        protected final DebugInfoProvider getProvider() {
            return provider;
        }

        /**
         * Maps a Java kind to a DWARF base-type encoding. The four integral kinds are signed, char
         * is UTF and references are unsigned. Void, and any kind not listed, throws.
         */
        static protected AttributeEncoding encodingOf(JavaKind kind) {
            switch (kind) {
                case Void:
                    throw new IllegalStateException("should not be called for void");
                case Boolean:
                    return AttributeEncoding.DW_ATE_boolean;
                case Int:
                case Long:
                case Byte:
                case Short:
                    return AttributeEncoding.DW_ATE_signed;
                case Char:
                    return AttributeEncoding.DW_ATE_UTF;
                case Object:
                    return AttributeEncoding.DW_ATE_unsigned;
                case Float:
                case Double:
                    return AttributeEncoding.DW_ATE_float;
                default:
                    throw new UnsupportedOperationException("type " + kind + "NYI");
            }
        }

        /**
         * Per-compilation visitor state. buildMethodEntry makes a fresh EntryBuilder for each
         * compiled method, so the declaration cache, baseOffset and the root method entry never
         * carry over between compilations.
         */
        private final class EntryBuilder implements ScopeVisitor {
            /**
             * Cache of declaration entries keyed by inlined method, so a method inlined at several
             * call sites in one compilation gets a single declaration.
             */
            private final Map<ResolvedJavaMethod, MethodDeclarationEntry> methodEntries = new HashMap<>();
            private final CompilationResult result;
            private final CodeMarkSet marks;
            /**
             * Method index of the root method. It is set when the root scope is visited and added
             * to every node-relative pc.
             */
            private int baseOffset;
            private MethodEntry methodEntry;
            /**
             * Parent scope entry for the node being visited; visit sets it before each child is
             * visited.
             */
            private DebugScopeEntry lastScope;
            /**
             * Maps JVMCI register numbers to DWARF register numbers in registerLocation.
             */
            private final DwarfConfig registers;

            private EntryBuilder(CompilationResult result, DwarfConfig registers) {
                this.result = result;
                // The marks are created once per compilation result; markOffset and stackLocation
                // read prologue marks from them.
                this.marks = provider.getCodeMarkSets().create(result);
                this.registers = registers;
            }

            /**
             * Pre-order visit: a node's entry is created and linked to its parent before the
             * node's children are visited. The root MethodScope becomes the MethodEntry and fixes
             * baseOffset. A nested MethodScope becomes an inlined ConcreteMethodEntry, and a plain
             * ScopeNode becomes a placeholder scope.
             */
            @Override
            public void visit(ScopeNode n) {
                DebugInfoEntry entry;
                if (n instanceof MethodScope) {
                    MethodScope ns = (MethodScope)n;
                    if (ns.parent == null) {
                        baseOffset = provider.getMethodIndex(ns.method);
                        entry = methodEntry = methodEntryFor(ns);
                    } else {
                        entry = scopeEntryFor(ns);
                    }
                } else {
                    entry = placeholder();
                }
                // Node pcs are relative to the method start. With a method index of 0x1000 and a
                // node covering 0x10 to 0x2f, the entry covers 0x1010 to 0x102f. The root is
                // visited first, so baseOffset is set before any other node uses it.
                entry.setLowPc(baseOffset + n.lowPc);
                entry.setHighPc(baseOffset + n.highPc);

                DebugScopeEntry scope = entry.asScopeEntry();
                addVariables(scope, n);
                // The root gets no parent scope because lastScope is still null on the first call.
                if (lastScope != null) {
                    lastScope.addChild(scope);
                }

                // lastScope is reset to this scope before each child. Visiting the previous child
                // recursively left it pointing at a scope inside that child's subtree, and without
                // the reset later siblings would be attached to the wrong parent.
                for (var child : n.children) {
                    lastScope = scope;
                    child.accept(this);
                }
            }

            /**
             * Returns the pc offset of the mark of the given kind. The assertion expects findMark,
             * starting at that offset, to find no other mark of the same kind.
             */
            private int markOffset(CodeMarkSet.MarkKind markKind) {
                int offset = marks.getMark(markKind).pcOffset;
                assert marks.findMark(markKind, offset) == null : "Mark is not unique";
                return offset;
            }

            /**
             * The return type is resolved against the declaring class. Its calling-convention
             * return location decides the compressed flag for the return type entry. The name is
             * the fully qualified holder plus the method name.
             */
            private MethodEntry methodEntryFor(MethodScope scope) {
                ResolvedJavaMethod method = scope.method;
                var type = method.getDeclaringClass();
                JavaType retType = method.getSignature().getReturnType(type);
                var retLoc = provider.getCallingConvention(method, retType, method.toParameterTypes()).getReturn();
                boolean hasCompressedOops = isNonCompressed(retLoc);
                MethodEntry entry = new MethodEntry(DebugInfoSectionBase.this, typeEntry(retType, hasCompressedOops));
                entry.setName(methodName(method));
                entry.setSynthetic(method.isSynthetic());
                entry.setLambda(isLambda(method));
                return entry;
            }

            /**
             * Builds the entry for an inlined call. The call line comes from the caller's
             * source-method line table at callerBci, and the file index comes from the provider.
             * When the table is missing or the file index is negative, both the file index and the
             * line stay 0.
             */
            private ConcreteMethodEntry scopeEntryFor(MethodScope scope) {
                int fileIndex = 0;
                int line = 0;
                ResolvedJavaMethod parentMethod = scope.getParentMethod().method;
                var sourceMethod = provider.getSourceMethod(parentMethod);
                var table = sourceMethod.getLineNumberTable();
                if (table != null) {
                    int fileIndexOf = provider.getFileIndex(sourceMethod);
                    if (fileIndexOf >= 0) {
                        fileIndex = fileIndexOf;
                        line = table.getLineNumber(scope.callerBci);
                    }
                }

                var method = scope.method;
                // All inlined copies of a method in this compilation point to the same
                // declaration, which declarationFor supplies.
                var decl = declarationFor(method);

                ConcreteMethodEntry entry = new ConcreteMethodEntry(DebugInfoSectionBase.this);
                entry.setDeclaration(decl);
                entry.setFileIndex(fileIndex);
                entry.setLine(line);
                entry.setSynthetic(method.isSynthetic());
                entry.setLambda(isLambda(method));
                return entry;
            }

            /**
             * Creates the declaration on first use and appends it straight to the info section's
             * entry list. Later calls for the same method in this compilation return the cached
             * entry.
             */
            private MethodDeclarationEntry declarationFor(ResolvedJavaMethod method) {
                var entry = methodEntries.get(method);
                if (entry == null) {
                    var classType = method.getDeclaringClass();
                    JavaType retType = method.getSignature().getReturnType(classType);
                    var retLoc = provider.getCallingConvention(method, retType, method.toParameterTypes()).getReturn();
                    boolean hasCompressedOops = isNonCompressed(retLoc);

                    entry = new MethodDeclarationEntry(DebugInfoSectionBase.this, typeEntry(retType, hasCompressedOops))
                                    .setName(methodName(method));
                    getInfoSection().getEntries().add(entry);
                    methodEntries.put(method, entry);
                }
                return entry;
            }

            private PlaceholderEntry placeholder() {
                return new PlaceholderEntry(DebugInfoSectionBase.this);
            }

            /**
             * A Java null becomes the value 0. Integral kinds are stored with asLong. A float uses
             * its raw IEEE bits widened with sign extension: 1.0f gives 0x3F800000 and -1.0f gives
             * 0xFFFFFFFFBF800000. A double uses its raw 64 bits. Any other constant yields null,
             * which leaves the variable without a location for that range.
             */
            private LocationExpression constantValue(JavaConstant constant) {
                if (constant.isNull()) {
                    // NOTE: a java null
                    return LocationExpression.builder().setValue(0).build();
                } else {
                    if (constant.getJavaKind().isPrimitive()) {
                        Long value = null;
                        if (constant.getJavaKind().isNumericInteger()) {
                            value = constant.asLong();
                        } else if (constant.getJavaKind() == JavaKind.Float) {
                            value = (long)Float.floatToRawIntBits(constant.asFloat());
                        } else if (constant.getJavaKind() == JavaKind.Double) {
                            value = Double.doubleToRawLongBits(constant.asDouble());
                        }
                        if (value != null) {
                            return LocationExpression.builder().setValue(value).build();
                        }
                    }
                }
                return null;
            }

            /**
             * Only register, stack-slot and constant values yield a location. Any other JavaValue
             * gives null, and addVariables then records no range for it.
             */
            private LocationExpression locationOf(JavaValue value, int pcOffset) {
                LocationExpression location = null;
                if (value instanceof RegisterValue) {
                    location = registerLocation((RegisterValue)value);
                } else if (value instanceof StackSlot) {
                    location = stackLocation((StackSlot)value, pcOffset);
                } else if (value instanceof JavaConstant) {
                    location = constantValue((JavaConstant)value);
                }
                return location;
            }

            /**
             * Converts the JVMCI register number into the configuration's DWARF numbering.
             */
            private LocationExpression registerLocation(RegisterValue value) {
                return LocationExpression.builder().setRegister(registers.getDwarfRegisterNumber(value.getRegister().number));
            }

            /**
             * Picks the frame size used to turn the stack slot into an offset. Before the
             * PROLOGUE_DECD_RSP mark the frame is taken to be 8 bytes; from that mark on the
             * compilation's total frame size is used. addInfopoints splits the prologue range at
             * the same mark, so each range gets the matching offset.
             */
            private LocationExpression stackLocation(StackSlot value, int pcOffset) {
                LocationExpression location;
                if (pcOffset < markOffset(CodeMarkSet.MarkKind.PROLOGUE_DECD_RSP)) {
                    // frame may not have been constructed yet
                    location = LocationExpression.builder().setStackOffset(value.getOffset(8));
                } else {
                    location = LocationExpression.builder().setStackOffset(value.getOffset(result.getTotalFrameSize()));
                }
                return location;
            }

            /**
             * Returns false whenever no base is configured. For a single register or stack slot it
             * returns the negation of the compressed-reference flag for reference 0 of its LIR
             * kind. For ILLEGAL, or for any value that is not an AllocatableValue, it returns
             * true. Callers pass the result on as hasCompressedOops.
             */
            private boolean isNonCompressed(JavaValue loc) {
                if (!usesBase()) {
                    return false;
                }
                if (loc instanceof AllocatableValue && !loc.equals(Value.ILLEGAL)) {
                    // the value is represented by a single register or stack slot
                    var kind = (LIRKind)((AllocatableValue)loc).getValueKind(LIRKind.class);
                    // Only values holding at most one reference are handled, since only reference
                    // 0 is examined.
                    assert kind.getReferenceCount() <= 1 : "No debuginfo support for vectors";
                    return !kind.isCompressedReference(0);
                }
                return true;  // not compressed
            }

            /**
             * Collects location data for every slot visible in this scope and turns each slot into
             * parameter or local-variable entries with pc-ranged locations. Nodes whose method
             * scope is the root, including plain ScopeNode children of the root, start with the
             * prologue ranges from addInfopoints. An inlined method scope copies paramCount from
             * its parent method, which visit has already processed because parents are visited
             * before children.
             */
            private void addVariables(DebugScopeEntry scopeEntry, ScopeNode scope) {
                // Prepare InfopointData
                MethodScope methodScope = scope.getMethodScope();
                ResolvedJavaMethod method = methodScope.method;
                List<LocatableData> ipData = new ArrayList<>();
                if (methodScope.parent == null) {
                    methodScope.paramCount = addInfopoints(method, ipData);
                } else {
                    methodScope.paramCount = methodScope.getParentMethod().paramCount;
                }
                // Each frame recorded on this node becomes one LocatableData. paramCount is passed
                // as numParams, so every frame splits slot indexes into parameters and locals the
                // same way. fromFrame asserts the count is non-negative, which holds because
                // paramCount was set just above.
                ipData.addAll(scope.frames.stream().sequential().map(f -> LocatableData.fromFrame(methodScope.paramCount, f)).collect(Collectors.toList()));

                try (DebugContext.Scope s = debugContext.scope("CreateLocatables")) {
                    // At log level 3 this dumps every non-illegal value of every LocatableData
                    // together with its absolute pc.
                    if (debugContext.isLogEnabled(3)) {
                        debugContext.log("Infopoint data used for creating LocatableDIEs for %s {", scope);
                        StringBuilder msg = new StringBuilder();
                        for (var data : ipData) {
                            msg.append(String.format("  0x%x %s@%d:", baseOffset + data.pcOffset, data.method.getName(), data.bci));
                            for (int idx = 0; idx < data.values.length; idx++) {
                                JavaValue loc = data.values[idx];
                                if (!loc.equals(Value.ILLEGAL)) {
                                    msg.append(String.format(" %d:%s", idx, loc));
                                }
                            }
                            msg.append("\n");
                        }
                        msg.append("}\n");
                        debugContext.log("%s", msg);
                    }

                    // Keyed by slot index; the TreeMap makes entries come out in ascending slot
                    // order when they are added to the scope below.
                    Map<Integer, LocalInfo> localMap = new TreeMap<>();

                    StringBuilder debugText = debugContext.isLogEnabled() ? new StringBuilder() : null;

                    for (var data : ipData) {
                        if (debugText != null) {
                            debugText.append(String.format("Using ipData 0x" + Integer.toHexString(this.baseOffset + data.pcOffset) + ":"));
                        }
                        // Slots holding ILLEGAL are skipped, including the padding slot that
                        // addInfopoints inserts after each long or double parameter.
                        for (int idx = 0; idx < data.kinds.length; idx++) {
                            JavaValue loc = data.values[idx];
                            if (loc.equals(Value.ILLEGAL)) {
                                continue;
                            }
                            int i = idx;
                            // All LocatableData of this scope share one LocalInfo per slot, so a
                            // variable's location ranges from many infopoints accumulate on the
                            // same entry.
                            LocalInfo info = localMap.computeIfAbsent(idx, ix -> new LocalInfo());
                            // The name and type are resolved only on the first infopoint that
                            // shows this slot.
                            if (info.name == null) {
                                ScopeNode curScope = scope;
                                // lookup the local name and type
                                while (true) {
                                    // Looks for a local with this slot in the current node, then
                                    // in its ancestors. The search stops at the enclosing method
                                    // scope, so locals of an outer method never name a slot of an
                                    // inlined one. Matching is by slot number alone, not by bci
                                    // range.
                                    Optional<Local> localOpt = curScope.locals.stream().filter(l -> l.getSlot() == i).findFirst();
                                    if (localOpt.isPresent()) {
                                        Local local = localOpt.get();
                                        info.name = local.getName();
                                        info.type = local.getType();
                                    } else if (curScope == methodScope || curScope.parent == null) {
                                        break;
                                    } else {
                                        curScope = curScope.parent;
                                        continue;
                                    }
                                    break;
                                }
                                // we may see only a subset of the local variables and params in the scope
                                // for which we have loclist entries, at this point.
                                // So, report missing entities as synthetic Values.

                                if (info.name == null) {
                                    // use synth name and type for the local
                                    JavaKind kind = data.kinds[idx];
                                    // The synthetic name is the kind's type char followed by
                                    // slotName. For an int in slot 3 with numParams 2 and
                                    // numLocals 4 it is "ILocal1".
                                    info.name = kind.getTypeChar() + data.slotName(idx);
                                    // References get the type of java.lang.Object; primitive kinds
                                    // get the type of their primitive class.
                                    ResolvedJavaType t = provider.lookupType(kind == JavaKind.Object ? Object.class : kind.toJavaClass());
                                    if (info.type == null) {
                                        info.type = t;
                                    }
                                }
                            }
                            // Each slot can have two entries, each built with its matching type
                            // entry. Values for which isNonCompressed returns true go to regEntry,
                            // and the rest go to stackEntry.
                            var hasCompressedOops = isNonCompressed(loc);
                            var entry = hasCompressedOops ? info.regEntry : info.stackEntry;
                            if (entry == null) {
                                TypeEntry typeEntry = typeEntry(info.type, hasCompressedOops);
                                String name = info.name;

                                // Slots below numParams become formal parameters. For the prologue
                                // data numParams equals the value count, so every slot there is a
                                // parameter.
                                if (idx < data.numParams) {
                                    entry = new FormalParameterEntry(DebugInfoSectionBase.this).setName(name).setType(typeEntry);
                                } else {
                                    entry = new LocalVariableEntry(DebugInfoSectionBase.this).setName(name).setType(typeEntry);
                                }
                                if (hasCompressedOops) {
                                    info.regEntry = entry;
                                } else {
                                    info.stackEntry = entry;
                                }
                            }

                            // Ranges are absolute: with baseOffset 0x400, pcOffset 0x20 and size
                            // 5, the location applies from 0x420 to 0x425.
                            int pcOffset = data.pcOffset;
                            LocationExpression location = locationOf(loc, pcOffset);
                            if (location != null) {
                                int start = baseOffset + pcOffset;
                                entry.setLocation(start, start + data.size, location);
                            }
                            if (debugText != null) {
                                debugText.append(String.format(" %d:\"%s\"%s%s", idx, entry.getName(), (location != null) ? "@" : "!", loc));
                            }
                        }
                        if (debugText != null) {
                            debugText.append("\n");
                        }
                    }

                    // Only non-null entries whose isValid returns true are attached to the scope.
                    // For each slot, regEntry is offered before stackEntry.
                    Consumer<DebugDataEntry> addScopeEntry = entry -> {
                        if (entry != null && entry.isValid()) {
                            scopeEntry.addEntry(entry);
                        }
                    };
                    for (var info : localMap.values()) {
                        addScopeEntry.accept(info.regEntry);
                        addScopeEntry.accept(info.stackEntry);
                    }

                    if (debugText != null) {
                        debugText.append("\n");
                    }
                    debugContext.log("%s", debugText);
                } catch (Throwable e) {
                    throw debugContext.handle(e);
                }
            }

            /**
             * Builds pseudo infopoint data for the prologue, where parameters still sit in their
             * calling-convention locations and no compiled frame describes them. Returns the
             * number of slots, padding included, which becomes the method's paramCount.
             */
            private int addInfopoints(ResolvedJavaMethod method, List<LocatableData> ipData) {
                /*
                 * Recompute the CallingConvention of the method to locate its parameters.
                 */
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                var methodClass = method.getDeclaringClass();
                var signature = method.getSignature();
                var returnType = signature.getReturnType(methodClass);
                CallingConvention callingConvention = provider.getCallingConvention(method, returnType, method.toParameterTypes());
                AllocatableValue[] argLocations = callingConvention.getArguments();

                /*
                 * Extract the register/stack slot values from the CallingConvention.
                 */
                JavaKind[] kinds = provider.getArgumentKinds(callingConvention);

                List<JavaValue> newValues = new ArrayList<>();
                List<JavaKind> newKinds = new ArrayList<>();
                // Each argument location takes one slot. A long or double parameter gets an extra
                // ILLEGAL slot after it, so indexes line up with bytecode local slots, where those
                // types take two. For a static method taking (int, long, Object), the values are
                // a0, a1, ILLEGAL, a2 and the result is 4.
                for (int i = 0; i < argLocations.length; i++) {
                    newValues.add(argLocations[i]);
                    newKinds.add(kinds[i]);

                    // For an instance method, argument 0 is the receiver; it has no signature
                    // entry and is never widened. Later arguments map to signature index i - 1.
                    int param = i - (isStatic ? 0 : 1);
                    if (isStatic || i != 0) {
                        // does this arg require two slots in the debuginfo output?
                        // yes if the java type is long or double
                        var type = signature.getParameterType(param, methodClass);
                        var typeKind = type.getJavaKind();
                        if (typeKind == JavaKind.Double || typeKind == JavaKind.Long) {
                            // insert a location for type2 in the slot right after
                            newValues.add(Value.ILLEGAL);
                            newKinds.add(JavaKind.Illegal);
                        }
                    }
                }
                JavaValue[] values = newValues.toArray(new JavaValue[newValues.size()]);
                JavaKind[] kinds2 = newKinds.toArray(new JavaKind[newKinds.size()]);

                // When any argument is on the stack, the prologue is split at PROLOGUE_DECD_RSP so
                // stackLocation uses the 8-byte frame before that mark and the full frame after
                // it. With that mark at 4 and PROLOGUE_END at 12, the ranges are pc 0 with size 3
                // and pc 4 with size 12 + 1 - 4 = 9.
                if (newValues.stream().anyMatch(loc -> loc instanceof StackSlot)) {
                    ipData.add(new LocatableData(0, markOffset(CodeMarkSet.MarkKind.PROLOGUE_DECD_RSP) - 1, method, values, kinds2, values.length, 0, 0, 0));
                    // add an infopoint range for the rest of the prologue.
                    ipData.add(new LocatableData(markOffset(CodeMarkSet.MarkKind.PROLOGUE_DECD_RSP), markOffset(CodeMarkSet.MarkKind.PROLOGUE_END) + 1 - markOffset(CodeMarkSet.MarkKind.PROLOGUE_DECD_RSP), method, values, kinds2, values.length, 0, 0, 0));
                } else {
                    // add an infopoint range for the prologue.
                    debugContext.log("Added Pseudo Infopoint for pcOffset 0x0");
                    // Without stack arguments, one range starting at pc 0 with size PROLOGUE_END +
                    // 1 covers the prologue: 13 bytes when the mark is at 12.
                    ipData.add(new LocatableData(0, markOffset(CodeMarkSet.MarkKind.PROLOGUE_END) + 1, method, values, kinds2, values.length, 0, 0, 0));
                }
                return values.length;
            }

            private MethodEntry getMethodEntry() {
                return methodEntry;
            }

        }

        /**
         * Per-slot accumulator for addVariables: name and type are resolved once, and each of the
         * two entry fields is created when first needed.
         */
        private static final class LocalInfo {
            String name;
            JavaType type;
            DebugDataEntry stackEntry;
            DebugDataEntry regEntry;
        }

        /**
         * Methods of array classes produce no entry. Otherwise the compilation's scope tree is
         * built and visited, and the root's MethodEntry is returned. Failures are passed to
         * debugContext.handle and rethrown.
         */
        private MethodEntry buildMethodEntry(ResolvedJavaMethod method, CompilationResult compilation, DwarfConfig register) {
            try (DebugContext.Scope s = debugContext.scope("DebugInfoSection", method)) {
                if (method.getDeclaringClass().isArray()) {
                    return null;
                }
                MethodScope scopeTree = new ScopeTreeBuilder().buildTree(debugContext, method, compilation);
                EntryBuilder builder = new EntryBuilder(compilation, register);
                scopeTree.accept(builder);
                return builder.getMethodEntry();
            } catch (Throwable e) {
                throw debugContext.handle(e);
            }
        }

    }


    /**
     * Resolves a class through the meta-access provider; addVariables uses it to type synthetic
     * locals.
     */
    @Override
    public ResolvedJavaType lookupType(Class<?> clazz) {
        return metaAccess.lookupJavaType(clazz);
    }

    /**
     * Delegates to the line section's cache, so the info and line sections share one file
     * numbering; -1 means no source file is known.
     */
    @Override
    public int getFileIndex(ResolvedJavaMethod method) {
        return lineSection.fileIndexOf(method);
    }

    /**
     * A call infopoint covers its instruction's size in bytes; every other infopoint counts as one
     * byte.
     */
    static final int infopointSize(Infopoint ip) {
        if (ip instanceof Call) {
            return ((Call)ip).size;
        }
        return 1;
    }

    static final int infopointStart(Infopoint ip) {
        return ip.pcOffset;
    }

    /**
     * Inclusive end: a call at 0x20 with size 5 ends at 0x24.
     */
    static final int infopointEnd(Infopoint ip) {
        int size = infopointSize(ip);
        assert size > 0 : "Infopoint size needs to be greater zero";
        return infopointStart(ip) + size - 1;
    }

    /**
     * Only compares a's end with b's start, so it relies on a starting no later than b, which the
     * sorted lists given to removeOverlaps provide. A call at 0x20 of size 5 overlaps an infopoint
     * at 0x24 but not one at 0x25.
     */
    static final boolean overlaps(Infopoint a, Infopoint b) {
        if (infopointEnd(a) >= infopointStart(b)) {
            return true;
        }
        return false;
    }

    /**
     * Expects a list sorted by start pc and compares only neighbours. Callers skip the null
     * entries left behind.
     */
    static final void removeOverlaps(List<Infopoint> ipoints) {
        for (int i = 1; i < ipoints.size(); i++) {
            Infopoint prev = ipoints.get(i - 1);
            Infopoint cur = ipoints.get(i);
            if (overlaps(prev, cur)) {
                // Of two overlapping neighbours, the one whose reason is BYTECODE_POSITION is
                // replaced by null, the earlier one first. When cur is nulled the index is also
                // advanced, so the next comparison starts after the removed entry and prev is
                // never null. If neither has that reason, an AssertionError is thrown.
                if (prev.reason == InfopointReason.BYTECODE_POSITION) {
                    // nuke prev
                    ipoints.set(i - 1, null);
                } else if (cur.reason == InfopointReason.BYTECODE_POSITION) {
                    // nuke cur
                    ipoints.set(i++, null);
                } else {
                    throw new AssertionError("Unhandled overlapping Infopoints");
                }
            }
        }
    }

    /**
     * Infopoints without debug info yield no frame, and buildTree drops them.
     */
    static final BytecodeFrame getBytecodeFrame(Infopoint ip) {
        if (ip.debugInfo == null) {
            return null;
        }
        return ip.debugInfo.frame();
    }

    /**
     * Lambda classes are recognised by "$$Lambda$" in the declaring class name. buildLines uses
     * this to look for line information elsewhere when a lambda has none.
     */
    private static boolean isLambda(ResolvedJavaMethod method) {
        if (method != null && method.getDeclaringClass().getName().contains("$$Lambda$")) {
            return true;
        }
        return false;
    }

    /**
     * visit is responsible for descending. visitChildren is a helper for visitors that recurse
     * through forEachChild, as ScopeMaker does; EntryBuilder loops over the children itself.
     */
    public interface ScopeVisitor {
        void visit(ScopeNode scope);

        default void visitChildren(ScopeNode scope) {
            scope.forEachChild(c -> c.accept(this));
        }
    }

    /**
     * Represents the location and extent of a scope at which local variables can be found.
     */
    public static class ScopeNode {

        /**
         * represents state captured at an infopoint: the infopoint, the associated frame and its
         * depth.
         */
        static class FrameContext2 {
            /**
             * The infopoint supplies the pc range, the frame supplies the bci and values, and
             * depth is the method-scope depth at which the frame was recorded.
             */
            public Infopoint infopoint;
            public BytecodeFrame frame;
            public int depth;

            FrameContext2(Infopoint infopoint, BytecodeFrame frame, int depth) {
                this.infopoint = infopoint;
                this.frame = frame;
                this.depth = depth;
            }

            @Override
            public String toString() {
                return String.format("0x%x: FrameContext %s@%d at depth %d from infopint %s", infopoint.pcOffset, frame.getMethod().getName(), frame.getBCI(), depth, infopoint);
            }

        }


        /**
         * children and locals start as the shared empty list. addChild and addLocal recognise it
         * by identity and replace it with a mutable list on first insert, so code that resets
         * either list must use Collections.emptyList() as well.
         */
        protected ScopeNode parent = null;
        protected List<ScopeNode> children = Collections.emptyList();
        protected List<Local> locals = Collections.emptyList();
        protected List<FrameContext2> frames = new ArrayList<>();

        protected int minBci; // smallest bci in the scope tree (not necessarily in leaves)
        protected int maxBci; // largest bci in the scope tree (not necessarily in leaves)
        protected int lowPc = Integer.MAX_VALUE; // lowest infopoint pcOffset in the tree
        protected int highPc; // highest infopoint pc in the tree

        /**
         * Starts with empty ranges: minBci above maxBci keeps containsBci false, and lowPc stays
         * above highPc until something extends them.
         */
        ScopeNode() {
            minBci = Integer.MAX_VALUE;
            maxBci = -1;
            highPc = -1;
        }

        /**
         * Also sets the child's parent pointer, which getMethodScope and getParentMethod rely on.
         */
        public void addChild(ScopeNode node) {
            if (children == Collections.EMPTY_LIST) {
                children = new ArrayList<>();
            }
            node.parent = this;
            children.add(node);
        }

        /**
         * Read-only view; code inside this class works on the children field directly.
         */
        public List<ScopeNode> getChildren() {
            return Collections.unmodifiableList(children);
        }

        public void forEachChild(Consumer<? super ScopeNode> consumer) {
            children.forEach(consumer);
        }

        /**
         * A local widens the node's bci range to its start and end bci, which insertLocal and
         * insertChild later compare against.
         */
        public void addLocal(Local local) {
            if (locals == Collections.EMPTY_LIST) {
                locals = new ArrayList<>();
            }
            minBci = Integer.min(minBci, local.getStartBCI());
            maxBci = Integer.max(maxBci, local.getEndBCI());
            locals.add(local);
        }

        /**
         * Widens both the pc range, by the infopoint's inclusive extent, and the bci range before
         * recording the frame.
         */
        public void addFrame(Infopoint ip, BytecodeFrame frame, int depth) {
            extendPc(ip);
            extendBci(frame.getBCI());
            frames.add(new FrameContext2(ip, frame, depth));
        }

        public void extendBci(int bci) {
            minBci = Integer.min(minBci, bci);
            maxBci = Integer.max(maxBci, bci);
        }

        public void extendPc(Infopoint ip) {
            lowPc = Integer.min(lowPc, infopointStart(ip));
            highPc = Integer.max(highPc, infopointEnd(ip));
        }

        public void accept(ScopeVisitor visitor) {
            visitor.visit(this);
        }

        public String dump() {
            StringBuilder ret = new StringBuilder();
            dumpTree(ret, 0);
            return ret.toString();
        }

        protected static void indent(StringBuilder ret, int depth) {
            for (int i = 0; i < depth; i++) {
                ret.append("    ");
            }
        }

        /**
         * Returns the nearest MethodScope strictly above this node, or null for the root.
         */
        public MethodScope getParentMethod() {
            return parent == null ? null : parent.getMethodScope();
        }

        /**
         * Walks up from this node to the nearest enclosing MethodScope. MethodScope overrides this
         * to return itself, hence the assertion. The tree root is a MethodScope, so for any
         * attached node the walk ends there at the latest.
         */
        public MethodScope getMethodScope() {
            assert !(this instanceof MethodScope);  // should be implemented in MethodScope
            ScopeNode n = this;
            while (n.parent != null) {
                n = n.parent;
                if (n instanceof MethodScope) {
                    return (MethodScope)n;
                }
            }
            assert false; // unreachable
            return null;
        }

        @Override
        public String toString() {
            // Prints the depth of the enclosing method scope, not a depth of its own.
            return String.format("[SC:%d low=%d, high=%d]", getMethodScope().depth, lowPc, highPc);
        }

        protected void dumpLocals(StringBuilder ret, int depth) {
            for (Local l : locals) {
                indent(ret, depth);
                ret.append(String.format("  >L:%d %d..%d %s%n", l.getSlot(), l.getStartBCI(), l.getEndBCI(), l.getName()));
            }
        }

        protected void dumpFrames(StringBuilder ret, int depth) {
            for (FrameContext2 f : frames) {
                indent(ret, depth);
                BytecodeFrame frame = f.frame;
                ret.append(String.format("  >I:0x%x %s@%d%n", f.infopoint.pcOffset, frame.getMethod().getName(), frame.getBCI()));
            }
        }

        /**
         * Each level is indented by four spaces; dump starts at depth 0.
         */
        protected void dumpTree(StringBuilder ret, int depth) {
            indent(ret, depth);
            ret.append(String.format("%s%n", toString()));
            dumpLocals(ret, depth);
            dumpFrames(ret, depth);
            children.forEach(c -> c.dumpTree(ret, depth + 1));
        }

        /**
         * Inclusive at both ends, and false for a node that was never extended.
         */
        public boolean containsBci(int bci) {
            return minBci <= bci && bci <= maxBci;
        }

        public int getLowPc() {
            return lowPc;
        }

        public int getHighPc() {
            return highPc;
        }
    }

    /**
     * Represents the location and extent of a method at which local variables can be found.
     */
    public static class MethodScope extends ScopeNode {

        public final ResolvedJavaMethod method;
        public final int callerBci;  // bci in the parent method at which this method is invoked
        /**
         * Number of MethodScope ancestors, 0 for the root; isDepthConsistent checks it when a
         * child is added.
         */
        public final int depth;
        /**
         * -1 until addVariables sets it, from addInfopoints for the root or from the parent method
         * otherwise.
         */
        public int paramCount;

        MethodScope(ResolvedJavaMethod method, int depth, int callerBci) {
            this.method = method;
            this.depth = depth;
            this.callerBci = callerBci;
            this.paramCount = -1;
        }

        /**
         * The child is linked first because the depth check walks its parent chain.
         */
        public void addChildMethod(MethodScope ms) {
            super.addChild(ms);
            assert ms.isDepthConsistent();
        }

        private boolean isDepthConsistent() {
            int depth = 0;
            ScopeNode n = this;
            while (n.parent != null) {
                n = n.parent;
                if (n instanceof MethodScope) {
                    depth++;
                }
            }
            return depth == this.depth;
        }

        @Override
        public MethodScope getMethodScope() {
            return this;
        }

        /**
         * Walks from this scope up through its enclosing method scopes, returning true when q is
         * this scope or one of them.
         */
        public boolean isAncestorOf(MethodScope q) {
            for (MethodScope p = this; p != null; p = p.getParentMethod()) {
                if (q == p) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("[SP:%d %s@%d low=%d, high=%d]", depth, method.format("%h.%n(%p)%r"), callerBci, lowPc, highPc);
        }

        @Override
        protected void dumpTree(StringBuilder ret, int depth) {
            indent(ret, depth);
            ret.append(String.format("%s%n", toString()));
            dumpLocals(ret, depth);
            dumpFrames(ret, depth);
            children.forEach(c -> c.dumpTree(ret, depth + 1));
        }

        /**
         * Combines callerBci, depth and the identity hash of method.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + callerBci;
            result = prime * result + depth;
            result = prime * result + ((method == null) ? 0 : System.identityHashCode(method));
            return result;
        }

        /**
         * Two method scopes match when class, callerBci, depth and method agree; children and pc
         * ranges are ignored. This lets findOrAddChild detect an existing node with the same call
         * shape. Because of the class check, a plain ScopeNode never equals a MethodScope.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MethodScope other = (MethodScope)obj;
            if (callerBci != other.callerBci) {
                return false;
            }
            if (depth != other.depth) {
                return false;
            }
            if (!method.equals(other.method)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds the tree of MethodScope/ScopeNode instances for a compiled method from its
     * infopoints and then attaches the local variables and frames to leaf ScopeNode instances.
     */
    public static final class ScopeTreeBuilder {

        /**
         * Root of the tree under construction; buildTree replaces it on each call.
         */
        private MethodScope root = null;

        public ScopeTreeBuilder() {
        }

        /**
         * The root spans the whole compiled code, from pc 0 to the target code size, wherever the
         * infopoints fall. Infopoints without a bytecode frame are dropped, and the rest are
         * sorted and de-overlapped. Each remaining infopoint's frame chain is threaded into the
         * tree before ScopeMaker attaches local ranges.
         */
        public MethodScope buildTree(DebugContext debugContext, ResolvedJavaMethod method, CompilationResult compilation) {
            root = new MethodScope(method, 0, -1);
            root.lowPc = 0;
            root.highPc = compilation.getTargetCodeSize();
            try (DebugContext.Scope s = debugContext.scope("SPTreeBuilder", method)) {
                MethodScope lastLeafNode = null;
                debugContext.log("Infopoint Dump for method %s:", method);
                StringBuilder stringBuilder = debugContext.isLogEnabled() ? new StringBuilder() : null;
                List<Infopoint> ipoints = compilation.getInfopoints();
                List<Infopoint> ipoints2 = new ArrayList<>(ipoints.size());
                for (Infopoint ip : ipoints) {
                    if (getBytecodeFrame(ip) == null) {
                        continue;
                    }
                    ipoints2.add(ip);
                }
                // removeOverlaps compares only neighbours, so the list has to be in natural order
                // first.
                ipoints2.sort(Comparator.naturalOrder());
                removeOverlaps(ipoints2);
                for (Infopoint ip : ipoints2) {
                    if (ip == null) {
                        continue;
                    }
                    if (stringBuilder != null) {
                        stringBuilder.append(String.format("0x%x(%d):", ip.pcOffset, ip.pcOffset));
                    }

                    BytecodeFrame frame = getBytecodeFrame(ip);

                    // Walking the caller chain with addFirst leaves the outermost frame at the
                    // head, so the loop below moves from the compiled method inwards.
                    ArrayDeque<BytecodeFrame> stack = new ArrayDeque<>();
                    do {
                        stack.addFirst(frame);
                        frame = frame.caller();
                    } while (frame != null);

                    // Depth and caller bci start at the root's 0 and -1, and each frame's bci
                    // becomes the caller bci of the next, inner frame. For example, frames m@12
                    // then a@3 give the root for m and a child for a with depth 1 and callerBci
                    // 12.
                    int parentDepth = root.depth;
                    int parentCallerBci = root.callerBci;
                    MethodScope scope = null;
                    for (var f : stack) {
                        if (stringBuilder != null) {
                            stringBuilder.append(String.format("  %s@%d", f.getMethod().getName(), f.getBCI()));
                        }

                        // reuse an existing node for this method if it has the same parent
                        // and caller and depth, otherwise extend the tree at this point.
                        scope = findOrAddChild(scope, parentDepth, parentCallerBci, f.getMethod(), lastLeafNode);

                        scope.addFrame(ip, f, parentDepth);
                        parentDepth++;
                        parentCallerBci = f.getBCI();
                    }
                    // Innermost scope of this infopoint. findOrAddChild uses it to decide whether
                    // the next infopoint continues the same inlined call.
                    lastLeafNode = scope;
                    if (stringBuilder != null) {
                        stringBuilder.append(String.format("  // %s, %s, %s%n", ip.getClass().getName(), ip.reason, ip));
                    }
                }
                debugContext.log("%s", stringBuilder);

                try (DebugContext.Scope s2 = debugContext.scope("ScopeMaker", method)) {
                    if (stringBuilder != null) {
                        debugContext.log("%nBefore ScopeMaker%n%s", root.dump());
                    }
                    // Runs after all infopoints are placed, so ScopeMaker sees every frame of
                    // every method scope.
                    root.accept(new ScopeMaker());
                    if (stringBuilder != null) {
                        debugContext.log("After ScopeMaker%n%s", root.dump());
                    }
                } catch (Throwable e) {
                    throw debugContext.handle(e);
                }
            } catch (Throwable e) {
                throw debugContext.handle(e);
            }
            return root;
        }

        /**
         * Look for an existing child node corresponding to the specified parent depth, caller bci
         * and method. If you find one return it or else create and init a new child on the supplied
         * parent.
         */
        private MethodScope findOrAddChild(MethodScope parent, int parentDepth, int parentCallerBci, ResolvedJavaMethod method, MethodScope lastLeafNode) {
            if (parent == null) {
                assert root.method.equals(method) && root.depth == parentDepth && root.callerBci == parentCallerBci;
                return root;
            }

            MethodScope candidate = new MethodScope(method, parentDepth, parentCallerBci);
            MethodScope equalChild = null;
            for (ScopeNode curChild : parent.children) {
                // if we have twin children with the same shape then we need to pick the
                // one which matches the last added child as a leaf
                if (curChild.equals(candidate)) {
                    equalChild = (MethodScope)curChild;
                    if (lastLeafNode != null && lastLeafNode.isAncestorOf(equalChild)) {
                        continue;
                    }
                    equalChild = null;
                }
            }
            if (equalChild != null) {
                return equalChild;
            }
            parent.addChildMethod(candidate);
            return candidate;
        }

        /**
         * Post-order visit: a method scope's children are processed first. Then its inlined
         * children are set aside, plain nodes for the method's local-variable ranges are built,
         * and the method's frames are pushed into them. Finally the inlined children are
         * reinserted under the node covering their call bci. Plain ScopeNode instances are
         * ignored, since at this stage the tree holds only method scopes.
         */
        static final class ScopeMaker implements ScopeVisitor {
            @Override
            public void visit(ScopeNode scope) {
                if (scope instanceof MethodScope) {
                    MethodScope methodScope = (MethodScope)scope;
                    visitChildren(methodScope);

                    List<ScopeNode> children = methodScope.children;

                    // attach leaf nodes that cover the ranges matching the locals
                    methodScope.children = Collections.emptyList();
                    attachLocals(methodScope);

                    // attach leaf nodes to cover the remaining frame ranges
                    attachFrames(methodScope);

                    reparentChildren(methodScope, children);
                }
            }

            /**
             * Without a local-variable table nothing is attached, and all frames stay on the
             * method scope. Otherwise the scope is widened to cover bci 0 through the method's
             * code size, so a local ending at the code size matches the scope exactly.
             */
            private void attachLocals(MethodScope scope) {
                Local[] locals = getSortedLocals(scope.method);
                if (locals != null) {
                    scope.extendBci(0);
                    scope.extendBci(scope.method.getCodeSize());
                    // Locals arrive sorted by slot, not by range, so a node created for one local
                    // can later receive narrower locals nested inside it.
                    for (Local local : locals) {
                        // start with scope
                        insertLocal(scope, local);
                    }
                }
            }

            /**
             * Descends into the first child whose bci range contains the local's range, or creates
             * a new child for it. For a method of code size 40, a local ending at 40 stays on the
             * method scope. A local 5..20 gets a new child, and a later local 8..15 is pushed into
             * that child and gets a grandchild, because the child's maxBci is 20, not 15.
             */
            private void insertLocal(ScopeNode parent, Local local) {
                if (parent.maxBci == local.getEndBCI()) {
                    // exact match so cannot push into children
                    parent.addLocal(local);
                    return;
                }
                for (ScopeNode child : parent.children) {
                    if (child.minBci <= local.getStartBCI() && child.maxBci >= local.getEndBCI()) {
                        insertLocal(child, local);
                        return;
                    }
                }

                // no child covers this var so add a new child for it to the parent
                ScopeNode child = new ScopeNode();
                child.addLocal(local);
                parent.addChild(child);
            }

            /**
             * Each frame still on the scope moves to the first plain child whose bci range
             * contains the frame's bci. Children left without frames are removed together with
             * their locals, and the others are processed recursively with the frames they took.
             * Frames matched by no child stay on the scope itself, and method-scope children are
             * skipped.
             */
            private void attachFrames(ScopeNode scope) {
                for (Iterator<ScopeNode> iterator = scope.children.iterator(); iterator.hasNext();) {
                    ScopeNode child = iterator.next();
                    if (child instanceof MethodScope) {
                        continue;
                    }
                    for (Iterator<ScopeNode.FrameContext2> iterator2 = scope.frames.iterator(); iterator2.hasNext();) {
                        ScopeNode.FrameContext2 ipContext = iterator2.next();
                        BytecodeFrame frame = ipContext.frame;
                        if (child.containsBci(frame.getBCI())) {
                            child.addFrame(ipContext.infopoint, frame, ipContext.depth);
                            iterator2.remove();
                        }
                    }
                    if (child.frames.isEmpty()) {
                        iterator.remove();
                        continue;
                    }
                    attachFrames(child);  // recurse into child
                }
            }

            /**
             * At this point every saved child is a MethodScope.
             */
            private void reparentChildren(MethodScope node, List<ScopeNode> children) {
                for (ScopeNode child : children) {
                    assert child instanceof MethodScope;
                    insertChild(node, (MethodScope)child);
                }
            }

            /**
             * Scans the plain nodes in order. The child goes before the first node that starts
             * after its caller bci, or is inserted recursively into a node whose range contains
             * that bci; otherwise it is appended. With plain children [5,20] and [30,40], caller
             * bci 25 goes just before [30,40], and caller bci 12 goes inside [5,20].
             */
            private void insertChild(ScopeNode parent, MethodScope child) {
                int bci = child.callerBci;

                // is there a call range at least partially covering bci?
                for (ListIterator<ScopeNode> iterator = parent.children.listIterator(); iterator.hasNext();) {
                    ScopeNode next = iterator.next();
                    if (!(next instanceof MethodScope)) {
                        if (bci < next.minBci) {
                            iterator.previous();
                            iterator.add(child);
                            return;
                        }
                        if (next.minBci <= bci && next.maxBci >= bci) {
                            insertChild(next, child);
                            return;
                        }
                    }
                }
                parent.addChild(child);
            }
        }
    }

    /**
     * Holder class for debug information associated with a pc range of a compiled method.
     */
    static final class LocatableData {

        /**
         * The data's pc range: start offset and size in bytes, relative to the method start.
         */
        public final int pcOffset;
        public final int size;
        /**
         * Splits the value indexes for slotName: parameters first, then locals, stack slots and
         * locks.
         */
        public final int numParams;
        public final int numLocals;
        public final int numStack;
        public final JavaValue[] values;
        public final JavaKind[] kinds;
        public final ResolvedJavaMethod method;
        public final int bci;

        /**
         * Creates from an infopoint frame.
         */
        static LocatableData fromFrame(int parmCount, ScopeNode.FrameContext2 ipContext) {
            assert parmCount >= 0;
            BytecodeFrame frame = ipContext.frame;
            Infopoint ip = ipContext.infopoint;
            JavaKind[] kinds = new JavaKind[frame.values.length];
            int idx = 0;
            for (int i = 0; i < frame.numLocals; i++) {
                kinds[idx++] = frame.getLocalValueKind(i);
            }
            for (int i = 0; i < frame.numStack; i++) {
                kinds[idx++] = frame.getStackValueKind(i);
            }
            for (int i = 0; i < frame.numLocks; i++) {
                kinds[idx++] = JavaKind.Object;
            }
            assert idx == frame.values.length;
            return new LocatableData(ip.pcOffset, infopointSize(ip), frame.getMethod(), frame.values, kinds, parmCount, frame.numLocals, frame.numStack, frame.getBCI());
        }

        LocatableData(int pc, int size, ResolvedJavaMethod method, JavaValue[] values, JavaKind[] kinds, int numParams, int numLocals, int numStack, int bci) {
            this.pcOffset = pc;
            this.size = size;
            this.method = method;
            this.bci = bci;
            this.values = values;
            this.kinds = kinds;
            this.numParams = numParams;
            this.numLocals = numLocals;
            this.numStack = numStack;
        }

        @Override
        public String toString() {
            return String.format("[LocatableData@0x%x, bci=%d, size=%d, numParams=%d, numLocals=%d, numStack=%d, values=%s]", pcOffset, bci, size, numParams, numLocals, numStack, Arrays.toString(values));
        }

        /**
         * Names a value index by the region it falls in. With numParams 2, numLocals 3 and
         * numStack 1, index 1 gives "Param1", 3 gives "Local1", 5 gives "Stack0" and 6 gives
         * "Locked0".
         */
        public String slotName(int slotIdx) {
            String name = null;
            int slotSubIdx = -1;
            if (slotIdx < numParams) {
                name = "Param";
                slotSubIdx = slotIdx;
            } else if (numParams <= slotIdx && slotIdx < numParams + numLocals) {
                name = "Local";
                slotSubIdx = slotIdx - numParams;
            } else if (numParams + numLocals <= slotIdx && slotIdx < numParams + numLocals + numStack) {
                name = "Stack";
                slotSubIdx = slotIdx - numParams - numLocals;
            } else if (numParams + numLocals + numStack <= slotIdx) {
                name = "Locked";
                slotSubIdx = slotIdx - numParams - numLocals - numStack;
            } else {
                throw JVMCIError.shouldNotReachHere();
            }
            return name + slotSubIdx;
        }
    }

    /**
     * Fully qualified holder name and method name, joined by a dot.
     */
    private static String methodName(ResolvedJavaMethod method) {
        return method.format("%H.%n");
    }

    /**
     * Returns null when there is no table or the table has no locals. The array is copied before
     * sorting, so the table's own array keeps its order; the sort is by slot.
     */
    protected static Local[] getSortedLocals(ResolvedJavaMethod method) {
        LocalVariableTable localTable = method.getLocalVariableTable();
        Local[] locals = null;
        if (localTable != null) {
            Local[] tmp = localTable.getLocals();
            if (tmp != null && tmp.length > 0) {
                locals = Arrays.copyOf(tmp, tmp.length);
                Arrays.sort(locals, (la, lb) -> la.getSlot() - lb.getSlot());
            }
        }
        return locals;
    }

    /**
     * Call-frame section: one CIE is built in the constructor, and onLayoutComplete adds one FDE
     * per compiled method.
     */
    public static class FrameSectionBase extends FrameSection {
        /**
         * Address size in bytes. It is also the data alignment and the CFA offset once the frame
         * has been popped.
         */
        private static final int ADDRESS_SIZE = 8;
        protected final DebugContext debugContext;
        /**
         * -1 means FDE locations start as method indexes and are shifted later by the text vaddr.
         * Any other value is used as the initial location of every FDE.
         */
        protected final long fixedAddress;
        protected DebugInfoProvider provider;
        protected CodeMarkSet.CodeMarkSetFactory markSets;

        public FrameSectionBase(DebugContext debugContext, ObjectFile objectFile, RelocationSource sections, DebugInfoProvider provider) {
            this(debugContext, objectFile, sections, provider, -1L);
        }

        public FrameSectionBase(DebugContext debugContext, ObjectFile objectFile, RelocationSource sections, DebugInfoProvider provider, long fixedAddress) {
            super(objectFile, sections);
            this.debugContext = debugContext;
            this.provider = provider;
            this.markSets = provider.getCodeMarkSets();
            this.fixedAddress = fixedAddress;

            // Configure initial program
            FrameProgramBuilder defaultProgram = new FrameProgramBuilder(getOwner().getByteOrder());
            defaultProgram.defCfa(7, 8); // register 7 is the stack pointer
            defaultProgram.offset(16, -1); // register 16 is the return address

            FrameCie.FrameEntryBuilder entryBuilder = new FrameCie.FrameEntryBuilder(this)
                            .setAddressSize((byte)ADDRESS_SIZE)
                            .setCodeAlignment(1)
                            .setDataAlignment(ADDRESS_SIZE)
                            .setReturnAddressRegister(16)
                            .setInitialInstructions(defaultProgram);

            setCie(entryBuilder.build());
        }

        /**
         * Each compiled method gets one FDE unless building it fails. Failures go to
         * debugContext.handle, and the exception it returns is not thrown, so the remaining
         * methods are still processed. provider and markSets are cleared at the end, so this must
         * run only once, and buildFrameInfo cannot be called afterwards.
         */
        @Override
        public final void onLayoutComplete() {
            provider.forEachCompiledMethod((method, compilation) -> {
                try (DebugContext.Scope s = debugContext.scope("FrameInfoBuilder", method)) {
                    var result = buildFrameInfo(compilation, method);
                    if (result != null) {
                        addFde(result);
                    }
                } catch (Throwable e) {
                    debugContext.handle(e);
                }
            });
            provider = null;
            markSets = null;
        }

        /**
         * Builds the frame program from code marks. From PROLOGUE_DECD_RSP on, the CFA offset is
         * the total frame size; at each EPILOGUE_INCD_RSP it drops to 8. At the following
         * EPILOGUE_END, if that is before the end of the code, it returns to the frame size. With
         * marks at 4, 30 and 31, frame size 48 and code size 60, the rows are: advance 4 with
         * offset 48, advance 26 with offset 8, advance 1 with offset 48.
         */
        protected FrameDescriptionEntry buildFrameInfo(CompilationResult compilation, ResolvedJavaMethod method) {
            CodeMarkSet marks = markSets.create(compilation);
            long initialLocation = fixedAddress == -1 ? provider.getMethodIndex(method) : fixedAddress;
            int prevpc = 0;

            CompilationResult.CodeMark mark = marks.getMark(CodeMarkSet.MarkKind.PROLOGUE_DECD_RSP);

            FrameProgramBuilder program = new FrameProgramBuilder(getOwner().getByteOrder());
            int totalframesize = compilation.getTotalFrameSize();
            program.advanceLoc(mark.pcOffset - prevpc).defCfaOffset(totalframesize);
            prevpc = mark.pcOffset;
            debugContext.log("Added CanonicalFrameAddress access info for code location 0x%x (PROLOGUE_DECD_RSP)", initialLocation + prevpc);

            // The saved-registers mark only advances the location; no register rules are added.
            mark = marks.getMark(CodeMarkSet.MarkKind.PROLOGUE_SAVED_REGS);
            if (mark != null) {
                program.advanceLoc(mark.pcOffset - prevpc);
                prevpc = mark.pcOffset;
                debugContext.log("Added callee-saved registers info for code location 0x%x (PROLOGUE_SAVED_REGS)", initialLocation + prevpc);
            }

            // search for each leave
            while (true) {
                // findMark searches from prevpc, so each iteration moves on to the next epilogue
                // after the last emitted row.
                mark = marks.findMark(CodeMarkSet.MarkKind.EPILOGUE_INCD_RSP, prevpc);
                if (mark == null) {
                    break;
                }
                // after the frame is popped only the return address is left on the stack
                program.advanceLoc(mark.pcOffset - prevpc).defCfaOffset(ADDRESS_SIZE);
                prevpc = mark.pcOffset;
                debugContext.log("Added CanonicalFrameAddress access info for code location 0x%x (EPILOGUE_INCD_RSP)", initialLocation + prevpc);

                // if epilogue end is not at the end of method, then restore original frame size
                CompilationResult.CodeMark exitMark = marks.findMark(CodeMarkSet.MarkKind.EPILOGUE_END, prevpc);
                if (exitMark.pcOffset < compilation.getTargetCodeSize()) {
                    program.advanceLoc(exitMark.pcOffset - prevpc).defCfaOffset(totalframesize);
                    prevpc = exitMark.pcOffset;
                    debugContext.log("Added CanonicalFrameAddress access info for code location 0x%x (EPILOGUE_END)", initialLocation + prevpc);
                }
            }

            return new FrameDescriptionEntry(getCie())
                                .setLocation(0, initialLocation)
                                .setSize(compilation.getTargetCodeSize())
                                .setProgram(program);
        }

        /**
         * When no fixed address is set, FDE locations hold method indexes until the text element's
         * vaddr is decided; it is added to them here.
         */
        @Override
        public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
            if (fixedAddress == -1L) {
                // adjust the initial location of each FDE by the vaddr of the text element
                var layout = alreadyDecided.get(textElement);
                var vaddr = (int)layout.getDecidedValue(LayoutDecision.Kind.VADDR);
                adjustFdeAddresses(vaddr);
            }
            return super.getOrDecideContent(alreadyDecided, contentHint);
        }
    }

    /**
     * The class providing DWARF line number info.
     */
    public static final class LineInfoSection extends LineSectionBase {

        private final DebugContext debugContext;
        private final LineWriter lineWriter;
        private final DebugInfoProvider provider;
        private final CodeMarkSet.CodeMarkSetFactory markSets;
        private final Path sourceRoot;
        private final PathResolver pathResolver;
        /**
         * Caches file indexes per method, including -1 for methods without a source file name, so
         * each method is resolved only once.
         */
        private final EconomicMap<ResolvedJavaMethod, Integer> fileIndexCache = EconomicMap.create();

        public LineInfoSection(DebugContext debugContext, ObjectFile objectFile, RelocationSource sections, DebugInfoProvider provider, Path sourceRoot, PathResolver pathResolver) {
            super(objectFile, sections);
            this.debugContext = debugContext;
            lineWriter = createLineWriter();
            this.provider = provider;
            this.markSets = provider.getCodeMarkSets();
            this.sourceRoot = sourceRoot;
            this.pathResolver = pathResolver;
        }

        /**
         * Persists across methods, so a file switch is emitted only when the file differs from the
         * last one set, even if that was set in an earlier method's sequence.
         */
        private int lastFileIndex = -1;

        /**
         * Row emitter for one method's sequence. Closing it emits a final row when suppressed rows
         * moved the address past the last emitted row.
         */
        private final class LineRowBuilder implements AutoCloseable {
            /**
             * Holds the last line emitted for each inlined method; the null method key uses
             * defaultLine instead.
             */
            private final EconomicMap<ResolvedJavaMethod, Integer> fileByMethod = EconomicMap.create();
            int defaultLine = -1;
            int lastPc = -1;
            int lastAddress = -1;

            private int lineOf(ResolvedJavaMethod method) {
                if (method == null) {
                    return defaultLine;
                } else {
                    Integer j = fileByMethod.get(method);
                    return j == null ? -1 : j;
                }
            }

            private void setLineFor(ResolvedJavaMethod method, int line) {
                if (method == null) {
                    defaultLine = line;
                } else {
                    fileByMethod.put(method, line);
                }
            }

            private void emitRow(ResolvedJavaMethod method, int newLine, int address) {
                lineWriter.addRow(newLine, address);
                setLineFor(method, newLine);
                lastPc = address;
                lastAddress = address;
            }

            void emitLine(ResolvedJavaMethod method, int newLine, int address) {
                // suppress rows that do not change the line
                if (newLine == lineOf(method)) {
                    lastAddress = address;
                    assert lastAddress >= lastPc;
                    if (debugContext.isLogEnabled()) {
                        debugContext.log("Supressed row for line %d, address %x", newLine, address);
                    }
                } else {
                    emitRow(method, newLine, address);
                }
            }

            void setFile(int fileIndex) {
                lineWriter.changeFile(fileIndex);
            }

            void emitStart(int newLine, int address) {
                emitRow(null, newLine, address);
            }

            @Override
            public void close() {
                // emit a final row if suppressed rows advanced the address
                if (lastPc < lastAddress) {
                    // The final row uses defaultLine, which is the line given to the last
                    // emitStart call.
                    emitRow(null, lineOf(null), lastAddress);
                }
            }
        }

        /**
         * Builds the rows of each compiled method. A failure for one method goes to
         * debugContext.handle without being thrown. finishSequence is called once, after all
         * methods.
         */
        @Override
        public void onLayoutComplete() {
            // process all methods
            provider.forEachCompiledMethod((method, compilation) -> {
                try (DebugContext.Scope s = debugContext.scope("LineInfoBuilder", method)) {
                    buildLines(method, compilation);
                } catch (Throwable e) {
                    debugContext.handle(e);
                }
            });
            lineWriter.finishSequence();
        }

        /**
         * Uses the line table of the provider's source method for the compiled method. If that
         * table is missing and the method is a lambda, the table of the first inlined method that
         * has one is used. Failing that, a lambda whose own code makes exactly one non-synthetic
         * call to a resolved method gets a one-entry table derived from that callee. Methods still
         * without a table or a source file produce no sequence.
         */
        private void buildLines(ResolvedJavaMethod method, CompilationResult compilation) {
            var sourceMethod = provider.getSourceMethod(method);
            debugContext.log("%nBuilding line number program sequence for %s", method);

            var table = sourceMethod.getLineNumberTable();
            if (table == null && isLambda(method)) {
                debugContext.log("Lambda handling: Found lambda method %s", method);
                boolean singleLambdaCall = true;
                ResolvedJavaMethod possibleLambdaCallMethod = null;
                for (Infopoint ip : compilation.getInfopoints()) {
                    debugContext.log("Lambda handling:  Visit %s %s", ip.reason, ip);
                    if (ip.debugInfo == null) {
                        debugContext.log("Lambda handling:   No debuginfo");
                        continue;
                    }
                    final ResolvedJavaMethod thisMethod = ip.debugInfo.getBytecodePosition().getMethod();
                    debugContext.log("Lambda handling:   --> method %s", thisMethod);
                    // An infopoint of another, inlined method may supply the table; the scan stops
                    // at the first one that has a table.
                    if (!thisMethod.equals(method)) {
                        final ResolvedJavaMethod thisSourceMethod = provider.getSourceMethod(thisMethod);
                        debugContext.log("Lambda handling:    --> Try using LineNumberTable of inlined method %s", thisSourceMethod);
                        table = thisSourceMethod.getLineNumberTable();
                        if (table != null) {
                            sourceMethod = thisSourceMethod;
                            debugContext.log("Lambda handling:     --> Success. Using LineNumberTable of inlined method %s", thisSourceMethod);
                            break;
                        }
                        continue;
                    }
                    // The first non-synthetic call remembers its target when that target is a
                    // resolved method. A further non-synthetic call after a target has been
                    // remembered marks the lambda as not making a single call.
                    if (ip instanceof Call) {
                        if (!provider.isSyntheticCall((Call)ip)) {
                            if (possibleLambdaCallMethod == null) {
                                final InvokeTarget target = ((Call)ip).target;
                                if (target instanceof ResolvedJavaMethod) {
                                    possibleLambdaCallMethod = (ResolvedJavaMethod)target;
                                }
                                continue;
                            }
                            singleLambdaCall = false;
                        }
                    }
                }
                if (table == null && singleLambdaCall && possibleLambdaCallMethod != null) {
                    debugContext.log("Lambda handling: Method reference lambda call %s", possibleLambdaCallMethod);
                    final LineNumberTable targetTable = possibleLambdaCallMethod.getLineNumberTable();
                    if (targetTable != null) {
                        sourceMethod = possibleLambdaCallMethod;
                        table = new LineNumberTable(new int[]{targetTable.getLineNumber(0) - 1}, new int[]{0});
                    }
                }
            }
            if (table == null) {
                debugContext.log("LineNumberTable missing for source method %s", sourceMethod);
                return;
            }
            int fileIndex = fileIndexOf(sourceMethod);
            if (fileIndex < 0) {
                debugContext.log("No source file for source method %s", sourceMethod);
                return;
            }

            // The method index is the start address of the sequence and the base of every row
            // address.
            int methodIndex = provider.getMethodIndex(method);
            lineWriter.startSequence(methodIndex);
            try (var rows = new LineRowBuilder()) {
                if (fileIndex != lastFileIndex) {
                    rows.setFile(fileIndex);
                    lastFileIndex = fileIndex;
                    debugContext.log("Switching to fileIndex %d", fileIndex);
                }

                int pcOffset = 0;
                int line = table.getLineNumber(0);
                debugContext.log("Add row for method start at %x <+%d>: line=%d", methodIndex + pcOffset, pcOffset, line);

                // The first row is at the method start, with the line of bci 0.
                rows.emitStart(line, methodIndex + pcOffset);

                // maybe make a line record for the prologue end
                var markSet = this.markSets.create(compilation);
                // When a PROLOGUE_END mark exists, a second row with the same start line is
                // emitted there and flagged as the prologue end.
                var mark = markSet.getMark(CodeMarkSet.MarkKind.PROLOGUE_END);
                if (mark != null) {
                    int markPc = methodIndex + mark.pcOffset;
                    debugContext.log("Add row for prologue end <+%d>: line=%d", markPc - methodIndex, line);
                    lineWriter.markPrologueEnd();
                    rows.emitStart(line, markPc);
                }

                // skip infopoints without debug info or with a synthetic bci

                List<Infopoint> ipoints = compilation.getInfopoints();
                List<Infopoint> ipoints2 = new ArrayList<>(ipoints.size());
                // Infopoints without debug info, or with a negative bci, cannot be mapped to a
                // line.
                for (Infopoint ip : ipoints) {
                    if (ip.debugInfo == null) {
                        debugContext.log("Infopoint without debuginfo -> skip");
                        continue;
                    }
                    if (ip.debugInfo.getBytecodePosition().getBCI() < 0) {
                        debugContext.log("Infopoint with synthetic bci -> skip");
                        continue;
                    }
                    ipoints2.add(ip);
                }

                ipoints2.sort(Comparator.naturalOrder());
                removeOverlaps(ipoints2);

                // Nulls left by removeOverlaps are skipped.
                for (var ip : ipoints2) {
                    if (ip == null) {
                        continue;
                    }
                    debugContext.log("Infopoint <+%d>: %s, %s", ip.pcOffset, ip.reason, ip);

                    BytecodePosition pos = null;
                    BytecodePosition topPos = null;
                    LineNumberTable lineNumberTable2 = null;
                    int fileIndex2 = -1;
                    topPos = ip.debugInfo.getBytecodePosition();
                    pos = topPos;
                    var pm = pos.getMethod();
                    // An infopoint inside an inlined method uses that method's own source table
                    // and file. Its fileIndexOf result can be -1, which leads to the fallback
                    // below.
                    if (!pm.equals(method)) {
                        var spm = provider.getSourceMethod(pm);
                        lineNumberTable2 = spm.getLineNumberTable();
                        if (lineNumberTable2 != null) {
                            Integer fileIndexOf = fileIndexOf(spm);
                            if (fileIndexOf != null) {
                                fileIndex2 = fileIndexOf;
                            }
                        }
                    }

                    // Falls back to the outermost position and the compiled method's table and
                    // file, so the line is that of the call site in the compiled method. The row
                    // is still keyed by the top method pm when deciding suppression.
                    if (fileIndex2 == -1) {
                        // fall back to the bottom-most frame, which represents the code for this compilation
                        if (debugContext.isLogEnabled() && pos.getCaller() != null) {
                            debugContext.log("No sourceline info for top BytecodeFrame -> use bottom BytecodeFrame");
                        }
                        while (pos.getCaller() != null) {
                            pos = pos.getCaller();
                        }
                        lineNumberTable2 = table;
                        fileIndex2 = fileIndex;
                    }

                    if (fileIndex2 != lastFileIndex) {
                        rows.setFile(fileIndex2);
                        lastFileIndex = fileIndex2;
                        debugContext.log("Switching to fileIndex %d", fileIndex2);
                    }

                    int line2 = lineNumberTable2.getLineNumber(pos.getBCI());
                    // Method index 0x1000 and pc offset 0x24 give row address 0x1024.
                    int position = methodIndex + ip.pcOffset;

                    debugContext.log("Add row for ip <+%d>: line=%d", position - methodIndex, line2);
                    rows.emitLine(pm, line2, position);

                }

            }
        }

        /**
         * Resolves the provider's source file name against sourceRoot with the path resolver,
         * splits the result into directory and file name, and registers them with addFileEntry.
         * The index is cached per method. A resolved path with no parent directory or no file name
         * throws IllegalArgumentException.
         */
        public int fileIndexOf(ResolvedJavaMethod method) {
            if (fileIndexCache.containsKey(method)) {
                assert fileIndexCache.get(method) != null;
                return fileIndexCache.get(method);
            }
            int fileIdx = -1;
            String path = provider.getSourceFileName(method);
            if (path == null) {
                // no source file name is known for the method
                fileIndexCache.put(method, fileIdx);
                return fileIdx;
            }
            Path resolvedPath = null;
            try (DebugContext.Scope s = debugContext.scope("SourceFileSearchPath", method)) {
                resolvedPath = pathResolver.resolve(sourceRoot, path);
            } catch (Throwable e) {
                throw debugContext.handle(e);
            }

            String file, dirPath;
            Path parent = resolvedPath.getParent();
            if (parent == null) {
                throw new IllegalArgumentException("Cannot determine parent of " + resolvedPath);
            } else {
                dirPath = parent.toString();
            }

            Path fileName = resolvedPath.getFileName();
            if (fileName == null) {
                throw new IllegalArgumentException("Cannot determine filename for sourcefile");
            } else {
                file = fileName.toString();
            }

            fileIdx = addFileEntry(dirPath, file);

            fileIndexCache.put(method, fileIdx);
            return fileIdx;
        }

        /**
         * Sets the line program's base address to the text element's decided vaddr before the
         * content is produced.
         */
        @Override
        public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
            var layout = alreadyDecided.get(textElement);
            var vaddr = ((Integer)layout.getDecidedValue(LayoutDecision.Kind.VADDR)).intValue();
            lineWriter.setBaseAddress(vaddr);
            return super.getOrDecideContent(alreadyDecided, contentHint);
        }
    }

    /**
     * The DWARF register configuration that buildEntries passes to each EntryBuilder.
     */
    @Override
    public DwarfConfig getConfig() {
        return dwarfConfig;
    }

}
