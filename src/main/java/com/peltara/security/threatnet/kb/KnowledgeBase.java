package com.peltara.security.threatnet.kb;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The assessments the loaded policy knows, by id.
 */
public class KnowledgeBase {
    private static final KnowledgeBase INSTANCE = new KnowledgeBase();

    public final ConcurrentHashMap<Long, Assessment> assessments = new ConcurrentHashMap<Long, Assessment>();

    public static KnowledgeBase getInstance() {
        return INSTANCE;
    }

    public Assessment getAssessmentById(long id) {
        return assessments.get(id);
    }

    public void add(Assessment assessment) {
        assessments.put(assessment.getId(), assessment);
    }

    public int getAssessmentCount() {
        return assessments.size();
    }
}
