/*
 * Exercises MainActivity, the weather display, with the WebView's side played by hand. reach fires
 * the client callbacks a real load would, pageAnswers feeds a value to the last evaluated script's
 * callback, and idle moves the main looper's clock to trigger timed retries and checks. The view
 * tree is read by position: the WebView is the first child of the content root and the error panel
 * the third. The static helpers and WEATHER are shared with SettingsActivityTest and TabletStart.
 */
package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaria.tablet.Harness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The weather display, MainActivity (jobs A1 to A4 and A7), with the page's part played by the test. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDisplayTest {
  /**
   * Default weather page and account page on the same site.
   */
  static final String WEATHER="https://weather-tablet.example/tablet-weather.html",ACCOUNT="https://weather-tablet.example/account.html";
  private ActivityController<MainActivity> main;
  /**
   * MainActivity.visible is static, so it is reset here to keep one test's value from reaching the
   * next.
   */
  @After public void close(){if(main!=null)main.pause().stop().destroy();MainActivity.visible=false;}

  static ViewGroup root(Activity a){return (ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);}
  static WebView web(Activity a){return (WebView)root(a).getChildAt(0);}
  private View errorPanel(){return root(main.get()).getChildAt(2);}
  private SharedPreferences prefs(){return app().getSharedPreferences("tablet",0);}
  /**
   * Launched with the package's launcher intent, as the home screen starts it.
   */
  private MainActivity launch(){main=Robolectric.buildActivity(MainActivity.class,app().getPackageManager().getLaunchIntentForPackage("ru.zenvaria.tablet")).setup();return main.get();}
  private WebView web(){return web(main.get());}
  private WebViewClient client(){return shadowOf(web()).getWebViewClient();}
  /** The WebView reached the address and finished it. */
  private void reach(String url){web().loadUrl(url);client().onPageStarted(web(),url,null);client().onPageFinished(web(),url);}
  /** The page answers the script that the app evaluated last. */
  private void pageAnswers(String value){shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);shadowOf(Looper.getMainLooper()).idle();}
  private static void idle(long seconds){shadowOf(Looper.getMainLooper()).idleFor(seconds,TimeUnit.SECONDS);}
  /**
   * Builds a request with the given address, frame and gesture flags, always a GET with no headers
   * and no redirect, for shouldOverrideUrlLoading and the error callbacks.
   */
  static WebResourceRequest request(String url,boolean mainFrame,boolean gesture){
    return new WebResourceRequest(){
      @Override public Uri getUrl(){return Uri.parse(url);}
      @Override public boolean isForMainFrame(){return mainFrame;}
      @Override public boolean isRedirect(){return false;}
      @Override public boolean hasGesture(){return gesture;}
      @Override public String getMethod(){return "GET";}
      @Override public Map<String,String> getRequestHeaders(){return Map.of();}
    };
  }

  @Test public void launchLoadsTheSavedWeatherAddressAndShowsTheIntroUntilConfirmed(){
    // A saved address with a query is loaded unchanged.
    prefs().edit().putString("weatherUrl",WEATHER+"?place=riga").commit();
    launch();
    assertEquals(WEATHER+"?place=riga",shadowOf(web()).getLastLoadedUrl());
    AlertDialog intro=ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(intro.isShowing());
    // Confirming the intro stores introSeen.
    intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs().getBoolean("introSeen",false));
    main.pause().stop().destroy();
    // An address on another host is not loaded; the default page is, and since introSeen is set no
    // new dialog appears, so the latest is still the first.
    prefs().edit().putString("weatherUrl","https://weather-tablet.example.evil/tablet-weather.html").commit();
    launch();
    assertEquals(WEATHER,shadowOf(web()).getLastLoadedUrl());
    assertSame(intro,ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void linksLoadInPlaceAskBeforeABrowserAreRefusedOrOpenTheirSettingsTab(){
    launch(); reach(WEATHER);
    // A settings link tapped by the user is handled by the app, which asks the page for its
    // language and theme before opening the tab.
    assertTrue(client().shouldOverrideUrlLoading(web(),request("zenvaria-settings:mqtt",true,true)));
    // The page's language and theme are stored before the settings screen opens.
    pageAnswers("{\"language\":\"en\",\"theme\":\"light\"}");
    Intent settings=nextActivity();
    assertEquals(SettingsActivity.class.getName(),settings.getComponent().getClassName());
    assertEquals("mqtt",settings.getStringExtra("tab"));
    assertEquals("en",UiLanguage.get(app())); assertEquals("light",UiLanguage.theme(app()));
    // The same link without a gesture is still kept from loading but only shows a toast.
    assertTrue(client().shouldOverrideUrlLoading(web(),request("zenvaria-settings:mqtt",true,false)));
    assertEquals("This link is unavailable in the app.",ShadowToast.getTextOfLatestToast());
    // The account page on the same site loads in the WebView (false).
    assertFalse(client().shouldOverrideUrlLoading(web(),request(ACCOUNT,true,true)));
    // mailto links are swallowed without starting any activity.
    assertTrue(client().shouldOverrideUrlLoading(web(),request("mailto:support@weather-tablet.example",true,true)));
    assertNull(nextActivity());
    // Another site asks first; the positive button then sends it to a browser with ACTION_VIEW.
    assertTrue(client().shouldOverrideUrlLoading(web(),request("https://maps.example.org/place",true,true)));
    AlertDialog ask=ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Open in browser?",shadowOf(ask).getTitle().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
    Intent browser=nextActivity();
    assertEquals(Intent.ACTION_VIEW,browser.getAction());
    assertEquals("https://maps.example.org/place",browser.getDataString());
  }

  @Test public void errorsShowThePanelAndRetryOnlyWhereTheyMay(){
    launch(); reach(WEATHER);
    client().onPageStarted(web(),ACCOUNT,null);
    // A main-frame network error on the account page shows the panel with Retry and a way back to
    // the weather display.
    client().onReceivedError(web(),request(ACCOUNT,true,false),null);
    assertEquals(View.VISIBLE,errorPanel().getVisibility());
    assertNotNull(find(errorPanel(),"Retry")); assertNotNull(find(errorPanel(),"Weather display"));
    // No reload after 29 seconds, one after 31, which also hides the panel, so the automatic retry
    // falls between 29 and 31 seconds.
    idle(29);
    assertNotEquals(ACCOUNT,shadowOf(web()).getLastLoadedUrl());
    idle(2);
    assertEquals(ACCOUNT,shadowOf(web()).getLastLoadedUrl());
    assertEquals(View.GONE,errorPanel().getVisibility());
    // A 404 shows its code and is not retried: the panel is still up 31 seconds later.
    client().onReceivedHttpError(web(),request(ACCOUNT,true,false),new WebResourceResponse("text/html","utf-8",404,"Not Found",null,null));
    assertTrue(texts(errorPanel()).contains("404"));
    idle(31);
    assertEquals(View.VISIBLE,errorPanel().getVisibility());
    // A 503, by contrast, is retried after the same wait.
    client().onReceivedHttpError(web(),request(ACCOUNT,true,false),new WebResourceResponse("text/html","utf-8",503,"Unavailable",null,null));
    idle(31);
    assertEquals(View.GONE,errorPanel().getVisibility());
    boolean[] cancelled={false};
    // An SSL error cancels the load and, like a 404, leaves the panel up with no automatic retry.
    client().onReceivedSslError(web(),new SslErrorHandler(){@Override public void cancel(){cancelled[0]=true;}},null);
    assertTrue(cancelled[0]);
    idle(31);
    assertEquals(View.VISIBLE,errorPanel().getVisibility());
    // A network that comes back retries at once.
    client().onReceivedError(web(),request(ACCOUNT,true,false),null);
    // Every registered network callback hears that a network is available; the panel hides without
    // waiting for the timer.
    shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().forEach(c->c.onAvailable(null));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE,errorPanel().getVisibility());
    // A load that starts but never finishes gets "taking too long" between 44 and 45 seconds in.
    client().onPageStarted(web(),WEATHER,null);
    idle(44);
    assertEquals(View.GONE,errorPanel().getVisibility());
    idle(1);
    assertTrue(texts(errorPanel()).contains("taking too long"));
  }

  @Test public void aRendererCrashBuildsAFreshWebViewAndRestoresOnce(){
    launch(); reach(ACCOUNT);
    WebView crashed=web();
    // The first crash is handled (true), replaces the WebView and loads the weather page, not the
    // account page it was showing.
    assertTrue(client().onRenderProcessGone(crashed,null));
    assertNotSame(crashed,web());
    assertEquals(WEATHER,shadowOf(web()).getLastLoadedUrl());
    // A second crash no longer rebuilds; it shows the error panel.
    assertTrue(client().onRenderProcessGone(web(),null));
    assertEquals(View.VISIBLE,errorPanel().getVisibility());
  }

  @Test public void backClosesPageDialogsOnTheWeatherPageElseGoesBackOrOpensTheMenu(){
    launch(); reach(WEATHER);
    // On the weather page back first asks the page to close its dialogs; "true" means one was
    // closed, and nothing else happens.
    main.get().onBackPressed(); pageAnswers("true");
    assertNull(nextActivity());
    // "false" is followed by a second evaluated script, and once it is answered the settings menu
    // opens.
    main.get().onBackPressed(); pageAnswers("false"); pageAnswers("{}");
    assertEquals("menu",nextActivity().getStringExtra("tab"));
    // Away from the weather page, back uses the WebView's history when there is some, without
    // asking the page.
    reach(ACCOUNT); shadowOf(web()).setCanGoBack(true);
    main.get().onBackPressed();
    assertEquals(1,shadowOf(web()).getGoBackInvocations());
    shadowOf(web()).setCanGoBack(false);
    // With no history, a single answered script leads to the menu; the dialog question is not
    // asked here.
    main.get().onBackPressed(); pageAnswers("{}");
    assertEquals("menu",nextActivity().getStringExtra("tab"));
  }

  @Test public void keepAwakeMirrorsThePagesCheckbox(){
    launch(); reach(WEATHER);
    // After one second the app reads the page's keepAwake checkbox, and reads it again a second
    // later.
    idle(1);
    assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("keepAwake"));
    pageAnswers("true");
    // true sets FLAG_KEEP_SCREEN_ON on the window; the next answer, false, clears it.
    assertTrue((main.get().getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)!=0);
    idle(1); pageAnswers("false");
    assertEquals(0,main.get().getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
