package com.peltara.appssecurity.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * The assessment table: a copy of each assessment a stored threat carries, so a threat keeps its
 * assessment when a later policy drops it.
 */
public final class AssessmentTable {
    public static final Logger logger = LoggerFactory.getLogger(AssessmentTable.class);
    public static final String[] columns = {"assessment_id", "type", "severity", "response_id", "response_name",
            "classification_name", "classification_id", "policy_version", "name", "platform", "tag", "variant"};

    public static boolean saveAssessment(Assessment assessment) {
        if (assessment == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("assessment_id", assessment.getId());
        values.put("type", assessment.getType() == null ? null : assessment.getType().name());
        values.put("severity", assessment.getSeverity() == null ? 0 : assessment.getSeverity().getValue());
        values.put("response_id", assessment.getResponse() == null ? null : assessment.getResponse().ordinal());
        values.put("response_name", assessment.getResponse() == null ? null : assessment.getResponse().name());
        if (assessment.getClassification() != null) {
            values.put("classification_name", assessment.getClassification().getInternalName());
            values.put("classification_id", assessment.getClassification().getId());
        }
        values.put("policy_version", assessment.getPolicyVersion());
        values.put("name", assessment.getName());
        try {
            return SecurityDB.getInstance().getDB().replace("assessment", null, values) != -1;
        } catch (Exception e) {
            logger.error("Couldn't save assessment", e);
            return false;
        }
    }
}
