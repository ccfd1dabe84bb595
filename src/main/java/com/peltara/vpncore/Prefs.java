package com.peltara.vpncore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Marks the preferences that the VPN features keep their values in.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface Prefs {
}
