/*
 * Represents a three-part version and orders versions by a single packed integer. The constructor
 * checks major, minor and patch and packs them, and compareTo, equals and hashCode all use that
 * packed code; INITIAL is set once, when the class loads.
 */
package app.util.result;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Version implements Comparable<Version> {

    public static final Companion Companion;

    public static final Version INITIAL;
    private final int code;
    private final int major;
    private final int minor;
    private final int patch;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    static {
        Companion companion = new Companion(null);
        Companion = companion;
        INITIAL = DefaultVersion.get();
    }

    public Version(int i, int i2, int i3) {
        this.major = i;
        this.minor = i2;
        this.patch = i3;
        this.code = pack(i, i2, i3);
    }

    // packs the three components into one comparable number
    private final int pack(int i, int i2, int i3) {
        // Each component must lie in 0..255 inclusive, so that it fits in one byte.
        boolean outOfRange = !(new IntRange(0, 255).contains(i) && new IntRange(0, 255).contains(i2) && new IntRange(0, 255).contains(i3));
        if (outOfRange) {
            throw new IllegalArgumentException(("Version components are out of range: " + i + '.' + i2 + '.' + i3).toString());
        }
        // For example 1.2.3 packs to 65536 + 512 + 3 = 66051.
        return (i << 16) + (i2 << 8) + i3;
    }

    @Override
    public int compareTo(Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Codes never exceed 16777215, so the subtraction cannot overflow; 1.2.3 against 1.3.0
        // gives 66051 - 66304 = -253.
        return this.code - other.code;
    }

    @Override
    public boolean equals(Object obj) {
        Version version = null;
        if (this == obj) {
            return true;
        }
        if (obj instanceof Version) {
            version = (Version) obj;
        }
        if (version == null) {
            return false;
        }
        // Equal codes mean equal components, since packing is one-to-one within the allowed range.
        return this.code == version.code;
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }
}
