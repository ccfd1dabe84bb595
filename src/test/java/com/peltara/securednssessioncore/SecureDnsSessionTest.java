package com.peltara.securednssessioncore;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import android.os.Looper;
import androidx.work.WorkManager;

import com.peltara.commonplatform.Components;
import com.peltara.restclient.RestClientTest;
import com.peltara.securednssessioncore.internal.SessionManager;
import com.peltara.testing.TestHost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The secure DNS session against the session stand-in, through the root's component and the
 * scheduler's refresh task.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDnsSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TestHost.workManager(context, Runnable::run);
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private WorkInfo.State refreshTaskState() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("SessionManager.TASK_ID").get().get(0).getState();
    }

    @Test
    public void sessionIsCreatedCachedRefreshedByItsTaskAndCancelled() throws Exception {
        SecureDnsSession session = Components.from(SecureDnsSessionCoreComponent.class).secureDnsSession();
        NormalizedSessionInfo created = Executors.newSingleThreadExecutor().submit(session::getSecureDnsSessionInfo).get();

        assertTrue(created.getSecureDnsUrl().startsWith(backend.baseUrl() + "/pcp_dns_session/dns-query"));
        assertEquals(created, session.getCachedSecureDnsSessionInfo());
        assertEquals(created, Executors.newSingleThreadExecutor().submit(session::getSecureDnsSessionInfo).get());

        session.scheduleSessionRefresh();
        assertEquals(WorkInfo.State.ENQUEUED, refreshTaskState());
        // the scheduled refresh is cancelled; the task itself still refreshes when run
        session.cancelSessionRefresh();
        for (int i = 0; i < 100 && refreshTaskState() != WorkInfo.State.CANCELLED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(WorkInfo.State.CANCELLED, refreshTaskState());

        BlockingQueue<Object> refreshes = new LinkedBlockingQueue<>();
        session.registerSecureDnsSessionRefreshListener(new SecureDnsSessionRefreshListener() {
            @Override
            public void onRefreshComplete(NormalizedSessionInfo sessionInfo) {
                refreshes.add(sessionInfo);
            }

            @Override
            public void onRefreshError(SecureDnsSessionFailureReason reason) {
                refreshes.add(reason);
            }
        });
        new SessionManager.SecureDnsRefreshSessionTaskExecutorFactory().createTaskExecutor(context).onRunTask(null);
        Object refreshed = refreshes.poll(10, TimeUnit.SECONDS);

        assertTrue(String.valueOf(refreshed), refreshed instanceof NormalizedSessionInfo);
        assertNotEquals(created.getSessionId(), ((NormalizedSessionInfo) refreshed).getSessionId());
        assertEquals(refreshed, session.getCachedSecureDnsSessionInfo());
    }
}
