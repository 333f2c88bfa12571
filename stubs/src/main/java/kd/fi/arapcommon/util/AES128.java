/* Replacement for the shared AR/AP module's AES128: AES with a 16-character key in GCM mode, the
 * invoice cloud's encry_type=GCM. The text is Base64 of a random 12-byte IV followed by the
 * ciphertext and its tag. */
package kd.fi.arapcommon.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES128 {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    /** The encrypted text, or null when the key is not 16 bytes long. */
    public static String encrypt(String content, String key) throws GeneralSecurityException {
        if (key == null || key.getBytes(StandardCharsets.UTF_8).length != 16) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** The plain text; a wrong key or a changed text fails the GCM tag check. */
    public static String decrypt(String content, String key) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(content.trim());
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("message too short");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
