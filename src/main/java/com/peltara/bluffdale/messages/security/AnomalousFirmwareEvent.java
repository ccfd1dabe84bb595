package com.peltara.bluffdale.messages.security;

import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal;
import com.peltara.bluffdale.enums.Response;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message sent when a root detector finds an anomaly. The context holds the detector's own finding.
 */
public final class AnomalousFirmwareEvent extends Message {

    public static final List<AnomalousFirmwareSignal> DEFAULT_DETECTED_SIGNALS = Collections.emptyList();
    public static final Long DEFAULT_SIGNAL_COUNT = 0L;
    public static final AnomalousFirmwareClassification DEFAULT_EVENT_CLASSIFICATION = AnomalousFirmwareClassification.JAILBREAK;
    public static final Long DEFAULT_EVENT_ID = 0L;
    public static final String DEFAULT_EVENT_GUID = "";
    public static final Long DEFAULT_ASSESSMENT_ID = 0L;
    public static final Response DEFAULT_CLIENT_RESPONSE = Response.NO_ACTION;
    public static final Long DEFAULT_CLIENT_POLICY_VERSION = 0L;
    public static final String DEFAULT_TIMESTAMP = "";

    @ProtoField(label = REPEATED, enumType = AnomalousFirmwareSignal.class, tag = 1, type = ENUM)
    public final List<AnomalousFirmwareSignal> detected_signals;

    @ProtoField(tag = 2, type = INT64)
    public final Long signal_count;

    @ProtoField(messageType = Context.class, tag = 3)
    public final Context context;

    @ProtoField(tag = 4, type = ENUM)
    public final AnomalousFirmwareClassification event_classification;

    @ProtoField(tag = 5, type = INT64)
    public final Long event_id;

    @ProtoField(tag = 6, type = STRING)
    public final String event_guid;

    @ProtoField(tag = 7, type = INT64)
    public final Long assessment_id;

    @ProtoField(tag = 8, type = ENUM)
    public final Response client_response;

    @ProtoField(tag = 9, type = INT64)
    public final Long client_policy_version;

    @ProtoField(tag = 10, type = STRING)
    public final String timestamp;

    public AnomalousFirmwareEvent(Builder builder) {
        this(builder.detected_signals, builder.signal_count, builder.context, builder.event_classification, builder.event_id, builder.event_guid, builder.assessment_id, builder.client_response, builder.client_policy_version, builder.timestamp);
        setBuilder(builder);
    }

