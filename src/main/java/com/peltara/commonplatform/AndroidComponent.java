package com.peltara.commonplatform;

import android.content.Context;

public interface AndroidComponent {
    Context context();
}
