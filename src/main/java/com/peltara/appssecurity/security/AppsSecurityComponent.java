package com.peltara.appssecurity.security;

import com.peltara.appssecurity.providers.EventProvider;

/**
 * The app-security parts that the component root hands out.
 */
public interface AppsSecurityComponent {
    EventProvider eventProvider();
}
