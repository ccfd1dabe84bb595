package com.peltara.androidcommons.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class LookoutCharsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private LookoutCharsets() {
    }
}
