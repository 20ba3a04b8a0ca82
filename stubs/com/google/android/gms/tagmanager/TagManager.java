// Stand-in for Google Play services' Tag Manager (com.google.android.gms.tagmanager): no tag
// manager server is reachable here, so a container always holds the defaults the app ships with
// it (the default container resource passed in), and none when it passes no resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TagManager {

    private static final String TAG = "TagManager";
    private static TagManager sInstance;

    private final Context mContext;

    private TagManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context);
        }
        return sInstance;
    }

    /**
     * Loads the container from its default resource: a raw resource holding one JSON object
     * whose members are the container's values. A resource id of -1 (or 0) gives an empty
     * container.
     */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        Map<String, String> values = new HashMap<String, String>();
        if (defaultContainerResourceId != -1 && defaultContainerResourceId != 0) {
            try {
                JSONObject json = new JSONObject(read(defaultContainerResourceId));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    values.put(key, json.getString(key));
                }
            } catch (IOException | JSONException | Resources.NotFoundException e) {
                Log.w(TAG, "Default container " + containerId + " unreadable", e);
            }
        }
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container(containerId, values)));
    }

    private String read(int resId) throws IOException {
        InputStream in = mContext.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
