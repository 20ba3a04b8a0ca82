// Stand-in for Google Play services' Tag Manager (com.google.android.gms.tagmanager) and its
// server: the server's part is a folder holding, for each container id, the values it publishes
// (<id>.json). A container is loaded fresh from there; with no such file it holds the defaults the
// app ships with it (the default container resource passed in), and none when it passes no resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TagManager {

    private static final String TAG = "TagManager";
    /** The containers the server publishes, from the project folder. */
    public static File sServerFolder = new File("stubs/com/google/android/gms/tagmanager");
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
     * Loads the container as the server publishes it, else from its default resource: either
     * holds one JSON object whose members are the container's values. With neither (a resource id
     * of -1 or 0) the container is empty.
     */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        Map<String, String> values = new HashMap<String, String>();
        File fresh = new File(sServerFolder, containerId + ".json");
        if (fresh.isFile() || (defaultContainerResourceId != -1 && defaultContainerResourceId != 0)) {
            try {
                JSONObject json = new JSONObject(read(fresh.isFile() ? new FileInputStream(fresh)
                        : mContext.getResources().openRawResource(defaultContainerResourceId)));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    values.put(key, json.getString(key));
                }
            } catch (IOException | JSONException | Resources.NotFoundException e) {
                Log.w(TAG, "Container " + containerId + " unreadable", e);
            }
        }
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container(containerId, values)));
    }

    private String read(InputStream in) throws IOException {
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
