/*
 * Stand-in for the packet engine's URL listener (outside code): the answer to send instead of the
 * page, or "" (or null) to let it through.
 */
package com.peltara.net.listener;

import com.peltara.net.UrlEvent;

public interface UrlListener {
    String onUrl(UrlEvent urlEvent);
}
