/*
 * Memoizes another DateTimeZone's offset, standard offset and name key lookups. Time is cut into
 * periods of 2^32 milliseconds, about 49.7 days, keyed by an instant's top 32 bits. getSegment
 * masks that key into a slot of a power-of-two array and, on a miss, builds the period's chain of
 * Segments by walking the wrapped zone's transitions. Segments fill their values lazily, while
 * transition lookups, isFixed, equals and hashCode go straight to the wrapped zone.
 */
package app.time.cache;

import org.joda.time.DateTimeZone;

public class CachedDateTimeZone extends DateTimeZone
{
    private final DateTimeZone zone;
    private static final int cacheMask;
    private final transient Segment[] cache;
    
    static {
        int cacheSize;
        Integer sizeProperty = null;
        try {
            sizeProperty = Integer.getInteger("org.joda.time.tz.CachedDateTimeZone.size");
        }
        catch (SecurityException ex) {}
        // A missing property, or a SecurityException while reading it, leaves the default of 512
        // slots.
        if (sizeProperty == null) {
            cacheSize = 512;
        }
        else {
            // round the requested size up to a power of two
            int remaining = sizeProperty - 1;
            int bits = 0;
            // Counts the bits of size minus one: a request of 100 gives 99, which takes seven
            // shifts to reach zero, so 128 slots; 512 stays 512, while 1, 0 or a negative value
            // yield one slot.
            while (remaining > 0) {
                ++bits;
                remaining >>= 1;
            }
            cacheSize = 1 << bits;
        }
        // All-ones low bits, so ANDing a period with it picks a slot in range, even for the
        // negative periods of instants before 1970.
        cacheMask = cacheSize - 1;
    }
    
    private CachedDateTimeZone(final DateTimeZone zone) {
        super(zone.getID());
        this.cache = new Segment[cacheMask + 1];
        this.zone = zone;
    }
    
    private Segment buildSegments(long instant) {
        // Clearing the low 32 bits makes the first segment start at the period's beginning, and
        // end is the period's last millisecond.
        long start = instant & 0xFFFFFFFF00000000L;
        final Segment segment = new Segment(this.zone, start);
        long end = start | 0xFFFFFFFFL;
        Segment current = segment;
        while (true) {
            final long next = this.zone.nextTransition(start);
            // nextTransition returns its argument when the zone has no later transition, which
            // ends the walk.
            if (next == start) {
                break;
            }
            start = next;
            if (start > end) {
                break;
            }
            current.next = new Segment(this.zone, start);
            current = current.next;
        }
        return segment;
    }
    
    public static CachedDateTimeZone of(final DateTimeZone zone) {
        if (zone instanceof CachedDateTimeZone) {
            return (CachedDateTimeZone)zone;
        }
        return new CachedDateTimeZone(zone);
    }
    
    private Segment getSegment(final long instant) {
        final int period = (int)(instant >> 32);
        final Segment[] cache = this.cache;
        Segment segment = cache[cacheMask & period];
        // A slot is reused only if its chain was built for this same period; with 512 slots,
        // periods 1 and 513 both land in slot 1 and replace each other.
        if (segment == null || (int)(segment.instant >> 32) != period) {
            segment = this.buildSegments(instant);
            cache[cacheMask & period] = segment;
        }
        return segment;
    }
    
    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof CachedDateTimeZone && this.zone.equals(((CachedDateTimeZone)o).zone));
    }
    
    @Override
    public long previousTransition(final long instant) {
        return this.zone.previousTransition(instant);
    }
    
    @Override
    public int hashCode() {
        return this.zone.hashCode();
    }
    
    @Override
    public String getNameKey(final long instant) {
        return this.getSegment(instant).getName(instant);
    }
    
    @Override
    public int getOffset(final long instant) {
        return this.getSegment(instant).getOffset(instant);
    }
    
    @Override
    public int getStandardOffset(final long instant) {
        return this.getSegment(instant).getStandardOffset(instant);
    }
    
    @Override
    public boolean isFixed() {
        return this.zone.isFixed();
    }
    
    @Override
    public long nextTransition(final long instant) {
        return this.zone.nextTransition(instant);
    }
    
    private static final class Segment
    {
        public final long instant;
        public final DateTimeZone zone;
        Segment next;
        private String cachedName;
        private int cachedOffset;
        private int cachedStandardOffset;
        
        Segment(final DateTimeZone zone, final long instant) {
            this.cachedOffset = Integer.MIN_VALUE;
            this.cachedStandardOffset = Integer.MIN_VALUE;
            this.instant = instant;
            this.zone = zone;
        }
        
        public String getName(final long instant) {
            Segment next = this.next;
            // Passes the query to the later segment when the instant is at or past its start, so
            // the answer comes from the last segment starting at or before the instant.
            if (next != null && instant >= next.instant) {
                return next.getName(instant);
            }
            if (this.cachedName == null) {
                this.cachedName = this.zone.getNameKey(this.instant);
            }
            return this.cachedName;
        }
        
        public int getOffset(final long instant) {
            Segment next = this.next;
            if (next != null && instant >= next.instant) {
                return next.getOffset(instant);
            }
            // Integer.MIN_VALUE marks an offset not yet fetched; reading it once at the segment
            // start suffices because segments are split at transitions.
            if (this.cachedOffset == Integer.MIN_VALUE) {
                this.cachedOffset = this.zone.getOffset(this.instant);
            }
            return this.cachedOffset;
        }
        
        public int getStandardOffset(final long instant) {
            Segment next = this.next;
            if (next != null && instant >= next.instant) {
                return next.getStandardOffset(instant);
            }
            if (this.cachedStandardOffset == Integer.MIN_VALUE) {
                this.cachedStandardOffset = this.zone.getStandardOffset(this.instant);
            }
            return this.cachedStandardOffset;
        }
    }
}
