package com.peltara.androidcommons.util;

/**
 * Collaborator of {@link DisconnectionChecker}; it holds no state of its own.
 */
public class RunningServiceChecker {
}
