package com.peltara.micropushcommandcore;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Handles a push message: the message only says that commands wait on the server, so the handler
 * starts MicropushCommandFetcherService, which fetches them.
 */
public class MicropushMessageHandler {
    public final Context context;

    public MicropushMessageHandler(Context context) {
        this.context = context;
    }

    public void handleMessage(String source, Map<String, String> message) {
        context.startService(new Intent(context, MicropushCommandFetcherService.class).putExtra("source", source));
    }
}
