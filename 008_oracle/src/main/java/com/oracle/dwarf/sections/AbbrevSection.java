package com.oracle.dwarf.sections;

import com.oracle.dwarf.data.Attribute;
import com.oracle.dwarf.data.Form;
import com.oracle.dwarf.data.Tag;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.ObjectFile.Element;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Section holding the abbrev declarations. Abbrevs are kept in a map by code and in a map by a
 * caller-supplied key, and are serialized to the abbrev table when the content is decided.
 */
public class AbbrevSection extends DwarfSection {
	/**
	 * Keys are abbrev codes; a HashMap gives no ordering guarantee, so the table may be written in
	 * any code order.
	 */
	private Map<Integer, Abbrev> abbrevsByCode = new HashMap<>();
	/**
	 * Keys are client-supplied; addSiblingVariant uses the skeleton Abbrev itself as the key for
	 * its variant.
	 */
	private Map<Object, Abbrev> abbrevsByKey = new HashMap<>();
	/**
	 * Highest code registered so far; createAbbrev hands out maxCode + 1, so the first created
	 * abbrev gets code 1 and 0 is never used.
	 */
	private int maxCode = 0;
	private RelocationSource relocationSource;

	/* dwarf indicator for absence of children in instances of this abbrev. */
	static final byte NO_CHILDREN = 0x0;

	/* dwarf indicator for presence of children in instances of this abbrev. */
	static final byte HAS_CHILDREN = 0x1;

	public AbbrevSection(ObjectFile owner, RelocationSource relocationSource) {
		super(owner, DwarfSectionName.DEBUG_ABBREV);
		this.relocationSource = relocationSource;
	}

	/**
	 * The map of each abbrev's code to the abbrev.
	 *
	 * @return An unmodifiable view of the map of each abbrev's code, a unique integer, to the abbrev.
	 */
	public Map<Integer, Abbrev> getAbbrevsByCode() {
		return Collections.unmodifiableMap(abbrevsByCode);
	}

	/**
	 * The attribute list and children flag enumerate the content of a DIE i.e. what, if anything,
	 * follows the abbrev code field in the serialized data. A DIE's content must conform to the DIE
	 * model specified for the relevant abbrev code.
	 */
	public static final class Abbrev {
		/**
		 * Written as the ULEB128 abbrev code that each DIE of this shape starts with.
		 */
		public final int code;
		public final Tag tag;
		public final boolean hasChildren;
		public final List<AbbrevAttribute> attributes;

		private Abbrev(int code, Tag tag, boolean hasChildren, List<AbbrevAttribute> attributes) {
			this.code = code;
			this.tag = tag;
			this.hasChildren = hasChildren;
			this.attributes = attributes;
		}

		/** Indicates whether this abbrev already has an attribute for DW_AT_sibling. */
		public boolean hasSiblingAttribute() {
			return attributes.stream().filter(attr -> attr.attribute == Attribute.DW_AT_sibling).findAny().isPresent();
		}

		@Override
		public String toString() {
			return String.format("Abbrev(%s,[%s])%n", tag.name(),
					attributes.stream().map(attr -> attr.attribute.name()).collect(Collectors.joining(", ")));
		}
	}

	public static class AbbrevAttribute {
		public final Attribute attribute;
		public final Form form;

		public AbbrevAttribute(Attribute attribute, Form form) {
			this.attribute = attribute;
			this.form = form;
		}

		public static AbbrevAttribute create(Attribute attribute, Form form) {
			return new AbbrevAttribute(attribute, form);
		}

		/** An AbbrevAttribute builder that allows a list to be constructed iteratively. */
		public static class AttributeListBuilder {
			private final ArrayList<AbbrevAttribute> attributes = new ArrayList<>();

			public AttributeListBuilder addAttribute(Attribute attribute, Form form) {
				attributes.add(new AbbrevAttribute(attribute, form));
				return this;
			}

			public List<AbbrevAttribute> getAttributes() {
				return attributes;
			}
		}
	}

	/**
	 * Register an existing Abbrev in this section under its code, making it available to be
	 * written out to the section.
	 */
	public void register(Abbrev abbrev) {
		// Codes must be unique; a duplicate silently replaces the earlier abbrev when assertions
		// are off.
		Abbrev existingAbbrev = abbrevsByCode.put(abbrev.code, abbrev);
		assert existingAbbrev == null;
		// Keeps maxCode ahead of externally registered codes, so that later created codes cannot
		// collide with them.
		maxCode = Integer.max(maxCode, abbrev.code);
	}

