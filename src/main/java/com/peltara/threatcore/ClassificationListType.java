package com.peltara.threatcore;

import com.google.gson.reflect.TypeToken;
import com.peltara.change.events.threat.Classification;

import java.util.List;

/**
 * Gson type token for a list of classifications
 */
public final class ClassificationListType extends TypeToken<List<Classification>> {
}
