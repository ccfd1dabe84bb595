package com.peltara.sdkcoresecurity.internal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Which module needs which startup task: a task stays wanted while any member holds it.
 */
public class SdkCoreSecurityStartupTaskRegistry {
    public enum TaskType {
        TELEMETRY_DEVICE_CHECK_IN, TELEMETRY_PING_CHECK_IN, TELEMETRY_DEVICE_DATA, TELEMETRY_RISKY_CONFIG,
        TELEMETRY_MANIFEST, POLICY_FILE_FETCH, DEVICE_CONFIG_FETCH, THREAT_SYNC
    }

    public enum MemberType {
        SDK_CORE_SECURITY, SDK_APP_SECURITY, SDK_DEVICE_SECURITY, SDK_NETWORK_SECURITY
    }

    private final Map<MemberType, Set<TaskType>> memberships = new EnumMap<>(MemberType.class);

    public synchronized void addMembership(Set<TaskType> tasks, MemberType member) {
        Set<TaskType> held = memberships.get(member);
        if (held == null) {
            held = EnumSet.noneOf(TaskType.class);
            memberships.put(member, held);
        }
        held.addAll(tasks);
    }

    public synchronized Set<TaskType> getMembership(MemberType member) {
        Set<TaskType> held = memberships.get(member);
        return held == null ? EnumSet.noneOf(TaskType.class) : EnumSet.copyOf(held);
    }
}
