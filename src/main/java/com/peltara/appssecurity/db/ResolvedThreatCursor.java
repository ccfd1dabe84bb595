/*
 * Builds a ResolvedThreat from one cursor row. The data column must hold JSON text. hash, uri,
 * incident_id, the two ISO 8601 timestamps, display_name and guid are read through the base
 * class's cached column lookups and passed to the ResolvedThreat constructor.
 */
package com.peltara.appssecurity.db;

import android.database.Cursor;

import com.peltara.androidcommons.util.DateUtils;
import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public final class ResolvedThreatCursor extends CursorRowReader<ResolvedThreat> {
    public final static Logger logger = LoggerFactory.getLogger((ResolvedThreatCursor.class));

    public ResolvedThreatCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public final ResolvedThreat readRow() {
        ResolvedThreat threat = null;
        JSONObject jo = null;
        try {
            String joStr = getString( "data" );

            // If data is not valid JSON this throws. The exception is caught below and logged, and
            // readRow returns null, so readAll can collect null entries.
            jo = new JSONObject( joStr );

            String hash = getString( "hash" );
            String uri = getString( "uri" );
            Long id = null;
            Integer index;

            index = getColumnIndex( "incident_id" );
            // id stays null when the cursor has no incident_id column.
            if (null != index) {
                id = cursor.getLong( index );
            }

            Date createdAt = null;
            Date resolvedAt = null;
            String tmp;
            // A missing created_at column leaves tmp null, so parsing is skipped and the date
            // stays null.
            tmp = getString( "created_at" );
            if (null != tmp) {
                try { createdAt = DateUtils.serverIso8601ToDate( tmp ); }
                catch (ParseException e) {
                    // left null when the date can't be parsed
                }
            }

            tmp = getString( "resolved_at" );
            if (null != tmp) {
                try { resolvedAt = DateUtils.serverIso8601ToDate( tmp ); }
                catch (ParseException e) {
                    // left null when the date can't be parsed
                }
            }

            String displayName = getString("display_name");
            String guid = getString("guid");

            threat = new ResolvedThreat(hash, uri, jo, id, createdAt, resolvedAt, displayName, guid);
        } catch (Exception e) {
            logger.error( "Error creating JSONObject", e );
        }

        return threat;
    }
}
