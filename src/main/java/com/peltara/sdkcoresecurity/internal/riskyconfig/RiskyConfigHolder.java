/*
 * Pairs the RiskyConfigSender from the component registry with a new RiskyConfigTaskListener, so
 * callers reach both through one object. It also defines a three-hour check interval in
 * milliseconds.
 */
package com.peltara.sdkcoresecurity.internal.riskyconfig;

import com.peltara.commonplatform.Components;
import com.peltara.riskyconfig.RiskyConfigComponent;
import com.peltara.riskyconfig.RiskyConfigListener;
import com.peltara.riskyconfig.RiskyConfigSender;

import java.util.concurrent.TimeUnit;

public final class RiskyConfigHolder {
    /**
     * The TimeUnit conversion gives 3 × 3,600,000 = 10,800,000 ms.
     */
    public static final long CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(3);

    public final RiskyConfigSender sender;
    public final RiskyConfigListener listener;

    public RiskyConfigHolder() {
        this(Components.from(RiskyConfigComponent.class).riskyConfigSender(), new RiskyConfigTaskListener());
    }

    public RiskyConfigHolder(RiskyConfigSender riskyConfigSender,
                      RiskyConfigTaskListener listener) {
        sender = riskyConfigSender;
        this.listener = listener;
    }
}
