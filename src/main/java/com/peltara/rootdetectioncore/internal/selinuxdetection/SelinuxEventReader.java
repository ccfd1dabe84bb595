/*
 * Background loop that reads SELinux netlink messages from a session buffer and passes enforcing
 * changes and policy loads to a listener. run keeps fetching while the status is 1 and parses the
 * buffer after each successful fetch. When the loop ends while the session is still started, it
 * stops the session and calls onStopped.
 */
package com.peltara.rootdetectioncore.internal.selinuxdetection;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.nio.Buffer;

public final class SelinuxEventReader implements Runnable {
  public static final Logger logger = LoggerFactory.getLogger(SelinuxEventReader.class);

  public final SelinuxNetlinkSession session;
  public final SelinuxEventListener listener;

  public SelinuxEventReader(SelinuxNetlinkSession session, SelinuxEventListener listener) {
    this.session = session;
    this.listener = listener;
  }

  @Override
  public void run() {
    int fetchStatus;
    do {
      fetchStatus = session.fetchEvents();

      // If there are more events, then parse as many messages as possible into `SelinuxNetlinkMessages`
      if (fetchStatus == 1) {
        readSelinuxEvents();
      }

      // Keep reading messages as long as the status is 1 (success)
    } while (fetchStatus == 1);

    // If the session was already stopped elsewhere, the listener gets no onStopped call from this
    // thread.
    if (session.isStarted()) {
      logger.debug("[root-detection] failed to fetch events: {}", fetchStatus);
      session.stop();
      listener.onStopped();
    }
  }

  private void readSelinuxEvents() {
    // Each parse advances the buffer position, so the loop ends once every message from this fetch
    // has been consumed.
    while (session.eventBuffer.hasRemaining()) {
      try {
        SelinuxNetlinkMessage selinuxNetlinkEvent;
        try {
          selinuxNetlinkEvent = SelinuxNetlinkMessage.parse(session.eventBuffer);
        } catch (SelinuxNetlinkMessage.NetlinkParseException e) {
          // Drop the remaining buffer so the malformed data is not parsed again
          ((Buffer) session.eventBuffer).clear().limit(0);
          // With the limit set to 0, hasRemaining is false, so the outer catch logs once and the
          // rest of this fetch is discarded.
          throw e;
        }
        if (selinuxNetlinkEvent instanceof SelinuxNetlinkMessage.SetenforceNetlinkMessage) {
          SelinuxNetlinkMessage.SetenforceNetlinkMessage setenforceEvt =
              (SelinuxNetlinkMessage.SetenforceNetlinkMessage) selinuxNetlinkEvent;
          // A nonzero value reports enforcing; for example, 1 gives true and 0 gives false.
          listener.onEnforcingChanged(setenforceEvt.payload.enforced != 0);
        } else if (selinuxNetlinkEvent instanceof SelinuxNetlinkMessage.PolicyloadNetlinkMessage) {
          SelinuxNetlinkMessage.PolicyloadNetlinkMessage policyloadEvt =
              (SelinuxNetlinkMessage.PolicyloadNetlinkMessage) selinuxNetlinkEvent;
          listener.onPolicyLoad(policyloadEvt.payload.seqno);
        } else {
          // parse also returns null for unsupported types and invalid lengths, and null reaches
          // this branch.
          logger.error("[root-detection] Unexpected NetlinkEvent: selinuxNetlinkEvent={}", selinuxNetlinkEvent);
        }
      } catch (SelinuxNetlinkMessage.NetlinkParseException e) {
        logger.error("[root-detection] Error parsing selinuxNetlinkEvent from buffer", e);
      }
    }
  }
}
