package com.peltara.bluffdale;

import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.bluffdale.messages.security.ProcPidScan;
import com.squareup.wire.Wire;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class WireMessagesTest {

    @Test
    public void firmwareEventWithContextSurvivesEncoding() throws Exception {
        AnomalousFirmwareEvent.Context context = new AnomalousFirmwareEvent.Context.Builder()
                .proc_pid_scan(new ProcPidScan("1234", "u:r:magisk:s0"))
                .build();
        AnomalousFirmwareEvent event = new AnomalousFirmwareEvent.Builder()
                .detected_signals(Arrays.asList(AnomalousFirmwareSignal.PROC_PID_SCAN, AnomalousFirmwareSignal.SU_PTY_SCAN))
                .signal_count(2L)
                .context(context)
                .event_classification(AnomalousFirmwareClassification.JAILBREAK)
                .event_guid("guid-1")
                .assessment_id(7L)
                .client_response(Response.ALERT)
                .timestamp("2024-01-01T00:00:00Z")
                .build();

        AnomalousFirmwareEvent parsed = new Wire().parseFrom(event.toByteArray(), AnomalousFirmwareEvent.class);

        assertEquals(event, parsed);
        assertEquals("u:r:magisk:s0", parsed.context.proc_pid_scan.security_context);
        assertEquals(Arrays.asList(AnomalousFirmwareSignal.PROC_PID_SCAN, AnomalousFirmwareSignal.SU_PTY_SCAN),
                parsed.detected_signals);
    }

    @Test
    public void enumTravelsAsItsValue() throws Exception {
        AnomalousFirmwareEvent event = new AnomalousFirmwareEvent.Builder()
                .event_classification(AnomalousFirmwareClassification.ACCESS_CONTROL_VIOLATION)
                .build();
        // Field 4 as a varint (key 4 << 3 = 0x20), followed by the constant's value 2.
        assertArrayEquals(new byte[]{0x20, 2}, event.toByteArray());

        AnomalousFirmwareEvent parsed = new Wire().parseFrom(new byte[]{0x20, 1}, AnomalousFirmwareEvent.class);
        assertEquals(AnomalousFirmwareClassification.JAILBREAK, parsed.event_classification);
        assertEquals(Collections.emptyList(), parsed.detected_signals);
    }
}
