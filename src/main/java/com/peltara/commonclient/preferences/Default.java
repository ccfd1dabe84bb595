package com.peltara.commonclient.preferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/** The application's default shared preferences. */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface Default {
}
