package jnr.posix;

/**
 * The file status that PosixLibC fills field by field from the native stat struct.
 */
abstract class NativeFileStat implements FileStat {
    /**
     * Package-private so PosixLibC can fill the fields directly.
     */
    long device;
    long inode;
    int mode;
    int nlink;
    int uid;
    int gid;
    long rdev;
    long size;
    long blockSize;
    long blocks;
    long accessTime;
    long modifyTime;
    long changeTime;
}
