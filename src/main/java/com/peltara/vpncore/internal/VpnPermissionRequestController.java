package com.peltara.vpncore.internal;

import static com.peltara.vpncore.VpnPermissionState.PermissionGranted;
import static com.peltara.vpncore.VpnPermissionState.PermissionRequested;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.net.LuciInterface;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.listener.VpnPermissionRevokeListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateDaoFactory;
import com.peltara.vpncore.VpnPermissionStateListener;
import com.peltara.vpncore.VpnStateDaoFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks and requests the user's VPN consent, and records revocations that the packet engine
 * reports. Results reach the listener on a background thread, as a permission callback would.
 */
public final class VpnPermissionRequestController implements VpnPermissionRevokeListener {
    private static VpnPermissionRequestController instance;

    public final Logger logger = LoggerFactory.getLogger(VpnPermissionRequestController.class);
    public final VpnStateDaoImpl vpnStateDao;
    public final VpnPermissionStateDaoImpl permissionStateDao;
    private final Context context;
    private final LuciInterface luciInterface;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "vpn-permission");
        thread.setDaemon(true);
        return thread;
    });

    public VpnPermissionRequestController(Context context, VpnStateDaoImpl vpnStateDao,
            VpnPermissionStateDaoImpl permissionStateDao, LuciInterface luciInterface) {
        this.context = context;
        this.vpnStateDao = vpnStateDao;
        this.permissionStateDao = permissionStateDao;
        this.luciInterface = luciInterface;
    }

    public static synchronized VpnPermissionRequestController getInstance() {
        if (instance == null) {
            Context context = Components.from(AndroidComponent.class).context().getApplicationContext();
            instance = new VpnPermissionRequestController(context,
                    (VpnStateDaoImpl) VpnStateDaoFactory.Companion.getInstance(),
                    (VpnPermissionStateDaoImpl) VpnPermissionStateDaoFactory.Companion.getInstance(
                            PreferenceManager.getDefaultSharedPreferences(context)),
                    LuciInterfaceFactory.get());
        }
        return instance;
    }

    /**
     * The system holds the consent when it has no dialog to show for it.
     */
    public boolean isPermissionGranted() {
        return android.net.VpnService.prepare(context) == null;
    }

    /**
     * Granted consent moves the states to Granted/Disconnected. Without it, a request records
     * PermissionRequested and asks the engine to show the consent dialog, whose answer comes back
     * through {@link VpnPermissionCallback}; a check alone reports a lost consent as not granted
     * and otherwise the stored state.
     */
    public void checkPermissionAndUpdateVpnState(final boolean requestPermission,
            final VpnPermissionStateListener listener) {
        executor.execute(() -> {
            VpnPermissionCallback callback = new VpnPermissionCallback(this, listener);
            if (isPermissionGranted()) {
                permissionStateDao.setPermissionRevoked(false);
                callback.onPermissionGranted(true);
            } else if (requestPermission) {
                logger.debug("[vpn-service] requesting vpn permission");
                permissionStateDao.setPermissionState(PermissionRequested);
                listener.onVpnPermissionUpdated(PermissionRequested);
                luciInterface.requestVpnPermission(context, callback);
            } else if (permissionStateDao.getPermissionState() == PermissionGranted) {
                callback.onPermissionGranted(false);
            } else {
                VpnPermissionState state = permissionStateDao.getPermissionState();
                listener.onVpnPermissionUpdated(state);
            }
        });
    }

    @Override
    public void onVpnPermissionRevoked() {
        logger.debug("[vpn-service] vpn permission revoked");
        permissionStateDao.setPermissionRevoked(true);
    }
}
