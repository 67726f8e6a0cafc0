/*
 * Builds a small hosted setup by hand: option values, target, object layout, and mocked heap and
 * reference access go into ImageSingletons, and an analysis universe holds one Java class and one
 * C struct. The test then runs DebugInfoFeature's registration and before-write hooks and writes
 * the image's debug object file. It reads that file as Latin-1 text and looks for the ELF magic,
 * the DWARF section names, the class and field names, a float static's constant bits and the array
 * type of a 272-byte struct field.
 */
package com.oracle.svm.enterprise.hosted;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.struct.CPointerTo;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.word.PointerBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.pointsto.api.HostVM;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ObjectHeader;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.svm.hosted.c.NativeLibraries;
import com.oracle.svm.hosted.c.info.AccessorInfo;
import com.oracle.svm.hosted.c.info.ElementInfo;
import com.oracle.svm.hosted.c.info.StructFieldInfo;
import com.oracle.svm.hosted.image.AbstractImage;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.graal.compiler.options.OptionKey;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.runtime.JVMCI;

class DebugInfoFeatureTest {

    /** A class of the image. */
    static final class Point {
        /**
         * A static whose name the test expects among the written strings.
         */
        static int created = 2;
        /**
         * Checked below for its constant's encoding: 1.1f widened to double has other bits, so the
         * check tells the two apart.
         */
        static float scale = 1.1f;
        int x;
        /**
         * A reference field; "next" must appear among the written field names.
         */
        Point next;
    }

    /** A C pointer to chars, and a C struct of the image with two char arrays inline. */
    @CPointerTo
    interface Chars extends PointerBase {
    }

    /**
     * Its layout comes from the ElementInfo built below, which the mocked NativeLibraries returns
     * for it.
     */
    @CStruct
    interface Buffers extends PointerBase {
    }

    @Test
    void theTypesOfTheImageAreWrittenAsDwarfStructuresWithTheirFields(@TempDir Path dir) throws IOException {
        // Starts from an empty registry, so that each key below can be added fresh.
        ImageSingletons.clear();
        System.setProperty("org.graalvm.version", "1");
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // Debug info is requested at level 1, and the image path points into the temporary folder
        // where debug.o is written.
        DebugOptions.Debug.update(values, 1);
        SubstrateOptions.Path.update(values, dir.toString());
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        Architecture arch = JVMCI.getRuntime().getHostJVMCIBackend().getTarget().arch;
        ImageSingletons.add(TargetDescription.class, new SubstrateTargetDescription(arch, true, 16, 4096, false));
        ImageSingletons.add(ObjectLayout.class, new ObjectLayout(null, 8, 8, 8, 12, 12, 16, 16));
        Heap heap = mock(Heap.class);
        when(heap.getObjectHeader()).thenReturn(mock(ObjectHeader.class));
        ImageSingletons.add(Heap.class, heap);
        ReferenceAccess referenceAccess = mock(ReferenceAccess.class);
        when(referenceAccess.getCompressEncoding()).thenReturn(new CompressEncoding(0, 0));
        ImageSingletons.add(ReferenceAccess.class, referenceAccess);

        AnalysisUniverse universe = new AnalysisUniverse();
        AnalysisMetaAccess metaAccess = new AnalysisMetaAccess(universe, JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess());
        Inflation analysis = new Inflation(HostedOptionValues.singleton(), universe, new HostVM(), metaAccess);
        universe.setBigbang(analysis);
        AnalysisType point = metaAccess.lookupJavaType(Point.class);
        // Asks for Point's instance and static fields before the feature runs, so that x, next,
        // created and scale are resolved in the analysis universe.
        point.getInstanceFields(false);
        point.getStaticFields();
        AnalysisType chars = metaAccess.lookupJavaType(Chars.class);
        ElementInfo buffers = new ElementInfo("buffers") {
        };
        // The last number of each field is the byte size that the check at the end relies on: 16
        // for name and 272 for path.
        for (StructFieldInfo field : List.of(new StructFieldInfo("name", 0, 16), new StructFieldInfo("path", 16, 272))) {
            // An address accessor typed as Chars gives each field its char pointer type.
            field.getChildren().add(new AccessorInfo(field.getName(), AccessorInfo.AccessorKind.ADDRESS, chars, null));
            buffers.getChildren().add(field);
        }
        metaAccess.lookupJavaType(Buffers.class);
        NativeLibraries nativeLibraries = mock(NativeLibraries.class);
        // Only a type whose name contains Buffers gets the struct info; every other lookup gets
        // null, as for a type with no C info.
        when(nativeLibraries.findElementInfo(any())).thenAnswer(call -> call.getArgument(0).toString().contains("Buffers") ? buffers : null);
        // A spy keeps AbstractImage's real debug object file while its native libraries are
        // replaced.
        AbstractImage image = spy(new AbstractImage());
        when(image.getNativeLibs()).thenReturn(nativeLibraries);
        ClassLoader loader = getClass().getClassLoader();
        DebugInfoFeature feature = new DebugInfoFeature();
        feature.afterRegistration(new FeatureImpl.AfterRegistrationAccessImpl(loader, List.of()));
        feature.beforeImageWrite(new FeatureImpl.BeforeImageWriteAccessImpl(loader, List.of(), image, new HostedMetaAccess(new HostedUniverse(analysis), metaAccess)));

        Path file = dir.resolve("debug.o");
        image.getDebugObjectFile().write(file, arch);
        // ISO-8859-1 maps each byte to the char of the same value, so byte sequences can be
        // searched as strings.
        String content = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("\u007fELF"));
        for (String name : List.of(".debug_info", ".debug_abbrev", Point.class.getName(), "x", "next", "created")) {
            // Each name must stand between two null bytes, as an entry in a string table does.
            assertTrue(content.contains("\0" + name + "\0"), name);
        }
        // The float static's constant value has the float's bits, not those of the double.
        byte[] scale = ByteBuffer.allocate(8).order(arch.getByteOrder()).putLong(Float.floatToIntBits(1.1f)).array();
        // putLong widens the float's 32 bits to eight bytes in the target's byte order, the width
        // the test expects the constant to take.
        assertTrue(content.contains(new String(scale, StandardCharsets.ISO_8859_1)));
        // The 272-byte array has a type of its own, not the 16-byte array's: its byte size, its
        // sibling unless it is last, then its subrange (code, index type) up to 271.
        byte[] size = ByteBuffer.allocate(4).order(arch.getByteOrder()).putInt(272).array();
        // The subrange's upper bound is the last index: 272 - 1 = 271.
        byte[] bound = ByteBuffer.allocate(4).order(arch.getByteOrder()).putInt(271).array();
        // Five bytes may lie between the size and the bound, plus four more when a sibling
        // reference is there; DOTALL lets '.' also match newline bytes.
        assertTrue(Pattern.compile(Pattern.quote(new String(size, StandardCharsets.ISO_8859_1)) + ".{5}(.{4})?" + Pattern.quote(new String(bound, StandardCharsets.ISO_8859_1)), Pattern.DOTALL).matcher(content).find());
    }
}
