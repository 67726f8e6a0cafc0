/*
 * Wraps code-area breakdown data as a report section titled "Code Area" that holds a single
 * Breakdown component, created once in the constructor.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.Section;
import com.oracle.graal.reporter.component.Breakdown;
import com.oracle.graal.reporter.component.Component;
import com.oracle.svm.enterprise.hosted.buildreport.data.CodeAreaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CodeAreaSection extends Section {
    private final List<Component> components = new ArrayList<>();

    public CodeAreaSection(CodeAreaData breakdown) {
        components.add(new Breakdown(breakdown.getBreakdownData()));
    }

    @Override
    public String name() {
        return "Code Area";
    }

    @Override
    public List<Component> components() {
        // Callers get a read-only view, so the single Breakdown added in the constructor is the
        // only component this section ever reports.
        return Collections.unmodifiableList(components);
    }
}
