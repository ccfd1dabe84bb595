package com.peltara.persistentqueue;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.peltara.persistentqueue.internal.db.RequestDao;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;
import com.peltara.persistentqueue.internal.serialize.gson.GsonSerializer;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.RetryPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestClientDbMigrationTest {

    @Test
    public void versionOneRequestIsRewrittenToTheFieldNamesGsonReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        LookoutRestRequest request = new LookoutRestRequest.Builder("metron", HttpMethod.POST, ContentType.JSON)
                .body("{\"a\":1}".getBytes(StandardCharsets.UTF_8)).retryPolicy(new RetryPolicy(2500, 3, 1.5f))
                .event("Event").build();
        JSONObject job = new JSONObject(gson.toJson(request));
        job.put("mContentType", new JSONObject().put("g", "application/json").put("h", false));
        job.put("mRetryPolicy", new JSONObject().put("a", 2500).put("b", 3).put("c", 1.5));

        File file = context.getDatabasePath("rest_client.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE persisted_requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, queue TEXT NOT NULL, "
                + "job TEXT NOT NULL, send_result_on_bus INTEGER NOT NULL, number_of_attempts INTEGER NOT NULL)");
        ContentValues row = new ContentValues();
        row.put("queue", "metron");
        row.put("job", job.toString());
        row.put("send_result_on_bus", 0);
        row.put("number_of_attempts", 0);
        db.insert("persisted_requests", null, row);
        db.setVersion(1);
        db.close();

        RestClientDbOpenHelper.instance = null;
        RequestDao dao = new RequestDao(context, new GsonSerializer(gson), () -> true);

        assertEquals(request, gson.fromJson(dao.getOldestRequestForQueue("metron").serializedJob, LookoutRestRequest.class));
    }
}
