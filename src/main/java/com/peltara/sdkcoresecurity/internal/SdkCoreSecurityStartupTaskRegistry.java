package com.peltara.sdkcoresecurity.internal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Which module wants which background task: a task runs while at least one member holds it.
 */
public class SdkCoreSecurityStartupTaskRegistry {

    public enum TaskType {
        TELEMETRY_PING_CHECK_IN,
        TELEMETRY_DEVICE_CHECK_IN,
        TELEMETRY_DEVICE_DATA,
        TELEMETRY_MANIFEST,
        TELEMETRY_RISKY_CONFIG,
        DEVICE_CONFIG_FETCH,
        POLICY_FILE_FETCH,
        THREAT_SYNC
    }

    public enum MemberType {
        SDK_CORE_SECURITY,
        SDK_APP_SECURITY,
        SDK_DEVICE_SECURITY,
        SDK_NETWORK_SECURITY
    }

    private final Map<TaskType, Set<MemberType>> members = new EnumMap<>(TaskType.class);

    public synchronized void addMembership(Set<TaskType> taskTypes, MemberType memberType) {
        for (TaskType taskType : taskTypes) {
            Set<MemberType> holders = members.get(taskType);
            if (holders == null) {
                holders = EnumSet.noneOf(MemberType.class);
                members.put(taskType, holders);
            }
            holders.add(memberType);
        }
    }

    public synchronized Set<TaskType> getRegisteredTaskTypes() {
        return members.isEmpty() ? EnumSet.noneOf(TaskType.class) : EnumSet.copyOf(members.keySet());
    }
}
