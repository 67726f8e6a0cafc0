// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.objectfile.ObjectFile;

public class AbstractImage {
    private final NativeImageHeap heap;

    /** An image of the heap and the compiled code. */
    public AbstractImage(NativeImageHeap heap, NativeImageCodeCache codeCache) {
        this.heap = heap;
        this.codeCache = codeCache;
    }

    /** An image of an empty heap, in which nothing is compiled. */
    public AbstractImage() {
        this(new NativeImageHeap(), new NativeImageCodeCache());
    }

    public NativeImageHeap getHeap() {
        return heap;
    }
    public enum NativeImageKind {
        EXECUTABLE("main", "");

        /** The C symbol of the image's main entry point. */
        public final String mainEntryPointName;
        private final String filenameSuffix;

        NativeImageKind(String mainEntryPointName, String filenameSuffix) {
            this.mainEntryPointName = mainEntryPointName;
            this.filenameSuffix = filenameSuffix;
        }

        /** What the name of an image of the kind ends with. */
        public String getFilenameSuffix() {
            return filenameSuffix;
        }
    }

    public ObjectFile getObjectFile() {
        return null;
    }

    protected com.oracle.svm.hosted.image.NativeImageCodeCache codeCache;
    private final com.oracle.svm.hosted.c.NativeLibraries nativeLibs = new com.oracle.svm.hosted.c.NativeLibraries();
    private ObjectFile debugObjectFile;

    /**
     * Always an executable in this stub, whereas the builder's image reports the kind it was built
     * as.
     */
    public NativeImageKind getImageKind() {
        return NativeImageKind.EXECUTABLE;
    }

    public com.oracle.svm.hosted.c.NativeLibraries getNativeLibs() {
        return nativeLibs;
    }

    /**
     * The object file that the image's debug info is written into, made on the first request: an
     * ELF object of the target's byte order with the image's code, read-only data and data
     * sections, which hold nothing as nothing is compiled and the heap is empty.
     */
    public ObjectFile getOrCreateDebugObjectFile() {
        if (debugObjectFile == null) {
            debugObjectFile = new ObjectFile(ObjectFile.Format.ELF, com.oracle.svm.core.config.ConfigurationValues.getTarget().arch.getByteOrder(), false);
            debugObjectFile.newProgbitsSection(com.oracle.objectfile.SectionName.TEXT.getFormatDependentName(ObjectFile.Format.ELF), null, false, true, new com.oracle.objectfile.BasicProgbitsSectionImpl(new byte[0]));
            debugObjectFile.newProgbitsSection(com.oracle.objectfile.SectionName.RODATA.getFormatDependentName(ObjectFile.Format.ELF), null, false, false, new com.oracle.objectfile.BasicProgbitsSectionImpl(new byte[0]));
            debugObjectFile.newProgbitsSection(com.oracle.objectfile.SectionName.DATA.getFormatDependentName(ObjectFile.Format.ELF), null, true, false, new com.oracle.objectfile.BasicProgbitsSectionImpl(new byte[0]));
        }
        return debugObjectFile;
    }

    /** The debug object file, or null when no feature asked for it. */
    public ObjectFile getDebugObjectFile() {
        return debugObjectFile;
    }

    /** The compiled code of the image. */
    public com.oracle.svm.hosted.image.NativeImageCodeCache getCodeCache() {
        return codeCache;
    }
}
