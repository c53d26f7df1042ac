/*
 * Stores the tablet's UI language and settings theme in private "tablet" preferences and picks
 * Russian or English text by that language; save turns any language but "en" into "ru" and any
 * theme but "light" into "dark".
 */
package ru.zenvaria.tablet;

import android.content.Context;

import java.util.Locale;

public final class UiLanguage {
  public static String normalize(String language){return "en".equalsIgnoreCase(language)?"en":"ru";}
  /**
   * Before anything is saved, only an English system locale gives "en".
   */
  public static String get(Context context){return context.getSharedPreferences("tablet",Context.MODE_PRIVATE).getString("language",Locale.getDefault().getLanguage().equals("en")?"en":"ru");}
  public static void save(Context context,String language,String theme){context.getSharedPreferences("tablet",Context.MODE_PRIVATE).edit().putString("language",normalize(language)).putString("settingsTheme","light".equals(theme)?"light":"dark").apply();}
  public static String text(Context context,String ru,String en){return "en".equals(get(context))?en:ru;}
  public static String theme(Context context){return context.getSharedPreferences("tablet",Context.MODE_PRIVATE).getString("settingsTheme","dark");}
}
