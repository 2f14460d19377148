package net.lannetra.folios.api;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Book format versions, as far as Folios understands them.
 */
public final class FoliosFormat {

    /** The oldest known format. */
    public static final String LEGACY = "2.0";

    /** The format this Folios was written against. */
    public static final String CURRENT = "3.0";

    /** Formats Folios understands, oldest first. */
    public static final List<String> KNOWN = List.of(LEGACY, CURRENT);

    public static final String RELEASE = "3.0";

    private FoliosFormat() {}

    /** The numbers of a version, or {@code null} when it isn't one. */
    public static int @Nullable [] parse(String version) {
        // The -1 limit keeps trailing empty parts, so "3." is rejected instead of reading as 3.
        String[] parts = version.strip().split("\\.", -1);
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Nine digits at most keeps Integer.parseInt within int range, so an overlong part
            // returns null instead of throwing.
            if (part.isEmpty() || part.length() > 9 || !part.chars().allMatch(Character::isDigit)) return null;
            numbers[i] = Integer.parseInt(part);
        }
        return numbers;
    }

    /**
     * {@code < 0} when a is older, {@code > 0} when newer.
     *
     * @throws IllegalArgumentException When either isn't a version.
     */
    public static int compare(String a, String b) {
        int[] x = parse(a), y = parse(b);
        if (x == null || y == null)
            throw new IllegalArgumentException("Not a version: " + (x == null ? a : b));
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as zero, so "3" equals "3.0" and "3.0.1" is newer than "3".
            int ax = i < x.length ? x[i] : 0, ay = i < y.length ? y[i] : 0;
            if (ax != ay) return Integer.compare(ax, ay);
        }
        return 0;
    }

    /**
     * The known version a book reads by: the newest known version not newer than the given one,
     * or the oldest known one when none is.
     */
    public static String of(String version) {
        String reading = LEGACY;
        // KNOWN is oldest first, so the last match is the newest one not newer than the given
        // version; "2.5" reads as "2.0". A non-version throws here.
        for (String known : KNOWN) if (compare(known, version) <= 0) reading = known;
        return reading;
    }

    /** {@code true} for a version newer than {@link #CURRENT}. */
    public static boolean isNewer(String version) {
        return compare(version, CURRENT) > 0;
    }
}
