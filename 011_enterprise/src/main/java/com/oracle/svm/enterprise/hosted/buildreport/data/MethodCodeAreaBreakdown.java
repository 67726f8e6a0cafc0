package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.BreakdownData;
import com.oracle.graal.reporter.data.SunburstChartData;
import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReport;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;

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

/**
 * This class builds the method-based code area breakdown: one sunburst chart per breakdown type,
 * which will be used to render the sunburst chart on the frontend.
 */
public final class MethodCodeAreaBreakdown {

    private static final String TITLE = "Method-based code area breakdown";
    private static final String DESCRIPTION = "The chart below shows how different packages <i>relate</i> to each other depending on the selected breakdown type.<br><br>\n" +
            "<i>Note: A fixed threshold (0.1% of total percentage relative to current root package) is used to <i>limit</i> the amount of data shown on the chart.</i>";

    private static final String TYPE_DESCRIPTION = "Represents different breakdown types. Each type is represented by a specific method set and a metric by which the package percentages are calculated.";
    private static final String ROOT_LABEL = "Packages and classes";

    private static final String REACHABLE_DESCRIPTION = "Bytecode size of methods found reachable by the static analysis";
    private static final String REACHABLE_NOTE = "";
    private static final String REACHABLE_METRIC = "Bytecode size";

    private static final String COMPILATION_DESCRIPTION = "Machine code size of methods that are AOT compiled";
    private static final String COMPILATION_NOTE = "";
    private static final String COMPILATION_METRIC = "Machine code size";

    private static final String ROOT_DESCRIPTION = "Machine code size of root and inlined source methods";
    private static final String ROOT_NOTE = "";
    private static final String ROOT_METRIC = "Machine code size";

    private static final String CLASS_METHODS_HEADER = "Class methods";
    private static final String NAME_HEADER = "Name";
    private static final String ORIGIN_HEADER = "Origin";
    private static final String INLININGS_HEADER = "Number of inlinings";

    private final Set<HostedMethod> reachableMethods;
    private final Map<HostedMethod, Integer> compiledSizes;
    private final Map<HostedMethod, MethodSizeStats> inlineStats;

