package com.peltara.safebrowsingcore.internal.doh.rtt.db

/**
 * Type converter of the probe_data_list column (a JSON list of RTTProbeData); RTTDaoImpl and
 * RTTDataInsertionAdapter do the conversion with Gson.
 */
class RTTProbeDataConverter
