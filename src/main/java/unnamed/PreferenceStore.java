/*
 * Stores strings in SharedPreferences through a StringCipher, collecting writes in one lazily
 * created editor that commit writes out and then discards.
 */
package unnamed;

import android.content.SharedPreferences;

public class PreferenceStore {
  
  public final SharedPreferences prefs;
  
  public SharedPreferences.Editor editor;
  
  public final StringCipher cipher;
  
  public void commit()
  {
    if (editor != null)
    {
      editor.commit();
      editor = null;
    }
  }
  
  /**
   * A missing key, a decrypt exception or a null decrypt result all return defValue.
   */
  public String getSecureString(String key, String defValue)
  {
    String str = prefs.getString(key, null);
    if (str != null)
    {
      String outStr = null;
      try
      {
        outStr = cipher.decrypt(str);
      }
      catch (Throwable e)
      {
      }
      if (outStr != null)
        defValue = outStr;
    }
    return defValue;
  }

  /**
   * Writes stay pending until commit. A null ciphertext removes the key instead of storing it.
   */
  public void putSecureString(String key, String value)
  {
    if (editor == null)
      editor = prefs.edit();
    String v2 = cipher.encrypt(value);
    if (v2 != null)
      editor.putString(key, v2);
    else
      editor.remove(key);
  }

  public PreferenceStore(SharedPreferences prefs, StringCipher cipher)
  {
    this.prefs = prefs;
    this.cipher = cipher;
    editor = null;
  }
}
