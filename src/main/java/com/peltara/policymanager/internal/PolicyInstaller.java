/*
 * Loads and installs the sealed, gzip-compressed security policy kept as Policy.FLX in the app
 * data directory, publishing it as an InMemorySecurityPolicy and as updates to the KnowledgeBase
 * singleton. ensurePolicyLoaded runs off the main thread until a load succeeds. It extracts the
 * bundled policy from the APK when no file exists, or after an app upgrade when the installed one
 * is old, and falls back to the bundled copy if loading fails. savePolicy installs a download by
 * loading a temporary file first and only then renaming it over Policy.FLX. Each load parses into
 * a fresh object under the write lock before swapping it in.
 */
package com.peltara.policymanager.internal;

import android.content.Context;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.BuildInfo;
import com.peltara.androidcommons.util.FileUtils;
import com.peltara.androidcommons.util.HandlerUtils;
import com.peltara.androidcommons.util.SystemUtils;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.InMemorySecurityPolicy;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.PolicyManagerProvider;
import com.peltara.policymanager.PolicyUpdateStatusListener;
import com.peltara.security.crypto.CryptoProvider;
import com.peltara.security.crypto.VerificationKeychainFactory;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPInputStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.apache.tika.mime.MediaType;
import org.json.JSONObject;

/**
 * A NotThreadSafe class responsible for Loading Policy : Parsing of the policy into an instance of
 * SecurityPolicy.
 */
@NotThreadSafe
public final class PolicyInstaller {

    public static final Logger LOG = LoggerFactory.getLogger(PolicyInstaller.class);
    /**
     * The write lock guards the second loaded check and the swap of policy, policyVersion and
     * knowledgeBase. Because it is reentrant, loadPolicyStream can take it while
     * ensurePolicyLoaded already holds it.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    @GuardedBy("PolicyInstaller.class")
    public static PolicyInstaller INSTANCE = null;
    public final Context context;
    /**
     * Volatile so the unlocked fast path in ensurePolicyLoaded sees a load finished on another
     * thread.
     */
    public volatile boolean loaded;
    /**
     * Null until the first successful load; a parse failure leaves it unchanged because parsing
     * targets a separate object.
     */
    public InMemorySecurityPolicy policy = null;
    public KnowledgeBase knowledgeBase = null;
    public final BuildInfo buildInfo;
    public final VersionStore versionStore;
    public final PolicyManagerProvider policyManagerProvider;
    /**
     * Timestamp of the active policy, compared against System.currentTimeMillis(). A value of 0
     * means unknown, and the value saved through policyManagerProvider is read instead.
     */
    public long policyVersion;
    public final ListenerRegistry listenerRegistry;

    public PolicyInstaller() {
        this(Components.from(AndroidCommonsComponent.class).context(),
            Components.from(AndroidCommonsComponent.class).buildInfo(),
            Components.from(PolicyManagerComponent.class).policyManagerProvider(),
            new VersionStore(Components.from(AndroidCommonsComponent.class).context()),
            new ListenerRegistry());
    }

    public PolicyInstaller(Context context,
                    BuildInfo buildInfo,
                    PolicyManagerProvider policyManagerProvider,
                    VersionStore versionStore,
                    ListenerRegistry listenerRegistry) {
        this.context = context;
        this.loaded = false;
        this.buildInfo = buildInfo;
        this.versionStore = versionStore;
        this.policyManagerProvider = policyManagerProvider;
        this.policyVersion = 0;
        this.listenerRegistry = listenerRegistry;
    }

