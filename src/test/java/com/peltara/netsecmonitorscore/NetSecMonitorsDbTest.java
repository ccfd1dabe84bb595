package com.peltara.netsecmonitorscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peltara.bluffdale.enums.Response;
import com.peltara.netsecmonitorscore.internal.NetSecMonitorType;
import com.peltara.netsecmonitorscore.internal.NetworkType;
import com.peltara.netsecmonitorscore.internal.db.AdvancedNetworkThreatDao;
import com.peltara.netsecmonitorscore.internal.db.NetSecMonitorsDbAccessorImpl;
import com.peltara.netsecmonitorscore.internal.db.NetworkSecurityMonitorsDatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NetSecMonitorsDbTest {

    @Test
    public void threatIsInsertedReadByUriAndDeleted() throws Exception {
        // Room refuses queries on the main thread, as it does in the app.
        Executors.newSingleThreadExecutor().submit(() -> {
            AdvancedNetworkThreatDao dao = new NetworkSecurityMonitorsDatabaseProvider(
                    RuntimeEnvironment.getApplication()).getDatabase().advancedNetworkThreatDao();
            NetSecMonitorsDbAccessorImpl accessor =
                    new NetSecMonitorsDbAccessorImpl(RuntimeEnvironment.getApplication());
            long id = dao.insert(new AdvancedNetworkThreat(NetSecMonitorType.PORT_SCAN, NetworkType.WIFI,
                    "[\"PORT_SCAN\"]", 7, "guid-1", 1000L, 0L, 42L, Response.ALERT, 3L, "cafe"));
            String uri = NetSecThreatDetector.getUriFromId(id).toString();

            AdvancedNetworkThreat read = accessor.getThreatFromUri(uri);
            assertEquals(id, read.getId());
            assertEquals("guid-1", read.getThreatGuid());
            assertEquals(Response.ALERT, read.clientResponse);
            assertEquals("cafe", read.getNetworkName());
            assertEquals(1, accessor.getActiveThreats().size());
            assertEquals(0, accessor.getResolvedThreats().size());

            assertEquals(0, dao.deleteThreat(id, 8));
            assertEquals(1, dao.deleteThreat(id, 7));
            assertNull(accessor.getThreatFromUri(uri));
            assertNull(accessor.getThreatFromUri("netsec://threat/x"));
            return null;
        }).get();
    }
}
