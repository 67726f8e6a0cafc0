package jnr.posix;

import com.oracle.svm.core.posix.headers.Pwd;

import org.graalvm.nativeimage.c.type.CTypeConversion;

/**
 * A user entry copied out of the C library's passwd struct, which the next lookup overwrites.
 * The Linux struct has no change time, access class or expiry, so those read as 0 and null.
 */
final class NativePasswdImpl extends NativePasswd {
    private final String loginName;
    private final String password;
    private final long uid;
    private final long gid;
    private final String gecos;
    private final String home;
    private final String shell;

    NativePasswdImpl(Pwd.passwd pwd) {
        // super(null): every field is copied below, so no pointer to the struct is kept and it may
        // be overwritten afterwards.
        super(null);
        this.loginName = CTypeConversion.toJavaString(pwd.pw_name());
        this.password = CTypeConversion.toJavaString(pwd.pw_passwd());
        // uid and gid are widened to long, the type that getUID and getGID return.
        this.uid = pwd.pw_uid();
        this.gid = pwd.pw_gid();
        this.gecos = CTypeConversion.toJavaString(pwd.pw_gecos());
        this.home = CTypeConversion.toJavaString(pwd.pw_dir());
        this.shell = CTypeConversion.toJavaString(pwd.pw_shell());
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public long getUID() {
        return uid;
    }

    @Override
    public long getGID() {
        return gid;
    }

    @Override
    public int getPasswdChangeTime() {
        return 0;
    }

    @Override
    public String getAccessClass() {
        return null;
    }

    @Override
    public String getGECOS() {
        return gecos;
    }

    @Override
    public String getHome() {
        return home;
    }

    @Override
    public String getShell() {
        return shell;
    }

    @Override
    public int getExpire() {
        return 0;
    }
}
