/*
 * Tracks which breach guids exist locally and whether their details changed. It uses a Room table
 * reached through a lazily built DAO, an in-memory guid list and a refresh timestamp in the expiry
 * preferences. filterBreaches is the sync step: it compares server summaries with stored rows,
 * writes new and changed rows, and returns the guids whose details need fetching. Clearing and
 * invalidating reset both the list and the refresh time.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import androidx.room.Room
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.identityprotectionhostedcore.breach.BreachCacheRepository
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDao
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDatabase
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDatabaseHolder
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDatabaseProvider
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachGuidDetailUpdate
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachGuidDetails
import com.peltara.shaded.slf4j.Logger
import java.util.concurrent.TimeUnit

class BreachRepository constructor(
    private val database: BreachDatabaseProvider,
    private val cacheExpiryStore: BreachCacheExpiryStore,
    private val systemWrapper: SystemWrapper
) : BreachCacheRepository {

    /**
     * Memory copy of the guid list. An empty list makes the next getAllBreaches read the database
     * again. The list has no locking, and getAllBreaches returns this same object.
     */
    private val cachedGuids: ArrayList<String> = arrayListOf()
    /**
     * LoggerProvider is itself a function, so the logger is only created on its first use.
     */
    private val loggerLazy: Lazy<Logger> = lazy(LoggerProvider)
    /**
     * Runs on the first getDao call; lazy's default synchronized mode runs this block once, even
     * with concurrent callers.
     */
    private val daoLazy: Lazy<BreachDao> = lazy {
        val context = database.context
        // Single shared database instance, created on first use
        val breachDatabase = BreachDatabaseHolder.database
            ?: synchronized(BreachDatabaseHolder.instance) {
                BreachDatabaseHolder.database
                    ?: Room.databaseBuilder(context, BreachDatabase::class.java, BreachDatabase::class.java.name)
                        .addMigrations(BreachDatabase.migration1To2, BreachDatabase.migration2To3)
                        .build()
                        .also { BreachDatabaseHolder.database = it }
            }
        breachDatabase.breachGuidDetailsDao()
    }

    /**
     * True when no refresh time is stored (0) or the current time has passed it. With refresh time
     * 5_000, a time of 6_000 gives true and 4_000 gives false.
     */
    override fun isCacheValid(): Boolean {
        return cacheExpiryStore.refreshTime == 0L ||
            systemWrapper.currentTimeMillis() > cacheExpiryStore.refreshTime
    }

    override fun getAllBreaches(): ArrayList<String> {
        if (cachedGuids.isEmpty()) {
            loggerLazy.value.debug("Cache was empty. Fetched breaches from DB.")
            cachedGuids.addAll(getDao().all.map { it.breachGuid })
        }
        return cachedGuids
    }

    /**
     * Removes every row; invalidate below differs only in deleting through deleteViewed. Both set
     * the refresh time to 0, so isCacheValid then returns true.
     */
    override fun clearBreachCache() {
        cachedGuids.clear()
        getDao().deleteAll()
        cacheExpiryStore.refreshTime = 0L
    }

    override fun invalidate() {
        cachedGuids.clear()
        getDao().deleteViewed()
        cacheExpiryStore.refreshTime = 0L
    }


    override fun saveBreaches(breachGuidDetailsList: List<BreachGuidDetails>) {
         breachGuidDetailsList.forEach {
             // Negative versions are stored as 0: -3 becomes 0, while 2 stays 2.
             getDao().setVersion(it.breachGuid,  if (it.breachVersion < 0) 0 else it.breachVersion)
         }
    }

    /**
     * Example: local rows A (timestamp x), B (empty timestamp) and C; server summaries A (y), B
     * (z) and D. D is new, so it is upserted as unviewed. A differs and B is empty, so both are
     * returned: A with its viewed flag reset, B keeping its flag. C is no longer on the server
     * list, so its row is inserted again and it is returned too, giving [A, B, C].
     */
    override fun filterBreaches(
        updatedBreachGuidDetailsList: ArrayList<BreachGuidDetails>
    ): ArrayList<String> {
        val updatedGuids = ArrayList<String>(updatedBreachGuidDetailsList.size).apply {
            updatedBreachGuidDetailsList.forEach { add(it.breachGuid) }
        }
        // Before any database work, the memory list is replaced with the server's guids.
        cachedGuids.clear()
        cachedGuids.addAll(updatedGuids)
        val all = getDao().all
        val localGuids = ArrayList(all.map { it.breachGuid })
        val matchedGuids = ArrayList<String>()
        val detailsScheduledForUpdate = ArrayList<BreachGuidDetails>()
        val targetTimestamps = ArrayList<BreachGuidDetailUpdate>()

        for (serverRecord in updatedBreachGuidDetailsList) {
            // Searches the snapshot once for each server record, so the loop costs local count
            // times server count.
            val localRecord = all.find { it.breachGuid == serverRecord.breachGuid }

            when {
                localRecord == null -> {
                    // The guid is unknown locally, so a new unviewed row with the server timestamp
                    // is queued; it is not added to the returned guids.
                    detailsScheduledForUpdate += serverRecord.breachGuid.let {
                        BreachGuidDetails(
                            breachGuid = it,
                            isViewed = false,
                            breachDetailTimestamp = serverRecord.breachDetailTimestamp
                        )
                    }
                }
                else -> {
                    when {
                        localRecord.breachDetailTimestamp.isEmpty() -> {
                            // Local record has no timestamp yet, seed it from server
                            matchedGuids += localRecord.breachGuid
                            targetTimestamps += BreachGuidDetailUpdate(
                                breachGuid = localRecord.breachGuid,
                                isViewed = localRecord.isViewed,
                                breachVersion = localRecord.breachVersion,
                                breachDetailTimestamp = serverRecord.breachDetailTimestamp
                            )
                        }
                        serverRecord.breachDetailTimestamp == localRecord.breachDetailTimestamp -> {
                            // No change — skip
                        }
                        else -> {
                            // Content changed — propagate update and reset viewed flag
                            matchedGuids += localRecord.breachGuid
                            targetTimestamps += BreachGuidDetailUpdate(
                                breachGuid = localRecord.breachGuid,
                                isViewed = false,
                                breachVersion = localRecord.breachVersion,
                                breachDetailTimestamp = serverRecord.breachDetailTimestamp
                            )
                        }
                    }
                }
            }
        }

        if (detailsScheduledForUpdate.isNotEmpty()) {
            getDao().upsertAll(detailsScheduledForUpdate)
        }
        // The queued timestamp updates are passed to deleteBreachList.
        if (targetTimestamps.isNotEmpty()) {
            getDao().deleteBreachList(targetTimestamps)
        }

        // Local guids the server no longer lists. Their snapshot rows go back through insertAll
        // and the guids join the result. With no local rows, this list is empty.
        val missingRecords = if (all.isNotEmpty() && localGuids.isNotEmpty()) {
            localGuids
                .minus(updatedGuids.toSet())
                .also {
                    if (it.isNotEmpty())
                        getDao().insertAll(all.filter { breach ->
                            it.contains(breach.breachGuid)
                        })

                }
        } else emptyList()


        // The result lists changed or newly timestamped guids first, in server order, then the
        // guids held only locally.
        val combined = ArrayList<String>()
        if (matchedGuids.isNotEmpty()) {
            combined.addAll(matchedGuids)
        }
        if (missingRecords.isNotEmpty()) {
            combined.addAll(missingRecords)
        }
        return combined
    }

    /**
     * Example: now 1_000_000 ms and minutes 10 give a refresh time of 1_600_000.
     */
    override fun setLastFetchTime(minutes: Long) {
        cacheExpiryStore.refreshTime = systemWrapper.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes)
    }


    override fun setBreachVersion(breachGuid: String, version: Long) {
        getDao().updateVersionCount(breachGuid, version)
    }


    /**
     * Inserts a row with default fields for each guid and removes those guids from the memory
     * list.
     */
    override fun saveGuids(breachGuidList: List<String>) {
        getDao().insertAll(breachGuidList.map { BreachGuidDetails(breachGuid = it) })
        cachedGuids.removeAll(breachGuidList)
    }

    override fun isKnownBreach(breachGuid: String): Boolean {
        // The DAO gives null when there is no row for the guid, and that is reported as false.
        return getDao().isViewed(breachGuid) ?: false
    }

    override fun getBreachDetails(breachGuid: String): BreachGuidDetails? {
        return getDao().findByGuid(breachGuid)
    }

    override fun getGuids(): List<String> {
        return getDao().allIds
    }

    /**
     * Every database access goes through here, so the first call opens the database. Room rejects
     * main-thread queries unless the builder allows them, and this builder does not.
     */
    private fun getDao(): BreachDao {
        return daoLazy.value
    }
}
