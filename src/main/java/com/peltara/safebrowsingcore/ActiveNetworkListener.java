/*
 * Declares a single callback that receives an ActiveNetworkInfo whenever the active network
 * changes.
 */
package com.peltara.safebrowsingcore;

import com.peltara.androidcommons.network.ActiveNetworkInfo;

public interface ActiveNetworkListener {
    void onActiveNetworkChange(ActiveNetworkInfo networkInfo);
}
