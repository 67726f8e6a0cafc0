/*
 * Common base for the DWARF sections. Each one is registered as a non-loadable, referenceable
 * debug section of the object file, with a symbol at its start when relocations are recorded. The
 * base also builds the layout dependencies that the section's content needs. defaultDependencies
 * and minimalDependencies start from the object file's matching base sets, and both add
 * dependencies tied to the relocation context's element. The minimal set also makes content wait
 * on the text section's address.
 */
package com.oracle.dwarf.section;

import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.objectfile.BasicProgbitsSectionImpl;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecision;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DebugSection extends BasicProgbitsSectionImpl {
    protected final ObjectFile.Element textElement;

    protected DebugSection(ObjectFile file, DwarfSectionName section) {
        // The text section is looked up by its format-dependent name, and the assert requires it
        // to exist before any debug section is created.
        textElement = file.elementForName(DwarfSectionName.TEXT.getFormatDependentName(file.getFormat()));
        assert textElement != null;
        // Registers this implementation under the section's name for the file's format.
        file.newDebugSection(section.getFormatDependentName(file.getFormat()), this);
        // A symbol at offset 0 lets relocations recorded in other sections refer to this one.
        if (getOwner().shouldRecordDebugRelocations()) {
            file.createDefinedSymbol(getSectionElement().getName(),
                    this.getSectionElement(),
                    0, 0, false, false);
        }
    }

    /**
     * Hook called when the section should complete its data; it does nothing by default.
     */
    public void finish() {

    }

    private ObjectFile.Section getSectionElement() {
        return getElement();
    }

    @Override
    public final boolean isLoadable() {
        return false;
    }

    @Override
    public boolean isReferenceable() {
        return true;
    }

    protected Set<BuildDependency> defaultDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions, RelocationContext context) {
        HashSet<BuildDependency> deps = ObjectFile.defaultDependencies(decisions,
                getSectionElement());
        addDependencies(deps, decisions, context);
        return deps;
    }

    protected Set<BuildDependency> minimalDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions, RelocationContext context) {
        HashSet<BuildDependency> deps = ObjectFile.minimalDependencies(decisions, getSectionElement());
        addDependencies(deps, decisions, context);
        LayoutDecision ourSize = decisions.get(getElement()).getDecision(
                LayoutDecision.Kind.CONTENT);
        // Content is not decided until the text section's VADDR is.
        LayoutDecision myVaddr = decisions.get(textElement).getDecision(LayoutDecision.Kind.VADDR);
        deps.add(BuildDependency.createOrGet(ourSize, myVaddr));
        return deps;
    }

    private void addDependencies(HashSet<BuildDependency> deps, Map<ObjectFile.Element, LayoutDecisionMap> decisions, RelocationContext context) {
        LayoutDecisionMap myDecisions;
        // The context may name an element tied to this section; null means there is none.
        ObjectFile.Element element = context.dependencyOf(getElement());
        if (element != null) {
            myDecisions = decisions.get(element);
            LayoutDecision theirContent = myDecisions.getDecision(LayoutDecision.Kind.CONTENT);
            LayoutDecision theirSize = myDecisions.getDecision(LayoutDecision.Kind.SIZE);
            LayoutDecision our_content = decisions.get(getElement()).getDecision(LayoutDecision.Kind.CONTENT);
            // If there is one, this section's content is decided only after that element's content
            // and size.
            BuildDependency ourContentNeedsTheirContent = BuildDependency.createOrGet(our_content, theirContent);
            BuildDependency ourContentNeedsTheirSize = BuildDependency.createOrGet(our_content, theirSize);
            deps.add(ourContentNeedsTheirContent);
            deps.add(ourContentNeedsTheirSize);

        } else {
            myDecisions = null;
        }
        // recorded relocations depend on the address of every referenceable section
        if (context.recordsRelocations()) {
            boolean sawReferenceableSection = false;
            // For each referenceable section, the context element's content is made to wait on
            // that section's VADDR. With no context element nothing is added, but the scan still
            // runs for the assert.
            for (ObjectFile.Section s : getOwner().getSections()) {
                if (s.isReferenceable()) {
                    sawReferenceableSection = true;
                    if (element != null) {
                        LayoutDecision theirOffset = decisions.get(s).getDecision(LayoutDecision.Kind.VADDR);
                        LayoutDecision ourContent = myDecisions.getDecision(LayoutDecision.Kind.CONTENT);
                        BuildDependency ourContentNeedsTheirOffset = BuildDependency.createOrGet(ourContent, theirOffset);
                        deps.add(ourContentNeedsTheirOffset);
                    }
                }
            }
            // At least one referenceable section must exist when relocations are recorded.
            assert sawReferenceableSection;
        }
    }

}
