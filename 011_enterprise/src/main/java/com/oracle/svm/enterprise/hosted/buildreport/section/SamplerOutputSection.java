/*
 * Builds the "Sampler Output" report section from sampler data as one SamplerOutput component;
 * unlike the table-based sections, construction can fail with an IOException, which is passed to
 * the caller.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.Section;
import com.oracle.graal.reporter.component.Component;
import com.oracle.graal.reporter.component.SamplerOutput;
import com.oracle.svm.enterprise.hosted.buildreport.data.SamplerOutputData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Sampler Output section shows the output of the sampler.
 */
public final class SamplerOutputSection extends Section {
    private final List<Component> components = new ArrayList<>();

    /**
     * IOException is declared because building the component from the sampler data may throw it;
     * no section is returned in that case.
     */
    public SamplerOutputSection(SamplerOutputData samplerData) throws IOException {
        components.add(new SamplerOutput(samplerData.getData()));
    }

    @Override
    public String name() {
        return "Sampler Output";
    }

    @Override
    public List<Component> components() {
        return Collections.unmodifiableList(components);
    }
}
