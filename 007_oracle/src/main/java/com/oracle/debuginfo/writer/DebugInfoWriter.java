package com.oracle.debuginfo.writer;

import com.oracle.debuginfo.writer.support.DebugInfoConfig;
import com.oracle.dwarf.expr.Encoding;
import com.oracle.dwarf.frame.CommonInformationEntry;
import com.oracle.dwarf.info.TypeDie;
import com.oracle.dwarf.section.DebugLineSection;
import com.oracle.dwarf.section.DebugSection;
import com.oracle.dwarf.section.FrameSection;
import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.ObjectFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.graal.compiler.debug.DebugContext;
import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Writes the DWARF debug info of an image into its object file: the info section (with its
 * abbreviation, string and location list sections), whose entries a subclass builds, the line
 * section and the frame section. The source files of the compiled methods are copied from the
 * source roots to the output folder.
 */
public abstract class DebugInfoWriter {
    protected final DebugContext debug;
    protected final ObjectFile objectFile;
    protected final RelocationContext sectionLayout;
    protected final MetaAccessProvider metaAccess;
    private final Path outputPath;
    private final List<String> sourceRoots;
    private final ArchitectureSupport architecture;

    protected DebugInfoWriter(DebugContext debug, ObjectFile objectFile, RelocationContext sectionLayout, MetaAccessProvider metaAccess, Path outputPath, List<String> sourceRoots,
                    ArchitectureSupport architecture) {
        this.debug = debug;
        this.objectFile = objectFile;
        this.sectionLayout = sectionLayout;
        this.metaAccess = metaAccess;
        this.outputPath = outputPath;
        this.sourceRoots = sourceRoots;
        this.architecture = architecture;
    }

    /** Adds the sections to the object file and fills them, then collects the sources. */
    public void write() {
        List<DebugSection> sections = new ArrayList<>();
        addSections(sections);
        for (DebugSection section : sections) {
            // Sections finish in the order addSections added them: info, then line, then frame.
            section.finish();
        }
        // Sources are copied only after every section is finished, so a failed copy throws only
        // after the sections are written.
        copySources();
    }

    /** The info section takes the line section, which has to exist before it. */
    protected void addSections(List<DebugSection> sections) {
        DebugLineSection lineSection = new DebugLineSection(objectFile, sectionLayout);
        // The line section is created first because the info builder takes it, but it is added
        // after it, so the info section finishes first.
        sections.add(createDebugInfoBuilder(lineSection));
        sections.add(lineSection);
        sections.add(createDebugInfoFactory());
    }

    protected abstract DebugInfoSection createDebugInfoBuilder(DebugLineSection lineSection);

    protected abstract DebugInfoFactory createDebugInfoFactory();

