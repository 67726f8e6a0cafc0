// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

/** A platform an element is meant for, named in {@link Platforms}. */
public interface Platform {
    /** Whether the machine this runs on is of the given platform. */
    static boolean includedIn(Class<? extends Platform> platform) {
        String arch = System.getProperty("os.arch");
        return platform == AMD64.class && (arch.equals("amd64") || arch.equals("x86_64"));
    }

    /** Only while the image is built, never in the image. */
    final class HOSTED_ONLY implements Platform {
        private HOSTED_ONLY() {
        }
    }

    /** Any operating system on the AMD64 architecture. */
    class AMD64 implements Platform {
    }

    default Object getOS() {
        return null;
    }

    public static class AARCH64 implements Platform {
    }

    public static class LINUX implements Platform {
    }

    public static class DARWIN implements Platform {
    }

    public static class LINUX_AMD64 implements Platform {
    }

    public static class RISCV64 implements Platform {
    }

    public static class LINUX_AARCH64 implements Platform {
    }

    public static class WINDOWS_AMD64 implements Platform {
    }

    public static class DARWIN_AMD64 implements Platform {
    }

    public static class DARWIN_AARCH64 implements Platform {
    }
}
