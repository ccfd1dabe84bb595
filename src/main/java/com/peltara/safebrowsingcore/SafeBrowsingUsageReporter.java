package com.peltara.safebrowsingcore;


public interface SafeBrowsingUsageReporter {
}
