package com.peltara.commonclient.concurrency;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the scheduler or executor of background work. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Background {
}
