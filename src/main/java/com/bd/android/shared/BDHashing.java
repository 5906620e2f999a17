/*
 * Produces hashes: a 31-multiplier polynomial int hash of a string, plus MessageDigest hex digests
 * of a string's UTF-8 bytes or of a file's contents, zero-padded to twice the digest length.
 * Failures are logged and turned into "" for strings or DIGEST_ERROR for files.
 */
package com.bd.android.shared;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class BDHashing {
    private static final String TAG = "BdCloudWrapper";

    /**
     * A source-only marker on algorithm parameters; nothing enforces it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ALGORITHM {}

    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String DIGEST_ERROR = "digesterror";

    /**
     * Computes h = 31*h + c over the characters with int overflow wrapping, the same formula as
     * String.hashCode. Example: "ab" gives 97, then 97*31+98 = 3105. A null argument throws.
     */
    public static int hash_String (String cadena){
        int result = 0;
        for ( int i=0; i < cadena.length(); i++ ){
            result = cadena.charAt(i) + (31 * result);
        }
        return result;
    }

    public static String doMd5 (String value){
        return make_hash(MD5, value, false);
    }

    public static String make_hash(@ALGORITHM String algorithm, String value, boolean toUpper){
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);

            md.update(value.getBytes("UTF-8"));

            // Two hex characters per digest byte: 16 MD5 bytes give 32 characters.
            int md5Length = md.getDigestLength() * 2;
            byte [] digest = md.digest();

            // BigInteger(1, …) reads the digest as positive, and the %0Nx width restores leading
            // zeros that the number form drops.
            String msg =  String.format("%0" + md5Length + "x", new BigInteger(1, digest));

            if (toUpper) {
                return msg.toUpperCase(Locale.ENGLISH);
            } else {
                return msg;
            }

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            BDUtils.logDebugError(TAG, "Error make_hash in BDHashing for Alghoritm: " + algorithm + " error: " + Log.getStackTraceString(e));
            // A string digest failure yields an empty string, unlike file_digest's DIGEST_ERROR.
            return "";
        }
    }

    public static String file_md5(String path){
        return file_digest(MD5, path);
    }
    private static String file_digest(@ALGORITHM String algorithm, String path){
        InputStream fin = null;
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            File file = new File(path);

            fin = new FileInputStream(file);
            byte buffer[] = new byte[4096];
            int count;
            // read returns -1 at end of file, which ends the loop; the file is hashed in 4096-byte
            // chunks.
            while ((count = fin.read(buffer)) > 0){
                md.update(buffer,0,count);
            }

            hash = String.format("%0" + (md.getDigestLength() * 2) +  "x",
                    new BigInteger(1, md.digest()));

        } catch (NoSuchAlgorithmException | IOException e) {
            BDUtils.logDebugError(TAG, "Error file_digest in BDHashing for Alghoritm: " + algorithm + " error: " + e.toString());
            // The finally block still closes the stream after this early return.
            return DIGEST_ERROR;
        }finally{
            if (fin != null){
                try {
                    fin.close();
                } catch (IOException e) {
                    BDUtils.logDebugError(TAG, "IOException: " + Log.getStackTraceString(e));
                }
            }
        }

        return hash;
    }
}
