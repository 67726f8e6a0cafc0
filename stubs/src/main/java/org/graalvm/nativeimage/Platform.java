// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

/** A platform an element is meant for, named in {@link Platforms}. */
public interface Platform {
    /** The system property that names the class of the platform the image is built for. */
    String PLATFORM_PROPERTY_NAME = "svm.platform";

    /**
     * Whether the image is built for the given platform: the platform that the property names
     * (the platform's class or one it extends), else the machine this runs on, whose operating
     * system and architecture each platform's name lists.
     */
    static boolean includedIn(Class<? extends Platform> platform) {
        String chosen = System.getProperty(PLATFORM_PROPERTY_NAME);
        if (chosen != null && !chosen.startsWith(Platform.class.getName() + "$")) {
            try {
                return platform == HOSTED_ONLY.class || platform.isAssignableFrom(Class.forName(chosen));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        if (platform.getEnclosingClass() != Platform.class) {
            // a group of platforms, as the native ones: in when one of its members is
            for (Class<?> member : Platform.class.getDeclaredClasses()) {
                if (platform.isAssignableFrom(member) && includedIn(member.asSubclass(Platform.class))) {
                    return true;
                }
            }
            return false;
        }
        if (platform == HOSTED_ONLY.class) {
            // the builder is running, so what is only there while the image is built is there
            return true;
        }
        String os = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        String arch = System.getProperty("os.arch");
        String hostOs = os.contains("linux") ? "LINUX" : os.contains("mac") ? "DARWIN" : os.contains("windows") ? "WINDOWS" : os;
        String hostArch = switch (arch) {
            case "amd64", "x86_64" -> "AMD64";
            case "aarch64", "arm64" -> "AARCH64";
            case "riscv64" -> "RISCV64";
            default -> arch;
        };
        if (chosen != null) {
            // a system and architecture of the platform's own
            hostOs = chosen.substring(chosen.indexOf('$') + 1).split("_")[0];
            hostArch = chosen.substring(chosen.indexOf('_') + 1);
        }
        for (String part : platform.getSimpleName().split("_")) {
            if (!part.equals(hostOs) && !part.equals(hostArch)) {
                return false;
            }
        }
        return true;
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

    public static class WINDOWS implements Platform {
    }
    public static class DARWIN implements Platform {
    }

    public static class LINUX_AMD64 implements Platform, org.graalvm.nativeimage.impl.InternalPlatform.NATIVE_ONLY {
    }

    public static class RISCV64 implements Platform {
    }

    public static class LINUX_AARCH64 implements Platform, org.graalvm.nativeimage.impl.InternalPlatform.NATIVE_ONLY {
    }

    public static class WINDOWS_AMD64 implements Platform, org.graalvm.nativeimage.impl.InternalPlatform.NATIVE_ONLY {
    }

    public static class DARWIN_AMD64 implements Platform, org.graalvm.nativeimage.impl.InternalPlatform.NATIVE_ONLY {
    }

    public static class DARWIN_AARCH64 implements Platform, org.graalvm.nativeimage.impl.InternalPlatform.NATIVE_ONLY {
    }
}
