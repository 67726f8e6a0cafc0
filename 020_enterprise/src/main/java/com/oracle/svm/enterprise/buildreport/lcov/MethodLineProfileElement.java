package com.oracle.svm.enterprise.buildreport.lcov;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jdk.vm.ci.meta.LineNumberTable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * A signed method element that also records the source file and the smallest and largest line
 * numbers of the method.
 */
public class MethodLineProfileElement extends SignedElement {
    /**
     * Filled in only after compilation, so these fields must not be treated as known constants
     * before that phase.
     */
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class) //
    private final String sourceFile;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) //
    private final int firstLine;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) //
    private final int lastLine;

    /**
     * Extends possibly an existing method with missing profiling information by attaching the
     * source file and the line table.
     *
     * @param element any possible method to generate the profiling metadata for.
     * @param sourceFile the corresponding source file
     * @param lineTable the line table to get the first and last lines from.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public MethodLineProfileElement(SignedElement element, String sourceFile, LineNumberTable lineTable) {
        // Copies the id, name and a clone of the signature so that the new element can stand in
        // for the original under the same id.
        super(element.getId(), element.getName(), element.getSignature().clone());
        this.sourceFile = Objects.requireNonNull(sourceFile);
        Objects.requireNonNull(lineTable);

        // An empty line table makes Collections.min throw NoSuchElementException. Min and max are
        // used because table entries need not be in line order.
        List<Integer> lineNumbers = Arrays.stream(lineTable.getLineNumbers()).boxed().toList();
        this.firstLine = Collections.min(lineNumbers);
        this.lastLine = Collections.max(lineNumbers);
    }

    public String getSourceFile() {
        return this.sourceFile;
    }

    public int getFirstLine() {
        return this.firstLine;
    }

    public int getLastLine() {
        return this.lastLine;
    }
}
