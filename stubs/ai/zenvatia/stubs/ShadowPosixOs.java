/*
 * Android's Os file calls run as real system calls through jnr-posix, with each descriptor from
 * open kept in an identity map.
 */
package ai.zenvatia.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import jnr.constants.platform.Errno;
import jnr.constants.platform.OpenFlags;
import jnr.posix.FileStat;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android.system.Os beyond what Robolectric shadows: there, lstat of a missing path
 * does not fail and read, write, link, fsync, remove and close do nothing. This shadow hands each
 * call the durable-files code makes to jnr-posix, so it runs as real system calls on this machine,
 * and a failure throws ErrnoException with the real errno. Flags, errno values and file types are
 * translated by name between Android's OsConstants and this platform's.
 */
@Implements(Os.class)
public class ShadowPosixOs {
    private static final POSIX POSIX = POSIXFactory.getNativePOSIX();
    /** The native descriptor behind each FileDescriptor this shadow handed out. */
    private static final Map<FileDescriptor, Integer> DESCRIPTORS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        FileStat stat = POSIX.allocateStat();
        check("lstat", POSIX.lstat(path, stat));
        return structStat(stat);
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        FileStat stat = POSIX.allocateStat();
        check("fstat", POSIX.fstat(descriptor(fd), stat));
        return structStat(stat);
    }

    @Implementation
    protected static void mkdir(String path, int mode) throws ErrnoException {
        check("mkdir", POSIX.mkdir(path, mode));
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        int fd = check("open", POSIX.open(path, nativeOpenFlags(flags), mode));
        FileDescriptor descriptor = new FileDescriptor();
        DESCRIPTORS.put(descriptor, fd);
        return descriptor;
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        byte[] buffer = new byte[byteCount];
        int read = check("read", POSIX.read(descriptor(fd), buffer, byteCount));
        System.arraycopy(buffer, 0, bytes, byteOffset, read);
        return read;
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        byte[] buffer = new byte[byteCount];
        System.arraycopy(bytes, byteOffset, buffer, 0, byteCount);
        return check("write", POSIX.write(descriptor(fd), buffer, byteCount));
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        check("fsync", POSIX.fsync(descriptor(fd)));
    }

    @Implementation
    protected static void link(String oldPath, String newPath) throws ErrnoException {
        check("link", POSIX.link(oldPath, newPath));
    }

    /** remove(3) of a file: the durable-files code removes regular files only. */
    @Implementation
    protected static void remove(String path) throws ErrnoException {
        // Unlike Android's remove(3), which also removes an empty directory, unlink here fails on
        // a directory.
        check("remove", POSIX.unlink(path));
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        Integer nativeFd = DESCRIPTORS.remove(fd);
        // A FileDescriptor not opened by this stub gives EBADF here, where Android would close its
        // descriptor.
        if (nativeFd == null) throw new ErrnoException("close", OsConstants.EBADF);
        check("close", POSIX.close(nativeFd));
    }

    private static int descriptor(FileDescriptor fd) throws ErrnoException {
        Integer nativeFd = DESCRIPTORS.get(fd);
        if (nativeFd == null) throw new ErrnoException("descriptor", OsConstants.EBADF);
        return nativeFd;
    }

    private static int check(String functionName, int result) throws ErrnoException {
        if (result >= 0) return result;
        Errno errno = Errno.valueOf(POSIX.errno());
        throw new ErrnoException(functionName, androidConstant(errno.name()));
    }

    private static int nativeOpenFlags(int androidFlags) {
        int accessMode = androidFlags & OsConstants.O_ACCMODE;
        int flags = accessMode == OsConstants.O_WRONLY ? OpenFlags.O_WRONLY.intValue()
                : accessMode == OsConstants.O_RDWR ? OpenFlags.O_RDWR.intValue()
                : OpenFlags.O_RDONLY.intValue();
        // Only these flags and the access mode reach open; others, such as O_TRUNC or O_APPEND,
        // are dropped, unlike Android.
        for (OpenFlags flag : new OpenFlags[] {
                OpenFlags.O_CREAT, OpenFlags.O_EXCL, OpenFlags.O_NOFOLLOW, OpenFlags.O_CLOEXEC}) {
            if ((androidFlags & androidConstant(flag.name())) != 0) flags |= flag.intValue();
        }
        return flags;
    }

    private static StructStat structStat(FileStat stat) {
        // Sockets, devices and any other type come back as S_IFIFO, unlike Android, which reports
        // the real type.
        int type = stat.isSymlink() ? OsConstants.S_IFLNK
                : stat.isDirectory() ? OsConstants.S_IFDIR
                : stat.isFile() ? OsConstants.S_IFREG
                : OsConstants.S_IFIFO;
        return new StructStat(
                stat.dev(), stat.ino(), type | (stat.mode() & 07777), stat.nlink(), stat.uid(),
                stat.gid(), stat.rdev(), stat.st_size(), stat.atime(), stat.mtime(), stat.ctime(),
                stat.blockSize(), stat.blocks());
    }

    private static int androidConstant(String name) {
        try {
            return OsConstants.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Android has no constant " + name, error);
        }
    }
}
