package com.peltara.androidcommons.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.javacommons.util.HashException;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Class for accessing commonly used Android Device properties such as IMEI, IMSI, device name
 * Important! Before using any method in this class make sure that the corresponding permission
 * is granted through AndroidManifest.xml, manifest property <uses-permission android:name=""/>
 */
public class AndroidDeviceInfoUtils
{
    public final Logger log = LoggerFactory.getLogger(AndroidDeviceInfoUtils.class);
    public final ProcessUtils processUtils;
    public final Runtime runtime;
    public final Context context;
    public final TelephonyInfo telephonyInfo;
    public final AndroidVersionUtils versionUtils;
    public final PackageUtils packageUtils;
    public final PermissionsChecker permissionsChecker;
    public final EquipmentIdSanitizer equipmentIdSanitizer;
    public final BuildWrapper buildWrapper;
    /**
     * Each key read here adds at most one entry, and the set collapses duplicate serials across
     * keys.
     */
    public static final String[] SERIAL_PROPERTY_KEYS = {"ril.serialnumber", "sys.serialnumber", "ro.serialno"};

    @Inject
    public AndroidDeviceInfoUtils(final Context context) {
        // Builds real collaborators; the full constructor lets callers supply their own.
        this(context,
                new TelephonyInfo(context),
                new AndroidVersionUtils(),
                new PackageUtils(context),
                new PermissionsChecker(context, new AndroidVersionUtils(), new ManageExternalStorageUtil()),
                new EquipmentIdSanitizer(),
                new BuildWrapper(),
                new ProcessUtils(),
                Runtime.getRuntime()
        );
    }

    public AndroidDeviceInfoUtils(final Context context,
                                  final TelephonyInfo telephonyInfo,
                                  final AndroidVersionUtils versionUtils,
                                  final PackageUtils packageUtils,
                                  final PermissionsChecker permissionsChecker,
                                  final EquipmentIdSanitizer equipmentIdSanitizer,
                                  final BuildWrapper buildWrapper,
                                  final ProcessUtils processUtils,
                                  final Runtime runtime) {
        this.context = context;
        this.telephonyInfo = telephonyInfo;
        this.versionUtils = versionUtils;
        this.packageUtils = packageUtils;
        this.permissionsChecker = permissionsChecker;
        this.equipmentIdSanitizer = equipmentIdSanitizer;
        this.buildWrapper = buildWrapper;
        this.processUtils = processUtils;
        this.runtime = runtime;
    }

