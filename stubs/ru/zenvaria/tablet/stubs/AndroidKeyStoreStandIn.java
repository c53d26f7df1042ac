/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec and
 * keeps the key under its alias, in memory for the life of the JVM. The cipher stays the JDK's.
 * Only tests and the start register it; the app's code knows nothing of it.
 */
package ru.zenvaria.tablet.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  static final Map<String,SecretKey> KEYS=new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn(){
    super("AndroidKeyStore","1.0","Stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore",Store.class.getName());
    put("KeyGenerator.AES",Generator.class.getName());
  }

  /** Registers the provider once per JVM. */
  public static synchronized void register(){if(Security.getProvider("AndroidKeyStore")==null)Security.addProvider(new AndroidKeyStoreStandIn());}

  public static final class Generator extends KeyGeneratorSpi {
    private String alias; private int size=256; private SecureRandom random=new SecureRandom();
    @Override protected void engineInit(SecureRandom random){throw new IllegalStateException("A KeyGenParameterSpec is required");}
    @Override protected void engineInit(AlgorithmParameterSpec params,SecureRandom random)throws InvalidAlgorithmParameterException{
      if(!(params instanceof KeyGenParameterSpec spec))throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
      alias=spec.getKeystoreAlias(); if(spec.getKeySize()>0)size=spec.getKeySize(); if(random!=null)this.random=random;
    }
    @Override protected void engineInit(int keysize,SecureRandom random){throw new IllegalStateException("A KeyGenParameterSpec is required");}
    @Override protected SecretKey engineGenerateKey(){
      // The key is a plain SecretKeySpec whose getEncoded gives its bytes, and the spec's
      // purposes, block modes and paddings are neither kept nor enforced; keys in the Android
      // Keystore expose no key material and refuse uses outside those settings.
      byte[] bytes=new byte[size/8]; random.nextBytes(bytes); SecretKey key=new SecretKeySpec(bytes,"AES"); KEYS.put(alias,key); return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias,char[] password){return KEYS.get(alias);}
    @Override public boolean engineContainsAlias(String alias){return KEYS.containsKey(alias);}
    @Override public Enumeration<String> engineAliases(){return Collections.enumeration(KEYS.keySet());}
    @Override public int engineSize(){return KEYS.size();}
    @Override public void engineDeleteEntry(String alias){KEYS.remove(alias);}
    @Override public boolean engineIsKeyEntry(String alias){return KEYS.containsKey(alias);}
    @Override public void engineLoad(InputStream stream,char[] password){}
    @Override public Certificate[] engineGetCertificateChain(String alias){return null;}
    @Override public Certificate engineGetCertificate(String alias){return null;}
    @Override public Date engineGetCreationDate(String alias){return null;}
    @Override public void engineSetKeyEntry(String alias,Key key,char[] password,Certificate[] chain){throw new UnsupportedOperationException();}
    @Override public void engineSetKeyEntry(String alias,byte[] key,Certificate[] chain){throw new UnsupportedOperationException();}
    @Override public void engineSetCertificateEntry(String alias,Certificate cert){throw new UnsupportedOperationException();}
    @Override public boolean engineIsCertificateEntry(String alias){return false;}
    @Override public String engineGetCertificateAlias(Certificate cert){return null;}
    @Override public void engineStore(OutputStream stream,char[] password){throw new UnsupportedOperationException();}
  }
}
