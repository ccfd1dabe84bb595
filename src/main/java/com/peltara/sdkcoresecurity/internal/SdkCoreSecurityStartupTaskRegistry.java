package com.peltara.sdkcoresecurity.internal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Which SDK module needs which startup task.
 */
public class SdkCoreSecurityStartupTaskRegistry {
    public enum TaskType {
        TELEMETRY_DEVICE_CHECK_IN, TELEMETRY_PING_CHECK_IN, TELEMETRY_DEVICE_DATA, TELEMETRY_MANIFEST,
        TELEMETRY_RISKY_CONFIG, POLICY_FILE_FETCH, DEVICE_CONFIG_FETCH, THREAT_SYNC
    }

    public enum MemberType {
        SDK_CORE_SECURITY, SDK_APP_SECURITY, SDK_DEVICE_SECURITY, SDK_NETWORK_SECURITY
    }

    public final Map<MemberType, Set<TaskType>> memberships = new EnumMap<>(MemberType.class);

    public synchronized void addMembership(Set<TaskType> taskTypes, MemberType member) {
        Set<TaskType> tasks = memberships.get(member);
        if (tasks == null) {
            tasks = EnumSet.noneOf(TaskType.class);
            memberships.put(member, tasks);
        }
        tasks.addAll(taskTypes);
    }
}
