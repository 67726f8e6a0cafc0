/*
 * Builds the "code area" breakdown of a native-image build report: it gathers hosted methods with
 * their bytecode sizes and compiled machine-code sizes and turns them into sunburst charts grouped
 * by package and class. The constructor collects the method set and per-method sizes; when the
 * mapped-size option is on, it also splits each compilation's machine code among the source
 * methods its source mappings point to. getBreakdownData then calls createBreakdownData or
 * createMappedBreakdownData once per breakdown type. Each call builds an arc tree whose leaf class
 * arcs carry a MethodsPayload table, and fills in the table headers only after all totals are
 * known.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import static com.oracle.svm.core.util.ByteFormattingUtil.bytesToHuman;

import com.oracle.graal.reporter.data.BreakdownData;
import com.oracle.graal.reporter.data.SunburstChartData;
import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.common.meta.MethodVariant;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportFeature;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.code.SourceMapping;
import jdk.graal.compiler.util.json.JsonBuilder;

public final class CodeAreaData {
    /**
     * Methods shown in the charts; filled by the constructor and, when mapping is enabled,
     * extended by calculateMappedTargetCodeSizes, so it must stay mutable until construction ends.
     */
    private final Set<HostedMethod> methods;
    /**
     * Machine-code size per compiled method; its key set also decides which methods appear in the
     * machine-code breakdown.
     */
    private final Map<HostedMethod, Integer> compilationSizes;
    /**
     * Per source method root, inlined and unmapped byte counts; null when mapped sizes are not
     * included, which is what mappedTargetCodeSizeIncluded tests.
     */
    private final Map<HostedMethod, MethodMapping> methodMappings;

    /**
     * Only reachable methods are kept from the given collection, but every compiled method is
     * added afterwards even if its reachability check would have dropped it.
     */
    public CodeAreaData(Collection<HostedMethod> methods, Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        this.methods = methods.stream()
                        .filter(m -> m.getWrapped().isReachable())
                        .collect(Collectors.toSet());
        this.methods.addAll(compilations.keySet());
        // Target code size of each compilation result, keyed by the compiled method; a method
        // missing from compilations gets no entry here.
        this.compilationSizes = compilations.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().result.getTargetCodeSize()));

        // Mapping must run after methods is populated, because it adds further methods to that
        // set.
        if (BuildReportFeature.includeMappedTargetCodeSize()) {
            methodMappings = new HashMap<>();
            calculateMappedTargetCodeSizes(compilations);
        } else {
            methodMappings = null;
        }
    }

    /*
     * Attributes the machine code of each compilation to its source methods, split into code of
     * the compiled root method and code of inlined methods.
     */
    private void calculateMappedTargetCodeSizes(Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        // Example: a root compilation of 100 bytes with mappings [0,40) without caller for A and
        // [40,70) with caller for B gives A root +40 and B inlined +30. The mapped total is 70, so
        // the root method gets 30 unmapped bytes.
        compilations.forEach((rootMethod, compilationTask) -> {
            CompilationResult compilation = compilationTask.result;
            int mappedCompilationSize = 0;
            Set<HostedMethod> inlinedMethods = new HashSet<>();

            for (SourceMapping sourceMapping : compilation.getSourceMappings()) {
                // The cast assumes every source position in these compilations refers to a
                // HostedMethod.
                HostedMethod mappedMethod = (HostedMethod) sourceMapping.getSourcePosition().getMethod();

                // Methods that appear only through mappings become part of the chart set, so every
                // key of methodMappings is also iterated by the mapped breakdown.
                methods.add(mappedMethod);
                MethodMapping methodMapping = methodMappings.computeIfAbsent(mappedMethod, m -> new MethodMapping());
                int mappingSize = sourceMapping.getEndOffset() - sourceMapping.getStartOffset();
                // A position without a caller counts as root code; any position with a caller
                // counts as inlined code.
                if (sourceMapping.getSourcePosition().getCaller() == null) {
                    methodMapping.addRootSize(mappingSize);
                } else {
                    methodMapping.addInlinedSize(mappingSize);
                    // Collected in a set so that a method inlined at several sites of one
                    // compilation counts once for that compilation in inlinedCount.
                    inlinedMethods.add(mappedMethod);
                }

                mappedCompilationSize += mappingSize;
            }

            // computeIfAbsent is needed because the root method may have no mapping without a
            // caller, so it may have no entry yet. set (not add) is enough because each root
            // method is one key of the compilations map.
            methodMappings.computeIfAbsent(rootMethod, m -> new MethodMapping()).setUnmappedCompilationSize(compilation.getTargetCodeSize() - mappedCompilationSize);
            for (HostedMethod inlinedMethod : inlinedMethods) {
                // get cannot return null here: every method in inlinedMethods received an entry in
                // the loop above.
                methodMappings.get(inlinedMethod).incrementInlinedCount();
            }
        });
    }

    private boolean mappedTargetCodeSizeIncluded() {
        return methodMappings != null;
    }

    /**
     * Walks the arc tree depth first and gives each payload a header built from that payload's own
     * total. It must run only after all methods are added, because total keeps growing with
     * addMethod.
     */
    private static void createMethodsPayloadHeader(SunburstChartData.ArcData arcData, Function<Integer, List<TableData.HeaderRowData>> headerCreator) {
        if (arcData.hasPayload()) {
            MethodsPayload payload = (MethodsPayload) arcData.getPayload();
            payload.setHeader(headerCreator.apply(payload.total()));
        }
        arcData.traverseChildrenArcs(childArc -> createMethodsPayloadHeader(childArc, headerCreator));
    }

    /**
     * Builds one chart: for each method that passes the condition, its value is added to the root
     * arc and to every arc on its package and class path. The method's payload row then goes into
     * the class arc's table. Example: 120 bytes in java.util.HashMap add 120 to Total, java, util
     * and HashMap.
     */
    private SunburstChartData createBreakdownData(Function<HostedMethod, Boolean> methodConditionChecker, Function<HostedMethod, Integer> methodValueGetter,
                    Function<HostedMethod, MethodsPayload.MethodPayload> methodPayloadCreator, Function<Integer, List<TableData.HeaderRowData>> headerCreator) {
        SunburstChartData.ArcData rootArc = new SunburstChartData.ArcData(TOTAL_ARC_LABEL);

        for (HostedMethod method : methods) {
            if (methodConditionChecker.apply(method)) {
                int value = methodValueGetter.apply(method);
                rootArc.addValue(value);

                HostedType declaringClass = method.getDeclaringClass();
                // The Java name is split on dots; each segment becomes one tree level, and the
                // last arc reached holds the method table.
                String[] packagesAndClassNames = declaringClass.toJavaName().split("\\.");
                SunburstChartData.ArcData parentArc = rootArc;
                for (String name : packagesAndClassNames) {
                    // Arcs are created lazily and shared, so methods of the same package
                    // accumulate into the same arcs.
                    if (!parentArc.containsChildArc(name)) {
                        parentArc.putChildArc(name, new SunburstChartData.ArcData(name));
                    }
                    SunburstChartData.ArcData childArc = parentArc.getChildArc(name);
                    childArc.addValue(value);
                    parentArc = childArc;
                }

                MethodsPayload methodsPayload;
                // The first method of a class creates the class's payload; later methods reuse it
                // through a cast, which holds because only MethodsPayload is ever set here.
                if (!parentArc.hasPayload()) {
                    methodsPayload = new MethodsPayload();
                    parentArc.setPayload(methodsPayload);
                } else {
                    methodsPayload = (MethodsPayload) parentArc.getPayload();
                }

                methodsPayload.addMethod(methodPayloadCreator.apply(method));
            }
        }

        createMethodsPayloadHeader(rootArc, headerCreator);

        return new SunburstChartData(rootArc);
    }

    /**
     * Same tree building as createBreakdownData, but with MappedArcData arcs that also sum a
     * second, mapped value next to the displayed value.
     */
    private SunburstChartData createMappedBreakdownData(Function<HostedMethod, Boolean> methodConditionChecker, Function<HostedMethod, Integer> methodValueGetter,
                    Function<HostedMethod, Integer> methodMappedValueGetter, Function<HostedMethod, MethodsPayload.MethodPayload> methodPayloadCreator,
                    Function<Integer, List<TableData.HeaderRowData>> headerCreator) {
        MappedArcData rootArc = new MappedArcData(TOTAL_ARC_LABEL);

        for (HostedMethod method : methods) {
            if (methodConditionChecker.apply(method)) {
                int value = methodValueGetter.apply(method);
                int mappedValue = methodMappedValueGetter.apply(method);
                rootArc.addMappedValue(mappedValue);
                rootArc.addValue(value);

                HostedType declaringClass = method.getDeclaringClass();
                String[] packagesAndClassNames = declaringClass.toJavaName().split("\\.");
                MappedArcData parentArc = rootArc;
                for (String name : packagesAndClassNames) {
                    if (!parentArc.containsChildArc(name)) {
                        parentArc.putChildArc(name, new MappedArcData(name));
                    }
                    // The cast holds because every child in this tree is created as a
                    // MappedArcData just above.
                    MappedArcData childArc = (MappedArcData) parentArc.getChildArc(name);
                    childArc.addMappedValue(mappedValue);
                    childArc.addValue(value);
                    parentArc = childArc;
                }

                MethodsPayload methodsPayload;
                if (!parentArc.hasPayload()) {
                    methodsPayload = new MethodsPayload();
                    parentArc.setPayload(methodsPayload);
                } else {
                    methodsPayload = (MethodsPayload) parentArc.getPayload();
                }

                methodsPayload.addMethod(methodPayloadCreator.apply(method));
            }
        }

        createMethodsPayloadHeader(rootArc, headerCreator);

        return new SunburstChartData(rootArc);
    }

    /**
     * Always produces the bytecode and machine-code breakdowns and adds the mapped breakdown as a
     * third, expert type only when mappings were computed. The three lists grow in step, so index
     * i of each list describes the same breakdown type.
     */
    public BreakdownData getBreakdownData() {
        List<BreakdownData.BreakdownType> breakdownTypes = new ArrayList<>();
        List<SunburstChartData> breakdownData = new ArrayList<>();
        List<String> breakdownTableValueKinds = new ArrayList<>();

        breakdownTypes.add(new BreakdownData.BreakdownType(BYTECODE_SIZE_TYPE_NAME, BYTECODE_SIZE_TYPE_TOOLTIP));
        // Only methods whose isOriginalMethod test passes are counted, with their bytecode size as
        // the value and REACHABLE as their origin.
        SunburstChartData bytecodeSizeBreakdownData = createBreakdownData(MethodVariant::isOriginalMethod, HostedMethod::getCodeSize,
                method -> new MethodsPayload.MethodPayload(method.format("%n(%p): %r"), MethodsPayload.MethodPayload.Origin.REACHABLE, method.getCodeSize()),
                total -> List.of(
                                new TableData.HeaderRowData(List.of(
                                                new TableData.TextHeaderCellData(METHODS_PAYLOAD_TABLE_NAME, 3))),
                                new TableData.HeaderRowData(List.of(
                                                new TableData.TextHeaderCellData(METHODS_PAYLOAD_NAME_COLUMN, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                                new TableData.TextHeaderCellData(METHODS_PAYLOAD_ORIGIN_COLUMN, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                                new TableData.TotalHeaderCellData(BYTECODE_SIZE_VALUE_TYPE, bytesToHuman(total), null, null, true)))));
        breakdownData.add(bytecodeSizeBreakdownData);
        breakdownTableValueKinds.add(BYTECODE_SIZE_VALUE_TYPE);

        breakdownTypes.add(new BreakdownData.BreakdownType(MACHINE_CODE_SIZE_TYPE_NAME, MACHINE_CODE_SIZE_TYPE_TOOLTIP));
        // Only methods with a compilation entry are counted, so get on compilationSizes never
        // returns null here.
        SunburstChartData machineCodeSizeBreakdownData = createBreakdownData(compilationSizes::containsKey, compilationSizes::get,
                method -> new MethodsPayload.MethodPayload(method.format("%n(%p): %r"), MethodsPayload.MethodPayload.Origin.COMPILATION, compilationSizes.get(method)),
                total -> List.of(
                                new TableData.HeaderRowData(List.of(
                                                new TableData.TextHeaderCellData(METHODS_PAYLOAD_TABLE_NAME, 3))),
                                new TableData.HeaderRowData(List.of(
                                                new TableData.TextHeaderCellData(METHODS_PAYLOAD_NAME_COLUMN, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                                new TableData.TextHeaderCellData(METHODS_PAYLOAD_ORIGIN_COLUMN, "text-center", null, true, TableData.HeaderCellData.SortType.STRING),
                                                new TableData.TotalHeaderCellData(MACHINE_CODE_SIZE_VALUE_TYPE, bytesToHuman(total), null, null, true)))));
        breakdownData.add(machineCodeSizeBreakdownData);
        breakdownTableValueKinds.add(MACHINE_CODE_SIZE_VALUE_TYPE);

        if (mappedTargetCodeSizeIncluded()) {
            breakdownTypes.add(new BreakdownData.ExpertBreakdownType(MAPPED_MACHINE_CODE_SIZE_TYPE_NAME, MAPPED_MACHINE_CODE_SIZE_TYPE_TOOLTIP));
            // The arc value is the full size (root + inlined + unmapped), while mappedValue keeps
            // only root + inlined. Example: 40 root, 0 inlined and 30 unmapped bytes give value 70
            // and mappedValue 40.
            SunburstChartData mappedMachineCodeSizeBreakdownData = createMappedBreakdownData(methodMappings::containsKey, m -> methodMappings.get(m).size(), m -> methodMappings.get(m).mappedSize(),
                    method -> {
                        MethodMapping methodMapping = methodMappings.get(method);
                        Set<MethodsPayload.MethodPayload.Origin> origins = new LinkedHashSet<>();
                        // The origin set is ordered so that ROOT comes before INLINED in the badge
                        // list; a method with only unmapped bytes gets neither.
                        if (methodMapping.rootSize() > 0) {
                            origins.add(MethodsPayload.MethodPayload.Origin.ROOT);
                        }
                        if (methodMapping.inlinedSize() > 0) {
                            origins.add(MethodsPayload.MethodPayload.Origin.INLINED);
                        }
                        return new MethodsPayload.MappedMethodPayload(method.format("%n(%p): %r"), origins, methodMapping.rootSize(), methodMapping.inlinedSize(), methodMapping.unmappedCompilationSize(),
                                        methodMapping.inlinedCount());
                    },
                    total -> List.of(
                                    new TableData.HeaderRowData(List.of(
                                                    new TableData.TextHeaderCellData(METHODS_PAYLOAD_TABLE_NAME, 4))),
                                    new TableData.HeaderRowData(List.of(
                                                    new TableData.TextHeaderCellData(METHODS_PAYLOAD_NAME_COLUMN, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                                    new TableData.TextHeaderCellData(METHODS_PAYLOAD_ORIGIN_COLUMN, "text-center", null, true, TableData.HeaderCellData.SortType.STRING),
                                                    new TableData.TextHeaderCellData(METHODS_PAYLOAD_INLININGS_COLUMN, "text-center", null, true, TableData.HeaderCellData.SortType.NUMBER),
                                                    new TableData.TotalHeaderCellData(MAPPED_MACHINE_CODE_SIZE_VALUE_TYPE, bytesToHuman(total), null, null, true)))));
            breakdownData.add(mappedMachineCodeSizeBreakdownData);
            breakdownTableValueKinds.add(MAPPED_MACHINE_CODE_SIZE_VALUE_TYPE);
        }

        return new BreakdownData(BREAKDOWN_NAME, BREAKDOWN_TOOLTIP, BREAKDOWN_TABLE_NAME, breakdownTypes, TYPES_TOOLTIP, breakdownData, breakdownTableValueKinds,
                SEARCH_SPLIT_LEVEL);
    }

    /**
     * Arc that carries an extra mapped byte count and writes it next to the base arc's JSON under
     * MAPPED_VALUE_KEY.
     */
    private static final class MappedArcData extends SunburstChartData.ArcData {
        private static final String MAPPED_VALUE_KEY = "mappedValue";
        private int mappedValue = 0;

        private MappedArcData(String label) {
            super(label);
        }

        public void addMappedValue(int value) {
            mappedValue += value;
        }

        @Override
        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            super.toJson(builder);
            builder.append(MAPPED_VALUE_KEY, mappedValue);
        }
    }

    /**
     * Table of one class's methods attached to its leaf arc; total is the running sum of row
     * values and is the base for both the header total and each row's percentage.
     */
    private static final class MethodsPayload extends SunburstChartData.ArcPayload {
        private static final String TABLE_KEY = "table";

        private List<TableData.HeaderRowData> header;
        private final List<MethodPayload> methods = new ArrayList<>();
        private int total = 0;

        public void setHeader(List<TableData.HeaderRowData> header) {
            this.header = header;
        }

        public void addMethod(MethodPayload methodPayload) {
            methods.add(methodPayload);
            total += methodPayload.value;
        }

        public int total() {
            return total;
        }

        private List<TableData.RowData> createBody() {
            List<TableData.RowData> body = new ArrayList<>();
            // Rows are emitted by descending value; the methods list itself stays in insertion
            // order.
            for (MethodPayload method : methods.stream().sorted(Comparator.comparingInt(MethodPayload::value).reversed()).toList()) {
                body.add(method.createRow(total));
            }
            return body;
        }

        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            // The table is written as a nested object under TABLE_KEY; try-with-resources closes
            // that nested object before the caller continues.
            try (JsonBuilder.ObjectBuilder tableBuilder = builder.append(TABLE_KEY).object()) {
                TableData methodsTable = new TableData(header, createBody(), null, true, null);
                methodsTable.toJson(tableBuilder);
            }
        }

        private static class MethodPayload {
            protected final String name;
            protected final Origin origin;
            protected final int value;

            /**
             * Each origin pairs a display label with the CSS class used for its badge.
             */
            @SuppressWarnings("unused")
            enum Origin {
                REACHABLE("Reachable", "reachable-origin-badge"),
                COMPILATION("Compilation", "compilation-origin-badge"),
                ROOT("Root", "root-origin-badge"),
                INLINED("Inlined", "inlined-origin-badge");

                private final String label;
                private final String cssClass;

                Origin(String label, String cssClass) {
                    this.label = label;
                    this.cssClass = cssClass;
                }

                public String label() {
                    return label;
                }

                public String cssClass() {
                    return cssClass;
                }
            }

            private MethodPayload(String name, Origin origin, int value) {
                this.name = name;
                this.origin = origin;
                this.value = value;
            }

            int value() {
                return value;
            }

            /**
             * Produces name, origin badge and size cells; the percentage is 100 * value / total,
             * for example 30 of 120 gives 25.0, and 0 when total is 0 to avoid dividing by zero.
             */
            protected TableData.RowData createRow(int total) {
                return new TableData.RowData(List.of(
                                new TableData.TextCellData(name, "breakdown-item-name text-truncate"),
                                new TableData.BadgesCellData(List.of(origin.label()), List.of(origin.cssClass()), "text-center"),
                                new TableData.SizeCellData(bytesToHuman(value), total > 0 ? 100d * value / total : 0d)));
            }
        }

        /**
         * Row for the mapped breakdown: passes null as the single origin and keeps a set of
         * origins instead, which only this class's createRow reads. Its value is root + inlined +
         * unmapped, the same sum as MethodMapping.size.
         */
        private static final class MappedMethodPayload extends MethodPayload {
            private final Set<Origin> origins;
            private final int rootValue;
            private final int inlinedValue;
            private final int unmappedValue;
            private final int inliningCount;

            private MappedMethodPayload(String name, Set<Origin> origins, int rootValue, int inlinedValue, int unmappedValue, int inliningCount) {
                super(name, null, rootValue + inlinedValue + unmappedValue);
                this.origins = origins;
                this.rootValue = rootValue;
                this.inlinedValue = inlinedValue;
                this.unmappedValue = unmappedValue;
                this.inliningCount = inliningCount;
            }

            @Override
            protected TableData.RowData createRow(int total) {
                // Root code underlines the name and inlined code italicises it; a method with both
                // gets both styles.
                List<String> nameClasses = new ArrayList<>();
                nameClasses.add("breakdown-item-name");
                nameClasses.add("text-truncate");
                if (origins.contains(Origin.ROOT)) {
                    nameClasses.add("text-underline");
                }
                if (origins.contains(Origin.INLINED)) {
                    nameClasses.add("text-italic");
                }
                return new TableData.RowData(List.of(
                                new TableData.TextCellData(name, String.join(" ", nameClasses)),
                                !origins.isEmpty()
                                                ? new TableData.BadgesCellData(origins.stream().map(Origin::label).toList(), origins.stream().map(Origin::cssClass).toList(), "text-center")
                                                : new TableData.TextCellData(""),
                                new TableData.TextCellData(String.valueOf(inliningCount), "text-center"),
                                new CodeAreaData.MappedMethodSizeCellData(bytesToHuman(value),
                                                rootValue > 0 ? bytesToHuman(rootValue) : null,
                                                inlinedValue > 0 ? bytesToHuman(inlinedValue) : null,
                                                unmappedValue > 0 ? bytesToHuman(unmappedValue) : null,
                                                total > 0 ? 100d * value / total : 0d,
                                                total > 0 ? 100d * rootValue / value : 0d,
                                                total > 0 ? 100d * inlinedValue / value : 0d)));
            }
        }
    }

    /**
     * Mutable byte counters for one source method, summed over all compilations; inlinedCount
     * counts compilations in which the method was inlined, not inlining sites.
     */
    private static final class MethodMapping {
        private int rootSize = 0;
        private int inlinedSize = 0;
        private int unmappedCompilationSize = 0;

        private int inlinedCount = 0;

        public int rootSize() {
            return rootSize;
        }

        public int inlinedSize() {
            return inlinedSize;
        }

        public int mappedSize() {
            return rootSize + inlinedSize;
        }

        public int unmappedCompilationSize() {
            return unmappedCompilationSize;
        }

        public int size() {
            return mappedSize() + unmappedCompilationSize();
        }

        public int inlinedCount() {
            return inlinedCount;
        }

        public void addRootSize(int mappingSize) {
            rootSize += mappingSize;
        }

        public void addInlinedSize(int mappingSize) {
            inlinedSize += mappingSize;
        }

        /**
         * Overwrites rather than adds; the mapping loop calls it once per root method.
         */
        public void setUnmappedCompilationSize(int unmappedCompilationSize) {
            this.unmappedCompilationSize = unmappedCompilationSize;
        }

        public void incrementInlinedCount() {
            inlinedCount++;
        }
    }

    /**
     * Size cell that also carries root, inlined and unmapped byte texts plus root and inlined
     * shares of the method's size.
     */
    private static final class MappedMethodSizeCellData extends TableData.SizeCellData {
        static final String ROOT_TEXT_KEY = "rootText";
        static final String INLINED_TEXT_KEY = "inlinedText";
        static final String UNMAPPED_TEXT_KEY = "unmappedText";
        static final String ROOT_PERCENTAGE_KEY = "rootPercentage";
        static final String INLINED_PERCENTAGE_KEY = "inlinedPercentage";

        private final String rootText;
        private final String inlinedText;
        private final String unmappedText;

        @SuppressWarnings("FieldCanBeLocal")
        private final double rootPercentage;
        private final double inlinedPercentage;

        private MappedMethodSizeCellData(String text, String rootText, String inlinedText, String unmappedText, double percentage, double rootPercentage, double inlinedPercentage) {
            super(text, percentage);
            this.rootText = rootText;
            this.inlinedText = inlinedText;
            this.unmappedText = unmappedText;
            this.rootPercentage = rootPercentage;
            this.inlinedPercentage = inlinedPercentage;
        }

        @Override
        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            super.toJson(builder);
            // Each part's text is omitted from the JSON when its size was 0, because the row
            // passes null for it, while both percentages are always written.
            if (rootText != null) {
                builder.append(ROOT_TEXT_KEY, rootText);
            }
            if (inlinedText != null) {
                builder.append(INLINED_TEXT_KEY, inlinedText);
            }
            if (unmappedText != null) {
                builder.append(UNMAPPED_TEXT_KEY, unmappedText);
            }
            builder.append(ROOT_PERCENTAGE_KEY, rootPercentage);
            builder.append(INLINED_PERCENTAGE_KEY, inlinedPercentage);
        }
    }

    private static final String TOTAL_ARC_LABEL = "Total";
    private static final int SEARCH_SPLIT_LEVEL = 1;

    private static final String BREAKDOWN_NAME = "Method-based code area breakdown";
    private static final String BREAKDOWN_TOOLTIP = "The chart below shows how different packages <i>relate</i> to each other depending on the selected breakdown type.<br><br>\n" +
                    "<i>Note: A fixed threshold (0.1% of total percentage relative to current root package) is used to <i>limit</i> the amount of data shown on the chart.</i>";
    private static final String TYPES_TOOLTIP = "Represents different breakdown types. Each type is represented by a specific method set and a metric by which the package percentages are calculated.";
    private static final String BREAKDOWN_TABLE_NAME = "Packages and classes";

    private static final String BYTECODE_SIZE_TYPE_NAME = "Bytecode size of methods found reachable by the static analysis";
    private static final String BYTECODE_SIZE_TYPE_TOOLTIP = "";
    private static final String BYTECODE_SIZE_VALUE_TYPE = "Bytecode size";

    private static final String MACHINE_CODE_SIZE_TYPE_NAME = "Machine code size of methods that are AOT compiled";
    private static final String MACHINE_CODE_SIZE_TYPE_TOOLTIP = "";
    private static final String MACHINE_CODE_SIZE_VALUE_TYPE = "Machine code size";

    private static final String MAPPED_MACHINE_CODE_SIZE_TYPE_NAME = "Machine code size of root and inlined source methods";
    private static final String MAPPED_MACHINE_CODE_SIZE_TYPE_TOOLTIP = "";
    private static final String MAPPED_MACHINE_CODE_SIZE_VALUE_TYPE = "Machine code size";

    private static final String METHODS_PAYLOAD_TABLE_NAME = "Class methods";
    private static final String METHODS_PAYLOAD_NAME_COLUMN = "Name";
    private static final String METHODS_PAYLOAD_ORIGIN_COLUMN = "Origin";
    private static final String METHODS_PAYLOAD_INLININGS_COLUMN = "Number of inlinings";
}
