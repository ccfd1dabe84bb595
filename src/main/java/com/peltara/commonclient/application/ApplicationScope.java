package com.peltara.commonclient.application;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** One instance per application. */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationScope {
}
