package com.soldevo.spackle;

public final class R {

    public static final class string {

        public static final int com_soldevo_log_tag = 0x7f08020d;
    }

    public static final class bool {

        @SuppressWarnings("hiding")
        public static final int com_soldevo_log_is_debug = 0x7f0c0005;
    }
}
