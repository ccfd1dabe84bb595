package com.peltara.identityprotectionhostedcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.androidcommons.util.ThreadUtils;
import com.peltara.commonplatform.Components;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertConfig;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertDetail;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertManager;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertManagerFactory;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertStatus;
import com.peltara.identityprotectionhostedcore.breach.BreachFetchType;
import com.peltara.identityprotectionhostedcore.breach.BreachTimestampsHolder;
import com.peltara.identityprotectionhostedcore.internal.breach.BreachHolder;
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDatabaseHolder;
import com.peltara.identityprotectionhostedcore.internal.userinformation.cache.UserInfoCacheExpiryManager;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationConfig;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationManager;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationManagerFactory;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationManagerHolder;
import com.peltara.identityprotectionhostedcore.userinformation.model.UpdatedUserInformation;
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformation;
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformationData;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.RestClientTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import backend.BreachService;
import keystore.AndroidKeyStoreProvider;

/**
 * Breach alerts and user information through their factories, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityProtectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BreachAlertConfig breachConfig = new BreachAlertConfig(BackendStub.BREACH);
    private final UserInformationConfig userConfig = new UserInformationConfig(BackendStub.USER_INFORMATION);
    private BackendStub backend;
    private LookoutRestClientFactory restClientFactory;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        restClientFactory = Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory();
        // The shared instances outlive a test; each test starts as a new process would.
        BreachTimestampsHolder.timestamps = null;
        BreachHolder.repository = null;
        BreachHolder.cacheStore = null;
        BreachDatabaseHolder.database = null;
        UserInformationManagerHolder.INSTANCE.setUserInformationManager(null);
        UserInfoCacheExpiryManager.CachedUserInformationHolder.INSTANCE.setUserInformation(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void breachesAreFetchedCachedUntilTheirTtlAndArchived() throws Exception {
        BreachAlertManager manager = new BreachAlertManagerFactory().getInstance(context, breachConfig);
        List<String> all = Arrays.asList("b-1001", "b-1002", "b-1003");

        assertEquals(all, call(l -> manager.fetchBreaches(l, BreachFetchType.ALL_BREACHES)).result);
        assertEquals(all, call(l -> manager.fetchBreaches(l, BreachFetchType.ALL_BREACHES)).result);
        assertEquals(1, backend.breaches.summaryRequests.get());

        assertEquals("b-1002", call(l -> manager.archiveBreach("b-1002", l)).result);
        // The time-to-live passes: the next fetch asks the server, which no longer lists it.
        context.getSharedPreferences("breach_cache_expiry_shared_prefs", 0).edit().putLong("guid_cache_expiry_key", 1).commit();
        assertEquals(Arrays.asList("b-1001", "b-1003"), call(l -> manager.fetchBreaches(l, BreachFetchType.ALL_BREACHES)).result);
        assertEquals(2, backend.breaches.summaryRequests.get());
    }

    @Test
    public void breachDetailIsFetchedOnceAndKeptEncrypted() throws Exception {
        BreachAlertManager manager = new BreachAlertManagerFactory().getInstance(context, breachConfig);
        call(l -> manager.fetchBreaches(l, BreachFetchType.ALL_BREACHES));

        BreachAlertDetail detail = (BreachAlertDetail) call(l -> manager.fetchBreachDetail("b-1001", l)).result;
        assertEquals("Forum accounts exposed", detail.getTitle());
        assertEquals(BreachAlertStatus.NEW, detail.getBreachAlertStatus());
        assertEquals("5551234567", detail.getBreachedProfileData().getPhoneNumbers().get(0).getUserInfo().getValue());
        String stored = context.getSharedPreferences("breach_details_store", 0).getAll().toString();
        assertTrue(stored.length() > 100);
        assertFalse(stored.contains("Forum accounts exposed"));

        // A new process without network reads the detail back from the encrypted store.
        BreachHolder.cacheStore = null;
        BreachTimestampsHolder.timestamps = null;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BreachAlertManager restarted = new BreachAlertManagerFactory().getInstance(context, breachConfig);
        detail = (BreachAlertDetail) call(l -> restarted.fetchBreachDetail("b-1001", l)).result;
        assertEquals("Forum accounts exposed", detail.getTitle());
        assertEquals(BreachAlertStatus.READ, detail.getBreachAlertStatus());
    }

    @Test
    public void detailsOfManyBreachesAreWarmedInBatches() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/breaches.json")))).getAsJsonObject();
        JsonArray many = new JsonArray();
        for (int i = 0; i < 30; i++) {
            JsonObject breach = data.getAsJsonArray("breaches").get(0).getAsJsonObject().deepCopy();
            breach.addProperty("guid", "m-" + i);
            many.add(breach);
        }
        data.add("breaches", many);
        Path file = Files.createTempFile("breaches", ".json");
        Files.write(file, data.toString().getBytes());
        backend.addService("many_breaches", new BreachService(backend, "many_breaches", file));
        BreachAlertManager manager = new BreachAlertManagerFactory().getInstance(context, new BreachAlertConfig("many_breaches"));
        call(l -> manager.fetchBreaches(l, BreachFetchType.ALL_BREACHES));

        assertEquals("success", call(manager::warmBreachDetailCache).result);

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("m-29", ((BreachAlertDetail) call(l -> manager.fetchBreachDetail("m-29", l)).result).getGuid());
    }

    @Test
    public void userInformationIsAddedRelabelledAndRemoved() throws Exception {
        UserInformationManager manager = userInformationManager();

        UpdatedUserInformation added =
                (UpdatedUserInformation) call(l -> manager.addPhoneNumberInformation("555 123 4567", "1", "Mobile", l)).result;
        String guid = added.getUpdatedUserInformationData().get(0).getUserInformationGuid();
        UserInformationData phone = profile(manager).getPhoneNumbers().get(0);
        assertEquals("5551234567", phone.getValue());
        assertEquals("Mobile", phone.getLabel());
        assertEquals(guid, phone.getGuid());
        assertEquals("1", phone.getAssociatedInformation().get(0).getInformation());

        assertNull(call(l -> manager.updateLabel(guid, " Work ", l)).error);
        assertEquals("Work", profile(manager).getPhoneNumbers().get(0).getLabel());

        assertNull(call(l -> manager.remove(guid, l)).error);
        assertTrue(profile(manager).getPhoneNumbers().isEmpty());
    }

    @Test
    public void invalidValuesAreRefusedBeforeAndByTheServer() throws Exception {
        UserInformationManager manager = userInformationManager();

        IdProHostedCoreError invalid = call(l -> manager.addPhoneNumberInformation("12ab", "1", null, l)).error;
        assertEquals(IdProHostedCoreFailureReason.INVALID_DATA_VALUES, invalid.getFailureReason());
        assertNull(invalid.getErrorCode());

        IdProHostedCoreError refused = call(l -> manager.updateLabel("no-such-guid", "Work", l)).error;
        assertEquals(IdProHostedCoreFailureReason.SERVER_ERROR, refused.getFailureReason());
        assertEquals(Integer.valueOf(404), refused.getErrorCode());
        assertEquals("NOT_FOUND", refused.getErrorResponse().getErrorCode());
        assertTrue(profile(manager).getPhoneNumbers().isEmpty());
    }

    @Test
    public void withoutNetworkCallsFailWithNoNetwork() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BreachAlertManager breaches = new BreachAlertManagerFactory().getInstance(context, breachConfig);

        assertEquals(IdProHostedCoreFailureReason.NO_NETWORK,
                call(l -> breaches.fetchBreaches(l, BreachFetchType.ALL_BREACHES)).error.getFailureReason());
        assertEquals(IdProHostedCoreFailureReason.NO_NETWORK,
                call(l -> userInformationManager().fetchUserProfile(l)).error.getFailureReason());
    }

    @Test
    public void storedDataHelperClearsTheCaches() throws Exception {
        BreachAlertManager breaches = new BreachAlertManagerFactory().getInstance(context, breachConfig);
        call(l -> breaches.fetchBreaches(l, BreachFetchType.ALL_BREACHES));

        IdProHostedCoreStoredDataHelper helper =
                new IdProHostedCoreStoredDataHelperFactory(context, restClientFactory, userConfig, breachConfig).getInstance();
        Executors.newSingleThreadExecutor().submit(helper::clearCaches).get();

        call(l -> breaches.fetchBreaches(l, BreachFetchType.ALL_BREACHES));
        assertEquals(2, backend.breaches.summaryRequests.get());
    }

    private UserInformationManager userInformationManager() {
        return new UserInformationManagerFactory(context, userConfig, restClientFactory, new NetworkChecker(context),
                new ThreadUtils()).getUserInformationManager();
    }

    private static UserInformation profile(UserInformationManager manager) throws Exception {
        Outcome outcome = call(manager::fetchUserProfile);
        assertNull(outcome.error);
        return (UserInformation) outcome.result;
    }

    private static final class Outcome {
        Object result;
        IdProHostedCoreError error;
    }

    /** Runs a call off the main thread, as the managers require, and returns what its listener heard. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Outcome call(Consumer<IdProHostedCoreResultListener> call) throws Exception {
        Outcome outcome = new Outcome();
        Executors.newSingleThreadExecutor().submit(() -> call.accept(new IdProHostedCoreResultListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                outcome.result = result;
            }

            @Override
            public void onFailure(IdProHostedCoreError error) {
                outcome.error = error;
            }
        })).get();
        return outcome;
    }
}