    /**
     * Utility method for running shell commands.  Used for kernel strings and security patch
     * @param command - command to run
     * @param errorMessage - Error to log if an Exception is thrown when running the command
     * @return command result or null if there was an error
     */
    public final String readCommandOutput(final String[] command, final String errorMessage) {
        // Only the first output line is returned. The result is null when both attempts fail or
        // the output is empty, since readLine returns null at end of stream. The reader is closed
        // in every case.
        Process process = null;
        BufferedReader reader = null;
        String result = null;
        try {
            process = processUtils.executeCommand(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = reader.readLine();
            process.destroy();
        } catch (IOException ex) {
            log.error("Exception running command via ProcessUtils. Running using Runtime.exec");
            try {
                StringBuilder commandString = new StringBuilder();
                for (String commandPart : command) {
                    // Parts are joined with spaces (with one trailing) because
                    // Runtime.exec(String) splits on whitespace, so a part that contains spaces
                    // becomes several arguments here.
                    commandString.append(commandPart).append(" ");
                }
                process = runtime.exec(commandString.toString());
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                result = reader.readLine();
                process.destroy();
            } catch (IOException ioEx) {
                log.error(errorMessage, ioEx);
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Retrieves passed in string, hashed with a secure hashing algorithm
     * @param stringToHash, the string you want hashed to be hashed with a secured algorithm
     * @return the hash string, or null if hash generation failed or stringToHash was empty
     */
    public String getHashedString(final String stringToHash) {
        String hash = null;
        try {
            // Null or empty input returns null without hashing. A SHA-256 digest is 32 bytes, so
            // the NO_WRAP Base64 result is always 44 characters.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(stringToHash)) {
                hash = Base64.encodeToString(HashUtils.generateHashRaw(stringToHash,
                        "",
                        HashUtils.HashAlgorithm.SHA256),
                        Base64.NO_WRAP);
            }
        }
        catch (final HashException hashException) {
            log.error("Failed to acquire hash of string", hashException);
        }
        return hash;
    }

    public String getBoard() {
        return Build.BOARD;
    }

    public String getBootloader() {
        return buildWrapper.getBootloader();
    }

    public String getBrand() {
        return buildWrapper.getBrand();
    }

    public String getBuild() {
        return buildWrapper.getBuild();
    }

    public String getBuildIncremental() {
        return buildWrapper.getBuildIncremental();
    }

    /**
     * @return number of CPUs reported by the system.
     */
    public int getCpus() {
        // Uses the process Runtime directly, not the injected runtime field.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Retrieves the user assigned device name
     * @return the name of the device assigned by the user in the settings screen
     */
    public String getDeviceName() {
        // DEVICE_NAME exists from N_MR1; older releases fall back to the model. The setting may be
        // unset, which returns null.
        if (versionUtils.isVersionAndAbove(Build.VERSION_CODES.N_MR1)) {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        return getDeviceModel();
    }

    /**
     * @return device model
     */
    public String getDeviceModel() {
        return buildWrapper.getDeviceModel();
    }

    /**
     * @return the equipment id, such as IMEI or ESN depending upon the
     * types supported by the device.
     *
     */
    public String getEquipmentId() {
        return telephonyInfo.getEquipmentId();
    }

    public String getSecurityPatch() {
        return readCommandOutput(new String[]{"/system/bin/getprop", "ro.build.version.security_patch"},
                "Unable to read security patch");
    }

    public String getFingerprint() {
        return buildWrapper.getFingerprint();
    }

    /**
     * Hashes all equipment IDs reported by the device.
     * @return a set of the hashed equipment IDs.
     */
    public Set<String> getHashedAllEquipmentIds() {
        Set<String> equipmentIds = telephonyInfo.getEquipmentIds();
        Set<String> sanitizedIds = new HashSet<>();
        // Null ids are skipped. An empty id hashes to null, which the HashSet stores as one entry.
        // Equal ids yield one hash.
        for (String id: equipmentIds) {
            if (id != null) {
                sanitizedIds.add(getHashedString(id));
            }
        }
        log.debug("sanitized/hashed multiIMEIs count = {}", sanitizedIds.size());
        return sanitizedIds;
    }

    /**
     * Retrieves the source which installed the given package on device
     * @return the package installed source
     */
    public String getInstalledSource() {
        return packageUtils.getInstalledSource(packageUtils.getInstallerPackageName(getPackageName()));
    }

    /**
     * Returns device kernel string.
     * @return kernel string
     */
    public String getKernelString() {
        String result = readCommandOutput(new String[]{"uname", "-a"}, "Unable to read kernel string");
        log.debug("Kernel String = {}", result);
        return result;
    }

    /**
     * Returns device kernel version.
     * @return kernel version
     */
    public String getKernelVersion() {
        String result = readCommandOutput(new String[]{"uname", "-r"}, "Unable to read kernel version");
        log.debug("Kernel Version = {}", result);
        return result;
    }

    /**
     * @return sanitized hardware id to communicate with Provisioning Service
     */
    public String sanitizeEquipmentId(String equipmentId) {
        return equipmentIdSanitizer.sanitize(equipmentId);
    }

    /**
     * Retrieves the current country from the network country ISO code, mapped to another
     * country code where a mapping is known.
     * @return the current country, or null if telephony or the network country is not available
     */
    public String getCountry() {
        TelephonyManager telephonyManager = telephonyInfo.telephonyManager;
        String country = null;
        if (telephonyManager == null) {
            telephonyInfo.log.warn("Telephony not available.");
        } else {
            String networkCountryIso = telephonyManager.getNetworkCountryIso();
            if (networkCountryIso != null) {
                country = networkCountryIso.toLowerCase(Locale.US);
                // Lookup uses the lowercased code; unmapped codes are returned lowercased, and an
                // empty ISO code stays empty.
                HashMap countryCodes = TelephonyInfo.COUNTRY_CODES;
                if (countryCodes.containsKey(country)) {
                    country = (String) countryCodes.get(country);
                }
            }
        }
        return country;
    }

    /**
     * @return the name of the carrier, or "Unknown" if telephony is not available.
     */
    public String getCarrierName() {
        String carrierName;
        if (!telephonyInfo.isTelephonyReady()) {
            carrierName = "Unknown";
        } else {
            // The SIM operator is preferred; the network operator is used only when it is blank.
            String simOperator = telephonyInfo.telephonyManager.getSimOperator();
            if (StringUtils.isBlank(simOperator)) {
                simOperator = telephonyInfo.telephonyManager.getNetworkOperator();
            }
            if (StringUtils.isNotBlank(simOperator)) {
                HashMap operatorNames = TelephonyInfo.OPERATOR_NAMES;
                // A code found in OPERATOR_NAMES returns the mapped name at once, skipping every
                // brand rule below.
                if (operatorNames.containsKey(simOperator)) {
                    return (String) operatorNames.get(simOperator.toLowerCase(Locale.US));
                }
            }
            String simOperatorName = telephonyInfo.telephonyManager.getSimOperatorName();
            if (StringUtils.isBlank(simOperatorName)) {
                simOperatorName = telephonyInfo.isTelephonyReady()
                        ? telephonyInfo.telephonyManager.getNetworkOperatorName() : null;
            }
            // A blank name becomes "NOSIM" only when the SIM is absent or its state is unknown;
            // with a SIM present the blank or null name is kept.
            if (StringUtils.isBlank(simOperatorName)) {
                boolean hasSim = false;
                if (telephonyInfo.isTelephonyReady()) {
                    int simState = telephonyInfo.telephonyManager.getSimState();
                    hasSim = simState != TelephonyManager.SIM_STATE_ABSENT
                            && simState != TelephonyManager.SIM_STATE_UNKNOWN;
                }
                if (!hasSim) {
                    simOperatorName = "NOSIM";
                }
            }

            // Sprint and its prepaid brands
            carrierName = "Sprint";
            // The default name stands only when both the code and a listed name match, and that
            // name check is case-sensitive. The three prepaid rules each need both code and a
            // case-insensitive name match. Anything else is set to null, so it falls through to
            // the checks below.
            if (!"310120".equals(simOperator)
                    || !Arrays.asList(TelephonyInfo.SPRINT_OPERATOR_NAMES).contains(simOperatorName)) {
                if ("312530".equals(simOperator) && "Sprint".equalsIgnoreCase(simOperatorName)) {
                    carrierName = "Sprint Prepaid";
                } else if ("311870".equals(simOperator) && "Boost Mobile".equalsIgnoreCase(simOperatorName)) {
                    carrierName = "Boost Mobile Prepaid";
                } else if ("311490".equals(simOperator) && "Virgin Mobile".equalsIgnoreCase(simOperatorName)) {
                    carrierName = "Virgin Mobile Prepaid";
                } else {
                    carrierName = null;
                }
            }

            if (carrierName == null) {
                String orangeName;
                // Order matters: a code present in several lists takes the first match (FR, then
                // PL, then the generic list).
                if (Arrays.asList(TelephonyInfo.ORANGE_FR_OPERATORS).contains(simOperator)) {
                    orangeName = "Orange_fr";
                } else if (Arrays.asList(TelephonyInfo.ORANGE_PL_OPERATORS).contains(simOperator)) {
                    // PL codes map to Orange_pl unless the lowercased name is in the excluded
                    // list; a null name is never excluded.
                    if (simOperatorName == null || !Arrays.asList(TelephonyInfo.NON_ORANGE_PL_OPERATOR_NAMES)
                            .contains(simOperatorName.toLowerCase(Locale.US))) {
                        orangeName = "Orange_pl";
                    } else {
                        orangeName = null;
                    }
                } else if (Arrays.asList(TelephonyInfo.ORANGE_OPERATORS).contains(simOperator)) {
                    orangeName = "Orange";
                } else {
                    orangeName = null;
                }

                if (orangeName != null) {
                    carrierName = orangeName;
                } else if (Arrays.asList(TelephonyInfo.DT_OPERATORS).contains(simOperator)
                        && Arrays.asList(TelephonyInfo.DT_OPERATOR_NAMES).contains(simOperatorName)) {
                    carrierName = "DT";
                } else if (!"310260".equals(simOperator) && !"31026".equals(simOperator)) {
                    carrierName = TelephonyInfo.OPERATOR_NAMES.containsValue(simOperatorName)
                            ? simOperatorName + " Roaming" : simOperatorName;
                } else if ("MetroPCS".equals(simOperatorName)
                        || "MetroPCS".equals(telephonyInfo.isTelephonyReady()
                                ? telephonyInfo.telephonyManager.getNetworkOperatorName() : null)) {
                    carrierName = "MetroPCS";
                } else {
                    carrierName = "T-Mobile";
                }
            }
        }
        return carrierName;
    }

    /**
     * @return the SIM operator, or null if telephony is not available.
     */
    public String getCarrierNumber() {
        return telephonyInfo.isTelephonyReady() ? telephonyInfo.telephonyManager.getSimOperator() : null;
    }

    /**
     * Retrieves the current phone SIM state
     * @return the state of the SIM, or SIM_STATE_ABSENT if telephony is not available
     * @see TelephonyManager#getSimState()
     */
    public int getSimState() {
        TelephonyManager telephonyManager = telephonyInfo.telephonyManager;
        // Callers cannot tell missing telephony from a missing SIM, since both return
        // SIM_STATE_ABSENT.
        if (telephonyManager == null) {
            telephonyInfo.log.warn("Telephony not available.");
            return TelephonyManager.SIM_STATE_ABSENT;
        }
        return telephonyManager.getSimState();
    }

    /**
     * Retrieves the current device locale combining language and country
     * @return the current locale in the following formats: "en_US", "fr_CA"
     * @see Locale
     */
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Return the current device manufacturer
     * @return the current device manufacturer
     */
    public String getManufacturer() {
        return buildWrapper.getDeviceManufacturer();
    }

    /**
     * Retrieves the active phone network type
     * @return the constant for the current network type
     */
    public int getNetworkType() {
        return telephonyInfo.getNetworkType();
    }

    /**
     * @return os version
     */
    public String getOsVersion() {
        return buildWrapper.getReleaseVersion();
    }

    /**
     * @return the name of the package to which the application belongs.
     */
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * @return the current application version
     * @see PackageUtils#getPackageVersion()
     */
    public String getPackageVersion() {
        return packageUtils.getPackageVersion();
    }

    /**
     * @return the current application version code
     */
    public int getPackageVersionCode() {
        return packageUtils.getPackageVersionCode(context);
    }

    /**
     * @return the phone number of the device
     */
    public String getPhoneNumber() {
        return telephonyInfo.getPhoneNumber();
    }

    /**
     * @return the type of the phone
     */
    public int getPhoneType() {
        return telephonyInfo.getPhoneType();
    }

    /**
     * The subscriber ID is an identifier that is globally unique to each GSM subscriber. It is
     * stored in the SIM and is transmitted by the phone to the network.
     * @return The subscriber ID or null if this is not supported or unknown.
     */
    public String getSubscriberId() {
        if (telephonyInfo.isTelephonyReady()) {
            try {
                return telephonyInfo.telephonyManager.getSubscriberId();
            } catch (SecurityException e) {
                telephonyInfo.log.warn("Permissions error when trying to retrieve subscriber Id.", e);
            }
        }
        return null;
    }

    /**
     * @return SDK version
     */
    public int getSdkVersion() {
        return buildWrapper.getSdkInt();
    }

    /**
     * Return value of total memory of the device
     * @return Physical memory
     */
    public long getRam() {
        // Returns 0 when memory info cannot be read, for example when no ActivityManager is
        // returned.
        long totalMemory = 0L;
        try
        {
            if (getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);
                totalMemory = memoryInfo.totalMem;
            } else {
                // Below JELLY_BEAN this is the VM heap limit, not device RAM, so values from
                // different releases are not comparable.
                totalMemory = Runtime.getRuntime().maxMemory();
            }
        }
        catch (NullPointerException ex)
        {
            log.error("Unable to read memoryInfo", ex);
        }
        return totalMemory;
    }

    /**
     * @return the Android ID from the secure settings
     */
    public String getVendorId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the hashed serial numbers read from the system properties and the build serial.
     */
    public Set<String> getHashedSerialNumbers() {
        Set<String> hashedSerialNumbers = new HashSet<>();
        Set<String> rawSerialNumbers = new HashSet<>();
        try {
            // SystemProperties is loaded by reflection. If the class or method is missing, only
            // the build serial below can contribute.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class, String.class);
            for (String key : SERIAL_PROPERTY_KEYS) {
                String value = null;
                try {
                    // The receiver is ignored because get is static. "unknown" is returned for
                    // unset keys and dropped below.
                    value = (String) getMethod.invoke(systemProperties, key, "unknown");
                    log.debug("Read dynamic system serial {}", key);
                } catch (Exception ex) {
                    log.error("Unable to access SystemProperties.get() for fetching serial number with field = " + key, ex);
                }
                String validatedSerial = null;
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // Numbers below 1 are dropped, for example "0", "00000" or "-5".
                        // Non-numeric values and numbers too large for a long are kept lowercased.
                        // "unknown" in any case is dropped.
                        if (Long.parseLong(value) >= 1) {
                            validatedSerial = value.toLowerCase(Locale.ENGLISH);
                            if (validatedSerial.equals("unknown")) {
                                validatedSerial = null;
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        validatedSerial = value.toLowerCase(Locale.ENGLISH);
                        if (validatedSerial.equals("unknown")) {
                            validatedSerial = null;
                        }
                    }
                }
                if (validatedSerial != null) {
                    rawSerialNumbers.add(validatedSerial);
                }
            }
        } catch (ClassNotFoundException ex) {
            log.error("Unable to load android.os.SystemProperties for fetching serial numbers", ex);
        } catch (NoSuchMethodException ex) {
            log.error("Unable to find SystemProperties.get method for fetching serial numbers", ex);
        }

        String serialSeedNumber = "unknown";
        // From Q on, no build serial is read, so the seed stays "unknown" and is filtered out. O
        // through P needs READ_PHONE_STATE. Releases before O read the older field.
        if (!versionUtils.isVersionAndAbove(Build.VERSION_CODES.Q)) {
            if (versionUtils.isVersionAndAbove(Build.VERSION_CODES.O) && permissionsChecker.isGrantedMarshmallow(android.Manifest.permission.READ_PHONE_STATE)) {
                serialSeedNumber = buildWrapper.getBuildSerial();
            } else if (!versionUtils.isVersionAndAbove(Build.VERSION_CODES.O)) {
                serialSeedNumber = buildWrapper.getPreOBuildSerial();
            }
        }

        String validatedSerialSeedNumber = null;
        if (!TextUtils.isEmpty(serialSeedNumber)) {
            try {
                // Same validation as the property values: below 1 or "unknown" is dropped.
                if (Long.parseLong(serialSeedNumber) >= 1) {
                    validatedSerialSeedNumber = serialSeedNumber.toLowerCase(Locale.ENGLISH);
                    if (validatedSerialSeedNumber.equals("unknown")) {
                        validatedSerialSeedNumber = null;
                    }
                }
            } catch (NumberFormatException nfe) {
                validatedSerialSeedNumber = serialSeedNumber.toLowerCase(Locale.ENGLISH);
                if (validatedSerialSeedNumber.equals("unknown")) {
                    validatedSerialSeedNumber = null;
                }
            }
        }
        log.debug("Validated build serial, length {}", validatedSerialSeedNumber != null ? validatedSerialSeedNumber.length() : 0);

        if (validatedSerialSeedNumber != null) {
            rawSerialNumbers.add(validatedSerialSeedNumber);
        }

        // Hashing runs after deduplication, so a serial found both in a property and in the build
        // serial yields one hash.
        for (String rawSerialNumber: rawSerialNumbers) {
            hashedSerialNumbers.add(getHashedString(rawSerialNumber));
        }

        return hashedSerialNumbers;
    }

    /**
     * @return hash of MediaDRM ID or null
     */
    public String getHashedMediaDrmId() {
        String mediaDrmId = MediaDrmIdUtils.getMediaDrmId();
        // A null or empty id yields null.
        return getHashedString(mediaDrmId);
    }

    /**
     * @return boolean indicating if a MediaDRM ID is available
     */
    public boolean hasMediaDrmId() {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(MediaDrmIdUtils.getMediaDrmId());
    }

    /**
     * @return boolean indicating if the device supports arm64-v8a abi
     */
    public boolean supportsArm64Abi() {
        String[] supportedAbis = buildWrapper.get64BitAbis();
        // Any ABI containing "arm64" counts; an empty array gives false.
        for (String abi : supportedAbis) {
            if (abi.contains("arm64")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns information about whether mobile data is enabled on device
     * @return boolean indicating if mobile data is enabled on device
     */
    public boolean isMobileDataEnabled() {
        // Stays true when the setting is missing and the exception is caught.
        boolean isMobileDataEnabled = true;
        try {
            if(buildWrapper.getSdkInt() >= Build.VERSION_CODES.Q) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // From Q on, any network with both cellular transport and internet capability
                // returns true at once. Otherwise the stored setting decides.
                for (Network activeNetwork : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities networkCapabilities =
                            connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null &&
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        return true;
                }
            }

            if (buildWrapper.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The setting is read from Settings.Global on JELLY_BEAN_MR1 and later, and from
                // Settings.Secure before that. Only the value 1 counts as enabled.
                isMobileDataEnabled = (Settings.Global.getInt(context.getContentResolver(), "mobile_data") == 1);
            } else {
                isMobileDataEnabled = (Settings.Secure.getInt(context.getContentResolver(), "mobile_data") == 1);
            }
        } catch (Settings.SettingNotFoundException ex) {
            log.error("Unable to check if IsMobileDataEnabled, ex= " + ex);
        }
        log.debug("isMobileDataEnabled = {}", isMobileDataEnabled);
        return isMobileDataEnabled;
    }

    /**
     * Returns whether the device is running in Chrome OS and in Android ARC++
     * @return boolean indicating if the Android instance is running in Chrome OS
     */
    public boolean isChromeOS() {
        // Either feature flag alone is enough.
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") ||  context.getPackageManager().hasSystemFeature("org.chromium.arc");
    }
}
