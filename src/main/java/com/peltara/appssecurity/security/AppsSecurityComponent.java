package com.peltara.appssecurity.security;

import com.peltara.appssecurity.providers.AppServicesProvider;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.providers.NotificationProvider;
import com.peltara.appssecurity.providers.SettingsProvider;
import com.peltara.appssecurity.security.events.SecurityEventData;

/**
 * The app-security parts that the component root hands out.
 */
public interface AppsSecurityComponent {
    SettingsProvider settingsProvider();

    EventProvider eventProvider();

    AppServicesProvider appServicesProvider();

    NotificationProvider notificationProvider();

    SecurityEventData securityEventData();
}
