/*
 * Briefly wakes the device: the activity shows over the lock screen, turns the display on with a
 * centred text label, asks to dismiss a keyguard that is not secure, and finishes itself one
 * second after each resume. The static current instance lets cancel clear the wake flags and end
 * it early from elsewhere.
 */
package ru.zenvaria.tablet;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

public final class WakeActivity extends Activity {
  /**
   * Holds the latest instance; onDestroy clears it only while it still points at the one being
   * destroyed, so a newer instance stays reachable.
   */
  private static WakeActivity current;
  private final Handler handler = new Handler();
  @Override public void onCreate(Bundle saved){super.onCreate(saved);current=this;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){setShowWhenLocked(true);setTurnScreenOn(true);}else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);TextView text=new TextView(this);text.setText("Экран включён");text.setTextColor(Color.WHITE);text.setBackgroundColor(Color.rgb(8,24,32));text.setGravity(android.view.Gravity.CENTER);setContentView(text);}
  @Override protected void onResume(){super.onResume();KeyguardManager keyguard=getSystemService(KeyguardManager.class);if(!keyguard.isDeviceSecure())keyguard.requestDismissKeyguard(this,null);handler.postDelayed(this::finish,1000);}
  public static void cancel(){if(current!=null){current.clearWake();current.finish();}}
  private void clearWake(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){setTurnScreenOn(false);setShowWhenLocked(false);}getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);}
  @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);clearWake();if(current==this)current=null;super.onDestroy();}
}
