package com.peltara.networksecurity.probing;

import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.internal.ProbePipelineStep;
import com.peltara.networksecurity.internal.ProbeSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A probe of one endpoint; as a pipeline step it runs through the session.
 */
public abstract class ProbeBase implements ProbePipelineStep {
    public abstract ConnectionResult probe(int timeoutMs);

    public ConnectionResult execute(int timeoutMs) {
        return probe(timeoutMs);
    }

    @Override
    public boolean evaluate(ProbeSession session, MitmConfig config) {
        return session.probe(this);
    }

    /**
     * After a valid response the body is drained so the connection can be reused; otherwise it is
     * closed.
     */
    public static void disconnect(HttpURLConnection connection, boolean validResponse) {
        if (connection == null) {
            return;
        }
        if (validResponse) {
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // drain
                }
                return;
            } catch (IOException e) {
                // fall through to disconnect
            }
        }
        connection.disconnect();
    }
}
