package metrics;

import com.peltara.bluffdale.messages.safe_browsing.PCPOperatingMode;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.FLOAT;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message with the safe browsing usage of one report period.
 */
public final class SafeBrowsingUsage extends Message {

    public static final Boolean DEFAULT_SAFE_BROWSING_ENABLED = false;
    public static final Boolean DEFAULT_VPN_CONFIG_INSTALLED = false;
    public static final Integer DEFAULT_ALL_TIME_DETECTIONS = 0;
    public static final Integer DEFAULT_TOTAL_URLS_CHECKED = 0;
    public static final Integer DEFAULT_URLS_SAFE = 0;
    public static final String DEFAULT_TIMESTAMP_BEGIN = "";
    public static final String DEFAULT_TIMESTAMP_END = "";
    public static final PCPOperatingMode DEFAULT_OPERATING_MODE = PCPOperatingMode.HYBRID;
    public static final Integer DEFAULT_TIMEOUT_COUNT = 0;
    public static final Integer DEFAULT_AVG_REMOTE_CHECK_MSEC = 0;
    public static final Integer DEFAULT_AVG_REMOTE_CHECK_QUERY_MSEC = 0;
    public static final Integer DEFAULT_AVG_REMOTE_CHECK_CALLS_MSEC = 0;
    public static final Integer DEFAULT_TOP_PERCENTILE_MSEC = 0;
    public static final Float DEFAULT_TOTAL_CHECK_SECONDS = 0f;
    public static final Integer DEFAULT_REMOTE_CHECK_COUNT = 0;
    public static final Integer DEFAULT_URLS_BLOCKED = 0;
    public static final Integer DEFAULT_URLS_WARNED = 0;
    public static final Integer DEFAULT_URLS_WARNING_IGNORED = 0;
    public static final Integer DEFAULT_URLS_CACHED = 0;
    public static final Integer DEFAULT_URLS_DO_NOT_ALERT = 0;
    public static final Float DEFAULT_TOTAL_VPN_UPTIME = 0f;
    public static final List<SafeBrowsingError> DEFAULT_ERRORS = Collections.emptyList();
    public static final Boolean DEFAULT_PRIVATE_IP_ENABLED = false;
    public static final Boolean DEFAULT_ENCRYPTED_DNS_ENABLED = false;
    public static final List<SafeBrowsingPausedReason> DEFAULT_PAUSED_REASONS = Collections.emptyList();

    @ProtoField(tag = 1, type = BOOL)
    public final Boolean safe_browsing_enabled;

    @ProtoField(tag = 2, type = BOOL)
    public final Boolean vpn_config_installed;

    @ProtoField(tag = 3, type = INT32)
    public final Integer all_time_detections;

    @ProtoField(tag = 4, type = INT32)
    public final Integer total_urls_checked;

    @ProtoField(tag = 5, type = INT32)
    public final Integer urls_safe;

    @ProtoField(tag = 6, type = STRING)
    public final String timestamp_begin;

    @ProtoField(tag = 7, type = STRING)
    public final String timestamp_end;

    @ProtoField(tag = 8, type = ENUM)
    public final PCPOperatingMode operating_mode;

    @ProtoField(tag = 9, type = INT32)
    public final Integer timeout_count;

    @ProtoField(tag = 10, type = INT32)
    public final Integer avg_remote_check_msec;

    @ProtoField(tag = 11, type = INT32)
    public final Integer avg_remote_check_query_msec;

    @ProtoField(tag = 12, type = INT32)
    public final Integer avg_remote_check_calls_msec;

    @ProtoField(tag = 13, type = INT32)
    public final Integer top_percentile_msec;

    @ProtoField(tag = 14, type = FLOAT)
    public final Float total_check_seconds;

    @ProtoField(tag = 15, type = INT32)
    public final Integer remote_check_count;

    @ProtoField(tag = 16, type = INT32)
    public final Integer urls_blocked;

    @ProtoField(tag = 17, type = INT32)
    public final Integer urls_warned;

    @ProtoField(tag = 18, type = INT32)
    public final Integer urls_warning_ignored;

    @ProtoField(tag = 19, type = INT32)
    public final Integer urls_cached;

    @ProtoField(tag = 20, type = INT32)
    public final Integer urls_do_not_alert;

    @ProtoField(tag = 21, type = FLOAT)
    public final Float total_vpn_uptime;

    @ProtoField(label = REPEATED, messageType = SafeBrowsingError.class, tag = 22)
    public final List<SafeBrowsingError> errors;

    @ProtoField(messageType = SafeBrowsingNetworkStats.class, tag = 23)
    public final SafeBrowsingNetworkStats stats;

    @ProtoField(tag = 24, type = BOOL)
    public final Boolean private_ip_enabled;

