/*
 * Decides where an address may go: the weather site's https pages load in place, other http and
 * https addresses open in a browser, and a "zenvaria-settings:<tab>" link that the user clicks on
 * an internal page opens a tab of the settings screen.
 */
package ru.zenvaria.tablet;

import android.net.Uri;

import java.util.Arrays;
import java.util.Locale;

public final class NavigationPolicy {
  private static final String HOST="weather-tablet.example",SETTINGS="zenvaria-settings:";
  private NavigationPolicy(){}

  public static boolean isInternal(String url){Uri uri=parse(url);return uri!=null&&"https".equals(uri.getScheme())&&HOST.equals(host(uri));}
  public static boolean isWeather(String url){return isInternal(url)&&"/tablet-weather.html".equals(Uri.parse(url).getPath());}
  public static boolean isExternalWeb(String url){Uri uri=parse(url);return uri!=null&&("http".equals(uri.getScheme())||"https".equals(uri.getScheme()))&&!host(uri).isEmpty();}

  /** The tab a settings link names, when the user clicked it in the main frame of an internal page; else null. */
  public static String settingsTarget(String url,String current,boolean mainFrame,boolean gesture){
    if(url==null||!url.startsWith(SETTINGS)||!mainFrame||!gesture||!isInternal(current)) return null;
    String tab=url.substring(SETTINGS.length());
    return Arrays.asList("loxone","mqtt","access","permissions").contains(tab)?tab:null;
  }

  private static Uri parse(String url){return url==null?null:Uri.parse(url);}
  private static String host(Uri uri){return uri.getHost()==null?"":uri.getHost().toLowerCase(Locale.ROOT);}
}
