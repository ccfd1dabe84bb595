/*
 * Reads and writes one keyed config through a DeviceConfigDataStore and caches the decoded values
 * in a static map that every subclass shares. Every read and save holds the single static lock, so
 * config objects of different types never interleave their cache and store updates. getConfig
 * checks the cache first, then the store, then falls back to the default value. Both save paths
 * evict the cached entry before writing JSON. A CryptException on any path goes to
 * clearConfigOnFailure, which deletes the stored data so later reads return the default.
 */
package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.peltara.androidcrypt.CryptException;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashMap;

import net.jcip.annotations.GuardedBy;

public class BaseDeviceConfig<T> {
    public static final Logger logger = LoggerFactory.getLogger(BaseDeviceConfig.class);

    // This lock object is used to lock all data saving and reading operations of BaseDeviceConfig and its sub-classes.
    public final static Object lock = new Object();

    public final DeviceConfigDataStore<T> dataStore;
    public final String key;
    /**
     * Returned when the store yields null or fails to decrypt; its runtime class is also used to
     * validate cache hits.
     */
    public final T defaultValue;

    // One in-memory cache shared by all device configs, guarded by the lock.
    @GuardedBy("LOCK")
    public final static HashMap cache = new HashMap();

    public BaseDeviceConfig(DeviceConfigDataStore<T> dataStore, String key, T defaultValue) {
        this.dataStore = dataStore;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getConfig() {
        synchronized (lock) {
            T value = (T) cache.get(key);

            // The cache is a raw map keyed only by string, so a hit is accepted only if it is an
            // instance of the default's class.
            if (value != null && defaultValue.getClass().isInstance(value)) {
                return value;
            }

            try {
                value = dataStore.readConfig();
            } catch (CryptException e) {
                logger.warn(key + " decryption failed, try to re-fetch data from server");
                clearConfigOnFailure();
                value = null;
            }

            // A null from the store is answered with the default but is not cached, so the next
            // call reads the store again.
            if (value == null) {
                value = defaultValue;
            } else {
                cache.put(key, value);
            }

            return value;
        }
    }

    public boolean saveConfig(JsonNode value) {
        synchronized (lock) {
            // The entry is evicted before writing, so even a failed write forces the next
            // getConfig to re-read the store.
            resetCachedData();
            try {
                String json;
                try {
                    json = dataStore.objectMapper.writeValueAsString(value);
                } catch (JsonProcessingException e) {
                    DeviceConfigDataStore.logger.error("Unable to convert JsonNode to string", e);
                    return false;
                }
                return dataStore.writeConfig(json);
            } catch (CryptException e) {
                clearConfigOnFailure();
                return false;
            }
        }
    }

    public final boolean save(T value) {
        synchronized (lock) {
            resetCachedData();
            try {
                String json;
                try {
                    json = dataStore.objectMapper.writeValueAsString(value);
                } catch (JsonProcessingException e) {
                    DeviceConfigDataStore.logger.error("Unable to convert JsonNode to string", e);
                    return false;
                }
                return dataStore.writeConfig(json);
            } catch (CryptException e) {
                clearConfigOnFailure();
                return false;
            }
        }
    }

    /**
     * Removes the MetaDataConfig entry from the cache and deletes this config's stored data; it is
     * reached from getConfig and both save paths while the lock is held.
     */
    public void clearConfigOnFailure() {
        cache.remove(MetaDataConfig.KEY);
        dataStore.deleteConfig();
    }

    public void resetCachedData() {
        cache.remove(key);
    }
}