	/**
	 * Find an abbrev by key.
	 *
	 * @param key The key for the abbrev, as specified by client code.
	 * @return The abbrev registered under the key, otherwise null.
	 */
	public Abbrev findAbbrevByKey(Object key) {
		return abbrevsByKey.get(key);
	}

	/**
	 * Create an abbrev with the next free code, register it and map it to a given key, thus making
	 * it available for further code to look up via the key.
	 *
	 * @param key        A unique identifier for the Abbrev instance
	 * @param tag        The tag that should be associated with this Abbrev
	 * @param hasChildren True if instances of this Abbrev have children
	 * @param attributes The list of attributes associated with this Abbrev
	 * @return The created abbrev
	 */
	public Abbrev createAbbrev(Object key, Tag tag, boolean hasChildren, List<AbbrevAttribute> attributes) {
		// With abbrevs registered as 1, 2 and 7, maxCode is 7, so this gets code 8.
		Abbrev abbrev = new Abbrev(maxCode + 1, tag, hasChildren, attributes);
		register(abbrev);
		// Keys must be unique; reusing a key replaces the earlier mapping when assertions are off,
		// but both abbrevs stay registered by code.
		var existingAbbrev = abbrevsByKey.put(key, abbrev);
		assert existingAbbrev == null;
		return abbrev;
	}

	/**
	 * Get an Abbrev by its abbrev code.
	 *
	 * @param abbrevCode The lookup code. This is the key of the entry in the table of Abbrevs.
	 * @return The found abbrev, or null if none was found for the code.
	 */
	public Abbrev getAbbrevByCode(long abbrevCode) {
		// Codes are stored as int; the assert catches a long code that would be truncated by the
		// cast.
		int intCode = (int) abbrevCode;
		assert intCode == abbrevCode;
		return abbrevsByCode.get(intCode);
	}

	/**
	 * Returns an abbrev like the given one with a trailing DW_AT_sibling attribute in
	 * DW_FORM_ref4, creating it only once per skeleton.
	 */
	public Abbrev addSiblingVariant(Abbrev declSkeleton) {
		assert getAbbrevByCode(declSkeleton.code) == declSkeleton : "Abbrev is not maintained by this AbbrevSectionImpl";
		assert !declSkeleton.hasSiblingAttribute() : "Abbrev is already a sibling variant";

		// The skeleton object itself is the key, so repeated calls return the same variant.
		Abbrev siblingVariant = findAbbrevByKey(declSkeleton);
		if (siblingVariant != null) {
			return siblingVariant;
		}

		// Copies the list so that the skeleton's own attribute list is left unchanged.
		List<AbbrevAttribute> attributes = new ArrayList<>(declSkeleton.attributes);
		attributes.add(AbbrevAttribute.create(Attribute.DW_AT_sibling, Form.DW_FORM_ref4));

		// Create, register and return a new variant
		return createAbbrev(declSkeleton, declSkeleton.tag, declSkeleton.hasChildren, attributes);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("abbrev\n");
		for (Abbrev abbrev : abbrevsByCode.values()) {
			sb.append("decl <").append(abbrev.code).append(',').append(abbrev.tag).append(",children:").append(abbrev.hasChildren).append("> {");
			for (AbbrevAttribute attr : abbrev.attributes) {
				sb.append('(').append(attr.attribute).append(',').append(attr.form).append("),");
			}
			// Drops the trailing comma after the last attribute, or the '{' when there are no
			// attributes.
			sb.deleteCharAt(sb.length() - 1).append("}\n");
		}
		return sb.toString();
	}

	@Override
	public Set<BuildDependency> getDependencies(Map<Element, LayoutDecisionMap> decisions) {
		return computeDependencies(decisions, relocationSource);
	}

	@Override
	public byte[] getOrDecideContent(Map<Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
		/* Write all registered Abbrev declarations. */
		OutputAssembler oa = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
		// Each entry is code, tag, children flag, then attribute/form pairs.
		for (Abbrev abbrev : abbrevsByCode.values()) {
			oa.writeLEB128(abbrev.code);
			oa.writeLEB128(abbrev.tag.getValue());
			oa.writeByte((abbrev.hasChildren ? HAS_CHILDREN : NO_CHILDREN));
			for (AbbrevAttribute attr : abbrev.attributes) {
				oa.writeLEB128(attr.attribute.getValue());
				oa.writeLEB128(attr.form.getValue());
			}
			// two zeros end the attribute list
			oa.writeLEB128(0);
			oa.writeLEB128(0);
		}
		// A zero code after the last entry ends the abbrev table.
		oa.writeLEB128(0); // end table
		setContent(oa.getBlob());
		return getContent();
	}
}
