/*
 * Hybrid encryption of text: a fresh 256-bit AES key encrypts the message with
 * AES/CBC/PKCS5Padding, and that key is in turn encrypted with an RSA public key using OAEP with
 * SHA-1 and MGF1. ServerDecrypt runs the steps in reverse, first recovering the AES key with the
 * RSA private key and then decrypting the ciphertext to UTF-8 text. Keys and ciphertexts travel as
 * Base64 strings, and cryptographic failures are only printed.
 */
package gcd.bint.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppEncrypt {

  public void ClientEncrypt(String rsaPublic, String message){
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      // A 256-bit key is 32 bytes, well under the OAEP-SHA-1 limit of modulus size minus 42 bytes,
      // e.g. 214 bytes for a 2048-bit RSA key.
      generator.init(256);
      SecretKey key = generator.generateKey();

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"),new IvParameterSpec(new byte[16]));
      // PKCS5 padding rounds up to whole 16-byte blocks, so a 20-byte UTF-8 message gives 32 bytes
      // of ciphertext.
      byte[] encryptedText = cipher.doFinal(message.getBytes(Charset.forName("UTF-8")));
      // Base64.DEFAULT wraps output into lines and ends it with a newline.
      String text = Base64.encodeToString(encryptedText, Base64.DEFAULT);

      cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
      // rsaPublic must be Base64 of a DER X.509 SubjectPublicKeyInfo; flag 0 is Base64.DEFAULT.
      PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(rsaPublic,0)));
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      // RSA encrypts only the raw 32 key bytes, not the message itself.
      encryptedText = cipher.doFinal(key.getEncoded());
      String aesKey = Base64.encodeToString(encryptedText, Base64.DEFAULT);

    } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reverse of ClientEncrypt: aesECB is the RSA-encrypted key, and aesCBC is the AES ciphertext.
   * The private key is expected as Base64 PKCS#8. Returns the text, or null when it cannot be
   * decrypted.
   */
  public String ServerDecrypt(String rsaPrivate, String aesECB, String aesCBC){
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
      PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaPrivate,0)));
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      // The recovered byte count sets the AES key size, so the 32 bytes from ClientEncrypt give
      // AES-256.
      byte[] decodedKey = cipher.doFinal(Base64.decode(aesECB,0));
      SecretKey key = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"),new IvParameterSpec(new byte[16]));
      // A wrong key or damaged ciphertext normally fails the padding check with
      // BadPaddingException, which leads to the null return below.
      return new String(cipher.doFinal(Base64.decode(aesCBC,0)),Charset.forName("UTF-8"));
    } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      return null;
    }
  }
}
