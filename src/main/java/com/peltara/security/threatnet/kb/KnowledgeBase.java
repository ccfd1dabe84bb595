package com.peltara.security.threatnet.kb;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The assessments the loaded policy knows, by id.
 */
public class KnowledgeBase {
    private static final KnowledgeBase INSTANCE = new KnowledgeBase();

    public volatile ConcurrentHashMap<Long, Assessment> assessments = new ConcurrentHashMap<Long, Assessment>();
    /** Assessments of a policy being loaded; they replace the current ones at finishUpdate. */
    private ConcurrentHashMap<Long, Assessment> pending;

    public static KnowledgeBase getInstance() {
        return INSTANCE;
    }

    public Assessment getAssessmentById(long id) {
        return assessments.get(id);
    }

    public void add(Assessment assessment) {
        (pending != null ? pending : assessments).put(assessment.getId(), assessment);
    }

    public synchronized void beginUpdate() {
        pending = new ConcurrentHashMap<Long, Assessment>();
    }

    public synchronized void finishUpdate() {
        assessments = pending;
        pending = null;
    }

    public int getAssessmentCount() {
        return assessments.size();
    }
}
