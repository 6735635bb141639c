/*
 * Each callback kind has its own copy-on-write list, and every answer is posted to the main looper
 * as one task that calls each listed callback in turn, skipping any that throws RemoteException.
 * The shown view is kept as one JSON string: each update indexes the nodes' props by their "id",
 * merges the changed props into them and re-serialises the tree, which shownTexts then reads.
 */
package standin.glasses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import com.qualerix.sprite.aiapp.externalapp.IAiEventCallback;
import com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback;
import com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback;
import com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback;
import com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback;
import com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback;
import com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback;
import com.qualerix.sprite.aiapp.externalapp.IMediaStreamService;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the companion app's media service, which plays the glasses (a device that can't be
 * had): it shows the custom view it is sent and keeps it, so a run can read what the glasses show
 * (shownTexts); it takes photos (a small image drawn in code), reports device info and starts and
 * stops the audio stream; a run presses its AI key (pressAiKey). Answers and key events reach the
 * registered callbacks later on the main looper, as a service's callbacks would.
 */
public class CompanionMediaService extends IMediaStreamService.Stub {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<IDeviceStatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();
    private final List<IAudioStreamCallback> audioCallbacks = new CopyOnWriteArrayList<>();
    private final List<IImageStreamCallback> imageCallbacks = new CopyOnWriteArrayList<>();
    private final List<ICustomViewCallback> viewCallbacks = new CopyOnWriteArrayList<>();
    private final List<ICustomCmdCallback> cmdCallbacks = new CopyOnWriteArrayList<>();
    private final List<IAiEventCallback> aiCallbacks = new CopyOnWriteArrayList<>();

    /** The glasses' device state, as reported by getDeviceInfo. */
    public volatile int batteryLevel = 80;
    public volatile boolean charging = false;
    public volatile boolean screenOn = true;

    private volatile boolean viewOpened;
    private volatile String view;
    private volatile String icons;
    private volatile boolean audioStreaming;
    private volatile int brightness = 8;
    private volatile int photos;

    private interface Call<T> { void to(T callback) throws RemoteException; }

    private <T> void post(List<T> callbacks, Call<T> call) {
        main.post(() -> {
            for (T cb : callbacks) {
                try { call.to(cb); } catch (RemoteException ignored) { }
            }
        });
    }

    // ---- what a run reads ----

    public boolean isViewOpened() { return viewOpened; }

    public boolean isAudioStreaming() { return audioStreaming; }

    public int brightness() { return brightness; }

    /** The text of each node of the last view shown, by node id (empty before any view). */
    public Map<String, String> shownTexts() {
        Map<String, String> texts = new LinkedHashMap<>();
        if (view == null) return texts;
        try {
            collectTexts(new JSONObject(view), texts);
        } catch (JSONException ignored) { }
        return texts;
    }

