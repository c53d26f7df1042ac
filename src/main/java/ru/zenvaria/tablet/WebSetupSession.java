/*
 * Runs a one-time web setup pairing. open stores a 64-hex-digit key and issues a random six-digit
 * code valid for five minutes. redeem trades that code for the key plus a fresh access token,
 * which authorized then accepts for five minutes from redemption. All methods synchronize on the
 * session, and time comes from the supplied clock.
 */
package ru.zenvaria.tablet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class WebSetupSession {
  public static final class Result {
    public final String status,key,access;

    Result(String status,String key){this(status,key,null);}

    Result(String status,String key,String access){this.status=status;this.key=key;this.access=access;}
  }

  private static final long LIFETIME=TimeUnit.MINUTES.toNanos(5);
  private final SecureRandom random=new SecureRandom();
  private final LongSupplier clock;
  private String code,key,access;
  private long opened,accessOpened;
  private int attempts;

  WebSetupSession(LongSupplier clock){this.clock=clock;}

  public WebSetupSession(){this(System::nanoTime);}

  public synchronized String open(String key){
    if(key==null||!key.matches("[a-fA-F0-9]{64}")) throw new IllegalArgumentException("Invalid local control key");
    // Reopening discards any earlier code and token; a draw of 4217 is shown as "004217".
    close();code=String.format(Locale.ROOT,"%06d",random.nextInt(1_000_000));this.key=key;opened=clock.getAsLong();attempts=5;return code;
  }

  public synchronized void close(){code=null;key=null;access=null;attempts=0;}

  /**
   * An expired token is cleared; matching uses a constant-time byte comparison.
   */
  public synchronized boolean authorized(String token){if(access==null||clock.getAsLong()-accessOpened>=LIFETIME){access=null;return false;} return token!=null&&MessageDigest.isEqual(access.getBytes(StandardCharsets.US_ASCII),token.getBytes(StandardCharsets.US_ASCII));}
  public synchronized boolean hasAccess(){return access!=null&&authorized(access);}

  public synchronized int remainingSeconds(){
    if(code==null) return 0;long remaining=LIFETIME-(clock.getAsLong()-opened);
    // Rounds up to whole seconds, so 61.2 seconds left reports 62; expiry closes the session.
    if(remaining<=0){close();return 0;}return (int)((remaining+TimeUnit.SECONDS.toNanos(1)-1)/TimeUnit.SECONDS.toNanos(1));
  }

  public synchronized String displayCode(){return remainingSeconds()>0?code:"";}

  public synchronized Result redeem(String submitted){
    // remainingSeconds closes an expired session, so code is non-null past this check.
    if(remainingSeconds()==0) return new Result("setup_closed",null);
    boolean matches=submitted!=null&&submitted.matches("[0-9]{6}")&&MessageDigest.isEqual(code.getBytes(StandardCharsets.US_ASCII),submitted.getBytes(StandardCharsets.US_ASCII));
    if(!matches){
      // open allows five tries, so the fifth wrong code closes the session and returns
      // setup_locked.
      attempts--;if(attempts<=0){close();return new Result("setup_locked",null);}
      return new Result("invalid_code",null);
    }
    // The code is single-use; a fresh random access token replaces it.
    String returned=key;close();byte[] token=new byte[32];random.nextBytes(token);StringBuilder value=new StringBuilder();for(byte part:token)value.append(String.format(Locale.ROOT,"%02x",part&255));access=value.toString();accessOpened=clock.getAsLong();return new Result("ok",returned,access);
  }
}
