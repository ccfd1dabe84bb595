package com.peltara.commonclient.factories;

import android.content.IntentFilter;

public class IntentFilterFactory {
    public IntentFilter create() {
        return new IntentFilter();
    }
}
