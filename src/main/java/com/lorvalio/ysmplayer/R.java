package com.lorvalio.ysmplayer;

/**
 * Resource ids of this library, merged into the app's package (ids pinned in res/values/public.xml,
 * just above the app's own drawables). Colour lookup tables of the GPU filters.
 */
public final class R {
    public static final class drawable {
        public static final int lookup_2475=0x7f020081;
        public static final int lookup_2476=0x7f020082;
        public static final int lookup_2478=0x7f020083;
        public static final int lookup_2479=0x7f020084;
        public static final int lookup_2480=0x7f020085;
        public static final int lookup_2481=0x7f020086;
        public static final int lookup_2482=0x7f020087;
        public static final int lookup_amatorka=0x7f020088;
    }
}
