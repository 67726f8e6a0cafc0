// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Decides the content of one section; the object file gives it its section when it adds it. */
public class BasicProgbitsSectionImpl implements ObjectFile.ProgbitsSectionImpl {
    public BasicProgbitsSectionImpl() {
    }

    public BasicProgbitsSectionImpl(byte[] arg0) {
        this.content = arg0;
    }

    private ObjectFile.Section element;
    /** Null until it is given or decided. */
    private byte[] content;

    void setElement(ObjectFile.Section element) {
        this.element = element;
    }

    public ObjectFile.Section getElement() {
        return element;
    }

    public ObjectFile getOwner() {
        return element.getOwner();
    }

    public List<ObjectFile.Section> getElements() {
        return List.of(element);
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    /** The element that relocations against this section refer to: the section itself. */
    public ObjectFile.Element getOrCreateRelocationElement(long addend) {
        return element;
    }

    public boolean isLoadable() { return false; }
    public boolean isReferenceable() { return false; }

    public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        return ObjectFile.defaultDependencies(decisions, element);
    }

    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        return content;
    }

    public int getOrDecideSize(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, int sizeHint) {
        return getOrDecideContent(alreadyDecided, null).length;
    }

    public int getMemSize(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided) {
        return getOrDecideSize(alreadyDecided, -1);
    }
}
