package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Audit log lines found by the audit scan, with the pids and interval the scan used.
 */
public final class ProcAuditScan extends Message {

    public static final String DEFAULT_AUDIT_LOG = "";
    public static final Integer DEFAULT_MAGISK_PID = 0;
    public static final Integer DEFAULT_LOGD_PID = 0;
    public static final Integer DEFAULT_ZYGOTE_PID = 0;
    public static final Integer DEFAULT_SCAN_INTERVAL = 0;
    public static final Integer DEFAULT_MIN_ACTIVE_PID = 0;
    public static final Integer DEFAULT_MAX_ACTIVE_PID = 0;

    @ProtoField(tag = 1, type = STRING)
    public final String audit_log;

    @ProtoField(tag = 2, type = INT32)
    public final Integer magisk_pid;

    @ProtoField(tag = 3, type = INT32)
    public final Integer logd_pid;

    @ProtoField(tag = 4, type = INT32)
    public final Integer zygote_pid;

    @ProtoField(tag = 5, type = INT32)
    public final Integer scan_interval;

    @ProtoField(tag = 6, type = INT32)
    public final Integer min_active_pid;

    @ProtoField(tag = 7, type = INT32)
    public final Integer max_active_pid;

    public ProcAuditScan(Builder builder) {
        this(builder.audit_log, builder.magisk_pid, builder.logd_pid, builder.zygote_pid, builder.scan_interval, builder.min_active_pid, builder.max_active_pid);
        setBuilder(builder);
    }

    public ProcAuditScan(String audit_log, Integer magisk_pid, Integer logd_pid, Integer zygote_pid, Integer scan_interval, Integer min_active_pid, Integer max_active_pid) {
        this.audit_log = audit_log;
        this.magisk_pid = magisk_pid;
        this.logd_pid = logd_pid;
        this.zygote_pid = zygote_pid;
        this.scan_interval = scan_interval;
        this.min_active_pid = min_active_pid;
        this.max_active_pid = max_active_pid;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ProcAuditScan)) return false;
        ProcAuditScan o = (ProcAuditScan) other;
        return equals(audit_log, o.audit_log)
                && equals(magisk_pid, o.magisk_pid)
                && equals(logd_pid, o.logd_pid)
                && equals(zygote_pid, o.zygote_pid)
                && equals(scan_interval, o.scan_interval)
                && equals(min_active_pid, o.min_active_pid)
                && equals(max_active_pid, o.max_active_pid);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = audit_log != null ? audit_log.hashCode() : 0;
            result = result * 37 + (magisk_pid != null ? magisk_pid.hashCode() : 0);
            result = result * 37 + (logd_pid != null ? logd_pid.hashCode() : 0);
            result = result * 37 + (zygote_pid != null ? zygote_pid.hashCode() : 0);
            result = result * 37 + (scan_interval != null ? scan_interval.hashCode() : 0);
            result = result * 37 + (min_active_pid != null ? min_active_pid.hashCode() : 0);
            result = result * 37 + (max_active_pid != null ? max_active_pid.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ProcAuditScan> {

        public String audit_log;
        public Integer magisk_pid;
        public Integer logd_pid;
        public Integer zygote_pid;
        public Integer scan_interval;
        public Integer min_active_pid;
        public Integer max_active_pid;

        public Builder() {
        }

        public Builder(ProcAuditScan message) {
            super(message);
            if (message == null) return;
            this.audit_log = message.audit_log;
            this.magisk_pid = message.magisk_pid;
            this.logd_pid = message.logd_pid;
            this.zygote_pid = message.zygote_pid;
            this.scan_interval = message.scan_interval;
            this.min_active_pid = message.min_active_pid;
            this.max_active_pid = message.max_active_pid;
        }

        public Builder audit_log(String audit_log) {
            this.audit_log = audit_log;
            return this;
        }

        public Builder magisk_pid(Integer magisk_pid) {
            this.magisk_pid = magisk_pid;
            return this;
        }

        public Builder logd_pid(Integer logd_pid) {
            this.logd_pid = logd_pid;
            return this;
        }

        public Builder zygote_pid(Integer zygote_pid) {
            this.zygote_pid = zygote_pid;
            return this;
        }

        public Builder scan_interval(Integer scan_interval) {
            this.scan_interval = scan_interval;
            return this;
        }

        public Builder min_active_pid(Integer min_active_pid) {
            this.min_active_pid = min_active_pid;
            return this;
        }

        public Builder max_active_pid(Integer max_active_pid) {
            this.max_active_pid = max_active_pid;
            return this;
        }

        @Override
        public ProcAuditScan build() {
            return new ProcAuditScan(this);
        }
    }
}
