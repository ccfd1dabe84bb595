package com.peltara.safebrowsingcore;

/** DNS-over-HTTPS helper of the packet handler. */
public class DohHelper {
}
