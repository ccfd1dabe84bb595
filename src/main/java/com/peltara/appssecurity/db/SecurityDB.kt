/*
 * Keeps the app's threat records in one SQLite database, security.db at schema version 11, and
 * gives the rest of the program one shared instance through getInstance. The inner DatabaseHelper
 * creates or migrates five tables: scannable_resource, assessment, active_threats,
 * resolved_threats and monitored_threats. Scan results are written to scannable_resource through
 * replaceResourceData, and rows with assessments are mirrored into active_threats.
 * resolveThreatByURI and moveActiveThreatToResolved take rows out of those tables and record them
 * in resolved_threats. Most accessors synchronize on the shared lock and treat a null table field
 * as a closed store, which deleteDB causes by nulling every field before it removes the file.
 */
package com.peltara.appssecurity.db

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.peltara.androidcommons.util.DbUtils
import com.peltara.androidcommons.util.FileFactory
import com.peltara.androidcommons.util.SystemUtils
import com.peltara.androidcommons.util.URIUtils
import com.peltara.appssecurity.security.AppsSecurityComponent
import com.peltara.appssecurity.security.ResolvedThreat
import com.peltara.appssecurity.security.ResourceData
import com.peltara.appssecurity.security.ResourceData.UserResponseStatus
import com.peltara.appssecurity.security.ThreatStoreEntry
import com.peltara.appssecurity.security.ThreatStoreHolder
import com.peltara.appssecurity.security.ThreatStoreLock
import com.peltara.appssecurity.security.ThreatStoreTable
import com.peltara.appssecurity.util.LogUtils
import com.peltara.appssecurity.util.PackageUtils
import com.peltara.appssecurity.util.SecurityUtils
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.javacommons.util.HashUtils
import com.peltara.newsroom.NewsroomComponent
import com.peltara.policymanager.PolicyManagerComponent
import com.peltara.policymanager.PolicyManagerProvider
import com.peltara.scan.IScannableResource
import com.peltara.security.threatnet.kb.Assessment
import com.peltara.security.threatnet.kb.Assessment.Severity
import com.peltara.security.threatnet.kb.AssessmentType
import com.peltara.security.threatnet.kb.KnowledgeBase
import com.peltara.security.threatnet.kb.ResponseKind
import com.peltara.security.threatnet.kb.ThreatClassification
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import net.jcip.annotations.GuardedBy
import org.apache.commons.lang3.ArrayUtils
import org.apache.commons.lang3.BooleanUtils
import java.io.File
import java.io.FileFilter
import java.util.Date

/**
 * Builds the open helper, fetches the policy provider once and keeps the file factory.
 * Construction does not open the database, because getWritableDatabase only runs on the first
 * getDB call.
 */
