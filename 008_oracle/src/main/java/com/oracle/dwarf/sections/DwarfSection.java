package com.oracle.dwarf.sections;

import com.oracle.objectfile.BasicProgbitsSectionImpl;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecision;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.ObjectFile.Element;
import com.oracle.objectfile.ObjectFile.Section;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base for non-loadable debug sections that depend on the text section for layout.
 */
public abstract class DwarfSection extends BasicProgbitsSectionImpl {
	protected final Element textElement;

	DwarfSection(ObjectFile owner, DwarfSectionName sectionName) {
		/* The text element must already exist. */
		this.textElement = owner.elementForName(DwarfSectionName.TEXT.getFormatDependentName(owner.getFormat()));
		assert textElement != null;
		owner.newDebugSection(sectionName.getFormatDependentName(owner.getFormat()), this);

		/* When debug relocations are recorded, define a symbol at the start of this section. */
		if (getOwner().shouldRecordDebugRelocations()) {
			// Symbol named after the section at offset 0, available as a relocation base.
			owner.createDefinedSymbol(getSection().getName(), getSection(), 0, 0, false, false);
		}
	}

	/** Does nothing by default. */
	public void onLayoutComplete() {
	}

	private Section getSection() {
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

	/** Return a set of dependencies for this section. */
	protected Set<BuildDependency> computeDependencies(Map<Element, LayoutDecisionMap> alreadyDecided, RelocationSource relocationSource) {
		// Starts from the object file's default dependencies.
		HashSet<BuildDependency> deps = ObjectFile.defaultDependencies(alreadyDecided, getSection());
		addRelocationDependencies(deps, alreadyDecided, relocationSource);
		return deps;
	}

	protected Set<BuildDependency> computeMinimalDependencies(Map<Element, LayoutDecisionMap> alreadyDecided, RelocationSource relocationSource) {
		// Starts from the minimal dependencies only; the text address edge is then added by hand.
		final HashSet<BuildDependency> deps = ObjectFile.minimalDependencies(alreadyDecided, getSection());
		addRelocationDependencies(deps, alreadyDecided, relocationSource);

		/* Add an explicit dependency on the text element's VADDR. */
		deps.add(BuildDependency.createOrGet(alreadyDecided.get(getElement()).getDecision(LayoutDecision.Kind.CONTENT), alreadyDecided.get(textElement).getDecision(LayoutDecision.Kind.VADDR)));
		return deps;
	}

	private void addRelocationDependencies(HashSet<BuildDependency> deps, Map<Element, LayoutDecisionMap> alreadyDecided, RelocationSource relocationSource) {
		/* Add relocation target dependencies from the relocation source. */
		final Element rt = relocationSource.getRelocationTarget(getElement());
		LayoutDecisionMap ourDecisions = null;
		if (rt != null) {
			ourDecisions = alreadyDecided.get(rt);
			LayoutDecision contentVal = ourDecisions.getDecision(LayoutDecision.Kind.CONTENT);
			LayoutDecision sizeVal = ourDecisions.getDecision(LayoutDecision.Kind.SIZE);
			LayoutDecision ourContent = alreadyDecided.get(getElement()).getDecision(LayoutDecision.Kind.CONTENT);
			// Content and size of the target must be decided before this section's content.
			deps.add(BuildDependency.createOrGet(ourContent, contentVal));
			deps.add(BuildDependency.createOrGet(ourContent, sizeVal));
		}
		/*
		 * If the relocation source asks for it, make the relocation target's content depend on the
		 * address of every referenceable section.
		 */
		final boolean alwaysAddEdges = relocationSource.alwaysAddEdges();
		if (alwaysAddEdges) {
			boolean dependsOnSomething = false;
			for (Section s : getOwner().getSections()) {
				if (s.isReferenceable()) {
					dependsOnSomething = true;
					if (rt != null) {
						LayoutDecision tv = alreadyDecided.get(s).getDecision(LayoutDecision.Kind.VADDR);
						// The target's content waits for the address of every referenceable
						// section.
						deps.add(BuildDependency.createOrGet(ourDecisions.getDecision(LayoutDecision.Kind.CONTENT), tv));
					}
				}
			}
			// Being referenceable, this section is itself in the owner's list, so at least one
			// match is expected.
			assert dependsOnSomething;
		}
	}
}
