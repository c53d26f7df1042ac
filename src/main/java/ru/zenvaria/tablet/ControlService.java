/*
 * Runs a foreground service that takes tablet commands over a local HTTP server and an MQTT
 * bridge, and reports tablet state back. Each start tears down the previous server, bridge and
 * wake locks, then rebuilds whichever channels the preferences enable. Commands from either
 * channel are posted to the main looper as FutureTasks and waited on for up to 2.5 seconds. A
 * generation counter, bumped by every teardown, lets a queued task notice that its server or
 * bridge is gone and refuse to act. A static pairing session gates the web MQTT settings page.
 */
package ru.zenvaria.tablet;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Implements the ControlServer.Backend callbacks, so the HTTP server calls back into this instance
 * for settings, assets and command execution.
 */
public final class ControlService extends Service implements ControlServer.Backend {
    private static final String CHANNEL = "loxone_control";
    public static final String STOP = "ru.zenvaria.tablet.STOP_CONTROL";
    /**
     * Set true only after the HTTP server is constructed in the current start, and cleared on
     * every teardown; MQTT alone never sets it.
     */
    public static volatile boolean running;
    /**
     * Shared by all instances and closed on every teardown and after a successful MQTT save, so a
     * pairing never outlives the service run that opened it.
     */
    public static final WebSetupSession webPairing = new WebSetupSession();
    private ControlServer server;
    private WifiManager.WifiLock wifi;
    private PowerManager.WakeLock cpu;
    /**
     * Replaced as a whole by loadWebAssets, so readers on server threads see either the empty map
     * or all three files, never a partial set.
     */
    private volatile Map<String, String> webAssets = Collections.emptyMap();
    /**
     * Written only from apply, which runs on the main looper; status reads these to report the
     * last outcome.
     */
    private String lastCommand = "", lastResult = "";
    private long lastTime;
    // Incremented on every restart so work queued for an earlier server or
    // MQTT bridge can detect that it is stale.
    private volatile long generation;
    public static volatile MqttBridge mqtt;
    /**
     * Keeps the most recently closed bridge so the next bridge can be built with it as its
     * predecessor even after mqtt has been nulled.
     */
    private static volatile MqttBridge retiringMqtt;
    private final Handler main = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs() { return ControlPreferences.get(this); }
    /**
     * The service stays wanted while either the HTTP flag or the MQTT flag is set; both must be
     * off for refresh to stop it.
     */
    public static boolean active(Context context) { return ControlPreferences.get(context).getBoolean("enabled", false) || MqttPreferences.enabled(context); }
    public static void refresh(Context context) {
        if (active(context)) context.startForegroundService(new Intent(context, ControlService.class));
        else context.stopService(new Intent(context, ControlService.class));
    }
    public static ComponentName admin(Context context) { return new ComponentName(context, ScreenAdminReceiver.class); }