    private static void collectTexts(JSONObject node, Map<String, String> out) {
        JSONObject props = node.optJSONObject("props");
        if (props != null && props.has("text")) out.put(props.optString("id"), props.optString("text"));
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            collectTexts(children.optJSONObject(i), out);
        }
    }

    /** Applies an update list ([{action:"update", id, props}]) to the shown view's nodes. */
    private static String applyUpdates(String viewJson, String updatesJson) throws JSONException {
        JSONObject root = new JSONObject(viewJson);
        Map<String, JSONObject> nodes = new LinkedHashMap<>();
        indexProps(root, nodes);
        JSONArray updates = new JSONArray(updatesJson);
        for (int i = 0; i < updates.length(); i++) {
            JSONObject u = updates.getJSONObject(i);
            JSONObject props = nodes.get(u.optString("id"));
            JSONObject changed = u.optJSONObject("props");
            if (!"update".equals(u.optString("action")) || props == null || changed == null) continue;
            for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                props.put(key, changed.get(key));
            }
        }
        return root.toString();
    }

    private static void indexProps(JSONObject node, Map<String, JSONObject> out) {
        JSONObject props = node.optJSONObject("props");
        if (props != null) out.put(props.optString("id"), props);
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            indexProps(children.optJSONObject(i), out);
        }
    }

    // ---- what the wearer does ----

    /** The wearer presses the glasses' AI key once: key down, then key up. */
    public void pressAiKey() {
        post(aiCallbacks, IAiEventCallback::onAiKeyDown);
        post(aiCallbacks, IAiEventCallback::onAiKeyUp);
    }

    // ---- callbacks ----

    @Override public boolean registerDeviceStatusCallback(IDeviceStatusCallback cb) { return statusCallbacks.add(cb); }
    @Override public boolean unregisterDeviceStatusCallback(IDeviceStatusCallback cb) { return statusCallbacks.remove(cb); }
    @Override public boolean registerAudioCallback(IAudioStreamCallback cb) { return audioCallbacks.add(cb); }
    @Override public boolean unregisterAudioCallback(IAudioStreamCallback cb) { return audioCallbacks.remove(cb); }
    @Override public boolean registerImageCallback(IImageStreamCallback cb) { return imageCallbacks.add(cb); }
    @Override public boolean unregisterImageCallback(IImageStreamCallback cb) { return imageCallbacks.remove(cb); }
    @Override public boolean registerCustomViewCallback(ICustomViewCallback cb) { return viewCallbacks.add(cb); }
    @Override public boolean unregisterCustomViewCallback(ICustomViewCallback cb) { return viewCallbacks.remove(cb); }
    @Override public boolean registerCustomCmdCallback(ICustomCmdCallback cb) { return cmdCallbacks.add(cb); }
    @Override public boolean unregisterCustomCmdCallback(ICustomCmdCallback cb) { return cmdCallbacks.remove(cb); }
    @Override public boolean registAiEventCallback(IAiEventCallback cb) { return aiCallbacks.add(cb); }
    @Override public boolean unregistAiEventCallback(IAiEventCallback cb) { return aiCallbacks.remove(cb); }

    // ---- custom view ----

    @Override public boolean openCustomView(String viewJson) {
        if (viewJson == null) return false;
        view = viewJson;
        viewOpened = true;
        post(viewCallbacks, ICustomViewCallback::onCustomViewOpened);
        return true;
    }

    @Override public boolean updateCustomView(String updatesJson) {
        if (!viewOpened || updatesJson == null) return false;
        try {
            view = applyUpdates(view, updatesJson);
        } catch (JSONException e) {
            post(viewCallbacks, cb -> cb.onCustomViewError(1, "bad update: " + e.getMessage()));
            return false;
        }
        post(viewCallbacks, ICustomViewCallback::onCustomViewUpdated);
        return true;
    }

    @Override public boolean closeCustomView() {
        if (!viewOpened) return false;
        viewOpened = false;
        post(viewCallbacks, ICustomViewCallback::onCustomViewClosed);
        return true;
    }

    @Override public boolean setIcons(String iconJson) {
        icons = iconJson;
        post(viewCallbacks, ICustomViewCallback::onCustomViewIconsSent);
        return true;
    }

    @Override public String getCurrentCustomViewData() { return viewOpened ? view : null; }
    @Override public String getCurrentIcons() { return icons; }
    @Override public boolean isCustomViewOpened() { return viewOpened; }

    // ---- camera, audio, device ----

    /** Takes a photo: a small image of the asked aspect, a different colour each time, as JPEG. */
    @Override public boolean takePhoto(int width, int height, int quality) {
        if (width <= 0 || height <= 0) return false;
        int w = 160;
        int h = Math.max(1, 160 * height / width);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int n = ++photos;
        canvas.drawColor(Color.rgb((n * 70) % 256, (n * 130) % 256, 200));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(quality, 100)), jpeg);
        bitmap.recycle();
        byte[] image = jpeg.toByteArray();
        post(imageCallbacks, cb -> cb.onImageReceived(image));
        return true;
    }

    @Override public boolean startAudioStream(int codec) {
        audioStreaming = true;
        post(audioCallbacks, cb -> cb.onAudioStreamStateChanged(true));
        return true;
    }

    @Override public boolean stopAudioStream() {
        audioStreaming = false;
        post(audioCallbacks, cb -> cb.onAudioStreamStateChanged(false));
        return true;
    }

    /** The report goes to onDeviceInfoNotifiy as GlassInfo JSON. */
    @Override public void getDeviceInfo() {
        String json;
        try {
            json = new JSONObject().put("systemVersion", "standin-1.0").put("batteryLevel", batteryLevel)
                    .put("ischarging", charging).put("screenOn", screenOn).toString();
        } catch (JSONException e) {
            return;
        }
        post(statusCallbacks, cb -> cb.onDeviceInfoNotifiy(json));
    }

    @Override public boolean setBrightness(int level) { brightness = level; return true; }
    @Override public boolean setVolume(int level) { return true; }
    @Override public boolean interruptAiWake(boolean interrupt) { return true; }
    @Override public boolean isDeviceConnected() { return true; }
    @Override public boolean getWearingSwitch() { return false; }
    @Override public boolean sendExit(boolean playSound) { return true; }
    @Override public void sendSdkVersion(int version) { }
    @Override public String getServiceVersion() { return GlassesCompanion.VERSION_NAME; }
    @Override public int getServiceVersionCode() { return GlassesCompanion.VERSION_CODE; }

    // ---- apps on the glasses and custom commands (the app runs custom views only) ----

    @Override public void queryGlassAppInstalled(String pkg, IGlassAppCallback cb) throws RemoteException {
        cb.onQueryAppResult(pkg, false);
    }
    @Override public void openApp(String pkg, String activity, IGlassAppCallback cb) throws RemoteException {
        cb.onOpenAppResult(false);
    }
    @Override public void stopApp(String pkg, IGlassAppCallback cb) throws RemoteException { cb.onStopAppResult(true); }
    @Override public void uninstallApp(String pkg, IGlassAppCallback cb) throws RemoteException {
        cb.onUnInstallAppResult(false);
    }
    @Override public void uploadAndInstallApk(String name, ParcelFileDescriptor apk, IGlassAppCallback cb)
            throws RemoteException {
        cb.onInstallAppResult(false);
    }
    @Override public int sendCustomCmd(String cmd, byte[] caps) { return -1; }
    @Override public int sendCustomCmdStream(String cmd, byte[] caps, byte[] stream) { return -1; }
}
