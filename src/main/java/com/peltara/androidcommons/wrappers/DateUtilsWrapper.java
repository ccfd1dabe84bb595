package com.peltara.androidcommons.wrappers;

import android.text.format.DateUtils;

/** Wraps android.text.format.DateUtils. */
public class DateUtilsWrapper {
    public boolean isToday(long timeMillis) {
        return DateUtils.isToday(timeMillis);
    }
}