    /**
     * Every start command rebuilds from scratch, so calling refresh again after a settings change
     * acts as a restart.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            // Both flags are cleared before stopping, so active() turns false and a later refresh
            // or sticky restart does not bring the service back.
            prefs().edit().putBoolean("enabled", false).apply();
            MqttPreferences.get(this).edit().putBoolean("enabled", false).apply();
            stopSelf(); return START_NOT_STICKY;
        }
        if (!active(this)) { stopSelf(); return START_NOT_STICKY; }
        // Captured before stopServer nulls mqtt; if no bridge is live, the last retired one is
        // handed over instead.
        MqttBridge oldMqtt = mqtt != null ? mqtt : retiringMqtt;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Управление HTTP и MQTT", NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, ControlSettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, ControlService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_control)
                .setContentTitle("ZenvaRia: управление включено")
                .setContentText("HTTP / MQTT: команды и состояние планшета")
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "Выключить", stop).build()).build();
            // Promotion to the foreground comes before any socket or lock work, because a service
            // started with startForegroundService must call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(110, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(110, notification);
            // Clears any earlier server, bridge and locks, and bumps generation, so a repeated
            // start never leaves two servers or double-held locks.
            stopServer();
            cpu = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZenvaRia:HttpControl");
            // Reference counting is off, so the single release in stopServer frees the lock no
            // matter how many starts acquired it.
            cpu.setReferenceCounted(false); cpu.acquire();
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ZenvaRia:HttpControl");
                wifi.setReferenceCounted(false); wifi.acquire();
            }
            // HTTP failures are caught here on their own, so a bad IP or busy port stores an error
            // but still lets MQTT start below.
            if (enabled()) try {
                // A stored IP that fails the private IPv4 test, or a port outside 1024 to 65535
                // (for example 80), aborts only the HTTP part.
                if (!ControlServer.privateIpv4(allowedIp())) throw new IllegalArgumentException();
                int port = prefs().getInt("port", 8765);
                if (port < 1024 || port > 65535) throw new IllegalArgumentException();
                loadWebAssets();
                ControlPreferences.token(this);
                // Binds on all interfaces; the allowed IP is exposed to the server through
                // allowedIp.
                server = new ControlServer(InetAddress.getByName("0.0.0.0"), port, this);
                running = true; prefs().edit().remove("error").apply();
            } catch (Exception e) { prefs().edit().putString("error", "HTTP не запущен. Проверьте IP и порт; порт может быть занят.").apply(); }
            if (MqttPreferences.enabled(this)) try {
                // Read after stopServer has bumped generation, so this bridge's callbacks answer
                // "disabled" once a later restart bumps it again.
                long expected = generation;
                mqtt = new MqttBridge(MqttPreferences.config(this), new MqttBridge.Listener() {
                    @Override public String state() { return executeOnMain("status", true, expected).body; }
                    @Override public String command(String command) { return executeOnMain(command, true, expected).body; }
                }, oldMqtt);
                mqtt.start(); MqttPreferences.get(this).edit().remove("error").apply();
            } catch (Exception e) {
                MqttPreferences.get(this).edit().putString("error", "MQTT не запущен. Проверьте настройки; при ошибке хранения повторно введите пароль.").apply();
            }
            // When neither channel came up there is nothing to serve, so the service leaves the
            // foreground and stops instead of staying sticky.
            if (!running && mqtt == null) { stopServer(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
            return START_STICKY;
        } catch (Exception e) {
            // Failures outside the two inner blocks, such as notification or lock errors, store a
            // general error and undo any partial setup.
            prefs().edit().putString("error", "Не удалось запустить управление. Проверьте IP, порт и разрешения Android; порт может быть занят.").apply();
            stopServer(); stopForeground(true); stopSelf(); return START_NOT_STICKY;
        }
    }

    @Override public boolean enabled() { return prefs().getBoolean("enabled", false); }
    @Override public String allowedIp() { return prefs().getString("ip", ""); }
    @Override public String token() { return prefs().getString("key", ""); }
    @Override public WebSetupSession webSetup() { return webPairing; }
    /**
     * Returns null for any name other than the three loaded files, and for every name before HTTP
     * has started once; placeholders are substituted on each call.
     */
    @Override public String webAsset(String name) {
        String value = webAssets.get(name);
        return value == null ? null : value
            .replace("__MT_LANGUAGE__", UiLanguage.get(this))
            .replace("__MT_VERSION__", ControlPreferences.VERSION);
    }

    @Override public ControlServer.Reply webMqtt(String method, String body, String token) {
        long expected = generation;
        // The check runs on the main looper, so it sees the generation, running flag and pairing
        // state at the moment of execution, not at request time.
        FutureTask<ControlServer.Reply> task = new FutureTask<>(() -> {
            if (generation != expected || !running || !enabled()
                    || !webPairing.authorized(token)) {
                return ControlServer.Reply.error(401, "setup_closed", "Доступ закрыт. Откройте его на планшете заново.");
            }
            // Only GET reads; every other method is treated as a save with the request body.
            return "GET".equals(method) ? webMqttRead() : webMqttSave(body);
        });
        main.post(task);
        try { return task.get(2500, TimeUnit.MILLISECONDS); }
        catch (Exception e) { task.cancel(false); main.removeCallbacks(task);
            return ControlServer.Reply.error(503, "busy", "Планшет занят. Откройте настройки заново и проверьте сохранённые значения."); }
    }

