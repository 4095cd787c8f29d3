/*
 * Encrypts and decrypts whole files with a password using the JCE PBEWithMD5AndDES cipher, with
 * 100 iterations and an 8-byte salt. encryptFile writes a new random salt as a plain header
 * followed by the ciphertext. decryptFile reads that header back before decrypting, so the two
 * methods must agree on the salt length and the iteration count. Both stream the data in 8 KiB
 * chunks. Any checked crypto or I/O exception is rethrown unchanged through sneakyThrow, even
 * though neither method declares it.
 */
package com.torbera.flymethemeeditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FileCipher {
    public static byte[] keyBytes = null;

    // Writes the 8-byte salt followed by the encrypted content
    public static void encryptFile(File in, File out, String password) {
        // Only the password goes into the key spec; the salt and iteration count are supplied
        // later, in the PBEParameterSpec passed to init.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());

        SecretKeyFactory secretKeyFactory = null;

        try {
            secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = secretKeyFactory.generateSecret(keySpec);

            // A fresh salt on every call means the same file and password give different output
            // each time, so decryption depends on the stored header.
            byte[] salt = new byte[8];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(salt);
            int iterationCount = 100;
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            byte[] input = new byte[8192];
            int bytesRead;
            // Both streams are closed when the copy ends or fails.
            try (FileOutputStream outputStream = new FileOutputStream(out);
                 FileInputStream inputStream = new FileInputStream(in)) {
                // The salt is written unencrypted before any ciphertext, which gives the 8-byte
                // header that decryptFile reads first.
                outputStream.write(salt);
                while ((bytesRead = inputStream.read(input)) != -1) {
                    // update returns null while fewer bytes than a full cipher block are buffered,
                    // so the null check skips writing in that case.
                    byte[] output = cipher.update(input, 0, bytesRead);
                    if (output != null)
                        outputStream.write(output);
                }
                // doFinal flushes the last buffered bytes together with the padding. An input of
                // 20 bytes therefore produces 24 ciphertext bytes after the 8-byte salt.
                byte[] output = cipher.doFinal();
                if (output != null)
                    outputStream.write(output);
                outputStream.flush();
            }

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
            // Writing throw lets the compiler see that the method ends here; sneakyThrow itself
            // always throws and never returns.
            throw FileCipher.<RuntimeException>sneakyThrow(e);
        }
    }

    // Reads the 8-byte salt from the start of the file, then decrypts the rest
    public static void decryptFile(File in, File out, String password) {

        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());

        SecretKeyFactory secretKeyFactory = null;

        try {
            secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            // Both streams are closed when the copy ends or fails, a wrong password included.
            try (FileInputStream inputStream = new FileInputStream(in)) {
                byte[] salt = new byte[8];
                // These first 8 bytes are the salt that encryptFile wrote; the rest of the stream
                // is ciphertext.
                inputStream.read(salt);
                // This must equal the count used in encryptFile, or the derived key would differ
                // and decryption would fail.
                int iterationCount = 100;
                PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
                Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
                cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
                byte[] input = new byte[8192];
                int bytesRead;
                // The output file is opened only after the cipher has been set up, so a failure
                // during setup leaves no output file behind.
                try (FileOutputStream outputStream = new FileOutputStream(out)) {
                    while ((bytesRead = inputStream.read(input)) != -1) {
                        byte[] output = cipher.update(input, 0, bytesRead);
                        if (output != null)
                            outputStream.write(output);
                    }
                    // On decryption, doFinal removes and checks the padding; with a wrong password
                    // this usually fails with BadPaddingException, which sneakyThrow rethrows.
                    byte[] output = cipher.doFinal();
                    if (output != null)
                        outputStream.write(output);
                    outputStream.flush();
                }
            }

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
            throw FileCipher.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, and T is inferred as RuntimeException at the call
        // sites, so the checked exception passes through without being wrapped.
        throw (T) thrown;
    }
}
