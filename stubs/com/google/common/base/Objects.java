package com.google.common.base;

import java.util.Arrays;

/**
 * Stand-in for Guava's {@code Objects}: Robolectric, the Android host here, needs Guava 33, which
 * no longer has the {@code toStringHelper} and {@code firstNonNull} that the app calls on this
 * class (they moved to {@link MoreObjects}). This class keeps Guava 33's members and adds those
 * two, handing them on to {@link MoreObjects}.
 */
public final class Objects {
	private Objects() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	public static int hashCode(Object... objects) {
		return Arrays.hashCode(objects);
	}

	public static MoreObjects.ToStringHelper toStringHelper(Object self) {
		return MoreObjects.toStringHelper(self);
	}

	public static <T> T firstNonNull(T first, T second) {
		return MoreObjects.firstNonNull(first, second);
	}
}
