/*
 * Backs the jvmstat performance data with a memory-mapped file named after the process id, inside
 * a per-user hsperfdata directory. initialize rounds the requested size up to whole pages, creates
 * and maps the file, and passes its raw address to PerfDataSupport, which writes the header.
 * allocate then hands out consecutive slices of the mapping, and once the mapping is full it falls
 * back to zeroed unmanaged memory, which is tracked for freeing. cleanup deletes the backing file
 * and frees that memory. Before mapping, stale files are removed and the directory must pass
 * ownership, symlink and write-permission checks.
 */
package com.oracle.svm.enterprise.core.posix.jvmstat;

import com.oracle.svm.core.CErrorNumber;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.jdk.Target_java_nio_Buffer;
import com.oracle.svm.core.jdk.Target_java_nio_DirectByteBuffer;
import com.oracle.svm.core.os.IsDefined;
import com.oracle.svm.core.posix.headers.Errno;
import com.oracle.svm.core.posix.headers.Signal;
import com.oracle.svm.core.posix.headers.Unistd;
import com.oracle.svm.enterprise.core.jvmstat.PerfDataMemory;
import com.oracle.svm.enterprise.core.jvmstat.PerfDataSupport;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.Set;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.word.WordFactory;

class PosixPerfDataMemory implements PerfDataMemory {

    private static final String HSPERFDATA_PREFIX = "hsperfdata";

    /** The size of the buffer, in bytes. Always a multiple of the page size. */
    private int mappedSize;
    private MappedByteBuffer buffer;
    /**
     * The raw address of the mapping. PerfDataSupport and allocate work through it, while buffer
     * is the same memory seen as a MappedByteBuffer.
     */
    private Word baseAddress;
    /**
     * Bytes of the mapping handed out so far; it starts at the header capacity that
     * PerfDataSupport reserves.
     */
    private int usedSize;
    private Path backingFile;
    /**
     * The value returned by PerfDataSupport.initialize, which updateStartTime writes back into the
     * header.
     */
    private long startTime;
    /**
     * Unmanaged blocks handed out after the mapping filled up; the first allocationCount entries
     * are in use.
     */
    private Word[] allocations;
    private int allocationCount;

    @Platforms(Platform.HOSTED_ONLY.class)
    PosixPerfDataMemory() {
    }

    @Override
    public boolean initialize(int size) {
        // For example, a size of 5000 with 4096-byte pages becomes 8192. If the result does not
        // exceed the header capacity, initialize fails before any file is created.
        mappedSize = NumUtil.roundUp(size, Unistd.getpagesize());
        if (mappedSize <= PerfDataSupport.getCapacity()) {
            return false;
        }

        buffer = createBuffer(mappedSize);
        if (buffer == null) {
            return false;
        }

        // Takes the native address out of the direct buffer so the mapped memory can also be used
        // as a Word.
        baseAddress = WordFactory.pointer(SubstrateUtil.cast(buffer, Target_java_nio_Buffer.class).address);

        usedSize = PerfDataSupport.getCapacity();
        // The flag passed is true only on big-endian platforms.
        startTime = PerfDataSupport.initialize(baseAddress, ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN));

