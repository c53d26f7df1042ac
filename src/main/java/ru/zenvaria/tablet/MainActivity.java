/*
 * Hosts a full-screen web display in a WebView and wraps it with native loading, error, retry,
 * back-button and settings hand-off behaviour. Every navigation passes through NavigationPolicy:
 * internal pages load in place, external web links need confirmation to open in a browser, and
 * settings links open SettingsActivity. A shared generation counter, bumped on each page start,
 * render crash and data clear, lets delayed timeouts and async JavaScript results detect that they
 * belong to an old page and drop themselves. A one-second tick, alive only while resumed, drives
 * automatic retries after errors and mirrors the page's keep-awake checkbox onto the window flag.
 */
package ru.zenvaria.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Intent action handled in onNewIntent, where it sends the WebView back to the default weather
     * address.
     */
    public static final String SHOW_WEATHER = "ru.zenvaria.tablet.SHOW_WEATHER";
    /**
     * Set true in onResume and false in onPause; volatile so a read from another thread sees the
     * latest write.
     */
    public static volatile boolean visible;
    private WebView web;
    private String adapter;
    private FrameLayout root;
    private ProgressBar progress;
    private LinearLayout errorPanel;
    private TextView errorText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    /**
     * Incremented on every page start, renderer crash and data clear; callbacks capture it and do
     * nothing if it has changed since.
     */
    private long navigationGeneration;
    /**
     * True while recovering from a renderer crash; it is cleared on the next finished internal
     * page, so a second crash before then shows an error instead of looping.
     */
    private boolean restoring;
    /**
     * True while the external-link dialog is showing; it blocks back handling, the menu, settings
     * links and further external links.
     */
    private boolean dialogOpen;
    private boolean pageReady;
    /**
     * failed marks an error panel on screen; retryable says whether the tick and network callback
     * may reload automatically.
     */
    private boolean failed;
    private boolean retryable;
    private boolean resumed;
    /**
     * Last internal address loaded or reached, reused by Retry, the reconnection callback, the
     * tick and the reload menu action.
     */
    private String requestedUrl = "https://weather-tablet.example/tablet-weather.html";
    /**
     * Elapsed-realtime instant after which the tick retries a retryable failure.
     */
    private long retryAt;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Preference keys used here: weatherUrl, introSeen, openWeatherSettings and menuAction.
        prefs = getSharedPreferences("tablet", MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 24, 32));
        setContentView(root);
        // From API 30 the window draws edge to edge, and root is padded by bar, cutout and
        // keyboard insets so the page stays clear of them; older versions let the framework fit
        // the window instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }
        // Builds one script from three assets plus a snippet that adds the CSS asset as a style
        // element. JSONObject.quote turns the CSS into an escaped JavaScript string literal, and
        // the id check stops a second style element when the script runs again on a later page.
        adapter = readAsset("android-adapter.js") + "\n" + readAsset("tablet-settings.js") + "\n" + readAsset("android-settings.js")
            + "\n(function(){if(document.getElementById('mt-settings-style'))return;var s=document.createElement('style');s.id='mt-settings-style';s.textContent="
            + JSONObject.quote(readAsset("tablet-settings.css")) + ";document.head.appendChild(s);})();";
        // The WebView is created before the progress bar and error panel and inserted at index 0,
        // so both overlays sit above it.
        createWebView();
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));
        createErrorPanel();
        // API 33 and later deliver back through the dispatcher; onBackPressed covers older
        // versions, and both end in handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // onAvailable runs off the main thread, so the reload is posted to the main handler; it
        // retries at once only while resumed and showing a retryable error, without waiting for
        // retryAt.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                handler.post(() -> {
                    if (resumed && failed && retryable) load(requestedUrl);
                });
            }
        };
        // Unregistered in onDestroy.
        connectivity.registerDefaultNetworkCallback(networkCallback);
        // A saved address is reused only if NavigationPolicy.isWeather accepts it; anything else
        // falls back to the default weather address.
        String saved = prefs.getString("weatherUrl", "https://weather-tablet.example/tablet-weather.html");
        load(NavigationPolicy.isWeather(saved) ? saved : "https://weather-tablet.example/tablet-weather.html");
        // introSeen is written only from the positive button, so dismissing the dialog any other
        // way shows it again on the next onCreate.
        if (!prefs.getBoolean("introSeen", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(UiLanguage.text(this, "ZenvaRia на планшете", "ZenvaRia on your tablet"))
                    .setMessage(UiLanguage.text(this,
                    "Войдите по QR-коду: отсканируйте его телефоном и подтвердите подключение. Вход по почте и паролю также доступен. Для погоды нужен действующий доступ к экрану и интернет.\n\n"
                            + "В настройках погодного экрана доступны вкладки Loxone, MQTT, «Доступ с ПК» и «Разрешения». Кнопка «Назад» также открывает меню приложения. Системные кнопки можно показать свайпом от края.",
                    "Scan the QR code with your phone and confirm sign-in, or use email and password. Weather requires display access and an internet connection.\n\n"
                            + "Open display settings for Loxone, MQTT, PC access and permissions. The Back button opens the app menu. Swipe from an edge to show system buttons."))
                    .setPositiveButton(UiLanguage.text(this, "Открыть экран", "Open display"),
                            (dialog, which) -> prefs.edit().putBoolean("introSeen", true).apply()).show();
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, dp(3) gives 3 × 2 + 0.5 = 6.5, truncated to 6;
     * at density 1.5, dp(3) gives 5.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8; any exception yields an empty
     * string, so a failed asset drops that section from the injected script.
     */
    private String readAsset(String name) {
        try (InputStream input = getAssets().open(name); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) > 0; ) buffer.write(chunk, 0, read);
            return buffer.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) { return ""; }
    }

    /**
     * Called at start, after a renderer crash and after a data clear; each call builds a fresh
     * WebView with its own clients and attaches it beneath the overlays.
     */
    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(8, 24, 32));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are off, HTTP subresources are refused on HTTPS pages, and pages
        // cannot open windows or start media without a gesture.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUserAgentString(settings.getUserAgentString() + " ZenvaRiaAndroid/" + ControlPreferences.VERSION);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted, but third-party cookies are turned off for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebChromeClient(new WebChromeClient() {
            // The bar shows while progress is below 100 and hides at 100.
            @Override public void onProgressChanged(WebView view, int value) {
                if (progress != null) {
                    progress.setProgress(value);
                    progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // A non-null settingsTarget means the link names a settings tab: it is always kept
            // from the WebView and opens settings only when the page is ready, no error or dialog
            // is showing and the activity is resumed. Subframe navigations load freely; main-frame
            // ones go through route.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = NavigationPolicy.settingsTarget(request.getUrl().toString(), view.getUrl(), request.isForMainFrame(), request.hasGesture());
                if (target != null) {
                    if (resumed && pageReady && !failed && !dialogOpen) openSettings(target);
                    return true;
                }
                if (!request.isForMainFrame()) return false;
                return route(request.getUrl().toString());
            }
            // This string overload sends every address straight to route, without the settings-tab
            // or subframe checks.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return route(url); }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Bumping the generation first cancels any pending timeout or JavaScript callback
                // from the previous page.
                navigationGeneration++;
                pageReady = false;
                clearWake();
                // Recording internal addresses here, including redirects, makes Retry reload the
                // page actually reached.
                if (NavigationPolicy.isInternal(url)) requestedUrl = url;
                if (errorPanel != null) errorPanel.setVisibility(View.GONE);
                failed = false;
                final long loadGeneration = navigationGeneration;
                // Gives up on a navigation that has not finished within 45 seconds.
                handler.postDelayed(() -> {
                    // The timeout acts only if this navigation is still current, has neither
                    // finished nor failed, and the activity is resumed; a paused activity leaves
                    // the load alone.
                    if (resumed && loadGeneration == navigationGeneration && !pageReady && !failed) {
                        web.stopLoading();
                        showError(UiLanguage.text(MainActivity.this,
                                "Сервер отвечает слишком долго. Проверьте интернет или повторите попытку.",
                                "The server is taking too long. Check your internet connection or retry."), true);
                    }
                }, 45000);
            }
            // Runs only for internal pages that did not fail: it marks the page ready, persists
            // cookies, injects the adapter script, syncs appearance, opens a pending settings
            // panel, remembers weather addresses and ends any crash restore.
            @Override public void onPageFinished(WebView view, String url) {
                if (failed || !NavigationPolicy.isInternal(url)) return;
                pageReady = true;
                CookieManager.getInstance().flush();
                view.evaluateJavascript(adapter, null);
                syncAppearance(null);
                openWeatherSettings();
                if (NavigationPolicy.isWeather(url)) prefs.edit().putString("weatherUrl", url).apply();
                restoring = false;
            }
            // Only main-frame failures show the panel; they are marked for automatic retry.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showError(UiLanguage.text(MainActivity.this,
                        "Не удалось загрузить экран. Проверьте подключение к интернету. Приложение повторит попытку автоматически.",
                        "Could not load the display. Check your internet connection. The app will retry automatically."), true);
            }
            // Any main-frame status of 400 or more shows the code, but only 5xx retries
            // automatically: a 503 is reloaded after 30 seconds, while a 404 waits for the user.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 400)
                    showError(UiLanguage.text(MainActivity.this,
                            "Сервис временно недоступен. Код ответа: ",
                            "Service temporarily unavailable. Response code: ") + response.getStatusCode()
                            + UiLanguage.text(MainActivity.this, ". Попробуйте ещё раз.", ". Please try again."),
                            response.getStatusCode() >= 500);
            }
            // The certificate error is always rejected, and the panel is not auto-retried.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                showError(UiLanguage.text(MainActivity.this,
                        "Не удалось проверить защищённое соединение. Проверьте дату и время планшета и обновите Android System WebView.",
                        "Could not verify the secure connection. Check the tablet date and time and update Android System WebView."), false);
            }
            // Replaces the dead WebView with a fresh one; returning true tells the system the
            // crash was handled, so the app process is not killed.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                clearWake();
                navigationGeneration++;
                pageReady = false;
                root.removeView(view);
                view.destroy();
                createWebView();
                // Restore once automatically; a second crash during restore shows an error instead.
                if (!restoring) {
                    restoring = true;
                    // The restore loads the default weather address rather than requestedUrl.
                    load("https://weather-tablet.example/tablet-weather.html");
                } else {
                    showError(UiLanguage.text(MainActivity.this,
                            "Погодный экран был остановлен Android. Обновите Android System WebView и повторите попытку.",
                            "Android stopped the weather display. Update Android System WebView and retry."), false);
                }
                return true;
            }
        });
        // Nothing is downloaded inside the app; any download offers to open the default site in an
        // external browser instead.
        web.setDownloadListener((url, agent, disposition, mime, length) -> new AlertDialog.Builder(this)
                .setTitle(UiLanguage.text(this, "Загрузка файлов", "File downloads"))
                .setMessage(UiLanguage.text(this,
                "Файлы интеграций скачиваются через браузер. Откройте сайт и при необходимости войдите в аккаунт.",
                "Download integration files through your browser. Open the website and sign in if needed."))
                .setPositiveButton(UiLanguage.text(this, "Открыть сайт", "Open website"),
                        (dialog, value) -> openBrowser("https://weather-tablet.example/tablet-weather.html"))
                .setNegativeButton(UiLanguage.text(this, "Отмена", "Cancel"), null).show());
        root.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns true to stop the WebView. Internal addresses return false and load in place;
     * external web addresses get one confirmation dialog at a time; any other scheme gets a toast.
     * While a dialog is open, further links are dropped silently.
     */
    private boolean route(String url) {
        if (NavigationPolicy.isInternal(url)) return false;
        if (NavigationPolicy.isExternalWeb(url) && !dialogOpen) {
            dialogOpen = true;
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(UiLanguage.text(this, "Открыть в браузере?", "Open in browser?"))
                .setMessage(UiLanguage.text(this, "Внешняя страница: ", "External page: ") + Uri.parse(url).getHost()
                     + UiLanguage.text(this, "\nПосле просмотра вернитесь в ZenvaRia.",
                             "\nReturn to ZenvaRia when finished."))
                .setPositiveButton(UiLanguage.text(this, "Открыть", "Open"), (d, which) -> openBrowser(url))
                .setNegativeButton(UiLanguage.text(this, "Отмена", "Cancel"), null).create();
            // Dismissal covers both buttons and back-cancel, so dialogOpen is always reset once
            // the dialog goes away.
            dialog.setOnDismissListener(d -> dialogOpen = false);
            dialog.show();
        } else if (!dialogOpen) {
            Toast.makeText(this, UiLanguage.text(this, "Эта ссылка недоступна в приложении.",
                    "This link is unavailable in the app."), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Reads the page's language and theme, where the theme falls back to the screenTheme value and
     * then "dark", and stores them with UiLanguage.save. If the page is not ready or not internal,
     * afterSync runs at once; otherwise it runs only if the page is unchanged, the activity is not
     * finishing and it is resumed, so navigating away drops it.
     */
    private void syncAppearance(Runnable afterSync) {
        if (web == null || !pageReady || !NavigationPolicy.isInternal(web.getUrl())) {
            if (afterSync != null) afterSync.run();
            return;
        }
        final long generation = navigationGeneration;
        web.evaluateJavascript("(function(){var s=document.getElementById('screenTheme');return {language:document.documentElement.lang,theme:document.documentElement.dataset.theme||(s?s.value:\"dark\")};})()", value -> {
            if (generation == navigationGeneration && !isFinishing()) {
                try {
                    // evaluateJavascript returns the object as JSON text; a parse failure skips
                    // saving but still lets afterSync run.
                    JSONObject state = new JSONObject(value);
                    UiLanguage.save(this, state.optString("language"), state.optString("theme"));
                } catch (Exception ignored) { }
                if (afterSync != null && resumed) afterSync.run();
            }
        });
    }

    /**
     * Appearance is synced first so the settings screen is launched only after the page's language
     * and theme are stored.
     */
    private void openSettings(String tab) {
        syncAppearance(() -> startActivity(new Intent(this, SettingsActivity.class).putExtra("tab", tab)));
    }

    /**
     * A one-shot request from preferences, checked both when a weather page finishes and on
     * resume; the key is removed before the click so it fires once.
     */
    private void openWeatherSettings() {
        if (web == null || !pageReady || !NavigationPolicy.isWeather(web.getUrl())) return;
        if (!prefs.getBoolean("openWeatherSettings", false)) return;
        prefs.edit().remove("openWeatherSettings").apply();
        // The toggle is clicked only when the panel is hidden, so an open panel is never closed,
        // then it is scrolled into view.
        web.evaluateJavascript("(function(){var s=document.getElementById('settings'),b=document.getElementById('settingsToggle');if(s&&b&&s.hidden)b.click();if(s)s.scrollIntoView({block:'start'});})()", null);
    }

    /**
     * Refuses anything NavigationPolicy.isExternalWeb rejects and shows a toast when no activity
     * can handle the intent.
     */
    private void openBrowser(String url) {
        if (!NavigationPolicy.isExternalWeb(url)) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, UiLanguage.text(this, "Установите браузер для открытия ссылки.", "Install a browser to open this link."), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Full-screen overlay above the WebView, hidden until showError; Retry reloads requestedUrl
     * and the second button loads the default weather address.
     */
    private void createErrorPanel() {
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(32), dp(24), dp(32), dp(24));
        errorPanel.setBackgroundColor(Color.rgb(8, 24, 32));
        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(20);
        errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText(UiLanguage.text(this, "Повторить", "Retry"));
        retry.setOnClickListener(view -> load(requestedUrl));
        errorPanel.addView(retry);
        Button weather = new Button(this);
        weather.setText(UiLanguage.text(this, "Погодный экран", "Weather display"));
        weather.setOnClickListener(view -> load("https://weather-tablet.example/tablet-weather.html"));
        errorPanel.addView(weather);
        errorPanel.setVisibility(View.GONE);
        root.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void load(String url) {
        // Non-internal addresses are replaced with the default, so this method never loads an
        // outside page.
        if (!NavigationPolicy.isInternal(url)) url = "https://weather-tablet.example/tablet-weather.html";
        // web is null between destroying the old view and recreating it during a data clear, so
        // loads in that window are ignored.
        if (web == null || isDestroyed() || isFinishing()) return;
        failed = false;
        pageReady = false;
        requestedUrl = url;
        if (errorPanel != null) errorPanel.setVisibility(View.GONE);
        web.loadUrl(url);
    }

    /**
     * Schedules the retry 30 seconds out: an error at elapsed time 100 000 ms sets retryAt to 130
     * 000, and the first tick at or after that reloads if retryable.
     */
    private void showError(String message, boolean autoRetry) {
        failed = true;
        pageReady = false;
        retryable = autoRetry;
        retryAt = SystemClock.elapsedRealtime() + 30_000;
        clearWake();
        if (errorText != null) {
            errorText.setText(message);
            errorPanel.setVisibility(View.VISIBLE);
        }
        if (progress != null) progress.setVisibility(View.GONE);
    }

    private void clearWake() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    /**
     * Sticky immersive mode hides the bars until an edge swipe; it is reapplied on resume and
     * whenever focus returns.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
           View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // Runs every second while resumed: retries failed loads and mirrors the page's keep-awake toggle.
    private final Runnable tick = new Runnable() {
        // The tick reschedules itself only after passing the resumed check, so pausing ends the
        // chain; onResume removes any queued tick before posting to avoid two chains.
        @Override public void run() {
            if (!resumed) return;
            if (failed && retryable && SystemClock.elapsedRealtime() >= retryAt) load(requestedUrl);
            if (web != null && pageReady && !failed && NavigationPolicy.isWeather(web.getUrl())) {
                final long generation = navigationGeneration;
                // The screen counts as on only if the keepAwake box is checked and screenShell is
                // visible; the script also updates the status text and returns the boolean, which
                // arrives as "true" or "false".
                String keepScript = "(function(){var c=document.getElementById('keepAwake'),s=document.getElementById('screenShell'),w=document.getElementById('wakeStatus'),en=document.documentElement.lang==='en';var on=!!(c&&c.checked&&s&&!s.hidden);if(w)w.textContent=on?(en?'The app keeps the screen on.':'Приложение удерживает экран включённым.'):(en?'Screen timeout follows Android settings.':'Экран выключается по настройкам Android.');return on;})()";
                web.evaluateJavascript(keepScript, value -> {
                    // Conditions are rechecked because the result arrives later; any mismatch
                    // clears the flag rather than keeping the screen on.
                    if (resumed && web != null && generation == navigationGeneration && !failed && NavigationPolicy.isWeather(web.getUrl())) {
                        if ("true".equals(value)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else clearWake();
                    } else clearWake();
                });
            } else clearWake();
            handler.postDelayed(this, 1_000);
        }
    };

    /**
     * Runs a pending menu action and any pending weather-settings request before restarting the
     * tick.
     */
    @Override protected void onResume() {
        super.onResume(); visible = true; resumed = true;
        if (web != null) web.onResume();
        immersive();
        runMenuAction();
        openWeatherSettings();
        handler.removeCallbacks(tick); handler.post(tick);
    }

    @Override protected void onPause() {
        // The tick stops and the keep-awake flag is cleared before the WebView pauses; cookies are
        // flushed so a session survives the process being killed.
        visible = false; resumed = false; handler.removeCallbacks(tick); clearWake(); CookieManager.getInstance().flush();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current for later calls.
        setIntent(intent);
        if (SHOW_WEATHER.equals(intent.getAction())) load("https://weather-tablet.example/tablet-weather.html");
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) immersive(); }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * On a weather page, a script first closes an open place dialog or settings panel, and the
     * menu opens only if neither was open. Other pages go back in history when possible, else open
     * the menu. Nothing happens while a dialog is open or the WebView is absent.
     */
    private void handleBack() {
        if (dialogOpen) return;
        if (web != null) {
            if (!failed && NavigationPolicy.isWeather(web.getUrl())) {
                web.evaluateJavascript("(function(){var d=document.getElementById('placeDialog');if(d&&d.open){document.getElementById('placeClose').click();return true;}var s=document.getElementById('settings');if(s&&!s.hidden){document.getElementById('settingsToggle').click();return true;}return false;})()", value -> {
                    if (!"true".equals(value)) showMenu();
                });
                return;
            }
            if (!failed && web.canGoBack()) web.goBack();
            else showMenu();
        }
    }

    private void showMenu() {
        if (isFinishing() || dialogOpen) return;
        openSettings("menu");
    }

    /**
     * A one-shot action read from preferences and removed before running so it does not repeat;
     * unknown values do nothing.
     */
    private void runMenuAction() {
        String action = prefs.getString("menuAction", "");
        if (action.isEmpty()) return;
        prefs.edit().remove("menuAction").apply();
        switch (action) {
            case "weather" -> load("https://weather-tablet.example/tablet-weather.html");
            case "reload" -> load(requestedUrl);
            case "browser" -> openBrowser("https://weather-tablet.example/tablet-weather.html");
            case "account" -> load("https://weather-tablet.example/account.html?mode=login&next=%2Ftablet-weather.html");
            case "clear" -> confirmClear();
            case "about" -> new AlertDialog.Builder(this).setTitle("ZenvaRia · ver. " + ControlPreferences.VERSION)
                .setMessage(UiLanguage.text(this,
                        "Погодный экран для Android 8.0 и новее.\nПоддержка: support@weather-tablet.example\nПогодный интерфейс обновляется с сайта; подключения и разрешения хранятся на планшете.",
                        "Weather display for Android 8.0 and later.\nSupport: support@weather-tablet.example\nThe weather UI updates from the website; connection settings and permissions are stored on the tablet."))
                .setPositiveButton(UiLanguage.text(this, "Закрыть", "Close"), null).show();
            case "exit" -> finish();
        }
    }

    /**
     * On confirmation the WebView is destroyed and set to null, web storage and the saved weather
     * address are erased, and cookies are removed asynchronously. Only in the removal callback, if
     * the activity is still alive, is a new WebView created, its cache cleared and the default
     * page loaded.
     */
    private void confirmClear() {
        new AlertDialog.Builder(this)
            .setTitle(UiLanguage.text(this, "Очистить данные на планшете?", "Clear tablet data?"))
            .setMessage(UiLanguage.text(this,
                "Вход, выбранное место и оформление будут удалены из приложения. Аккаунт на сайте останется. Для отзыва текущей серверной сессии сначала выйдите в личном кабинете.",
                "Sign-in, selected place and appearance will be removed from this app. Your website account remains. To revoke the current server session, sign out in your account first."))
            .setPositiveButton(UiLanguage.text(this, "Очистить", "Clear"), (dialog, which) -> {
                // The generation bump voids pending timeouts and script callbacks aimed at the
                // WebView being destroyed.
                navigationGeneration++;
                pageReady = false;
                clearWake();
                web.stopLoading();
                root.removeView(web); web.destroy(); web = null;
                WebStorage.getInstance().deleteAllData();
                prefs.edit().remove("weatherUrl").apply();
                CookieManager.getInstance().removeAllCookies(valid -> { CookieManager.getInstance().flush(); if (isDestroyed() || isFinishing()) return; createWebView(); web.clearCache(true); load("https://weather-tablet.example/tablet-weather.html"); });
            }).setNegativeButton(UiLanguage.text(this, "Отмена", "Cancel"), null).show();
    }

    /**
     * Removing every handler message stops the tick and any pending timeout before the WebView is
     * destroyed.
     */
    @Override protected void onDestroy() {
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        clearWake();
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        if (web != null) { root.removeView(web); web.destroy(); }
        super.onDestroy();
    }
}