    public AnomalousFirmwareEvent(List<AnomalousFirmwareSignal> detected_signals, Long signal_count, Context context, AnomalousFirmwareClassification event_classification, Long event_id, String event_guid, Long assessment_id, Response client_response, Long client_policy_version, String timestamp) {
        this.detected_signals = immutableCopyOf(detected_signals);
        this.signal_count = signal_count;
        this.context = context;
        this.event_classification = event_classification;
        this.event_id = event_id;
        this.event_guid = event_guid;
        this.assessment_id = assessment_id;
        this.client_response = client_response;
        this.client_policy_version = client_policy_version;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AnomalousFirmwareEvent)) return false;
        AnomalousFirmwareEvent o = (AnomalousFirmwareEvent) other;
        return equals(detected_signals, o.detected_signals)
                && equals(signal_count, o.signal_count)
                && equals(context, o.context)
                && equals(event_classification, o.event_classification)
                && equals(event_id, o.event_id)
                && equals(event_guid, o.event_guid)
                && equals(assessment_id, o.assessment_id)
                && equals(client_response, o.client_response)
                && equals(client_policy_version, o.client_policy_version)
                && equals(timestamp, o.timestamp);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = detected_signals != null ? detected_signals.hashCode() : 1;
            result = result * 37 + (signal_count != null ? signal_count.hashCode() : 0);
            result = result * 37 + (context != null ? context.hashCode() : 0);
            result = result * 37 + (event_classification != null ? event_classification.hashCode() : 0);
            result = result * 37 + (event_id != null ? event_id.hashCode() : 0);
            result = result * 37 + (event_guid != null ? event_guid.hashCode() : 0);
            result = result * 37 + (assessment_id != null ? assessment_id.hashCode() : 0);
            result = result * 37 + (client_response != null ? client_response.hashCode() : 0);
            result = result * 37 + (client_policy_version != null ? client_policy_version.hashCode() : 0);
            result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<AnomalousFirmwareEvent> {

        public List<AnomalousFirmwareSignal> detected_signals;
        public Long signal_count;
        public Context context;
        public AnomalousFirmwareClassification event_classification;
        public Long event_id;
        public String event_guid;
        public Long assessment_id;
        public Response client_response;
        public Long client_policy_version;
        public String timestamp;

        public Builder() {
        }

        public Builder(AnomalousFirmwareEvent message) {
            super(message);
            if (message == null) return;
            this.detected_signals = copyOf(message.detected_signals);
            this.signal_count = message.signal_count;
            this.context = message.context;
            this.event_classification = message.event_classification;
            this.event_id = message.event_id;
            this.event_guid = message.event_guid;
            this.assessment_id = message.assessment_id;
            this.client_response = message.client_response;
            this.client_policy_version = message.client_policy_version;
            this.timestamp = message.timestamp;
        }

        public Builder detected_signals(List<AnomalousFirmwareSignal> detected_signals) {
            this.detected_signals = checkForNulls(detected_signals);
            return this;
        }

        public Builder signal_count(Long signal_count) {
            this.signal_count = signal_count;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder event_classification(AnomalousFirmwareClassification event_classification) {
            this.event_classification = event_classification;
            return this;
        }

        public Builder event_id(Long event_id) {
            this.event_id = event_id;
            return this;
        }

        public Builder event_guid(String event_guid) {
            this.event_guid = event_guid;
            return this;
        }

        public Builder assessment_id(Long assessment_id) {
            this.assessment_id = assessment_id;
            return this;
        }

        public Builder client_response(Response client_response) {
            this.client_response = client_response;
            return this;
        }

        public Builder client_policy_version(Long client_policy_version) {
            this.client_policy_version = client_policy_version;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public AnomalousFirmwareEvent build() {
            return new AnomalousFirmwareEvent(this);
        }
    }

    /**
     * Finding of the detector that raised the event; one field is set per event.
     */
    public static final class Context extends Message {

        @ProtoField(messageType = ProcPidScan.class, tag = 1)
        public final ProcPidScan proc_pid_scan;

        @ProtoField(messageType = ProcAttrPrevScanZygisk.class, tag = 2)
        public final ProcAttrPrevScanZygisk proc_attr_prev_scan_zygisk;

        @ProtoField(messageType = ProcAuditScan.class, tag = 3)
        public final ProcAuditScan proc_audit_scan;

        @ProtoField(messageType = ProcAuditScan.class, tag = 4)
        public final ProcAuditScan proc_audit_scan_kernel_su;

        @ProtoField(messageType = ProcMemScanZygisk.class, tag = 5)
        public final ProcMemScanZygisk proc_mem_scan_zygisk;

        @ProtoField(messageType = MountPoint.class, tag = 6)
        public final MountPoint proc_mount_scan_kernel_su;

        @ProtoField(messageType = SlashDevScan.class, tag = 7)
        public final SlashDevScan slash_dev_scan;

        @ProtoField(messageType = SuPtyScan.class, tag = 8)
        public final SuPtyScan su_pty_scan;

        @ProtoField(messageType = PropsScan.class, tag = 9)
        public final PropsScan props_scan;

        public Context(Builder builder) {
            this(builder.proc_pid_scan, builder.proc_attr_prev_scan_zygisk, builder.proc_audit_scan, builder.proc_audit_scan_kernel_su, builder.proc_mem_scan_zygisk, builder.proc_mount_scan_kernel_su, builder.slash_dev_scan, builder.su_pty_scan, builder.props_scan);
            setBuilder(builder);
        }

        public Context(ProcPidScan proc_pid_scan, ProcAttrPrevScanZygisk proc_attr_prev_scan_zygisk, ProcAuditScan proc_audit_scan, ProcAuditScan proc_audit_scan_kernel_su, ProcMemScanZygisk proc_mem_scan_zygisk, MountPoint proc_mount_scan_kernel_su, SlashDevScan slash_dev_scan, SuPtyScan su_pty_scan, PropsScan props_scan) {
            this.proc_pid_scan = proc_pid_scan;
            this.proc_attr_prev_scan_zygisk = proc_attr_prev_scan_zygisk;
            this.proc_audit_scan = proc_audit_scan;
            this.proc_audit_scan_kernel_su = proc_audit_scan_kernel_su;
            this.proc_mem_scan_zygisk = proc_mem_scan_zygisk;
            this.proc_mount_scan_kernel_su = proc_mount_scan_kernel_su;
            this.slash_dev_scan = slash_dev_scan;
            this.su_pty_scan = su_pty_scan;
            this.props_scan = props_scan;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Context)) return false;
            Context o = (Context) other;
            return equals(proc_pid_scan, o.proc_pid_scan)
                    && equals(proc_attr_prev_scan_zygisk, o.proc_attr_prev_scan_zygisk)
                    && equals(proc_audit_scan, o.proc_audit_scan)
                    && equals(proc_audit_scan_kernel_su, o.proc_audit_scan_kernel_su)
                    && equals(proc_mem_scan_zygisk, o.proc_mem_scan_zygisk)
                    && equals(proc_mount_scan_kernel_su, o.proc_mount_scan_kernel_su)
                    && equals(slash_dev_scan, o.slash_dev_scan)
                    && equals(su_pty_scan, o.su_pty_scan)
                    && equals(props_scan, o.props_scan);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = proc_pid_scan != null ? proc_pid_scan.hashCode() : 0;
                result = result * 37 + (proc_attr_prev_scan_zygisk != null ? proc_attr_prev_scan_zygisk.hashCode() : 0);
                result = result * 37 + (proc_audit_scan != null ? proc_audit_scan.hashCode() : 0);
                result = result * 37 + (proc_audit_scan_kernel_su != null ? proc_audit_scan_kernel_su.hashCode() : 0);
                result = result * 37 + (proc_mem_scan_zygisk != null ? proc_mem_scan_zygisk.hashCode() : 0);
                result = result * 37 + (proc_mount_scan_kernel_su != null ? proc_mount_scan_kernel_su.hashCode() : 0);
                result = result * 37 + (slash_dev_scan != null ? slash_dev_scan.hashCode() : 0);
                result = result * 37 + (su_pty_scan != null ? su_pty_scan.hashCode() : 0);
                result = result * 37 + (props_scan != null ? props_scan.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<Context> {

            public ProcPidScan proc_pid_scan;
            public ProcAttrPrevScanZygisk proc_attr_prev_scan_zygisk;
            public ProcAuditScan proc_audit_scan;
            public ProcAuditScan proc_audit_scan_kernel_su;
            public ProcMemScanZygisk proc_mem_scan_zygisk;
            public MountPoint proc_mount_scan_kernel_su;
            public SlashDevScan slash_dev_scan;
            public SuPtyScan su_pty_scan;
            public PropsScan props_scan;

            public Builder() {
            }

            public Builder(Context message) {
                super(message);
                if (message == null) return;
                this.proc_pid_scan = message.proc_pid_scan;
                this.proc_attr_prev_scan_zygisk = message.proc_attr_prev_scan_zygisk;
                this.proc_audit_scan = message.proc_audit_scan;
                this.proc_audit_scan_kernel_su = message.proc_audit_scan_kernel_su;
                this.proc_mem_scan_zygisk = message.proc_mem_scan_zygisk;
                this.proc_mount_scan_kernel_su = message.proc_mount_scan_kernel_su;
                this.slash_dev_scan = message.slash_dev_scan;
                this.su_pty_scan = message.su_pty_scan;
                this.props_scan = message.props_scan;
            }

            public Builder proc_pid_scan(ProcPidScan proc_pid_scan) {
                this.proc_pid_scan = proc_pid_scan;
                return this;
            }

            public Builder proc_attr_prev_scan_zygisk(ProcAttrPrevScanZygisk proc_attr_prev_scan_zygisk) {
                this.proc_attr_prev_scan_zygisk = proc_attr_prev_scan_zygisk;
                return this;
            }

            public Builder proc_audit_scan(ProcAuditScan proc_audit_scan) {
                this.proc_audit_scan = proc_audit_scan;
                return this;
            }

            public Builder proc_audit_scan_kernel_su(ProcAuditScan proc_audit_scan_kernel_su) {
                this.proc_audit_scan_kernel_su = proc_audit_scan_kernel_su;
                return this;
            }

            public Builder proc_mem_scan_zygisk(ProcMemScanZygisk proc_mem_scan_zygisk) {
                this.proc_mem_scan_zygisk = proc_mem_scan_zygisk;
                return this;
            }

            public Builder proc_mount_scan_kernel_su(MountPoint proc_mount_scan_kernel_su) {
                this.proc_mount_scan_kernel_su = proc_mount_scan_kernel_su;
                return this;
            }

            public Builder slash_dev_scan(SlashDevScan slash_dev_scan) {
                this.slash_dev_scan = slash_dev_scan;
                return this;
            }

            public Builder su_pty_scan(SuPtyScan su_pty_scan) {
                this.su_pty_scan = su_pty_scan;
                return this;
            }

            public Builder props_scan(PropsScan props_scan) {
                this.props_scan = props_scan;
                return this;
            }

            @Override
            public Context build() {
                return new Context(this);
            }
        }
    }
}