        assert selfCheck();
        return true;
    }

    /**
     * Writes a probe byte through buffer and reads it back through baseAddress, then restores the
     * original byte through baseAddress and reads it through buffer, so the check holds only if
     * both views alias. It always returns true so it can sit inside an assert, and the inner
     * asserts do the actual checking.
     */
    private boolean selfCheck() {
        if (mappedSize > 0) {
            /* Verify that both representations of the PerfDataBuffer point to the same memory. */
            byte b = buffer.get(0);
            byte invB = -55;
            assert b != invB;

            buffer.put(0, invB);
            assert baseAddress.readByte(0) == invB;

            baseAddress.writeByte(0, b);
            assert buffer.get(0) == b;
        }
        return true;
    }

    @Override
    public ByteBuffer getBuffer() {
        assert baseAddress.isNonNull();
        // Each call wraps the same mapped memory in a new direct buffer of capacity mappedSize;
        // nothing is copied.
        return SubstrateUtil.cast(new Target_java_nio_DirectByteBuffer(baseAddress.rawValue(), mappedSize), ByteBuffer.class);
    }

    @Override
    @NeverInline("Workaround for GR-26795.")
    public synchronized Word allocate(int unalignedSize) {
        assert baseAddress.isNonNull() : "called before initialization";

        // For example, with mappedSize 8192 and usedSize 8000, a 100-byte request gets baseAddress
        // plus 8000 and usedSize becomes 8100. A following 200-byte request then takes the else
        // branch.
        if (usedSize + unalignedSize < mappedSize) {
            Word result = baseAddress.add(usedSize);
            usedSize += unalignedSize;
            // The new used size is published in the shared header before the slice is returned.
            PerfDataSupport.setUsedSize(baseAddress, usedSize);
            PerfDataSupport.refresh(baseAddress);
            return result;
        } else {
            // The overflow is noted in the header, and the caller gets zeroed native memory
            // outside the mapped file.
            PerfDataSupport.markOverflow(baseAddress, unalignedSize);
            Word allocatedMemory = (Word) UnmanagedMemory.calloc(unalignedSize);
            recordAllocation(allocatedMemory);
            return allocatedMemory;
        }
    }

    /**
     * The array starts with 8 slots and doubles when full, copying the live entries, so the ninth
     * allocation grows it to 16.
     */
    private void recordAllocation(Word allocatedMemory) {
        /* Keep track of the allocated memory to free it again. */
        if (allocations == null) {
            allocations = new Word[8];
        } else if (allocations.length == allocationCount) {
            Word[] grown = new Word[allocations.length * 2];
            for (int i = 0; i < allocationCount; i++) {
                grown[i] = allocations[i];
            }
            allocations = grown;
        }
        allocations[allocationCount] = allocatedMemory;
        allocationCount++;
    }

    @Override
    public void updateStartTime() {
        PerfDataSupport.setStartTime(baseAddress, startTime);
    }

    @Override
    public void setInitialized() {
        PerfDataSupport.setInitialized(baseAddress, true);
    }

    private MappedByteBuffer createBuffer(int length) {
        String pid = String.valueOf(Unistd.getpid());
        String user = System.getProperty("user.name");
        String tmpDirName = tempDirectory();
        if (user.equals("?")) {
            /* Give up if "user.name" is unknown. */
            return null;
        }

        // For user name U and pid 1234 on Linux, this yields /tmp/hsperfdata_U/1234.
        String hsperfdataDir = String.format("%s_%s", HSPERFDATA_PREFIX, user);
        Path tmpDir = Paths.get(tmpDirName, hsperfdataDir);
        Path tmpFile = tmpDir.resolve(pid);

        // Runs before openBuffer and also removes any leftover file for this pid, which CREATE_NEW
        // would otherwise fail on.
        removeStaleFiles(tmpDir, pid);

        assert length > 0 : "unexpected PerfDataBuffer region size";
        MappedByteBuffer result = openBuffer(tmpDir, tmpFile, user, length);
        if (result == null) {
            return null;
        }
        // Set only after a successful mapping, so cleanup deletes nothing if creation failed.
        backingFile = tmpFile;

        /* The default endianness of a ByteBuffer is BIG_ENDIAN. We want the native order. */
        result.order(ByteOrder.nativeOrder());
        return result;
    }

    /**
     * Deletes files whose name is not a pid, the file of the current process, and files of
     * processes that no longer exist or cannot be signalled.
     */
    private static void removeStaleFiles(Path tmpDir, String pid) {
        File dir = tmpDir.toFile();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            int dataPid = parsePid(file);

            // Names that do not parse as an int, and the name "0", both come back as 0 and are
            // deleted.
            if (dataPid == 0) {
                file.delete();
            } else if (name.equals(pid)) {
                file.delete();
            } else if (Signal.kill(dataPid, 0) == -1 && (CErrorNumber.getCErrorNumber() == Errno.ESRCH() || CErrorNumber.getCErrorNumber() == Errno.EPERM())) {
                file.delete();
            }
        }
    }

    private static int parsePid(File file) {
        String name = file.getName();
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException ne) {
            return 0;
        }
    }

    /**
     * Creates the backing file with owner-only read and write permissions and maps it.
     */
    private static MappedByteBuffer openBuffer(Path tmpDir, Path tmpFile, String user, int length) {
        if (!ensureDirectory(tmpDir, user)) {
            return null;
        }

        EnumSet<PosixFilePermission> permissions = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
        FileAttribute<?> fileAttributes = PosixFilePermissions.asFileAttribute(permissions);
        // CREATE_NEW makes the open fail if anything already exists at that path, and the
        // resulting IOException turns into null.
        EnumSet<? extends OpenOption> openOptions = EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, StandardOpenOption.READ);
        try {
            FileChannel channel = FileChannel.open(tmpFile, openOptions, fileAttributes);
            // Mapping past the end of the file in READ_WRITE mode grows the new, empty file to
            // length bytes.
            return channel.map(FileChannel.MapMode.READ_WRITE, 0, length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the directory if needed and checks that it is secure.
     */
    private static boolean ensureDirectory(Path dir, String user) {
        Path tmpDir = dir;
        try {
            // Any directory created here gets rwxr-xr-x, but createDirectories leaves an existing
            // directory as it is, which is why the result is still checked afterwards.
            EnumSet<PosixFilePermission> permissions = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);
            FileAttribute<?> fileAttributes = PosixFilePermissions.asFileAttribute(permissions);
            tmpDir = Files.createDirectories(tmpDir, fileAttributes);
            return isSecureDirectory(tmpDir, user);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Checks that the directory is not a symbolic link, is not writable by group or others, and
     * is owned by the user.
     */
    private static boolean isSecureDirectory(Path tmpDir, String user) {
        try {
            if (!Files.isDirectory(tmpDir, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }

            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(tmpDir, LinkOption.NOFOLLOW_LINKS);
            if (permissions.contains(PosixFilePermission.GROUP_WRITE) || permissions.contains(PosixFilePermission.OTHERS_WRITE)) {
                return false;
            }

            UserPrincipal owner = Files.getOwner(tmpDir, LinkOption.NOFOLLOW_LINKS);
            // Only a directory owned by the user is accepted.
            if (owner.getName().equals(user)) {
                return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private static String tempDirectory() {
        // Darwin uses java.io.tmpdir, while every other platform uses the fixed /tmp.
        if (IsDefined.isDarwin()) {
            return System.getProperty("java.io.tmpdir");
        } else {
            return "/tmp";
        }
    }

    @Override
    public void cleanup() {
        // Both fields are set to null after use, so calling cleanup a second time does nothing.
        if (backingFile != null) {
            backingFile.toFile().delete();
            backingFile = null;
        }
        if (allocations != null) {
            for (int i = 0; i < allocations.length; i++) {
                UnmanagedMemory.free(allocations[i]);
            }
            allocations = null;
        }
    }
}