    /**
     * Constructs a breakdown of code areas by method.
     * This takes into account all the methods reachable by the static analysis and the methods queued for compilation.
     * If build report is dumping inlining it will also calculate how much code size each method has on its own and how much of that comes as inlined from other methods.
     *
     * @param methods the methods, of which those reachable by static analysis are included
     * @param compilations the map of methods queued for compilation and their corresponding compilation tasks
     */
    public MethodCodeAreaBreakdown(Collection<HostedMethod> methods, Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        this.reachableMethods = methods.stream()
                .filter(method -> method.getWrapped().isReachable())
                .collect(Collectors.toSet());
        // Compiled methods are added even if the analysis did not mark them reachable, so that the
        // compilation chart can show every method that has a compiled size.
        reachableMethods.addAll(compilations.keySet());

        // Collectors.toMap throws on duplicate keys. Duplicates cannot happen here because the
        // entries come from one map's entrySet.
        this.compiledSizes = compilations.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().result.getTargetCodeSize())
                );

        // Inline stats are gathered only when inlining dumping is on. Otherwise inlineStats stays
        // null, and createBreakdown leaves out the root/inlined chart.
        if (BuildReport.isInliningDumpEnabled()) {
            this.inlineStats = new HashMap<>();
            recordCompilations(compilations);
        } else {
            this.inlineStats = null;
        }
    }

    /**
     * Records the compilation information for inlined methods.
     * This method iterates over the compilations map and computes the inlined sizes for each method.
     * It updates the inlineStats map with the computed sizes and inlineCounts.
     *
     * @param compilations a map of HostedMethods to their corresponding CompileTasks
     */
    private void recordCompilations(Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        // For each compiled method, this splits its code bytes by source mapping into the bytes
        // the method owns as the root frame and the bytes inlined from other methods.
        compilations.forEach((targetMethod, task) -> {
            CompilationResult result = task.result;
            int totalCompiledSize = 0;

            Set<HostedMethod> have = new HashSet<>();

            for (SourceMapping sourceMapping : result.getSourceMappings()) {
                HostedMethod method = (HostedMethod) sourceMapping.getSourcePosition().getMethod();
                // Inlined source methods join the reachable set so that buildArcTree and
                // buildMappedArcTree will visit them. Without this, methods that appear only as
                // inlined code would have stats but no arc.
                reachableMethods.add(method);

                // One stats object per source method is shared across all compilations, so sizes
                // from different compilations add together.
                MethodSizeStats stats = inlineStats.computeIfAbsent(method, _method -> new MethodSizeStats());

                // The mapping covers the half-open range [start, end) of machine code bytes. For
                // example, offsets 16 to 48 give 32 bytes.
                int compiledSize = sourceMapping.getEndOffset() - sourceMapping.getStartOffset();

                // A null caller means the mapping's source method is the outermost frame of this
                // position. Any caller means the bytes came from inlining.
                if (sourceMapping.getSourcePosition().getCaller() == null) {
                    stats.addRootSize(compiledSize);
                } else {
                    stats.addInlinedSize(compiledSize);
                    have.add(method);
                }

                totalCompiledSize += compiledSize;
            }

            inlineStats.computeIfAbsent(targetMethod, _method -> new MethodSizeStats())
                    .setUnmappedSize(result.getTargetCodeSize() - totalCompiledSize);

            // The set counts each inlined source method at most once per compilation, so a method
            // inlined at three call sites in one compilation still adds one inlining. Methods seen
            // only as the outermost frame are never counted.
            have.forEach(method -> inlineStats.get(method).incrementInlinings());
        });
    }

    private boolean isInlineStatsEnabled() {
        return inlineStats != null;
    }

    /**
     * Recursively fills in header information for an arc node and its child arcs.
     * Each arc node may contain a TablePayload, whose headers are computed from its
     * total value using the provided function.
     * The method then traverses all children of the current arc and repeats the process.
     *
     * @param arcData the current ArcData node to process for header information
     * @param headersFunction a function that converts the total value (as an Integer) into a List of HeaderRowData
     */
    private static void fillHeaders(SunburstChartData.ArcData arcData, Function<Integer, List<TableData.HeaderRowData>> headersFunction) {
        if (arcData.hasPayload()) {
            // Every payload in these trees is created as a TablePayload in buildArcTree or
            // buildMappedArcTree, so the cast holds.
            TablePayload payload = (TablePayload) arcData.getPayload();
            payload.setHeaders(headersFunction.apply(payload.getTotal()));
        }
        arcData.traverseChildrenArcs(child -> fillHeaders(child, headersFunction));
    }

    /**
     * Builds a hierarchical tree of SunburstChart's ArcData objects from a set of methods.
     * The tree structure is based on the package structure of the declaring class of each method.
     * Each method's size is added to the corresponding package or class node in the tree.
     * The method's breakdown item is added to the TablePayload of the corresponding class node.
     * The headers of the TablePayload are then filled using the provided headersFunction.
     *
     * @param predicate a function that determines whether a method should be included in the tree
     * @param sizeOf a function that computes the size of the code area of a method
     * @param breakdownItemOf a function that creates a BreakdownItem from a method to be added to the TablePayload.
     * @param headersFunction a function that creates a list of HeaderRowData from the total size of the class
     * @return the SunburstChartData wrapping the root ArcData node of the resulting tree
     */
    private SunburstChartData buildArcTree(Function<HostedMethod, Boolean> predicate,
            Function<HostedMethod, Integer> sizeOf,
            Function<HostedMethod, TablePayload.BreakdownItem> breakdownItemOf,
            Function<Integer, List<TableData.HeaderRowData>> headersFunction) {
        String rootName = "Total";
        SunburstChartData.ArcData root = new SunburstChartData.ArcData(rootName);

        // Every node on the path from root to the class, including the root itself, gets the
        // method's size added. A parent's value therefore always equals the sum of the values
        // passed through it.
        for (HostedMethod method : reachableMethods) {
            if (predicate.apply(method)) {
                int methodSize = sizeOf.apply(method);
                root.addValue(methodSize);

                String declaringClassName = method.getDeclaringClass().toJavaName();

                // Each dot-separated segment of the Java name becomes one tree level, and the
                // class name itself ends up as the leaf. A nested class named with '$' stays
                // inside a single segment.
                String[] parts = declaringClassName.split("\\.");
                SunburstChartData.ArcData node = root;

                for (String part : parts) {
                    if (!node.containsChildArc(part)) {
                        node.putChildArc(part, new SunburstChartData.ArcData(part));
                    }

                    SunburstChartData.ArcData childNode = node.getChildArc(part);
                    childNode.addValue(methodSize);
                    node = childNode;
                }

                TablePayload payload;
                // The table payload exists only on the class leaf where methods end. A package
                // node that is also a class name prefix can hold both children and a payload.
                if (!node.hasPayload()) {
                    payload = new TablePayload();
                    node.setPayload(payload);
                } else {
                    payload = (TablePayload) node.getPayload();
                }

                TablePayload.BreakdownItem breakdownItem = breakdownItemOf.apply(method);
                payload.addItem(breakdownItem);
            }
        }

        // Headers are filled only after all items are added, because each header shows the final
        // total of its payload.
        fillHeaders(root, headersFunction);

        return new SunburstChartData(root);
    }

    /**
     * This is the same as the version above, but it uses MappedArcData instead of ArcData in order to create
     * a sunburst chart that encodes an additional dimension.
     *
     * @param predicate the predicate to filter the reachable methods
     * @param sizeOf the function to calculate the size of a method
     * @param mappedSizeOf the function to calculate the mapped size of a method
     * @param breakdownItemOf the function to convert a method into a BreakdownItem
     * @param headersFunction the function to generate the table headers
     * @return the SunburstChartData wrapping the root ArcData of the constructed arc tree
     */
    private SunburstChartData buildMappedArcTree(Function<HostedMethod, Boolean> predicate,
            Function<HostedMethod, Integer> sizeOf,
            Function<HostedMethod, Integer> mappedSizeOf,
            Function<HostedMethod, TablePayload.BreakdownItem> breakdownItemOf,
            Function<Integer, List<TableData.HeaderRowData>> headersFunction) {
        String rootName = "Total";
        MappedArcData root = new MappedArcData(rootName);

        // The same walk as buildArcTree, but each node also sums the mapped size, which leaves out
        // unmapped bytes. The ratio of mapped value to value is the extra dimension shown.
        for (HostedMethod method : reachableMethods) {
            if (predicate.apply(method)) {
                int methodSize = sizeOf.apply(method);
                int mappedMethodSize = mappedSizeOf.apply(method);

                root.addMappedValue(mappedMethodSize);
                root.addValue(methodSize);

                String declaringClassName = method.getDeclaringClass().toJavaName();

                String[] parts = declaringClassName.split("\\.");
                MappedArcData node = root;

                for (String part : parts) {
                    if (!node.containsChildArc(part)) {
                        node.putChildArc(part, new MappedArcData(part));
                    }

                    // The cast holds because every child on this path is created as a
                    // MappedArcData above.
                    MappedArcData childNode = (MappedArcData) node.getChildArc(part);
                    childNode.addMappedValue(mappedMethodSize);
                    childNode.addValue(methodSize);
                    node = childNode;
                }

                TablePayload payload;
                if (!node.hasPayload()) {
                    payload = new TablePayload();
                    node.setPayload(payload);
                } else {
                    payload = (TablePayload) node.getPayload();
                }

                TablePayload.BreakdownItem breakdownItem = breakdownItemOf.apply(method);
                payload.addItem(breakdownItem);
            }
        }

        fillHeaders(root, headersFunction);

        return new SunburstChartData(root);
    }

    public BreakdownData createBreakdown() {
        List<BreakdownData.BreakdownType> types = new ArrayList<>();
        List<SunburstChartData> charts = new ArrayList<>();
        List<String> metrics = new ArrayList<>();

        types.add(new BreakdownData.BreakdownType(REACHABLE_DESCRIPTION, REACHABLE_NOTE));
        charts.add(buildArcTree(
                MultiMethod::isOriginalMethod,
                HostedMethod::getCodeSize,
                method -> new TablePayload.BreakdownItem(
                        method.format("%n(%p): %r"),
                        TablePayload.BreakdownItem.OriginType.REACHABLE,
                        method.getCodeSize()),
                total -> List.of(
                        new TableData.HeaderRowData(List.of(
                                new TableData.TextHeaderCellData(CLASS_METHODS_HEADER, 3)
                        )),
                        new TableData.HeaderRowData(List.of(
                                new TableData.TextHeaderCellData(NAME_HEADER, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                new TableData.TextHeaderCellData(ORIGIN_HEADER, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                new TableData.TotalHeaderCellData(REACHABLE_METRIC, ByteFormattingUtil.bytesToHuman(total), null, null, true)
                        )))));
        metrics.add(REACHABLE_METRIC);
        types.add(new BreakdownData.BreakdownType(COMPILATION_DESCRIPTION, COMPILATION_NOTE));
        charts.add(buildArcTree(
                compiledSizes::containsKey,
                compiledSizes::get,
                method -> new TablePayload.BreakdownItem(
                        method.format("%n(%p): %r"),
                        TablePayload.BreakdownItem.OriginType.COMPILATION,
                        compiledSizes.get(method)),
                total -> List.of(
                        new TableData.HeaderRowData(List.of(
                                new TableData.TextHeaderCellData(CLASS_METHODS_HEADER, 3)
                        )),
                        new TableData.HeaderRowData(List.of(
                                new TableData.TextHeaderCellData(NAME_HEADER, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                new TableData.TextHeaderCellData(ORIGIN_HEADER, "text-center", null, true, TableData.HeaderCellData.SortType.STRING),
                                new TableData.TotalHeaderCellData(COMPILATION_METRIC, ByteFormattingUtil.bytesToHuman(total), null, null, true)
                        )))));
        metrics.add(COMPILATION_METRIC);

        if (isInlineStatsEnabled()) {
            types.add(new BreakdownData.ExpertBreakdownType(ROOT_DESCRIPTION, ROOT_NOTE));
            // The arc value includes unmapped bytes, while the mapped value counts only root plus
            // inlined bytes. The table row value, from MethodItem, also includes unmapped bytes.
            charts.add(buildMappedArcTree(
                    inlineStats::containsKey,
                    method -> inlineStats.get(method).getTotalWithUnmapped(),
                    method -> inlineStats.get(method).getTotalSize(),
                    method -> {
                        MethodSizeStats stats = inlineStats.get(method);

                        // A LinkedHashSet keeps the badge order as ROOT before INLINED. The set is
                        // empty when both sizes are zero, for example for a method with only
                        // unmapped bytes.
                        Set<TablePayload.BreakdownItem.OriginType> origins = new LinkedHashSet<>();
                        if (stats.getRootSize() > 0) {
                            origins.add(TablePayload.BreakdownItem.OriginType.ROOT);
                        }
                        if (stats.getInlinedSize() > 0) {
                            origins.add(TablePayload.BreakdownItem.OriginType.INLINED);
                        }

                        return new TablePayload.MethodItem(
                                method.format("%n(%p): %r"),
                                origins,
                                stats.getRootSize(),
                                stats.getInlinedSize(),
                                stats.getUnmappedSize(),
                                stats.getInlinings());
                    },
                    total -> List.of(
                            new TableData.HeaderRowData(List.of(
                                    new TableData.TextHeaderCellData(CLASS_METHODS_HEADER, 4)
                            )),
                            new TableData.HeaderRowData(List.of(
                                    new TableData.TextHeaderCellData(NAME_HEADER, null, null, true, TableData.HeaderCellData.SortType.STRING),
                                    new TableData.TextHeaderCellData(ORIGIN_HEADER, "text-center", null, true, TableData.HeaderCellData.SortType.STRING),
                                    new TableData.TextHeaderCellData(INLININGS_HEADER, "text-center", null, true, TableData.HeaderCellData.SortType.NUMBER),
                                    new TableData.TotalHeaderCellData(ROOT_METRIC, ByteFormattingUtil.bytesToHuman(total), null, null, true)
                            )))));
            metrics.add(ROOT_METRIC);
        }

        // The lists types, charts and metrics are parallel: index i in each describes the same
        // breakdown. Any new type must add to all three in the same order.
        return new BreakdownData(TITLE, DESCRIPTION, ROOT_LABEL, types, TYPE_DESCRIPTION, charts, metrics, 1);
    }

    /**
     * The TablePayload class represents a payload for the arc data in a chart, containing a table with breakdown items.
     * Each BreakdownItem represents a specific method or item within the chart, with associated value and description.
     */
    private static final class TablePayload extends SunburstChartData.ArcPayload {

        private static final String TABLE_KEY = "table";

        private List<TableData.HeaderRowData> headers;
        private final List<BreakdownItem> items;
        private int total;

        private TablePayload() {
            this.items = new ArrayList<>();
            this.total = 0;
        }

        public void setHeaders(List<TableData.HeaderRowData> headers) {
            this.headers = headers;
        }

        public void addItem(BreakdownItem item) {
            items.add(item);
            // The total is the sum of item values, and it drives both the header total and each
            // row's percentage.
            total += item.value();
        }

        public int getTotal() {
            return total;
        }

        private List<TableData.RowData> buildRows() {
            List<TableData.RowData> rows = new ArrayList<>();

            // Rows are sorted by size, largest first. Equal values keep their insertion order,
            // which follows iteration over the reachable set.
            List<BreakdownItem> sortedItems = items.stream()
                    .sorted(Comparator.comparingInt(BreakdownItem::value).reversed())
                    .toList();

            for (BreakdownItem item : sortedItems) {
                rows.add(item.toRow(total));
            }

            return rows;
        }

        @Override
        public void toJson(JsonBuilder.ObjectBuilder objectBuilder) throws IOException {
            // The table is nested under the "table" key of the arc's payload object. The builder
            // closes the object when the try block exits.
            try (JsonBuilder.ObjectBuilder tableBuilder = objectBuilder.append(TABLE_KEY).object()) {
                new TableData(headers, buildRows(), null, true, null).toJson(tableBuilder);
            }
        }

        private static class BreakdownItem {

            enum OriginType {
                REACHABLE("Reachable", "reachable-origin-badge"),
                COMPILATION("Compilation", "compilation-origin-badge"),
                ROOT("Root", "root-origin-badge"),
                INLINED("Inlined", "inlined-origin-badge");

                private final String label;
                private final String cssClass;

                public static OriginType fromName(String name) {
                    return Enum.valueOf(OriginType.class, name);
                }

                OriginType(String label, String cssClass) {
                    this.label = label;
                    this.cssClass = cssClass;
                }

                public String getLabel() {
                    return label;
                }

                public String getCssClass() {
                    return cssClass;
                }
            }

            protected final String text;
            protected final OriginType origin;
            protected final int value;

            private BreakdownItem(String text, OriginType origin, int value) {
                this.text = text;
                this.origin = origin;
                this.value = value;
            }

            int value() {
                return value;
            }

            protected TableData.RowData toRow(int total) {
                return new TableData.RowData(List.of(
                        new TableData.TextCellData(text, "breakdown-item-name text-truncate"),
                        new TableData.BadgesCellData(List.of(origin.getLabel()), List.of(origin.getCssClass()), "text-center"),
                        new TableData.SizeCellData(ByteFormattingUtil.bytesToHuman(value), total > 0 ? (100 * (double) value / total) : 0.0)
                ));
            }
        }

        private static final class MethodItem extends BreakdownItem {
            private final Set<OriginType> origins;
            private final int rootSize;
            private final int inlinedSize;
            private final int unmappedSize;
            private final int inlinings;

            private MethodItem(String text, Set<OriginType> origins, int rootSize, int inlinedSize, int unmappedSize, int inlinings) {
                // The base origin is null here, so the base toRow must not be used for this type.
                // The override below uses the origins set instead.
                super(text, null, rootSize + inlinedSize + unmappedSize);
                this.origins = origins;
                this.rootSize = rootSize;
                this.inlinedSize = inlinedSize;
                this.unmappedSize = unmappedSize;
                this.inlinings = inlinings;
            }

            @Override
            protected TableData.RowData toRow(int total) {
                List<String> clazzes = new ArrayList<>();
                clazzes.add("breakdown-item-name");
                clazzes.add("text-truncate");

                // Underline marks methods compiled as root frames, and italic marks methods that
                // were inlined. Both can apply at once.
                if (origins.contains(OriginType.ROOT)) {
                    clazzes.add("text-underline");
                }
                if (origins.contains(OriginType.INLINED)) {
                    clazzes.add("text-italic");
                }

                return new TableData.RowData(List.of(
                        new TableData.TextCellData(text, String.join(" ", clazzes)),
                        !origins.isEmpty() ? new TableData.BadgesCellData(origins.stream().map(OriginType::getLabel).toList(), origins.stream().map(OriginType::getCssClass).toList(), "text-center") : new TableData.TextCellData(""),
                        new TableData.TextCellData(String.valueOf(inlinings), "text-center"),
                        new SizeCellWithBreakdown(ByteFormattingUtil.bytesToHuman(value),
                                rootSize > 0 ? ByteFormattingUtil.bytesToHuman(rootSize) : null,
                                inlinedSize > 0 ? ByteFormattingUtil.bytesToHuman(inlinedSize) : null,
                                unmappedSize > 0 ? ByteFormattingUtil.bytesToHuman(unmappedSize) : null,
                                total > 0 ? (100 * (double) value / total) : 0.0,
                                value > 0 ? (100 * (double) rootSize / value) : 0.0,
                                value > 0 ? (100 * (double) inlinedSize / value) : 0.0
                        )
                ));
            }
        }
    }

    /**
     * A specialized ArcData implementation that includes an additional mapped value.
     * This class extends the base ArcData class from the SunburstChartData package and adds an integer
     * representing the mapped value. This value can be used to encode additional metadata or to provide
     * an alternative metric for rendering purposes.
     */
    private static final class MappedArcData extends SunburstChartData.ArcData {
        private static final String MAPPED_VALUE_KEY = "mappedValue";

        private int mappedValue = 0;

        private MappedArcData(String name) {
            super(name);
        }

        public void addMappedValue(int value) {
            this.mappedValue += value;
        }

        @Override
        public void toJson(JsonBuilder.ObjectBuilder objectBuilder) throws IOException {
            // The mapped value is written after the base fields, so the frontend reads it next to
            // the ordinary value.
            super.toJson(objectBuilder);
            objectBuilder.append(MAPPED_VALUE_KEY, mappedValue);
        }
    }

    /**
     * A specialized TableData.SizeCellData implementation that includes additional breakdown information.
     * This class extends TableData.SizeCellData and adds text and percentage details for the root, inlined,
     * and unmapped sizes. The various text fields may be null if not provided.
     */
    private static final class SizeCellWithBreakdown extends TableData.SizeCellData {

        static final String ROOT_TEXT_KEY = "rootText";
        static final String INLINED_TEXT_KEY = "inlinedText";
        static final String UNMAPPED_TEXT_KEY = "unmappedText";
        static final String ROOT_PERCENTAGE_KEY = "rootPercentage";
        static final String INLINED_PERCENTAGE_KEY = "inlinedPercentage";

        private final String rootText;
        private final String inlinedText;
        private final String unmappedText;
        private final double rootPercentage;
        private final double inlinedPercentage;

        private SizeCellWithBreakdown(String text, String rootText, String inlinedText, String unmappedText, double percentage, double rootPercentage, double inlinedPercentage) {
            super(text, percentage);
            this.rootText = rootText;
            this.inlinedText = inlinedText;
            this.unmappedText = unmappedText;
            this.rootPercentage = rootPercentage;
            this.inlinedPercentage = inlinedPercentage;
        }

        @Override
        public void toJson(JsonBuilder.ObjectBuilder objectBuilder) throws IOException {
            super.toJson(objectBuilder);

            // Breakdown texts are left out of the JSON when a part is zero, while both percentages
            // are always written.
            if (rootText != null) {
                objectBuilder.append(ROOT_TEXT_KEY, rootText);
            }
            if (inlinedText != null) {
                objectBuilder.append(INLINED_TEXT_KEY, inlinedText);
            }
            if (unmappedText != null) {
                objectBuilder.append(UNMAPPED_TEXT_KEY, unmappedText);
            }

            objectBuilder.append(ROOT_PERCENTAGE_KEY, rootPercentage);
            objectBuilder.append(INLINED_PERCENTAGE_KEY, inlinedPercentage);
        }
    }

    /**
     * Holds the per-method sizing statistics for inlining analysis.
     *
     * For a given method M, the following metrics capture how its size is distributed:
     *
     * - rootSize: the total size of all mappings where M is the outermost frame
     * - inlinedSize: the total size of all mappings where M is a nested inline source
     * - unmappedSize: the size of M's compiled code that lacks a source mapping
     *
     * In addition, this class also tracks in how many compilations M was inlined (inlinings).
     */
    private static final class MethodSizeStats {
        private int rootSize = 0;
        private int inlinedSize = 0;
        private int unmappedSize = 0;
        private int inlinings = 0;

        public int getRootSize() {
            return rootSize;
        }

        public int getInlinedSize() {
            return inlinedSize;
        }

        /**
         * The total covers only mapped bytes, that is root plus inlined, and leaves out unmapped
         * bytes.
         */
        public int getTotalSize() {
            return rootSize + inlinedSize;
        }

        public int getUnmappedSize() {
            return unmappedSize;
        }

        public int getTotalWithUnmapped() {
            return getTotalSize() + getUnmappedSize();
        }

        public int getInlinings() {
            return inlinings;
        }

        public void addRootSize(int rootSize) {
            this.rootSize += rootSize;
        }

        public void addInlinedSize(int inlinedSize) {
            this.inlinedSize += inlinedSize;
        }

        /**
         * Unmapped size is only set, and only for a compiled target method. It is zero for methods
         * that were only inlined.
         */
        public void setUnmappedSize(int unmappedSize) {
            this.unmappedSize = unmappedSize;
        }

        public void incrementInlinings() {
            this.inlinings += 1;
        }
    }
}