    private ControlServer.Reply webMqttRead() throws Exception {
        SharedPreferences prefs = MqttPreferences.get(this);
        String current = MqttPreferences.id(this);
        // The password itself is never returned, only whether a non-empty one is stored; defaults
        // are port 8883, TLS on, and a base topic built from the client id.
        JSONObject json = new JSONObject().put("ok", true)
            .put("enabled", prefs.getBoolean("enabled", false))
            .put("host", prefs.getString("host", "")).put("port", prefs.getInt("port", 8883))
            .put("tls", prefs.getBoolean("tls", true)).put("username", prefs.getString("username", ""))
            .put("password_saved", !prefs.getString("password", "").isEmpty())
            .put("client_id", current).put("base", prefs.getString("base", "zenvaria/tablet/" + current))
            .put("subscription", prefs.getString("subscription", "")).put("commands", prefs.getBoolean("commands", true))
            .put("boot", prefs().getBoolean("boot", false)).put("connected", mqtt != null && mqtt.connected);
        return new ControlServer.Reply(200, json.toString());
    }

    private ControlServer.Reply webMqttSave(String body) {
        char[] previous = null;
        MqttConfig parsed = null;
        ControlServer.Reply reply;
        try {
            WebMqttSettings settings = new WebMqttSettings(body);
            // With "keep" the stored password is loaded as chars for building the config;
            // otherwise an empty array is passed to settings.config.
            previous = "keep".equals(settings.get("password_action"))
                ? MqttPreferences.password(this) : new char[0];
            parsed = settings.config(previous);
            SharedPreferences prefs = MqttPreferences.get(this);
            // "keep" reuses the stored, already encrypted string unchanged; any other action
            // encrypts the submitted password.
            String storedPassword = "keep".equals(settings.get("password_action"))
                ? prefs.getString("password", "") : MqttPreferences.encrypt(settings.get("password"));
            // commit rather than apply, so a failed write is detected and answered with
            // storage_error instead of a false success.
            boolean committed = prefs.edit()
                .putString("host", parsed.host).putInt("port", parsed.port)
                .putBoolean("tls", parsed.tls).putString("username", parsed.username)
                .putString("password", storedPassword).putString("client_id", parsed.clientId)
                .putString("base", parsed.base).putString("subscription", parsed.subscription)
                .putBoolean("commands", parsed.commands).putBoolean("enabled", settings.flag("enabled"))
                .remove("error").commit();
            if (!committed) throw new IllegalStateException();
            // A failed boot write is only reported as boot_saved false; the MQTT settings above
            // are already committed.
            boolean bootCommitted = prefs().edit().putBoolean("boot", settings.flag("boot")).commit();
            // Close the setup session before the service restarts.
            webPairing.close();
            // Captured so the restart runs only if no other teardown happened in the meantime;
            // otherwise the newer start already applied these settings.
            long expected = generation;
            // Both the delayed fallback and the after-reply callback call the same Runnable;
            // compareAndSet lets exactly one of them restart.
            AtomicBoolean restarted = new AtomicBoolean();
            Runnable restart = () -> {
                if (restarted.compareAndSet(false, true) && generation == expected) {
                    try {
                        // refresh either restarts the service, which rereads the new settings, or
                        // stops it when both channels are now disabled.
                        refresh(this);
                    } catch (RuntimeException refreshFailure) {
                        MqttPreferences.get(this).edit().putString(
                                "error",
                                "Настройки сохранены. Откройте приложение для перезапуска службы.").apply();
                    }
                }
            };
            // Ten-second fallback in case the reply completion callback never runs, for example if
            // the client disconnects.
            main.postDelayed(restart, 10000);
            reply = new ControlServer.Reply(200,
                "{\"ok\":true,\"saved\":true,\"boot_saved\":" + bootCommitted + ",\"restarting\":true}",
                "application/json",
                // Restart right away once the reply is done instead of waiting
                // for the delayed fallback; the restart runs at most once.
                () -> main.post(() -> {
                    main.removeCallbacks(restart);
                    restart.run();
                }));
        } catch (IllegalArgumentException invalid) {
            try {
                reply = new ControlServer.Reply(400, new JSONObject().put("ok", false)
                    .put("error", "invalid_settings").put("message", invalid.getMessage()).toString());
            } catch (Exception json) {
                reply = ControlServer.Reply.error(400, "invalid_settings", "Проверьте настройки MQTT.");
            }
        } catch (Exception storage) {
            reply = ControlServer.Reply.error(503, "storage_error",
                "Не удалось сохранить настройки. Введите пароль заново или выберите его удаление и проверьте сохранённые значения на планшете.");
        } finally {
            // Runs on every path, so the plaintext password arrays are zeroed whether the save
            // succeeded, was invalid or failed.
            if (previous != null) Arrays.fill(previous, '\0');
            if (parsed != null) Arrays.fill(parsed.password, '\0');
        }
        return reply;
    }

