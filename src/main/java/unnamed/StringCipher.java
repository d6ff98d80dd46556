/*
 * Two-way string transform that PreferenceStore uses to store and read values.
 */
package unnamed;

public interface StringCipher {
  String encrypt(String plainText);
  String decrypt(String cipherText);
}
