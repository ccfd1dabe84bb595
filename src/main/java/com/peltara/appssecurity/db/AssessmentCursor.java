package com.peltara.appssecurity.db;

import android.database.Cursor;

import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;

/**
 * Reads the assessment rows that SecurityDB keeps of the assessments its threats carry.
 */
public final class AssessmentCursor extends CursorRowReader<Assessment> {

    public AssessmentCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Assessment readRow() {
        String type = getString("type");
        String response = getString("response_name");
        String classification = getString("classification_name");
        return new Assessment(cursor.getLong(getColumnIndex("assessment_id")), getString("name"),
                type == null ? null : AssessmentType.valueOf(type),
                new Assessment.Severity(cursor.getInt(getColumnIndex("severity"))),
                response == null ? null : ResponseKind.valueOf(response),
                classification == null ? null
                        : new ThreatClassification(cursor.getLong(getColumnIndex("classification_id")), classification),
                cursor.getDouble(getColumnIndex("policy_version")));
    }
}
