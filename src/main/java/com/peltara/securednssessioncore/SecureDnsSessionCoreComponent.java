package com.peltara.securednssessioncore;

import com.peltara.acron.scheduler.TaskExecutor;

public interface SecureDnsSessionCoreComponent {
    SecureDnsSession secureDnsSession();

    SessionInfoRequestFactory sessionInfoRequestFactory();

    TaskExecutor secureDnsRefreshSessionTaskExecutor();
}
