package com.peltara.appssecurity.security.warning;

import android.content.Intent;

import androidx.core.app.LookoutJobIntentService;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Receives the warnings of detected threats. The SDK shows no warning screen of its own: the
 * app hears of the threat through its listener, so the warning is only logged here.
 */
public class WarningService extends LookoutJobIntentService {
    public static final Logger logger = LoggerFactory.getLogger(WarningService.class);

    @Override
    protected void onHandleWork(Intent intent) {
        Object warning = intent.getSerializableExtra("warning_data");
        logger.debug("Threat warning {}", warning == null ? null : warning.getClass().getSimpleName());
    }
}