    /**
     * Any missing or oversized file throws into the HTTP start catch, so the server is not started
     * with an incomplete page.
     */
    private void loadWebAssets() throws Exception {
        Map<String, String> assets = new HashMap<>();
        for (String name : new String[]{"index.html", "setup.css", "setup.js"}) {
            try (InputStream in = getAssets().open("web-setup/" + name);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    // The cap is checked after each write: a 70,000-byte file passes 16 reads at
                    // 65,536 bytes and fails on the 17th at 69,632.
                    if (out.size() > 65536) throw new IllegalStateException("Setup asset too large");
                }
                assets.put(name, new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        webAssets = Collections.unmodifiableMap(assets);
    }
    /**
     * Generation is read at call time, so an HTTP command is rejected only if a restart happens
     * between posting and running.
     */
    @Override public ControlServer.Reply execute(String action) { return executeOnMain(action, false, generation); }
    /**
     * MQTT callers need only the MQTT flag; HTTP callers need the HTTP flag and a running server.
     * Both give up after 2.5 seconds and remove the queued task.
     */
    private ControlServer.Reply executeOnMain(String action, boolean mqttEntry, long expected) {
        FutureTask<ControlServer.Reply> task = new FutureTask<>(() ->
            generation != expected || !(mqttEntry ? MqttPreferences.enabled(this) : enabled() && running)
                ? ControlServer.Reply.error(503, "disabled", "Управление перезапущено или выключено.")
                : apply(action));
        main.post(task);
        try {
            return task.get(2500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            task.cancel(false); main.removeCallbacks(task);
            return ControlServer.Reply.error(503, "busy", "Приложение занято. Проверьте состояние перед повтором.");
        }
    }

    /**
     * Runs on the main looper. "status" skips all checks, "screen_off" needs device admin, and
     * every other action first needs the overlay permission unless the main activity is visible on
     * API 29 and up.
     */
    private ControlServer.Reply apply(String action) {
        try {
            if ("status".equals(action)) return status();
            PowerManager power = getSystemService(PowerManager.class);
            KeyguardManager keys = getSystemService(KeyguardManager.class);
            DevicePolicyManager policy = getSystemService(DevicePolicyManager.class);
            if ("screen_off".equals(action)) {
                if (policy == null || !policy.isAdminActive(admin(this))) {
                    return failure(action, 409, "admin_required", "Разрешите ZenvaRia блокировать экран в настройках управления.");
                }
                WakeActivity.cancel();
                policy.lockNow();
            } else {
                // This check comes before the action name is matched, so an unknown action without
                // the overlay permission gets overlay_required rather than not_found.
                if (!MainActivity.visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
                    return failure(action, 409, "overlay_required", "Разрешите показ поверх других приложений в настройках управления.");
                }
                // screen_on starts the wake activity only when the screen is off; on an already
                // interactive screen it is still recorded as accepted.
                if ("screen_on".equals(action)) {
                    if (!power.isInteractive()) startActivity(new Intent(this, WakeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                } else if (!power.isInteractive()) {
                    return failure(action, 409, "screen_off", "Сначала отправьте команду включения экрана.");
                } else if (keys.isKeyguardLocked()) {
                    return failure(action, 409, "unlock_required", "Разблокируйте планшет. Команда не обходит PIN-код или пароль.");
                } else if ("zenvaria".equals(action)) {
                    startActivity(new Intent(this, MainActivity.class).setAction(MainActivity.SHOW_WEATHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else if ("loxone".equals(action)) {
                    Intent loxone = getPackageManager().getLaunchIntentForPackage(ControlPreferences.LOXONE);
                    if (loxone == null) return failure(action, 409, "loxone_missing", "Установите и настройте приложение Loxone на планшете.");
                    startActivity(loxone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                } else return failure(action, 404, "not_found", "Неизвестная команда.");
            }
            // Reported as 202 because Android carries out the launch or lock after this returns;
            // the result is not confirmed.
            record(action, "accepted");
            return new ControlServer.Reply(202, new JSONObject().put("ok", true)
                .put("status", "accepted").put("command", action)
                .put("message", "Команда передана Android. Проверьте состояние экрана; запуск Loxone подтвердите на планшете.")
                .toString());
        } catch (SecurityException e) {
            return failure(action, 409, "permission_denied", "Android запретил действие. Проверьте разрешения управления.");
        } catch (Exception e) {
            return failure(action, 503, "command_failed", "Не удалось выполнить команду.");
        }
    }
    private void record(String command, String result) { lastCommand = command; lastResult = result; lastTime = System.currentTimeMillis(); }
    /**
     * Every refusal is recorded too, so status shows the error code as last_result.
     */
    private ControlServer.Reply failure(String command, int http, String code, String message) {
        record(command, code); return ControlServer.Reply.error(http, code, message);
    }
    /**
     * Builds a live snapshot on each call; mqtt_connected is false while no bridge exists, for
     * example between teardown and restart.
     */
    private ControlServer.Reply status() throws Exception {
        DevicePolicyManager policy = getSystemService(DevicePolicyManager.class);
        JSONObject json = new JSONObject().put("ok", true).put("version", ControlPreferences.VERSION)
            .put("screen_on", getSystemService(PowerManager.class).isInteractive())
            .put("keyguard_locked", getSystemService(KeyguardManager.class).isKeyguardLocked())
            .put("zenvaria_visible", MainActivity.visible)
            .put("overlay_allowed", Settings.canDrawOverlays(this))
            .put("screen_off_allowed", policy != null && policy.isAdminActive(admin(this)))
            .put("loxone_installed", getPackageManager().getLaunchIntentForPackage(ControlPreferences.LOXONE) != null)
            .put("battery_optimization_exempt", getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()))
            .put("http_enabled", enabled()).put("mqtt_connected", mqtt != null && mqtt.connected)
            .put("updated_at", System.currentTimeMillis())
            .put("last_command", lastCommand).put("last_result", lastResult).put("last_command_at", lastTime);
        return new ControlServer.Reply(200, json.toString());
    }

    /**
     * Generation is bumped first, so tasks already queued for the old server or bridge reject
     * themselves before they touch anything.
     */
    private void stopServer() {
        generation++;
        running = false;
        webPairing.close();
        if (server != null) { server.close(); server = null; }
        MqttBridge old = mqtt;
        mqtt = null;
        if (old != null) {
            // The closed bridge is kept in retiringMqtt so the next start can pass it to its
            // replacement.
            retiringMqtt = old;
            old.close();
        }
        if (wifi != null && wifi.isHeld()) wifi.release(); wifi = null;
        if (cpu != null && cpu.isHeld()) cpu.release(); cpu = null;
    }
    /**
     * Removing all main-looper callbacks also drops a pending delayed restart from an MQTT save,
     * so it cannot fire after destruction.
     */
    @Override public void onDestroy() { stopServer(); main.removeCallbacksAndMessages(null); stopForeground(true); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
