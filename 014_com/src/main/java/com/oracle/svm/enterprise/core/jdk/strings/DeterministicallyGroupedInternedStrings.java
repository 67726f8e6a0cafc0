package com.oracle.svm.enterprise.core.jdk.strings;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.jdk.strings.ImageInternedStrings;
import com.oracle.svm.shared.singletons.LayeredImageSingletonSupport;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.ClassUtil;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Interned string table that places the image interned strings into deterministic groups, each
 * group being a sorted array that is searched with a binary search.
 */
@SuppressWarnings({"unused"})
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, layeredInstallationKind = SingletonLayeredInstallationKind.MultiLayer.class)
public class DeterministicallyGroupedInternedStrings extends ImageInternedStrings {
    @UnknownObjectField(availability = BuildPhaseProvider.AfterHeapLayout.class)//
    private String[][] groupedInternedStringTable;

    // 7 length groups of 72 subgroups give 504, plus group 0, making 505 table slots.
    private static final int GROUPING_FACTOR = 505;
    private static final int LENGTH_GROUPING_FACTOR = 7;
    private static final int SUBGROUPS_PER_LENGTH_GROUP = 72;

    //@formatter:off
    /*
     * GROUPING_FACTOR = SUBGROUPS_PER_LENGTH_GROUP * LENGTH_GROUPING_FACTOR + 1
     * The extra entry in the group table is for empty or null String
     */
    //@formatter:on

    @Platforms(Platform.HOSTED_ONLY.class)
    public static ImageInternedStrings currentLayer() {
        return LayeredImageSingletonSupport.singleton().lookup(ImageInternedStrings.class, false, true);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void ensureInstalled() {
        if (ImageSingletons.contains(ImageInternedStrings.class)) {
            ImageInternedStrings existing = currentLayer();
            VMError.guarantee(existing instanceof DeterministicallyGroupedInternedStrings,
                            "Expected %s singleton to be %s, found %s",
                            ClassUtil.getUnqualifiedName(ImageInternedStrings.class),
                            ClassUtil.getUnqualifiedName(DeterministicallyGroupedInternedStrings.class),
                            ClassUtil.getUnqualifiedName(existing.getClass()));
        } else {
            ImageSingletons.add(ImageInternedStrings.class, new DeterministicallyGroupedInternedStrings());
        }
    }

    // May run only once per instance; each group is sorted so find can binary-search it.
    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    protected void setImageInternedStrings(String[] newImageInternedStrings) {
        assert groupedInternedStringTable == null : "Container objects already set";

        String[][] table = new String[GROUPING_FACTOR][];
        groupedInternedStringTable = table;

        // Groups that receive no strings keep null lists and therefore null table entries, which
        // find handles.
        List<String>[] lists = (List<String>[]) new List<?>[GROUPING_FACTOR];
        for (String str : newImageInternedStrings) {
            int groupIndex = groupingIndex(str);
            List<String> list = lists[groupIndex];
            if (list == null) {
                list = new ArrayList<>();
                lists[groupIndex] = list;
            }
            list.add(str);
        }

        String[] emptyStrArr = new String[0];
        for (int i = 0; i < GROUPING_FACTOR; i++) {
            List<String> list = lists[i];
            if (list != null) {
                String[] array = list.toArray(emptyStrArr);
                // The sort order must match the natural String ordering used by
                // Arrays.binarySearch in find.
                Arrays.sort(array);
                table[i] = array;
            }
        }
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public void forEachContainerClass(Consumer<Class<?>> consumer) {
        // Reports both the outer table type and the per-group array type so both are known as
        // container classes.
        consumer.accept(String[][].class);
        consumer.accept(String[].class);
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public void forEachContainerObject(Consumer<Object> consumer) {
        assert groupedInternedStringTable != null : "Container objects not set yet";

        // Null slots for empty groups are skipped; the outer table is reported last.
        for (String[] group : groupedInternedStringTable) {
            if (group != null) {
                consumer.accept(group);
            }
        }
        consumer.accept(groupedInternedStringTable);
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public Object getContainerRoot() {
        assert groupedInternedStringTable != null : "Container root not set yet";

        return groupedInternedStringTable;
    }

    // Any string, including null, maps to a valid slot; null groups and missing entries both give
    // null.
    @Override
    public String find(String str) {
        String[] group = groupedInternedStringTable[groupingIndex(str)];
        if (group == null) {
            return null;
        }
        int stringIndex = Arrays.binarySearch(group, str);
        if (stringIndex < 0) {
            return null;
        }
        return group[stringIndex];
    }

    /**
     * Returns group index for string by grouping the strings by length and then by a hash of the
     * chars.
     */
    @SuppressWarnings("DuplicatedCode") //
    private static int groupingIndex(String str) {
        //@formatter:off
        /*
         * "<null>" | "" | "java.lang.invoke.LambdaForm..."  --> group 0 (exceptions for Strings we do not
         *      want to group this way)
         * All other strings are broken up into groups 1 - 504 (where 0 is a null string and 505 is the total
         * length of the group). Algorithm:
         *   1. strings are grouped by length mod LENGTH_GROUPING_FACTOR
         *   2. within that length group, the subgroup index is determined by simple hash of
         *      the char at position 0, len / 4, len / 4 * 3, and len - 1
         *   3. we map the subgroup index onto group_index range
         */
        //@formatter:on

        if (str == null) {
            return 0;
        }
        // Empty strings and lambda form names all share group 0 rather than being spread out.
        if (str.isEmpty() || str.startsWith("java.lang.invoke.LambdaForm")) {
            return 0;
        }

        int length = str.length();

        // Gives a base from 1 to 433 in steps of 72; for example length 10 gives 10 % 7 = 3 and a
        // base of 1 + 3 * 72 = 217.
        int lengthGroupBaseIndex = (1 + (length % LENGTH_GROUPING_FACTOR) * SUBGROUPS_PER_LENGTH_GROUP);

        // Char values are non-negative, so the sum and the remainder stay in the range 0 to 71,
        // and a length of 1 just reads index 0 four times.
        int indexWithinSubgroup = (str.charAt(0) + str.charAt(length / 4) + str.charAt(length / 4 * 3) + str.charAt(length - 1)) % SUBGROUPS_PER_LENGTH_GROUP;
        return lengthGroupBaseIndex + indexWithinSubgroup;
    }
}
