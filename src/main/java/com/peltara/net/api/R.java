package com.peltara.net.api;

public final class R {

    private R() {} // prevent instantiation

    @SuppressWarnings("unused")
    public static final class array {

        private array() {} //prevent instantiation

        public static int url_service_bound_signatures = 0x7f03000a;
    }

    @SuppressWarnings("unused")
    public static final class string {
        private string() {} //prevent instantiation

        public static int bound_signatures = 0x7f110029;
    }
}