class SecurityDB(
    context: Context,
    fileFactory: FileFactory,
) {
    val context: Context
    val fileFactory: FileFactory
    /**
     * Read only by getAssessmentById, which compares its security V3 policy version with the
     * version stored on a cached assessment.
     */
    val policyProvider: PolicyManagerProvider
    /**
     * The monitor that every guarded accessor synchronizes on; the upgrade path takes it too while
     * it copies rows into active_threats. JVM monitors are reentrant, so replaceResourceData can
     * call replaceAssessment while it already holds the lock.
     */
    val lock = Object()

    /**
     * Open helper for security.db. migrationContext supplies the UUID generator that the version
     * 11 guid pass uses.
     */
    inner class DatabaseHelper(context: Context, val migrationContext: DatabaseDependencies) :
        SQLiteOpenHelper(context, "security.db", null, 11) {
        // Caches the handle that getWritableDatabase returns. The create, upgrade and downgrade
        // callbacks set it before they do any work, and deleteDB clears it after it closes the
        // handle.
        var database: SQLiteDatabase? = null

        // Returns the cached handle when there is one. Only the first call opens the database, and
        // that open can trigger onCreate, onUpgrade or onDowngrade.
        override fun getWritableDatabase(): SQLiteDatabase {
            if (database == null) {
                database = super.getWritableDatabase()
            }

            return database!!
        }

        // Storing the handle first means a getWritableDatabase call made while creation is still
        // running gets this same database and does not re-enter the open helper. The schema is
        // built by starting from the first scannable_resource layout and replaying the same steps
        // that onUpgrade applies, so a new install ends up with the same columns as an upgraded
        // one.
        override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
            database = sqLiteDatabase
            try {
                // Version 1 layout with uri as the primary key. The copy steps below rely on this
                // exact column order.
                sqLiteDatabase.execSQL("CREATE TABLE scannable_resource (uri TEXT NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, PRIMARY KEY (uri));")
            } catch (e: SQLException) {
                ScannableResourceTable.logger.error("Couldn't create Table", e)
            }
            // Rebuilds the table with a _id autoincrement key and a UNIQUE uri. SELECT * works
            // here only because the old table's five columns match the five listed insert columns
            // in order.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tempResourceDataTable;")
            sqLiteDatabase.execSQL("CREATE TABLE tempResourceDataTable (uri TEXT UNIQUE NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT);")
            sqLiteDatabase.execSQL("INSERT INTO tempResourceDataTable (uri, hash, data, ignored, ota_version) SELECT * FROM scannable_resource;")
            sqLiteDatabase.execSQL("DROP TABLE scannable_resource;")
            sqLiteDatabase.execSQL("ALTER TABLE tempResourceDataTable RENAME TO scannable_resource;")
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tempResourceDataTable2;")
            // The second rebuild appends created_at, which defaults to the current UTC time in ISO
            // form. The SELECT * copy fills the first six columns, so created_at takes its default
            // value.
            sqLiteDatabase.execSQL("CREATE TABLE tempResourceDataTable2 (uri TEXT UNIQUE NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')));")
            sqLiteDatabase.execSQL("INSERT INTO tempResourceDataTable2 (uri, hash, data, ignored, ota_version, _id) SELECT * FROM scannable_resource;")
            sqLiteDatabase.execSQL("DROP TABLE scannable_resource;")
            sqLiteDatabase.execSQL("ALTER TABLE tempResourceDataTable2 RENAME TO scannable_resource;")
            sqLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN display_name TEXT;")
            sqLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN assessment_type INTEGER;")
            sqLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN severity INTEGER;")
            // Re-saves each row so that saveResourceData can fill the newly added display_name,
            // assessment_type and severity columns. On a fresh database the table is empty and the
            // loop does nothing.
            for (resourceData in ScannableResourceTable.getAll(sqLiteDatabase)) {
                ScannableResourceTable.saveResourceData(
                    sqLiteDatabase,
                    resourceData,
                )
            }
            // Column-add failures are logged and creation carries on, so one failed ALTER does not
            // stop the tables that follow from being created.
            try {
                sqLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN guid TEXT;")
            } catch (e: Exception) {
                ScannableResourceTable.logger.error(
                    "ResourceDataTable could not add column",
                    e,
                )
            }
            try {
                sqLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN install_intent_observed_timestamp TEXT;")
            } catch (e: Exception) {
                ScannableResourceTable.logger.error(
                    "ResourceDataTable could not add column",
                    e,
                )
            }
            // The assessment table caches assessment records for getAssessmentByIdFromDB. A
            // failure to create it is logged and does not end onCreate.
            try {
                sqLiteDatabase.execSQL("CREATE TABLE assessment (assessment_id INTEGER PRIMARY KEY, type TEXT, severity INTEGER, response_id INTEGER, response_name TEXT, classification_name TEXT, classification_id INTEGER, policy_version REAL,  name TEXT, platform TEXT, tag TEXT, variant TEXT);")
            } catch (e: SQLException) {
                AssessmentTable.logger.error("Couldn't create table", e)
            }
            // active_threats is created directly with the full current column set, including guid
            // and install_intent_observed_timestamp.
            try {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS active_threats (uri TEXT NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), display_name TEXT, assessment_type INTEGER, severity INTEGER, guid TEXT, install_intent_observed_timestamp TEXT);")
            } catch (e: SQLException) {
                ActiveThreatsTable.logger.error("Couldn't create Table", e)
            }
            // resolved_threats is keyed by uri plus resolved_at, so the same URI can be resolved
            // more than once as long as the timestamps differ.
            try {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS resolved_threats (uri TEXT NOT NULL, hash TEXT NOT NULL, data  TEXT NOT NULL, ota_version INTEGER NOT NULL,incident_id INTEGER, created_at TEXT NOT NULL, resolved_at TEXT NOT NULL,  PRIMARY KEY (uri, resolved_at));")
                sqLiteDatabase.execSQL("ALTER TABLE resolved_threats ADD COLUMN display_name TEXT;")
                // recreateIndex runs before guid is added, which is the same order the upgrade
                // path uses for versions up to 5.
                ResolvedThreatsTable.recreateIndex(sqLiteDatabase)
                try {
                    sqLiteDatabase.execSQL("ALTER TABLE resolved_threats ADD COLUMN guid TEXT;")
                } catch (e: Exception) {
                    ResolvedThreatsTable.logger.error(
                        "ResolvedThreatsTable could not add column",
                        e,
                    )
                }
            } catch (e: SQLException) {
                ResolvedThreatsTable.logger.error("Couldn't create Table", e)
            }
            try {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS monitored_threats (incident_id LONG,  PRIMARY KEY (incident_id));")
            } catch (e: SQLException) {
                MonitoredThreatsTable.logger.error("Couldn't create Table", e)
            }
            // Imports data only when a threatstore.db file is present. This runs after every table
            // exists, so triggerUpgrade can save into scannable_resource.
            if (DbUtils.checkDataBaseExists(this@SecurityDB.context, "threatstore.db")) {
                triggerUpgrade(sqLiteDatabase)
            }
        }

        // Moves the entries of the old threat store into this database and clears the threat store.
        private fun triggerUpgrade(sQLiteDatabase: SQLiteDatabase) {
            // The holder singleton is created lazily while holding the ThreatStoreLock class
            // monitor, so concurrent callers share one ThreatStoreHolder.
            val holder: ThreatStoreHolder = synchronized(ThreatStoreLock::class.java) {
                if (ThreatStoreHolder.instance == null) {
                    ThreatStoreHolder.instance = ThreatStoreHolder()
                }
                ThreatStoreHolder.instance
            }
            val threatStoreTable: ThreatStoreTable = holder.table
            val resourceTable: MutableList<ThreatStoreEntry> = ArrayList()
            var cursor: Cursor? = null
            try {
                // Reads every distinct row of the threatstore table. A read error is logged and
                // the entries loaded so far are kept, and the cursor is closed in every case.
                cursor = threatStoreTable.helper.readableDatabase.query(
                    true,
                    "threatstore",
                    ThreatStoreTable.columns,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                )
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val entry: ThreatStoreEntry = ThreatStoreTable.readEntry(cursor)
                        resourceTable.add(entry)
                    }
                }
            } catch (e: Exception) {
                ThreatStoreTable.logger.error(
                    "Failed to load threat entries",
                    e,
                )
            } finally {
                cursor?.close()
            }
            // Builds a new ResourceData for each imported entry from the hash of the resource that
            // is currently present at its URI, not from anything stored in the threat store.
            for (entry: ThreatStoreEntry in resourceTable) {
                val uri: String = entry.uri
                val hash: ByteArray? =
                    this@SecurityDB.getHashFromScannableResource(uri)

                // A null hash from getHashFromScannableResource means the resource could not be
                // hashed, so the entry is dropped and nothing is saved for it.
                if (hash == null) {
                    continue
                }
                val hashString: String = HashUtils.asString(hash)
                val resourceData = ResourceData(hashString, uri)
                val status: UserResponseStatus
                // An ignored flag maps to IGNORED and anything else maps to CONFIRMED. For
                // example, an entry with ignored=false is stored as CONFIRMED.
                if (entry.ignored) {
                    status = UserResponseStatus.IGNORED
                } else {
                    status = UserResponseStatus.CONFIRMED
                }
                resourceData.setResponseStatus(status)
                // Copies the primitive assessment id array and boxes it, because setAssessmentsID
                // takes object elements.
                resourceData.setAssessmentsID(
                    ArrayUtils.toObject(
                        entry.assessmentIds.clone(),
                    ),
                )
                ScannableResourceTable.saveResourceData(sQLiteDatabase, resourceData)
            }

            // Deletes every threatstore row after the copy, so a later onCreate does not import
            // the same entries again. A failure here is only logged.
            try {
                threatStoreTable.helper.writableDatabase.delete(
                    "threatstore",
                    null,
                    null,
                )
            } catch (e: Exception) {
                ThreatStoreTable.logger.error(
                    "Error clearing db",
                    e,
                )
            }
        }

        override fun onUpgrade(sQLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            database = sQLiteDatabase

            // SQLiteOpenHelper calls onUpgrade only when the new version is greater than the old
            // one, so this is true whenever the method runs.
            val changed = newVersion > oldVersion

            // Versions 8 and 10 skip this scannable_resource block. For version 9 every inner step
            // below is skipped, leaving only the timestamp-column check.
            if (changed && (oldVersion in 1..7 || oldVersion == 9)) {
                // The numbered guards are cumulative: an older database runs every later step as
                // well. For example, oldVersion 2 runs both table rebuilds and every column add.
                if (oldVersion <= 0x2) {
                    sQLiteDatabase.execSQL("DROP TABLE IF EXISTS tempResourceDataTable;")
                    sQLiteDatabase.execSQL("CREATE TABLE tempResourceDataTable (uri TEXT UNIQUE NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT);")
                    sQLiteDatabase.execSQL("INSERT INTO tempResourceDataTable (uri, hash, data, ignored, ota_version) SELECT * FROM scannable_resource;")
                    sQLiteDatabase.execSQL("DROP TABLE scannable_resource;")
                    sQLiteDatabase.execSQL("ALTER TABLE tempResourceDataTable RENAME TO scannable_resource;")
                }
                if (oldVersion <= 0x3) {
                    sQLiteDatabase.execSQL("DROP TABLE IF EXISTS tempResourceDataTable2;")
                    sQLiteDatabase.execSQL("CREATE TABLE tempResourceDataTable2 (uri TEXT UNIQUE NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')));")
                    sQLiteDatabase.execSQL("INSERT INTO tempResourceDataTable2 (uri, hash, data, ignored, ota_version, _id) SELECT * FROM scannable_resource;")
                    sQLiteDatabase.execSQL("DROP TABLE scannable_resource;")
                    sQLiteDatabase.execSQL("ALTER TABLE tempResourceDataTable2 RENAME TO scannable_resource;")
                }

                // display_name and the later columns are added with ALTER, which keeps existing
                // rows and leaves the new column NULL until a row is saved again.
                if (oldVersion <= 0x4) {
                    sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN display_name TEXT;")
                }
                if (oldVersion <= 0x5) {
                    sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN assessment_type INTEGER;")
                    sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN severity INTEGER;")
                    // Re-saves each row so that the new assessment_type and severity columns get
                    // values through saveResourceData.
                    for (resourceData in ScannableResourceTable.getAll(sQLiteDatabase)) {
                        ScannableResourceTable.saveResourceData(
                            sQLiteDatabase,
                            resourceData,
                        )
                    }
                }
                // For versions 6 and 7 the failure of an ALTER is only logged, for example when
                // the column already exists.
                if (oldVersion <= 0x6) {
                    try {
                        sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN guid TEXT;")
                    } catch (e: Exception) {
                        ScannableResourceTable.logger.error(
                            "ResourceDataTable could not add column",
                            e,
                        )
                    }
                }
                if (oldVersion <= 0x7) {
                    try {
                        sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN install_intent_observed_timestamp TEXT;")
                    } catch (e: Exception) {
                        ScannableResourceTable.logger.error(
                            "ResourceDataTable could not add column",
                            e,
                        )
                    }
                }

                // Check explicitly that the install_intent_observed_timestamp column exists
                // and add it when it is missing.
                val resourceCursor = sQLiteDatabase.rawQuery(
                    "PRAGMA table_info(scannable_resource)",
                    null,
                )
                resourceCursor.moveToFirst()

                var migrationApplied = false
                while (true) {
                    if ("install_intent_observed_timestamp".equals(resourceCursor.getString(1))) {
                        resourceCursor.close()
                        migrationApplied = true
                        break
                    }

                    if (!resourceCursor.moveToNext()) {
                        resourceCursor.close()
                        break
                    }
                }
                // Adds the timestamp column only when the scan did not find it. Version 9
                // databases, which skip the numbered steps above, get the column from here.
                if (!migrationApplied) {
                    try {
                        sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN install_intent_observed_timestamp TEXT;")
                    } catch (e: Exception) {
                        ScannableResourceTable.logger.error(
                            "ResourceDataTable could not add column",
                            e,
                        )
                    }
                }
            }

            // Only a version 1 database lacks the assessment table. This check does not depend on
            // changed.
            if (oldVersion == 1) {
                try {
                    sQLiteDatabase.execSQL("CREATE TABLE assessment (assessment_id INTEGER PRIMARY KEY, type TEXT, severity INTEGER, response_id INTEGER, response_name TEXT, classification_name TEXT, classification_id INTEGER, policy_version REAL,  name TEXT, platform TEXT, tag TEXT, variant TEXT);")
                } catch (e: SQLException) {
                    AssessmentTable.logger.error("Couldn't create table", e)
                }
            }

            // CREATE IF NOT EXISTS leaves an existing active_threats table unchanged. Versions 9
            // and 10 skip this step.
            if (changed && oldVersion in 1..8) {
                sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS active_threats (uri TEXT NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), display_name TEXT, assessment_type INTEGER, severity INTEGER, guid TEXT, install_intent_observed_timestamp TEXT);")
            }

            // For oldVersion 5 this skips table creation, rebuilds the index and adds guid. For
            // oldVersion 6 only guid is added.
            if (changed && oldVersion in 1..6) {
                if (oldVersion <= 4) {
                    sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS resolved_threats (uri TEXT NOT NULL, hash TEXT NOT NULL, data  TEXT NOT NULL, ota_version INTEGER NOT NULL,incident_id INTEGER, created_at TEXT NOT NULL, resolved_at TEXT NOT NULL,  PRIMARY KEY (uri, resolved_at));")
                    sQLiteDatabase.execSQL("ALTER TABLE resolved_threats ADD COLUMN display_name TEXT;")
                }
                // Versions 4 and below reach this as well, right after the table and display_name
                // column are created.
                if (oldVersion <= 5) {
                    ResolvedThreatsTable.recreateIndex(sQLiteDatabase)
                }
                try {
                    sQLiteDatabase.execSQL("ALTER TABLE resolved_threats ADD COLUMN guid TEXT;")
                } catch (e: Exception) {
                    ResolvedThreatsTable.logger.error(
                        "ResolvedThreatsTable could not add column",
                        e,
                    )
                }
            }

            // monitored_threats holds one row per incident id, since incident_id is its primary
            // key.
            if (changed && oldVersion in 1..7) {
                sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS monitored_threats (incident_id LONG,  PRIMARY KEY (incident_id));")
            }

            // Copy every scanned resource that has assessments into the active threats table.
            synchronized(this@SecurityDB.lock) {
                // Runs on every upgrade, whatever the old version. Each row with a non-empty
                // assessment list is saved into active_threats, and rows without assessments are
                // left out.
                for (resourceData in ScannableResourceTable.getAll(sQLiteDatabase)) {
                    val assessments: List<Assessment?> = resourceData.assessments
                    if (!assessments.isEmpty()) {
                        ActiveThreatsTable.saveResourceData(sQLiteDatabase, resourceData)
                    }
                }
            }

            // When passing version 11, every scanned resource whose guid is not used by an
            // active threat gets a fresh guid.
            if (oldVersion + 1 <= 11 && 11 <= newVersion) {
                // Runs when the upgrade crosses version 11. For example, old 10 and new 11 gives
                // 11 <= 11 and runs, while old 11 gives 12 <= 11 and is skipped.
                val activeThreats: List<ResourceData>
                val detectedGuids: List<String?>

                // first, query all active threats.
                var cursor: ResourceDataCursor? = null

                // If the query throws, the error is logged and cursor stays null, so activeThreats
                // becomes empty and every scanned row is treated as unmatched.
                try {
                    try {
                        cursor = ResourceDataCursor(
                            sQLiteDatabase.query(
                                "active_threats",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                            ),
                        )
                    } catch (e: Exception) {
                        ActiveThreatsTable.logger.warn(
                            "ResourceDataTable error",
                            e,
                        )
                    }
                    // readAll collects every row. The finally block closes the cursor whether or
                    // not reading succeeds.
                    activeThreats = cursor?.readAll()
                        ?: ArrayList<ResourceData>()
                } finally {
                    ActiveThreatsTable.closeCursor(cursor)
                }

                // then, collect their guids to compare to.
                detectedGuids = activeThreats.map { it.guid }

                // finally, fetch all scanned resources to migrate.
                val scannedThreats = ScannableResourceTable.getAll(sQLiteDatabase)

                // The comparison is by list membership. For example, with active guids [g1, null],
                // a row with g1 keeps it, a row with g2 gets a new UUID, and a row with a null
                // guid keeps null because null is in the list.
                scannedThreats.filter { !detectedGuids.contains(it.guid) }
                    .forEach {
                        // Each unmatched row gets its own UUID from migrationContext and is
                        // written back through saveResourceData.
                        it.setGuid(migrationContext.uuidGenerator.getRandomUuid())

                        ScannableResourceTable.saveResourceData(sQLiteDatabase, it)
                    }
            }
        }

        // Called when the stored version is higher than 11. It drops each table and rebuilds it in
        // the current layout, so the existing rows are discarded.
        override fun onDowngrade(
            sQLiteDatabase: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int,
        ) {
            database = sQLiteDatabase

            // scannable_resource is dropped before the replay, so every following copy moves zero
            // rows and the re-save loop has nothing to process.
            sQLiteDatabase.execSQL("DROP TABLE scannable_resource;")
            try {
                sQLiteDatabase.execSQL("CREATE TABLE scannable_resource (uri TEXT NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, PRIMARY KEY (uri));")
            } catch (e: SQLException) {
                ScannableResourceTable.logger.error("Couldn't create Table", e)
            }
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS tempResourceDataTable;")
            sQLiteDatabase.execSQL("CREATE TABLE tempResourceDataTable (uri TEXT UNIQUE NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT);")
            sQLiteDatabase.execSQL("INSERT INTO tempResourceDataTable (uri, hash, data, ignored, ota_version) SELECT * FROM scannable_resource;")
            sQLiteDatabase.execSQL("DROP TABLE scannable_resource;")
            sQLiteDatabase.execSQL("ALTER TABLE tempResourceDataTable RENAME TO scannable_resource;")
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS tempResourceDataTable2;")
            sQLiteDatabase.execSQL("CREATE TABLE tempResourceDataTable2 (uri TEXT UNIQUE NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')));")
            sQLiteDatabase.execSQL("INSERT INTO tempResourceDataTable2 (uri, hash, data, ignored, ota_version, _id) SELECT * FROM scannable_resource;")
            sQLiteDatabase.execSQL("DROP TABLE scannable_resource;")
            sQLiteDatabase.execSQL("ALTER TABLE tempResourceDataTable2 RENAME TO scannable_resource;")
            sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN display_name TEXT;")
            sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN assessment_type INTEGER;")
            sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN severity INTEGER;")
            for (resourceData in ScannableResourceTable.getAll(sQLiteDatabase)) {
                ScannableResourceTable.saveResourceData(sQLiteDatabase, resourceData)
            }
            try {
                sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN guid TEXT;")
            } catch (e: Exception) {
                ScannableResourceTable.logger.error("ResourceDataTable could not add column", e)
            }
            try {
                sQLiteDatabase.execSQL("ALTER TABLE scannable_resource ADD COLUMN install_intent_observed_timestamp TEXT;")
            } catch (e: Exception) {
                ScannableResourceTable.logger.error("ResourceDataTable could not add column", e)
            }

            // The other four tables are dropped and created again empty. Each drop uses no IF
            // EXISTS, so it expects the table to be present.
            sQLiteDatabase.execSQL("DROP TABLE assessment;")
            try {
                sQLiteDatabase.execSQL("CREATE TABLE assessment (assessment_id INTEGER PRIMARY KEY, type TEXT, severity INTEGER, response_id INTEGER, response_name TEXT, classification_name TEXT, classification_id INTEGER, policy_version REAL,  name TEXT, platform TEXT, tag TEXT, variant TEXT);")
            } catch (e: SQLException) {
                AssessmentTable.logger.error("Couldn't create table", e)
            }

            sQLiteDatabase.execSQL("DROP TABLE active_threats;")
            try {
                sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS active_threats (uri TEXT NOT NULL   , hash TEXT NOT NULL, data TEXT NOT NULL ,ignored INTEGER DEFAULT 0,ota_version INTEGER NOT NULL, _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), display_name TEXT, assessment_type INTEGER, severity INTEGER, guid TEXT, install_intent_observed_timestamp TEXT);")
            } catch (e: SQLException) {
                ActiveThreatsTable.logger.error("Couldn't create Table", e)
            }

            sQLiteDatabase.execSQL("DROP TABLE resolved_threats;")
            try {
                sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS resolved_threats (uri TEXT NOT NULL, hash TEXT NOT NULL, data  TEXT NOT NULL, ota_version INTEGER NOT NULL,incident_id INTEGER, created_at TEXT NOT NULL, resolved_at TEXT NOT NULL,  PRIMARY KEY (uri, resolved_at));")
                sQLiteDatabase.execSQL("ALTER TABLE resolved_threats ADD COLUMN display_name TEXT;")
                ResolvedThreatsTable.recreateIndex(sQLiteDatabase)
                try {
                    sQLiteDatabase.execSQL("ALTER TABLE resolved_threats ADD COLUMN guid TEXT;")
                } catch (e: Exception) {
                    ResolvedThreatsTable.logger.error("ResolvedThreatsTable could not add column", e)
                }
            } catch (e: SQLException) {
                ResolvedThreatsTable.logger.error("Couldn't create Table", e)
            }

            sQLiteDatabase.execSQL("DROP TABLE monitored_threats;")
            try {
                sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS monitored_threats (incident_id LONG,  PRIMARY KEY (incident_id));")
            } catch (e: SQLException) {
                MonitoredThreatsTable.logger.error("Couldn't create Table", e)
            }

            // notify newsroom
            Components.from(NewsroomComponent::class.java)
                .databaseDowngradeHandler().onDowngrade("SecurityDB", oldVersion, newVersion)
        }
    }

    /**
     * A single helper per SecurityDB. Its cached database field is shared by getDB and deleteDB.
     */
    val dbHelper: DatabaseHelper

    /**
     * Uses a new DatabaseDependencies for the helper's migrations.
     */
    init {
        this.context = context
        dbHelper = DatabaseHelper(context, DatabaseDependencies())

        // Resolved once through Components, so the provider instance stays fixed for the life of
        // this object.
        policyProvider = Components
            .from(PolicyManagerComponent::class.java).policyManagerProvider()
        this.fileFactory = fileFactory
    }

    /**
     * These five table objects work as open flags. Guarded accessors return an empty or default
     * result when their field is null, the queries themselves go through the tables' static
     * members, and deleteDB nulls every field.
     */
    @GuardedBy("mInternalLock")
    var monitoredThreatsTable: MonitoredThreatsTable? = MonitoredThreatsTable()

    @GuardedBy("mInternalLock")
    var assessmentTable: AssessmentTable? = AssessmentTable()

    @GuardedBy("mInternalLock")
    var activeThreatsTable: ActiveThreatsTable? = ActiveThreatsTable()

    @GuardedBy("mInternalLock")
    var resolvedThreatsTable: ResolvedThreatsTable? = ResolvedThreatsTable()

    @GuardedBy("mInternalLock")
    var resourceDataTable: ScannableResourceTable? = ScannableResourceTable()

    /**
     * Hashes the resource that PackageUtils currently resolves for the URI. triggerUpgrade treats
     * a null result as a resource it cannot hash.
     */
    fun getHashFromScannableResource(str: String?): ByteArray? {
        return SecurityUtils.getHashFromScannableResource(
            PackageUtils.getInstance().getResourceByUri(
                str,
            ),
        )
    }

    /**
     * Every call goes through the helper's cached handle, so the first call opens the database and
     * may run a create or upgrade.
     */
    fun getDB(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    /**
     * Returns null when the store is closed. Otherwise the lookup is delegated to
     * ScannableResourceTable.getByUri.
     */
    fun getResourceDataByURI(str: String?): ResourceData? {
        synchronized(lock) {
            if (this.resourceDataTable == null) {
                return null
            }
            return ScannableResourceTable.getByUri(str)
        }
    }

    /**
     * Returns an empty list after deleteDB instead of querying.
     */
    fun getAllResourceDatas(): List<ResourceData> {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return ArrayList()
            }
            return ScannableResourceTable.getAll(getDB())
        }
    }

    /**
     * Returns the number of rows deleted, or -1 when the store is closed or the delete throws.
     */
    @Deprecated("")
    fun deleteAllResourceDatas(): Int {
        synchronized(lock) {
            var delete: Int = -1
            if (resourceDataTable != null) {
                try {
                    // This goes through getInstance(), so it uses the singleton's database, which
                    // is a different one only if setInstance installed another object. The other
                    // getInstance().getDB() calls in this class work the same way.
                    delete = getInstance().getDB().delete("scannable_resource", null, null)
                } catch (e: Exception) {
                    ScannableResourceTable.logger.warn(
                        "Couldn't delete resource from DB",
                        e,
                    )
                }
            }
            return delete
        }
    }

    /**
     * Updates both copies of a resource: the scannable_resource row through replaceResourceData,
     * then the active_threats row. It returns true only when both saves succeed, and false when
     * the URI has no stored row.
     */
    fun setResponseStatus(str: String?, userResponseStatus: UserResponseStatus?): Boolean {
        val resourceDataByURI: ResourceData? = getResourceDataByURI(str)
        if (resourceDataByURI != null) {
            resourceDataByURI.setResponseStatus(userResponseStatus)
            // replaceResourceData refuses resources whose threat has already been resolved, so a
            // status change is not saved for them.
            if (replaceResourceData(resourceDataByURI)) {
                var saved: Boolean
                try {
                    // An exception from the active-threat save counts as a failure and leads to
                    // the error log below.
                    saved = ActiveThreatsTable.saveResourceData(getInstance().getDB(), resourceDataByURI)
                } catch (e: Exception) {
                    ActiveThreatsTable.logger.error(
                        "Couldn't replace resource",
                        e,
                    )
                    saved = false
                }
                if (saved) {
                    return true
                }
                logger.error(
                    "Failed to update user response by uri {} in ActiveThreatTable.",
                    str,
                )
            } else {
                logger.error("Failed to update user response by uri {} in ResourceDataTable.", str)
            }
        }
        return false
    }

    /**
     * Saves the scan row and then every assessment attached to it. The assessments are stored only
     * when the row save succeeds, and the method returns that row result.
     */
    fun replaceResourceData(resourceData: ResourceData): Boolean {
        synchronized(lock) {
            // A resource whose threat has already been resolved is not replaced.
            var resolved: Boolean = false
            // The resolved check only applies to resources with a first assessment. A resource
            // without one is always saved.
            if (resourceData.firstAssessment != null && resolvedThreatsTable != null) {
                resolved = ResolvedThreatsTable.existsByResource(
                    getInstance().getDB(),
                    resourceData,
                )
            }
            if (resolved) {
                return false
            }
            var success: Boolean = false
            if (resourceDataTable != null) {
                var success2 = false
                try {
                    success2 = ScannableResourceTable.saveResourceData(getInstance().getDB(), resourceData)
                } catch (e: Exception) {
                    ScannableResourceTable.logger.error("Couldn't replace resource", e)
                }
                success = success2
            }

            // A failed save of an assessment does not change the returned value.
            val assessments: List<Assessment> = resourceData.assessments
            if (success) {
                assessments.forEach { replaceAssessment(it) }
            }

            return success
        }
    }

    /**
     * Deletes the scannable_resource row by exact URI, using an escaped literal.
     * BooleanUtils.toBoolean maps a count of 0 to false and any other count to true, so deleting
     * one row gives true.
     */
    fun removeNonThreatFromResourceDBByURI(str: String?): Boolean {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return false
            }
            var delete = 0
            try {
                delete = getInstance().getDB()
                    .delete("scannable_resource", "uri=" + DatabaseUtils.sqlEscapeString(str), null)
            } catch (e: Exception) {
                ScannableResourceTable.logger.warn("Couldn't delete resource from DB", e)
            }
            return BooleanUtils.toBoolean(delete)
        }
    }

    @Deprecated("")
    fun deleteResourceDataByURI(str: String?): Boolean {
        return removeNonThreatFromResourceDBByURI(str)
    }

    /**
     * Upserts a resource into active_threats. A resource without a first assessment is rejected.
     * It returns false when the table is closed or the save throws.
     */
    fun addOrUpdateActiveThreatData(resourceData: ResourceData): Boolean {
        synchronized(lock) {
            if (resourceData.firstAssessment == null) {
                logger.error("Trying  to insert resolved threat in ActiveThreatResourceData")
                return false
            }
            var success = false
            if (this@SecurityDB.activeThreatsTable != null) {
                try {
                    success = ActiveThreatsTable.saveResourceData(getInstance().getDB(), resourceData)
                } catch (e: Exception) {
                    ActiveThreatsTable.logger.error("Couldn't replace resource", e)
                }
            }
            return success
        }
    }

    /**
     * Only updates resources that are already active. The existence check and the save each take
     * the lock on their own.
     */
    fun updateActiveThreatData(resourceData: ResourceData): Boolean {
        synchronized(lock) {
            if (ActiveThreatsTable.findByUri(resourceData.uri) == null) {
                logger.error("No active threat {} in ActiveThreatData.", resourceData.uri)
                return false
            }
        }
        return addOrUpdateActiveThreatData(resourceData)
    }

    /**
     * Looks up the stored active row and deletes it by URI. On success it records a ResolvedThreat
     * built from that stored row, stamped with the current time.
     */
    fun moveActiveThreatToResolved(resourceData: ResourceData): Boolean {
        synchronized(lock) {
            val active: ResourceData? = ActiveThreatsTable.findByUri(resourceData.uri)
            if (active != null) {
                val uri: String? = resourceData.uri
                var delete: Int
                try {
                    delete = getInstance().getDB().delete(
                        "active_threats",
                        "uri=" + DatabaseUtils.sqlEscapeString(uri),
                        null,
                    )
                } catch (e: Exception) {
                    ActiveThreatsTable.logger.warn(
                        "Couldn't delete resource from DB",
                        e,
                    )
                    delete = 0
                }
                if (BooleanUtils.toBoolean(delete)) {
                    // The resolved record copies the active_threats row as read before the delete,
                    // not the caller's resourceData.
                    val resolved = ResolvedThreat(active, Date())
                    if (!ResolvedThreatsTable.saveResolvedThreat(getInstance().getDB(), resolved)) {
                        logger.error("Trying  to insert resolved threat in ActiveThreatResourceData")
                    }
                } else {
                    logger.error("Failed to delete resource {} from ActiveThreat.", resourceData.uri)
                }
            }
            return false
        }
    }

    /**
     * The three threat listings differ only in the last argument to queryResourceData: this passes
     * true, getThreats passes false and getAllOpenThreats passes null.
     */
    fun getIgnoredThreats(assessmentType: AssessmentType?): List<ResourceData> {
        synchronized(lock) {
            if (activeThreatsTable == null) {
                return ArrayList()
            }
            return ActiveThreatsTable.queryResourceData(assessmentType, null, true)
        }
    }

    fun getThreats(
        assessmentType: AssessmentType?,
        severity: Severity?,
    ): List<ResourceData> {
        synchronized(lock) {
            if (activeThreatsTable == null) {
                return ArrayList()
            }
            return ActiveThreatsTable.queryResourceData(assessmentType, severity, false)
        }
    }

    fun getActiveThreatByUri(uri: String?): ResourceData? {
        synchronized(lock) {
            if (activeThreatsTable == null) {
                return null
            }
            return ActiveThreatsTable.findByUri(uri)
        }
    }

    /**
     * Reads every active_threats row without filters. A query failure is logged and returns an
     * empty list, and the cursor is closed in finally. The closed check here looks at
     * resourceDataTable.
     */
    fun getAllActiveThreats(): List<ResourceData> {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return ArrayList()
            }
            val db: SQLiteDatabase = getDB()
            var cursor: ResourceDataCursor? = null
            try {
                try {
                    cursor = ResourceDataCursor(db.query("active_threats", null, null, null, null, null, null))
                } catch (e: Exception) {
                    ActiveThreatsTable.logger.warn("ResourceDataTable error", e)
                }
                return cursor?.readAll() ?: ArrayList()
            } finally {
                ActiveThreatsTable.closeCursor(cursor)
            }
        }
    }

    /**
     * Resolves a threat in order: delete the scan row, delete the active row and report the
     * incident if it is trackable, then store a ResolvedThreat. Any failed delete returns false
     * before anything is written to resolved_threats.
     */
    fun resolveThreatByURI(uri: String?): Boolean {
        var scannableResource: IScannableResource? = null
        synchronized(lock) {
            if (resourceDataTable == null || activeThreatsTable == null) {
                return false
            }
            // Without a stored scan row there is nothing to resolve, and nothing is deleted.
            val obj_resourceData: ResourceData? = ScannableResourceTable.getByUri(uri)
            if (obj_resourceData == null) {
                return false
            }

            // A thrown delete is treated like zero rows deleted, which makes the method return
            // false.
            var delete: Int
            try {
                delete = getInstance().getDB().delete(
                    "scannable_resource",
                    "uri=" + DatabaseUtils.sqlEscapeString(uri),
                    null,
                )
            } catch (e: Exception) {
                ScannableResourceTable.logger.warn(
                    "Couldn't delete resource from DB",
                    e,
                )
                delete = 0
            }
            if (!BooleanUtils.toBoolean(delete)) {
                logger.error("Cannot delete resource {} from ScannableResource.", uri)
                return false
            }

            // A URI with a scan row but no active row skips the incident event and goes straight
            // to the resolved record.
            val active_resourceData: ResourceData? = ActiveThreatsTable.findByUri(uri)
            if (active_resourceData != null) {
                var activeDelete: Int
                try {
                    activeDelete = getInstance().getDB().delete(
                        "active_threats",
                        "uri=" + DatabaseUtils.sqlEscapeString(uri),
                        null,
                    )
                } catch (e: Exception) {
                    ActiveThreatsTable.logger.warn(
                        "Couldn't delete resource from DB",
                        e,
                    )
                    activeDelete = 0
                }
                if (BooleanUtils.toBoolean(activeDelete)) {
                    // Only trackable active threats produce an onIncidentResolved event. The
                    // active row has already been deleted either way.
                    if (active_resourceData.isTrackable) {
                        var appName: String? = null
                        // The app name comes from the active row and is sent only for app URIs;
                        // for any other URI it stays null.
                        if (URIUtils.isAppURI(uri)) {
                            appName = active_resourceData.name
                        }

                        val kind: ResponseKind

                        // Equal file hashes in the active and scan rows mean the same file, so the
                        // response is REMOVE. Different hashes mean the file has changed, which
                        // gives UPDATE.
                        if (active_resourceData.fileHash == obj_resourceData.fileHash) {
                            kind = ResponseKind.REMOVE
                        } else { // Update
                            kind = ResponseKind.UPDATE
                        }

                        // If the package cannot be found, scannableResource stays null and the
                        // event is still fired with it.
                        try {
                            scannableResource = obj_resourceData.getScannableResource()
                        } catch (e: PackageManager.NameNotFoundException) {
                            logger.error("Error retrieving scannable from resource")
                        }

                        // The incident id comes from the active row, while the guid and first
                        // assessment come from the scan row.
                        Components
                            .from(AppsSecurityComponent::class.java).eventProvider()
                            .onIncidentResolved(
                                active_resourceData.incidentId,
                                obj_resourceData.guid,
                                kind,
                                scannableResource,
                                uri,
                                appName,
                                obj_resourceData.firstAssessment,
                            )
                    }
                } else {
                    logger.error("Error deleting resource {} from ActiveThreat.", uri)
                    return false
                }
            }
            // The resolved record is built from the scan row and the current time. It returns
            // false if resolved_threats is closed or the save fails.
            val resolved = ResolvedThreat(obj_resourceData, Date())
            return resolvedThreatsTable != null &&
                ResolvedThreatsTable.saveResolvedThreat(getInstance().getDB(), resolved)
        }
    }

    fun getAllOpenThreats(assessmentType: AssessmentType?, severity: Severity?): List<ResourceData> {
        synchronized(lock) {
            if (activeThreatsTable == null) {
                return ArrayList()
            }

            return ActiveThreatsTable.queryResourceData(
                assessmentType,
                severity,
                null,
            )
        }
    }

    /**
     * Filtering by type and severity happens inside ResolvedThreatsTable.queryThreats. A closed
     * store returns an empty list.
     */
    fun getResolvedThreats(
        assessmentType: AssessmentType?,
        severity: Severity?,
    ): List<ResolvedThreat> {
        synchronized(lock) {
            if (resolvedThreatsTable == null) {
                return ArrayList()
            }
            return ResolvedThreatsTable.queryThreats(assessmentType, severity)
        }
    }

    fun getResolvedThreatsByUri(uri: String?): List<ResolvedThreat> {
        synchronized(lock) {
            if (resolvedThreatsTable == null) {
                return ArrayList()
            }
            return ResolvedThreatsTable.queryByUri(uri)
        }
    }

    fun hasThreatBeenResolved(obj_resourceData: ResourceData?): Boolean {
        // Reads under lock.
        synchronized(lock) {
            return resolvedThreatsTable != null && ResolvedThreatsTable.existsByResource(
                getInstance().getDB(),
                obj_resourceData,
            )
        }
    }

    /**
     * Upserts through AssessmentTable.saveAssessment. Returns false when the store is closed.
     */
    fun replaceAssessment(assessment: Assessment?): Boolean {
        synchronized(lock) {
            if (assessmentTable == null) {
                return false
            }
            return AssessmentTable.saveAssessment(assessment)
        }
    }

    /**
     * Id 0 returns null without a lookup. Otherwise the assessment is loaded from both the
     * knowledge base and the local cache, and the one to return is chosen below.
     */
    fun getAssessmentById(assessmentId: Long): Assessment? {
        if (assessmentId == 0L) {
            return null
        }
        val fromKb: Assessment? = getAssessmentByIdFromKB(assessmentId)
        val fromDb: Assessment? = getAssessmentByIdFromDB(assessmentId)
        // The cached copy wins only if it exists, passes its isNewer check against the KB copy,
        // and is not a KB-missing entry from an older policy. For example, with no KB copy, a
        // provider version of 3.0 and a cached policyVersion of 2.0, the result is the KB value,
        // null.
        if (fromDb != null &&
            !(fromKb == null && policyProvider.securityV3PolicyVersion > fromDb.policyVersion) &&
            fromDb.isNewer(fromKb)
        ) {
            return fromDb
        }
        return fromKb
    }

    /**
     * Delegates to the shared KnowledgeBase instance, with no lock.
     */
    fun getAssessmentByIdFromKB(assessmentId: Long): Assessment? {
        return KnowledgeBase.getInstance().getAssessmentById(assessmentId)
    }

    /**
     * Reads the cached assessment row with the numeric id placed straight into the WHERE clause.
     * It returns null when the store is closed, no row matches, or the query or read fails.
     */
    fun getAssessmentByIdFromDB(assessmentId: Long): Assessment? {
        synchronized(lock) {
            if (assessmentTable == null) {
                return null
            }
            var assessment: Assessment? = null
            try {
                val db: SQLiteDatabase = getInstance().getDB()
                val assessmentCursor = AssessmentCursor(
                    db.query(
                        "assessment",
                        AssessmentTable.columns,
                        "assessment_id=$assessmentId",
                        null,
                        null,
                        null,
                        null,
                    ),
                )
                assessment = try {
                    // Only the first matching row is read, and assessment_id is the primary key.
                    // An SQLiteException while reading gives null.
                    if (assessmentCursor.cursor.moveToFirst()) assessmentCursor.readRow() else null
                } catch (e: SQLiteException) {
                    CursorRowReader.logger.error("Cursor exception", e)
                    null
                }
                assessmentCursor.cursor.close()
            } catch (e: Exception) {
                AssessmentTable.logger.error("get assessment", e)
            }
            return assessment
        }
    }

    /**
     * Keeps stored URIs in line with a file or directory move, then fires onFileMoved for every
     * record it rewrote. The directory check is done on the destination, which already exists
     * after the move.
     */
    fun onFileMove(str: String?, str2: String?) {
        if (fileFactory.newFile(str2).isDirectory) {
            val fileUriFromPath: String = URIUtils.getFileUriFromPath(str)
            val fileUriFromPath2: String = URIUtils.getFileUriFromPath(str2)
            // Collects every scan row whose URI starts with the source URI. A closed store ends
            // the method without doing anything.
            val list: List<ResourceData>? = synchronized(lock) {
                if (resourceDataTable == null) {
                    null
                } else {
                    ScannableResourceTable.getByUriPrefix(fileUriFromPath)
                }
            }
            if (list == null) {
                return
            }
            for (resourceData in list) {
                val uri: String = resourceData.uri
                // String.replace changes every occurrence of the source URI inside the stored URI.
                // For a source URI P and destination Q, P/x.apk becomes Q/x.apk.
                val replace: String = uri.replace(fileUriFromPath, fileUriFromPath2)

                // Each row is read again by its old URI. A row that is gone since the prefix query
                // is skipped and produces no event.
                val looked_up: ResourceData? = getResourceDataByURI(uri)
                if (looked_up != null) {
                    looked_up.setUri(replace)
                    looked_up.setDisplayName(SecurityUtils.getDisplayNameOfResourceData(looked_up))
                    replaceResourceData(looked_up)
                    // The active copy is saved again only when an active threat exists under the
                    // old URI.
                    if (ActiveThreatsTable.findByUri(uri) != null) {
                        try {
                            ActiveThreatsTable.saveResourceData(getInstance().getDB(), looked_up)
                        } catch (e: Exception) {
                            ActiveThreatsTable.logger.error(
                                "Couldn't replace resource",
                                e,
                            )
                        }
                    }
                    Components
                        .from(AppsSecurityComponent::class.java).eventProvider().onFileMoved(
                            uri,
                            replace,
                        )
                }
            }
            return
        }
        // For a single file, one record is rewritten from the source URI to the destination URI,
        // using the same steps as the directory loop.
        val fileUriFromPath3: String = URIUtils.getFileUriFromPath(str)
        val fileUriFromPath4: String = URIUtils.getFileUriFromPath(str2)
        val looked_up: ResourceData? = getResourceDataByURI(fileUriFromPath3)
        if (looked_up != null) {
            looked_up.setUri(fileUriFromPath4)
            looked_up.setDisplayName(SecurityUtils.getDisplayNameOfResourceData(looked_up))
            replaceResourceData(looked_up)
            if (ActiveThreatsTable.findByUri(fileUriFromPath3) != null) {
                try {
                    ActiveThreatsTable.saveResourceData(getInstance().getDB(), looked_up)
                } catch (e2: Exception) {
                    ActiveThreatsTable.logger.error(
                        "Couldn't replace resource",
                        e2,
                    )
                }
            }
            Components
                .from(AppsSecurityComponent::class.java).eventProvider()
                .onFileMoved(fileUriFromPath3, fileUriFromPath4)
        }
    }

    /**
     * A deleted file is resolved only if its stored record is trackable. Otherwise the record
     * stays in scannable_resource.
     */
    fun onFileDelete(str: String?) {
        val fileUriFromPath: String? = URIUtils.getFileUriFromPath(str)
        val looked_up: ResourceData? = getResourceDataByURI(fileUriFromPath)
        if (looked_up != null && looked_up.isTrackable) {
            resolveThreatByURI(fileUriFromPath)
        }
    }

    /**
     * True only when a stored record exists, its attributes match the current resource as checked
     * by matches, and it is marked ignored.
     */
    fun isThreatIgnored(iScannableResource: IScannableResource): Boolean {
        val resourceData: ResourceData? = getResourceDataByURI(iScannableResource.getUri())
        return resourceData != null && resourceData.matches(iScannableResource) && resourceData.isIgnored
    }

    /**
     * Returns true only for a stored record that matches the resource. When the attributes have
     * changed, the stale threat is resolved and the method returns false.
     */
    fun validateResource(iScannableResource: IScannableResource): Boolean {
        val uri: String? = iScannableResource.getUri()
        val looked_up: ResourceData? = getResourceDataByURI(uri)
        if (looked_up == null) {
            logger.warn(
                "Resource didn't exist: {}",
                LogUtils.getSanitizedIScannableResource(iScannableResource),
            )
            return false
        } else if (looked_up.matches(iScannableResource)) {
            return true
        } else {
            logger.warn(
                "Resource changed attributes: {} vs. {} ",
                LogUtils.getSanitizedIScannableResource(iScannableResource),
                LogUtils.getSanitizedResourceData(looked_up),
            )
            resolveThreatByURI(uri)
            return false
        }
    }

    /**
     * True when the stored record has a first assessment and still matches the resource.
     */
    fun hasAssessment(iScannableResource: IScannableResource): Boolean {
        val resourceDataByURI: ResourceData? = getResourceDataByURI(iScannableResource.getUri())
        return resourceDataByURI != null && resourceDataByURI.firstAssessment != null && resourceDataByURI.matches(iScannableResource)
    }

    /**
     * When severity is given, classification is left out.
     */
    fun getThreatCount(assessmentType: AssessmentType?, severity: Severity?): Int {
        return getThreatCount(assessmentType, null, severity)
    }

    /**
     * Without a severity the threat counts default to MODERATE, while the ignored counts below
     * default to null severity.
     */
    fun getThreatCount(assessmentType: AssessmentType?, classification: ThreatClassification?): Int {
        return getThreatCount(assessmentType, classification, Severity.MODERATE)
    }

    fun getThreatCount(assessmentType: AssessmentType?): Int {
        return getThreatCount(
            assessmentType,
            null,
            Severity.MODERATE,
        )
    }

    /**
     * Counts resources that are not ignored, through ScannableResourceTable.countThreats with the
     * ignored flag set to false. A closed store gives 0.
     */
    fun getThreatCount(
        assessmentType: AssessmentType?,
        classification: ThreatClassification?,
        severity: Severity?,
    ): Int {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return 0
            }
            return ScannableResourceTable.countThreats(
                false,
                assessmentType,
                classification,
                severity,
            )
        }
    }

    /**
     * Each shorter overload passes null for whichever of classification and severity it omits.
     */
    fun getIgnoredThreatCount(assessmentType: AssessmentType?): Int {
        return getIgnoredThreatCount(assessmentType, null, null)
    }

    fun getIgnoredThreatCount(
        assessmentType: AssessmentType?,
        severity: Severity?,
    ): Int {
        return getIgnoredThreatCount(assessmentType, null, severity)
    }

    fun getIgnoredThreatCount(
        assessmentType: AssessmentType?,
        classification: ThreatClassification?,
    ): Int {
        return getIgnoredThreatCount(assessmentType, classification, null)
    }

    /**
     * Same count as getThreatCount, but with the ignored flag set to true.
     */
    fun getIgnoredThreatCount(
        assessmentType: AssessmentType?,
        classification: ThreatClassification?,
        severity: Severity?,
    ): Int {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return 0
            }
            return ScannableResourceTable.countThreats(true, assessmentType, classification, severity)
        }
    }

    /**
     * True when the active threat's first assessment equals the given one and the threat is not
     * ignored.
     */
    fun hasActiveThreatAssessment(
        iScannableResource: IScannableResource,
        assessment: Assessment,
    ): Boolean {
        val activeThreatByUri: ResourceData? = getActiveThreatByUri(iScannableResource.getUri())
        return activeThreatByUri != null && assessment == activeThreatByUri.firstAssessment && !activeThreatByUri.isIgnored
    }

    /**
     * Returns null when the store is closed. Otherwise ScannableResourceTable.getHighestSeverity
     * does the work.
     */
    fun getHighestSeverity(assessmentType: AssessmentType?): Severity? {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return null
            }
            return ScannableResourceTable.getHighestSeverity(assessmentType)
        }
    }

    fun hasIncidentBeenMonitored(incidentId: Long): Boolean {
        synchronized(lock) {
            if (monitoredThreatsTable == null) {
                return false
            }
            val result: Boolean = MonitoredThreatsTable.hasMonitoredIncident(incidentId)
            return result
        }
    }

    /**
     * Returns -1 when the store is closed. Otherwise it returns whatever addMonitoredIncident
     * gives back.
     */
    fun updateIncidentAsMonitored(incidentId: Long): Long {
        synchronized(lock) {
            if (monitoredThreatsTable == null) {
                return -1L
            }
            return MonitoredThreatsTable.addMonitoredIncident(incidentId)
        }
    }

    /**
     * Reads the assessment from scannable_resource, not from active_threats.
     */
    fun lookupThreatAssessment(str: String?): Assessment? {
        val resourceDataByURI: ResourceData? = getResourceDataByURI(str)
        if (resourceDataByURI != null) {
            return resourceDataByURI.firstAssessment
        }
        return null
    }

    /**
     * Unlike the list getters above, this returns null when the store is closed, so callers must
     * handle null.
     */
    fun getAllResourceDatasWithHash(str: String?): List<ResourceData>? {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return null
            }
            return ScannableResourceTable.getAllWithHash(str)
        }
    }

    fun getAllResourcesWithUriAndHash(
        str: String?,
        str2: String?,
    ): List<ResourceData>? {
        synchronized(lock) {
            if (resourceDataTable == null) {
                return null
            }
            return ScannableResourceTable.getAllWithUriAndHash(str, str2)
        }
    }

    /**
     * Checks the guid through ActiveThreatsTable.existsByGuid. A closed store gives false.
     */
    fun hasActiveThreatWithGuid(guid: String?): Boolean {
        synchronized(lock) {
            if (activeThreatsTable == null) {
                return false
            }
            val exists: Boolean = ActiveThreatsTable.existsByGuid(getInstance().getDB(), guid)
            return exists
        }
    }

    companion object {
        @GuardedBy("SecurityDB.class")
        private var instance: SecurityDB? = null

        val logger: Logger = LoggerFactory.getLogger(SecurityDB::class.java)

        /**
         * Synchronized, so concurrent first calls build exactly one instance, using the
         * application Context from AndroidComponent and a new FileFactory.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): SecurityDB {
            if (instance == null) {
                val context: Context =
                    Components
                        .from(AndroidComponent::class.java).context()

                instance = SecurityDB(context, FileFactory())
            }

            return instance!!
        }

        /**
         * Replaces or clears the shared instance. After null, the next getInstance builds a new
         * one.
         */
        @JvmStatic
        @Synchronized
        fun setInstance(securityDB: SecurityDB?) {
            instance = securityDB
        }

        /**
         * Deletes the database file and its -journal, -shm and -wal companions. Uses
         * non-short-circuit or so every delete runs, and returns true if any one of them removed
         * something.
         */
        @JvmStatic
        fun deleteDatabaseFiles(file: File): Boolean {
            var deleted =
                file.delete() or File(file.getPath() + "-journal").delete() or File(file.getPath() + "-shm").delete() or File(
                    file.getPath() + "-wal",
                ).delete()
            val parent = file.getParentFile()
            if (parent != null) {
                // Also removes files in the same directory whose names start with the database
                // name plus -mj. If listFiles returns null, the result gathered so far is
                // returned.
                val journalFilePrefix = file.getName() + "-mj"
                val mjFiles = parent.listFiles(object : FileFilter {
                    override fun accept(candidate: File): Boolean {
                        return candidate.getName().startsWith(journalFilePrefix)
                    }
                })
                if (mjFiles == null) {
                    return deleted
                }
                for (mjFile in mjFiles) {
                    deleted = deleted or mjFile.delete()
                }
            }
            return deleted
        }
    }

    /**
     * Closes the store and removes security.db. Returns true when the file is already missing,
     * false when application info is unavailable, and otherwise the result of the delete.
     */
    fun deleteDB(): Boolean {
        synchronized(lock) {
            // Once nulled, these fields make every guarded accessor on this instance return its
            // empty or default result. Nothing in this class sets them back.
            resourceDataTable = null
            activeThreatsTable = null
            resolvedThreatsTable = null
            monitoredThreatsTable = null

            assessmentTable = null

            // The cached handle is closed and cleared before dbHelper.close, so a later getDB call
            // reopens the database instead of reusing a closed handle.
            val sQLiteDatabase: SQLiteDatabase? = dbHelper.database
            if (sQLiteDatabase != null && sQLiteDatabase.isOpen) {
                sQLiteDatabase.close()
                dbHelper.database = null
            }
            dbHelper.close()
            val applicationInfo: ApplicationInfo? = context.applicationInfo
            if (applicationInfo == null) {
                logger.error("couldn't get application info")
                return false
            }
            // The path is built from the app's data directory and the helper's database name.
            val databaseFile = File(applicationInfo.dataDir + "/databases/security.db")
            if (!databaseFile.exists()) {
                return true
            }
            // SQLiteDatabase.deleteDatabase is available from Jelly Bean onward. Older releases
            // fall back to deleteDatabaseFiles.
            return if (SystemUtils.getInstance().isJellyBeanOrGreater) {
                SQLiteDatabase.deleteDatabase(databaseFile)
            } else {
                deleteDatabaseFiles(databaseFile)
            }
        }
    }
}
