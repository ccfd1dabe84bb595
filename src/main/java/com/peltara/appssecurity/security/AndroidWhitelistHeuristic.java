package com.peltara.appssecurity.security;

import com.peltara.security.whitelist.WhitelistHeuristic;

/**
 * The whitelist of apps this device's host trusts.
 */
public class AndroidWhitelistHeuristic extends WhitelistHeuristic {
}
