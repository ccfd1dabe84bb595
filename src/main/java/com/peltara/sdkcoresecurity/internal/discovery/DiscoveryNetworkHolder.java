/*
 * Groups the network settings datastore with a logger. The datastore is looked up from
 * LookoutRestClientComponent when the holder is constructed, so each new holder performs its own
 * lookup.
 */
package com.peltara.sdkcoresecurity.internal.discovery;

import com.peltara.commonplatform.Components;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public final class DiscoveryNetworkHolder {

    public final NetworkSettingsDatastore networkSettings =
            Components.from(LookoutRestClientComponent.class).networkSettingsDatastore();
    public final Logger logger = LoggerFactory.getLogger(DiscoveryNetworkHolder.class);
}
