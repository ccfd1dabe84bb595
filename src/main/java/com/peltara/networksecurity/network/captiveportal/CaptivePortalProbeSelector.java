package com.peltara.networksecurity.network.captiveportal;

import java.security.SecureRandom;

/**
 * Selects a single probe from a set of multiple available probes.
 */
public final class CaptivePortalProbeSelector {

    /** The random source for the probe **/
    public final SecureRandom random;

    public CaptivePortalProbeSelector() {
        this(new SecureRandom());
    }

    /**
     * The given source is used for every later draw. A seeded instance makes the sequence of picks
     * repeatable.
     */
    public CaptivePortalProbeSelector(SecureRandom secureRandom) {
        this.random = secureRandom;
    }

    /**
     * Creates a randomly chosen probe, does not guarantee that it is reachable.
     */
    public final CaptivePortalChecker newRandomProbe() {
        // Each call draws uniformly over all enum constants, so a new constant joins the draw.
        // With two types, each has probability one half.
        return ProbeType.values()[random.nextInt(ProbeType.values().length)].create();
    }

    /**
     * Available probes, each providing its own `create` method.
     */
    public enum ProbeType {

        GOOGLE {
            @Override
            public final CaptivePortalChecker create() {
                return new Generate204Probe();
            }
        },

        APPLE {
            @Override
            public final CaptivePortalChecker create() {
                return new AppleCaptivePortalProbe();
            }
        };

        public abstract CaptivePortalChecker create();
    }
}