    /**
     * Synchronized on the class, matching the GuardedBy note, so concurrent first calls share one
     * instance.
     */
    public static synchronized PolicyInstaller getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PolicyInstaller();
        }
        return INSTANCE;
    }

    /**
     * Checking loaded before and after taking the write lock lets racing threads skip repeated
     * extraction. Any Throwable is logged and yields false with loaded still false, so a later
     * call tries again.
     */
    public final boolean ensurePolicyLoaded() {

        // Checked before the loaded flag, so a main-thread call throws even after the policy is
        // loaded.
        if (HandlerUtils.isOnMainThread()) {
            // Nothing in here should touch the UI thread
            throw new RuntimeException("Extracting policy on the UI thread");
        }

        if (!loaded) {
            lock.writeLock().lock();
            try {
                if (!loaded) {
                    boolean available = false;
                    boolean justExtracted = false;
                    File policyFile = new File(SystemUtils.getInstance().dataPathDirectory(context), "Policy.FLX");

                    // Here available stays false, so the first load below passes refresh=false and
                    // no listener is notified.
                    if (!policyFile.exists()) {
                        justExtracted = true;
                        // The file doesn't exist yet -- copy the Policy.FLX out of the apk
                        try {
                            SystemUtils.getInstance().extractAssetToFile(new File(context.getApplicationInfo().sourceDir),
                                "Policy.FLX", policyFile, false);
                        } catch (Exception e) {
                            LOG.error("[policy-manager] Unable to extract policy", e);
                        }

                        // Set up the version store so we don't extract again until the app is upgraded
                        versionStore.refresh();
                    } else {
                        // We might need to re-extract the original policy
                        if (policyVersion == 0) {
                            policyVersion = policyManagerProvider.getSecurityV3PolicyVersion();
                        }
                        int versionCode = versionStore.buildInfo.getVersionCode();
                        boolean shouldExtract = false;
                        // The age test runs only when the stored app version is below this build's
                        // version code, for example 0 on a store never refreshed.
                        if (versionStore.preferences.getInt("updated_app_version", 0) < versionCode) {
                            versionStore.refresh();
                            // after an app upgrade, re-extract only if the installed policy is at least 12 days old
                            shouldExtract = System.currentTimeMillis() - policyVersion >= 1036800000L;
                        }
                        // Example: a policyVersion 13 days before now differs by more than
                        // 1036800000, so the bundled file is extracted again; at 5 days old, the
                        // installed file is kept and loaded as is.
                        if (shouldExtract) {
                            try {
                                available = SystemUtils.getInstance().extractAssetToFile(new File(context.getApplicationInfo().sourceDir),
                                    "Policy.FLX", policyFile, true);
                            } catch (Exception e) {
                                LOG.error("[policy-manager] Unable to extract policy", e);
                            }
                            // True only when re-extraction succeeded; otherwise the existing file
                            // is loaded and the fallback below stays possible.
                            justExtracted = available;
                        }
                    }

                    // Within this method, refresh is true only when a re-extracted bundled policy
                    // replaced an existing file, so listeners hear about that case alone.
                    loaded = loadPolicyFile(policyFile.getPath(), justExtracted && available);

                    // Skipped when the file was just extracted, since extracting again would yield
                    // the same bundled asset, and loaded then stays false. The fallback load uses
                    // refresh=false, so listeners are not notified.
                    if (!loaded && !justExtracted) {
                        LOG.error("[policy-manager] Current policy failed to load. Trying bundled default policy.");

                        // The currently installed policy failed to load. Try extracting the default policy
                        // and load it without a refresh
                        try {
                            SystemUtils.getInstance().extractAssetToFile(new File(context.getApplicationInfo().sourceDir),
                                "Policy.FLX", policyFile, true);
                        } catch (Exception e) {
                            LOG.error("[policy-manager] Unable to extract policy", e);
                        }
                        loaded = loadPolicyFile(policyFile.getPath(), false);
                    }
                }
            } catch (Throwable t) {
                LOG.error("[policy-manager] Failed to ensure policy loaded", t);
                return false;
            } finally {
                lock.writeLock().unlock();
            }
        }
        return loaded;
    }

    /**
     * Any Throwable, such as a missing file, is logged and gives false; the stream is closed on
     * every path.
     */
    public final boolean loadPolicyFile(String location, boolean refresh) {
        LOG.debug("[policy-manager] Loading policy from {}", location);

        FileInputStream fis = null;
        boolean ret = false;
        try {
            fis = new FileInputStream(location);
            ret = loadPolicyStream(fis);
            if (ret && refresh) {
                for (PolicyUpdateStatusListener listener : ListenerRegistry.listeners) {
                    listener.a();
                }
            }
        } catch (Throwable t) {
            LOG.error("[policy-manager] failed to load policy.", t);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return ret;
    }

    public final boolean loadPolicyStream(FileInputStream fis) {
        boolean ret = false;
        GZIPInputStream policyIn = null;
        InMemorySecurityPolicy tempPolicy;
        try {
            tempPolicy = new InMemorySecurityPolicy();
            ByteArrayOutputStream unencrypted = new ByteArrayOutputStream();
            // Unseals the file into memory with the cipher and OTA key from the verifying
            // keychain, then gunzips it with a 64 KiB buffer. Failures here occur before the lock
            // and leave the current policy untouched.
            CryptoProvider provider = CryptoProviders.get(context);
            VerificationKeychainFactory keychain = provider.getVerifyingKeychain();
            provider.unseal(fis, unencrypted, keychain.getPolicyCipher(), keychain.forOTA());
            policyIn = new GZIPInputStream(new ByteArrayInputStream(unencrypted.toByteArray()), 65536);
            try {
                lock.writeLock().lock();
                try {
                    // load the policy and update the knowledgebase
                    knowledgeBase = KnowledgeBase.getInstance();
                    knowledgeBase.beginUpdate();
                    // Parses into tempPolicy so the active policy survives a parse failure;
                    // KnowledgeBase entries are written between beginUpdate and finishUpdate.
                    PolicyParser.parsePolicy(policyIn, tempPolicy, KnowledgeBase.getInstance());
                    knowledgeBase.finishUpdate();
                    // Old version for the log line only: the active policy's timestamp, else the
                    // cached policyVersion, else the provider's stored value.
                    long currentPolicyVersion = policy == null ? (policyVersion == 0 ? policyManagerProvider.getSecurityV3PolicyVersion() : policyVersion) : policy.getTimestamp();
                    LOG.debug("[policy-manager] Policy loaded - old: {}, new: {}", currentPolicyVersion,
                        tempPolicy.getTimestamp());

                    policyVersion = tempPolicy.getTimestamp();
                    policy = tempPolicy;

                    // store the policy version
                    policyManagerProvider.setSecurityV3PolicyVersion(policy.getTimestamp());

                    // add the media types from ISO files to the scannable types
                    List<MediaType> types = policy.getScannableTypes();
                    // Merges ISO types into the list from getScannableTypes without duplicates:
                    // [a, b] with [b, c] gives [a, b, c].
                    for (MediaType type : policy.getIsoMediaScannableTypes()) {
                        if (!types.contains(type)) {
                            types.add(type);
                        }
                    }
                    ret = true;
                } catch (Throwable e) {
                    // Rethrown so the outer catch logs through logInitFailure; logPolicyDetails
                    // runs only after success.
                    ret = false;
                    throw e;
                }
                logPolicyDetails(policy, knowledgeBase);
            } finally {
                lock.writeLock().unlock();
            }
        } catch (Throwable t) {
            logInitFailure(t);
        } finally {
            IOUtils.closeQuietly(policyIn);
        }
        return ret;
    }

    /**
     * Reports the path, existence and size of Policy.FLX even when the failing load read the .dl
     * file. If building the JSON throws, the original throwable is logged without it.
     */
    public final void logInitFailure(Throwable t) {
        try {
            File policyFile = new File(SystemUtils.getInstance().dataPathDirectory(context), "Policy.FLX");
            JSONObject json = new JSONObject();
            json.put("path", policyFile.getAbsolutePath());
            json.put("exists", Boolean.toString(policyFile.exists()));
            json.put("size", Long.toString(policyFile.length()));
            json.put("throwable", t.toString());
            LOG.error("[policy-manager] Cannot initialize security policy; " + json, t);
        } catch (Throwable tt) {
            LOG.error("[policy-manager] Cannot initialize security policy.", t);
        }
    }

    /**
     * Counts are gathered only in debug builds, and errors while gathering them are logged, not
     * thrown.
     */
    public final void logPolicyDetails(InMemorySecurityPolicy pol, KnowledgeBase kb) {
        LOG.debug("[policy-manager] Policy: - " + pol.getTimestamp());
        if (buildInfo.isDebug()) {
            try {
                LOG.debug("[policy-manager] Timestamp: " + (new Date(pol.getTimestamp())).toString());
                LOG.debug("[policy-manager] Number of Heuristics: " + pol.getHeuristicCount());
                LOG.debug("[policy-manager] Number of Allowed Package Assets: " + kb.getAssessmentCount());
                LOG.debug("[policy-manager] Number of Known File Signatures: " + (pol.getKnownFilesSignatureTable() == null ? "none" : pol.getKnownFilesSignatureTable().getSize()));
                LOG.debug("[policy-manager] Number of Known Package Signatures: " + (pol.getKnownPackagesSignatureTable() == null ? "none" : pol.getKnownPackagesSignatureTable().getSize()));
                LOG.debug("[policy-manager] Number of Crossmatch Patterns: " + pol.getKnownPatterns().size());
                LOG.debug("[policy-manager] Total bytes used by Crossmatch Patterns: " + pol.getKnownPatterns().countDataSize());
                LOG.debug("[policy-manager] Number of Known Package Signer Signatures: " + (pol.getKnownSignersSignatureTable() == null ? "none" : pol.getKnownSignersSignatureTable().getSize()));
                LOG.debug("[policy-manager] Number of SMS URL Patterns: " + (pol.getSmsContentPatterns() == null ? "none" : pol.getSmsContentPatterns().size()));
                LOG.debug("[policy-manager] MediaTypes: " + pol.getTikaDetector().getMediaTypeRegistry().getTypes());
                LOG.debug("[policy-manager] Scannable Types: " + pol.getScannableTypes());
            } catch (Throwable e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Loading the .dl copy first means a policy that fails to unseal or parse never replaces
     * Policy.FLX. That load already activates the policy and notifies listeners, so after a failed
     * rename the new policy is in memory while the disk keeps the old file. An IOException from
     * saveTo propagates, and the temp file is deleted either way.
     */
    public final boolean savePolicy(byte[] policy) throws IOException {
        File policyFile = new File(SystemUtils.getInstance().dataPathDirectory(context), "Policy.FLX");

        // save the policy to be loaded to a tmp file (.dl for download)
        File tmpFile = new File(policyFile.getPath() + ".dl");
        boolean ret = true;
        try {
            FileUtils.saveTo(policy, tmpFile);

            if (!loadPolicyFile(tmpFile.getPath(), true)) {
                ret = false;
            }
            if (ret && !overwriteFile(tmpFile, policyFile)) { // try renaming the tmp file to overwrite the policy file
                ret = false;
            }
        } finally {
            // always delete the tmp file to make sure we always use the latest policy on disk
            tmpFile.delete();
        }
        return ret;
    }

    /**
     * A utility method that attempts to overwrite the values in an old file to another. Note that this
     * is not an atomic operation, and it may fail. In that case, the backup will be restored back.
     *
     * @param newFile The {@link File} instance that contains the new values.
     * @param oldFile The file to overwrite.
     * @return {@code true} if the overwrite is completed successfully.
     */
    public static boolean overwriteFile(File newFile, File oldFile) {
        // Naively rename the old value to a temporary file to back it up
        File backup = new File(oldFile.getPath() + ".tmp");
        // Delete the old backup if it exists.
        backup.delete();

        // Example: Policy.FLX moves to Policy.FLX.tmp, Policy.FLX.dl moves to Policy.FLX, then
        // .tmp is deleted; if the second move fails, finally moves .tmp back. When oldFile is
        // missing, the first rename fails and there is nothing to restore.
        boolean backupSuccessful = false;
        try {
            backupSuccessful = oldFile.renameTo(backup);
            if (!newFile.renameTo(oldFile)) {
                LOG.error("[policy-manager] Failed to overwrite the new policy in file: {}", oldFile);
                return false;
            }
            // The new file is in place, so the backup must not be restored.
            backupSuccessful = false;
            // Delete the backup if everything completes successfully.
            backup.delete();
            LOG.debug("[policy-manager] Successfully overwrote the file: {}", oldFile.getPath());
            return true;
        } finally {
            // We failed - make sure to restore the old value
            if (backupSuccessful) {
                backup.renameTo(oldFile);
            }
        }
    }
}