    private void copySources() {
        try {
            // Creates the output folder even when no compiled method has a source.
            Files.createDirectories(outputPath);
            for (ResolvedJavaMethod method : getCompilations().keySet()) {
                String sourcePath = getSourcePath(method);
                for (String root : sourceRoots) {
                    Path rootPath = Path.of(root);
                    // Stops at the first root that supplied the file, and skips files already
                    // copied for an earlier method from the same source; roots that are neither a
                    // folder nor a file are skipped.
                    if (Files.exists(outputPath.resolve(sourcePath))) {
                        break;
                    } else if (Files.isDirectory(rootPath)) {
                        copySource(rootPath.resolve(sourcePath), outputPath.resolve(sourcePath));
                    } else if (Files.isRegularFile(rootPath)) {
                        // A source archive (-sources.jar, src.zip) is read as a file system.
                        try (FileSystem archive = FileSystems.newFileSystem(rootPath)) {
                            // The archive is opened anew for each method and root and closed after
                            // the copy.
                            copySource(archive.getPath(sourcePath), outputPath.resolve(sourcePath));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure stops the copying of all remaining sources.
            throw new UncheckedIOException(e);
        }
    }

    private static void copySource(Path source, Path target) throws IOException {
        // A source missing from this root is skipped without error, and the next root is tried.
        if (Files.isRegularFile(source)) {
            Files.createDirectories(target.getParent());
            // Files.copy throws if the target exists; the exists check in copySources prevents
            // that case.
            Files.copy(source, target);
        }
    }

    /** The compilation of each compiled method. */
    public abstract Map<? extends ResolvedJavaMethod, CompilationResult> getCompilations();

    public abstract CallingConvention getCallingConvention(ResolvedJavaMethod m, JavaType returnType, JavaType[] argumentTypes);

    /** Where the code of {@code m} starts, from the start of the code section. */
    public abstract int getCodeOffset(ResolvedJavaMethod m);

    /** The method whose source {@code m} was compiled from. */
    public abstract ResolvedJavaMethod unwrapMethod(ResolvedJavaMethod m);

    public abstract DebugInfoConfig getImageSingletons();

    public abstract JavaKind[] getArgumentKinds(CallingConvention callingConvention);

    /** How object references are compressed. */
    public abstract CompressEncoding getReferenceEncoding();

    /** The path of the source file of {@code m}, relative to a source root. */
    public abstract String getSourcePath(ResolvedJavaMethod m);

    public abstract boolean isForeignCallTarget(Call call);

    /** The info section: a subclass adds the entries of the types. */
    public abstract static class DebugInfoSection extends com.oracle.dwarf.section.DebugInfoSection {
        protected final DebugContext debug;
        private final DebugInfoWriter writer;

        protected DebugInfoSection(DebugContext debug, ObjectFile objectFile, RelocationContext sectionLayout, DebugLineSection lineSection, DebugInfoWriter writer) {
            super(objectFile, sectionLayout, lineSection);
            this.debug = debug;
            this.writer = writer;
        }

        /**
         * Adds no entries of its own; subclasses build the type entries.
         */
        @Override
        protected void populate() {
        }

        /**
         * The entry of {@code type}: with all its fields when {@code fullDebugType}, else the one
         * that fields of this type refer to.
         */
        protected abstract TypeDie typeDie(JavaType type, boolean fullDebugType);

        /** Whether references are compressed: relative to a heap base, or shifted. */
        protected boolean isCompressed() {
            CompressEncoding encoding = writer.getReferenceEncoding();
            // Example: no base with shift 0 is uncompressed; shift 3 alone, or a base with shift
            // 0, counts as compressed.
            return encoding.hasBase() || encoding.getShift() != 0;
        }

        protected Encoding getEncoding(JavaKind kind) {
            // Char is the only unsigned kind; Byte, Short, Int, Long and every other kind fall to
            // signed.
            switch (kind) {
                case Boolean:
                    return Encoding.DW_ATE_boolean;
                case Float:
                case Double:
                    return Encoding.DW_ATE_float;
                case Char:
                    return Encoding.DW_ATE_unsigned;
                default:
                    return Encoding.DW_ATE_signed;
            }
        }
    }

    /** The frame section: its common entry holds the rules on entry to a method. */
    public static class DebugInfoFactory extends FrameSection {
        public DebugInfoFactory(DebugContext debug, ObjectFile objectFile, RelocationContext sectionLayout, DebugInfoWriter writer) {
            super(objectFile, sectionLayout);
            ArchitectureSupport architecture = writer.architecture;
            // The address size is the object file's word size, for example 8 bytes in a 64-bit
            // object file.
            setHeader(new CommonInformationEntry.CieBuilder(this).setAugmentation("").setAddressSize((byte) objectFile.getWordSizeInBytes()).setCodeAlignment(architecture.codeAlignment)
                            .setDataAlignment(ArchitectureSupport.DATA_ALIGNMENT).setReturnRegister(architecture.returnAddressRegister)
                            .setInitialInstructions(architecture.entryRules(objectFile.getByteOrder())).build());
        }
    }
}
