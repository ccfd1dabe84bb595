package com.peltara.micropushmanagercore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.restclient.RestClientTest;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.sdkcoresecurity.internal.micropush.MicropushTokenManagerHolder;
import com.peltara.sdkcoresecurity.internal.micropush.SharedPrefsTokenDatastore;

import java.util.Collections;
import java.util.concurrent.Executors;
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
 * Push token registration as RegisterTokenTask runs it: the token on the root, the holder's
 * manager, the micropush service of the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void register() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> new MicropushTokenManagerHolder().tokenManager.registerToken()).get();
    }

    @Test
    public void changedTokenIsRegisteredAndASavedOneIsNotSentAgain() throws Exception {
        Components.from(SdkCoreSecurityComponentImpl.class).pushToken = "token-1";

        register();
        assertEquals(Collections.singletonList("token-1"), backend.micropush.pushTokens);

        new SharedPrefsTokenDatastore(context).saveToken("token-1");
        register();
        assertEquals(1, backend.micropush.pushTokens.size());
    }
}