    @ProtoField(tag = 25, type = BOOL)
    public final Boolean encrypted_dns_enabled;

    @ProtoField(label = REPEATED, messageType = SafeBrowsingPausedReason.class, tag = 26)
    public final List<SafeBrowsingPausedReason> paused_reasons;

    public SafeBrowsingUsage(Builder builder) {
        this(builder.safe_browsing_enabled, builder.vpn_config_installed, builder.all_time_detections, builder.total_urls_checked, builder.urls_safe, builder.timestamp_begin, builder.timestamp_end, builder.operating_mode, builder.timeout_count, builder.avg_remote_check_msec, builder.avg_remote_check_query_msec, builder.avg_remote_check_calls_msec, builder.top_percentile_msec, builder.total_check_seconds, builder.remote_check_count, builder.urls_blocked, builder.urls_warned, builder.urls_warning_ignored, builder.urls_cached, builder.urls_do_not_alert, builder.total_vpn_uptime, builder.errors, builder.stats, builder.private_ip_enabled, builder.encrypted_dns_enabled, builder.paused_reasons);
        setBuilder(builder);
    }

    public SafeBrowsingUsage(Boolean safe_browsing_enabled, Boolean vpn_config_installed, Integer all_time_detections, Integer total_urls_checked, Integer urls_safe, String timestamp_begin, String timestamp_end, PCPOperatingMode operating_mode, Integer timeout_count, Integer avg_remote_check_msec, Integer avg_remote_check_query_msec, Integer avg_remote_check_calls_msec, Integer top_percentile_msec, Float total_check_seconds, Integer remote_check_count, Integer urls_blocked, Integer urls_warned, Integer urls_warning_ignored, Integer urls_cached, Integer urls_do_not_alert, Float total_vpn_uptime, List<SafeBrowsingError> errors, SafeBrowsingNetworkStats stats, Boolean private_ip_enabled, Boolean encrypted_dns_enabled, List<SafeBrowsingPausedReason> paused_reasons) {
        this.safe_browsing_enabled = safe_browsing_enabled;
        this.vpn_config_installed = vpn_config_installed;
        this.all_time_detections = all_time_detections;
        this.total_urls_checked = total_urls_checked;
        this.urls_safe = urls_safe;
        this.timestamp_begin = timestamp_begin;
        this.timestamp_end = timestamp_end;
        this.operating_mode = operating_mode;
        this.timeout_count = timeout_count;
        this.avg_remote_check_msec = avg_remote_check_msec;
        this.avg_remote_check_query_msec = avg_remote_check_query_msec;
        this.avg_remote_check_calls_msec = avg_remote_check_calls_msec;
        this.top_percentile_msec = top_percentile_msec;
        this.total_check_seconds = total_check_seconds;
        this.remote_check_count = remote_check_count;
        this.urls_blocked = urls_blocked;
        this.urls_warned = urls_warned;
        this.urls_warning_ignored = urls_warning_ignored;
        this.urls_cached = urls_cached;
        this.urls_do_not_alert = urls_do_not_alert;
        this.total_vpn_uptime = total_vpn_uptime;
        this.errors = immutableCopyOf(errors);
        this.stats = stats;
        this.private_ip_enabled = private_ip_enabled;
        this.encrypted_dns_enabled = encrypted_dns_enabled;
        this.paused_reasons = immutableCopyOf(paused_reasons);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SafeBrowsingUsage)) return false;
        SafeBrowsingUsage o = (SafeBrowsingUsage) other;
        return equals(safe_browsing_enabled, o.safe_browsing_enabled)
                && equals(vpn_config_installed, o.vpn_config_installed)
                && equals(all_time_detections, o.all_time_detections)
                && equals(total_urls_checked, o.total_urls_checked)
                && equals(urls_safe, o.urls_safe)
                && equals(timestamp_begin, o.timestamp_begin)
                && equals(timestamp_end, o.timestamp_end)
                && equals(operating_mode, o.operating_mode)
                && equals(timeout_count, o.timeout_count)
                && equals(avg_remote_check_msec, o.avg_remote_check_msec)
                && equals(avg_remote_check_query_msec, o.avg_remote_check_query_msec)
                && equals(avg_remote_check_calls_msec, o.avg_remote_check_calls_msec)
                && equals(top_percentile_msec, o.top_percentile_msec)
                && equals(total_check_seconds, o.total_check_seconds)
                && equals(remote_check_count, o.remote_check_count)
                && equals(urls_blocked, o.urls_blocked)
                && equals(urls_warned, o.urls_warned)
                && equals(urls_warning_ignored, o.urls_warning_ignored)
                && equals(urls_cached, o.urls_cached)
                && equals(urls_do_not_alert, o.urls_do_not_alert)
                && equals(total_vpn_uptime, o.total_vpn_uptime)
                && equals(errors, o.errors)
                && equals(stats, o.stats)
                && equals(private_ip_enabled, o.private_ip_enabled)
                && equals(encrypted_dns_enabled, o.encrypted_dns_enabled)
                && equals(paused_reasons, o.paused_reasons);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = safe_browsing_enabled != null ? safe_browsing_enabled.hashCode() : 0;
            result = result * 37 + (vpn_config_installed != null ? vpn_config_installed.hashCode() : 0);
            result = result * 37 + (all_time_detections != null ? all_time_detections.hashCode() : 0);
            result = result * 37 + (total_urls_checked != null ? total_urls_checked.hashCode() : 0);
            result = result * 37 + (urls_safe != null ? urls_safe.hashCode() : 0);
            result = result * 37 + (timestamp_begin != null ? timestamp_begin.hashCode() : 0);
            result = result * 37 + (timestamp_end != null ? timestamp_end.hashCode() : 0);
            result = result * 37 + (operating_mode != null ? operating_mode.hashCode() : 0);
            result = result * 37 + (timeout_count != null ? timeout_count.hashCode() : 0);
            result = result * 37 + (avg_remote_check_msec != null ? avg_remote_check_msec.hashCode() : 0);
            result = result * 37 + (avg_remote_check_query_msec != null ? avg_remote_check_query_msec.hashCode() : 0);
            result = result * 37 + (avg_remote_check_calls_msec != null ? avg_remote_check_calls_msec.hashCode() : 0);
            result = result * 37 + (top_percentile_msec != null ? top_percentile_msec.hashCode() : 0);
            result = result * 37 + (total_check_seconds != null ? total_check_seconds.hashCode() : 0);
            result = result * 37 + (remote_check_count != null ? remote_check_count.hashCode() : 0);
            result = result * 37 + (urls_blocked != null ? urls_blocked.hashCode() : 0);
            result = result * 37 + (urls_warned != null ? urls_warned.hashCode() : 0);
            result = result * 37 + (urls_warning_ignored != null ? urls_warning_ignored.hashCode() : 0);
            result = result * 37 + (urls_cached != null ? urls_cached.hashCode() : 0);
            result = result * 37 + (urls_do_not_alert != null ? urls_do_not_alert.hashCode() : 0);
            result = result * 37 + (total_vpn_uptime != null ? total_vpn_uptime.hashCode() : 0);
            result = result * 37 + (errors != null ? errors.hashCode() : 1);
            result = result * 37 + (stats != null ? stats.hashCode() : 0);
            result = result * 37 + (private_ip_enabled != null ? private_ip_enabled.hashCode() : 0);
            result = result * 37 + (encrypted_dns_enabled != null ? encrypted_dns_enabled.hashCode() : 0);
            result = result * 37 + (paused_reasons != null ? paused_reasons.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<SafeBrowsingUsage> {

        public Boolean safe_browsing_enabled;
        public Boolean vpn_config_installed;
        public Integer all_time_detections;
        public Integer total_urls_checked;
        public Integer urls_safe;
        public String timestamp_begin;
        public String timestamp_end;
        public PCPOperatingMode operating_mode;
        public Integer timeout_count;
        public Integer avg_remote_check_msec;
        public Integer avg_remote_check_query_msec;
        public Integer avg_remote_check_calls_msec;
        public Integer top_percentile_msec;
        public Float total_check_seconds;
        public Integer remote_check_count;
        public Integer urls_blocked;
        public Integer urls_warned;
        public Integer urls_warning_ignored;
        public Integer urls_cached;
        public Integer urls_do_not_alert;
        public Float total_vpn_uptime;
        public List<SafeBrowsingError> errors;
        public SafeBrowsingNetworkStats stats;
        public Boolean private_ip_enabled;
        public Boolean encrypted_dns_enabled;
        public List<SafeBrowsingPausedReason> paused_reasons;

        public Builder() {
        }

        public Builder(SafeBrowsingUsage message) {
            super(message);
            if (message == null) return;
            this.safe_browsing_enabled = message.safe_browsing_enabled;
            this.vpn_config_installed = message.vpn_config_installed;
            this.all_time_detections = message.all_time_detections;
            this.total_urls_checked = message.total_urls_checked;
            this.urls_safe = message.urls_safe;
            this.timestamp_begin = message.timestamp_begin;
            this.timestamp_end = message.timestamp_end;
            this.operating_mode = message.operating_mode;
            this.timeout_count = message.timeout_count;
            this.avg_remote_check_msec = message.avg_remote_check_msec;
            this.avg_remote_check_query_msec = message.avg_remote_check_query_msec;
            this.avg_remote_check_calls_msec = message.avg_remote_check_calls_msec;
            this.top_percentile_msec = message.top_percentile_msec;
            this.total_check_seconds = message.total_check_seconds;
            this.remote_check_count = message.remote_check_count;
            this.urls_blocked = message.urls_blocked;
            this.urls_warned = message.urls_warned;
            this.urls_warning_ignored = message.urls_warning_ignored;
            this.urls_cached = message.urls_cached;
            this.urls_do_not_alert = message.urls_do_not_alert;
            this.total_vpn_uptime = message.total_vpn_uptime;
            this.errors = copyOf(message.errors);
            this.stats = message.stats;
            this.private_ip_enabled = message.private_ip_enabled;
            this.encrypted_dns_enabled = message.encrypted_dns_enabled;
            this.paused_reasons = copyOf(message.paused_reasons);
        }

        public Builder safe_browsing_enabled(Boolean safe_browsing_enabled) {
            this.safe_browsing_enabled = safe_browsing_enabled;
            return this;
        }

        public Builder vpn_config_installed(Boolean vpn_config_installed) {
            this.vpn_config_installed = vpn_config_installed;
            return this;
        }

        public Builder all_time_detections(Integer all_time_detections) {
            this.all_time_detections = all_time_detections;
            return this;
        }

        public Builder total_urls_checked(Integer total_urls_checked) {
            this.total_urls_checked = total_urls_checked;
            return this;
        }

        public Builder urls_safe(Integer urls_safe) {
            this.urls_safe = urls_safe;
            return this;
        }

        public Builder timestamp_begin(String timestamp_begin) {
            this.timestamp_begin = timestamp_begin;
            return this;
        }

        public Builder timestamp_end(String timestamp_end) {
            this.timestamp_end = timestamp_end;
            return this;
        }

        public Builder operating_mode(PCPOperatingMode operating_mode) {
            this.operating_mode = operating_mode;
            return this;
        }

        public Builder timeout_count(Integer timeout_count) {
            this.timeout_count = timeout_count;
            return this;
        }

        public Builder avg_remote_check_msec(Integer avg_remote_check_msec) {
            this.avg_remote_check_msec = avg_remote_check_msec;
            return this;
        }

        public Builder avg_remote_check_query_msec(Integer avg_remote_check_query_msec) {
            this.avg_remote_check_query_msec = avg_remote_check_query_msec;
            return this;
        }

        public Builder avg_remote_check_calls_msec(Integer avg_remote_check_calls_msec) {
            this.avg_remote_check_calls_msec = avg_remote_check_calls_msec;
            return this;
        }

        public Builder top_percentile_msec(Integer top_percentile_msec) {
            this.top_percentile_msec = top_percentile_msec;
            return this;
        }

        public Builder total_check_seconds(Float total_check_seconds) {
            this.total_check_seconds = total_check_seconds;
            return this;
        }

        public Builder remote_check_count(Integer remote_check_count) {
            this.remote_check_count = remote_check_count;
            return this;
        }

        public Builder urls_blocked(Integer urls_blocked) {
            this.urls_blocked = urls_blocked;
            return this;
        }

        public Builder urls_warned(Integer urls_warned) {
            this.urls_warned = urls_warned;
            return this;
        }

        public Builder urls_warning_ignored(Integer urls_warning_ignored) {
            this.urls_warning_ignored = urls_warning_ignored;
            return this;
        }

        public Builder urls_cached(Integer urls_cached) {
            this.urls_cached = urls_cached;
            return this;
        }

        public Builder urls_do_not_alert(Integer urls_do_not_alert) {
            this.urls_do_not_alert = urls_do_not_alert;
            return this;
        }

        public Builder total_vpn_uptime(Float total_vpn_uptime) {
            this.total_vpn_uptime = total_vpn_uptime;
            return this;
        }

        public Builder errors(List<SafeBrowsingError> errors) {
            this.errors = checkForNulls(errors);
            return this;
        }

        public Builder stats(SafeBrowsingNetworkStats stats) {
            this.stats = stats;
            return this;
        }

        public Builder private_ip_enabled(Boolean private_ip_enabled) {
            this.private_ip_enabled = private_ip_enabled;
            return this;
        }

        public Builder encrypted_dns_enabled(Boolean encrypted_dns_enabled) {
            this.encrypted_dns_enabled = encrypted_dns_enabled;
            return this;
        }

        public Builder paused_reasons(List<SafeBrowsingPausedReason> paused_reasons) {
            this.paused_reasons = checkForNulls(paused_reasons);
            return this;
        }

        @Override
        public SafeBrowsingUsage build() {
            return new SafeBrowsingUsage(this);
        }
    }
}
