/*
 * Gathers static helpers: flag and equality tests, SHA-1 hashing of the public keys in a package's
 * signing certificates, and reading system properties by running getprop, which
 * isSamsungSpcmEnabled uses to check two properties on Samsung devices.
 */
package com.opera.max.util;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;

public class SystemUtil {

    public static int compareLongs(long lhs, long rhs) {
        return lhs == rhs ? 0 : lhs < rhs ? -1 : 1;
    }

    /**
     * True only when every bit of testFlags is set in flags; a testFlags of 0 is always true.
     */
    public static boolean hasFlags(int flags, int testFlags) {
        return (flags & testFlags) == testFlags;
    }

    /**
     * Null or empty arrays contain nothing; elements are matched with objectsEqual, so a null
     * element matches a null entry.
     */
    public static boolean containsObject(Object[] array, Object element) {
        if (array != null && array.length > 0) {
            for (Object object : array) {
                if (objectsEqual(object, element)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean objectsEqual(Object lhs, Object rhs) {
        return lhs == null && rhs == null || lhs != null && rhs != null && lhs.equals(rhs);
    }

    public static int clearFlags(int flags, int clearFlags) {
        return flags & ~clearFlags;
    }

    public static boolean isEmptyCollection(Collection data) {
        return data == null || data.isEmpty();
    }

    private static final String TAG = "SystemUtil";

    /**
     * Hashes each signature in turn; a certificate or algorithm error is logged and ends the loop,
     * returning the hashes collected so far.
     */
    public static Collection getPublicKeys2(PackageInfo pkg) {
        LinkedList result = new LinkedList();

        try {
            for (Signature sig : pkg.signatures) {
                result.add(getPublicKeyHash(sig));
            }
        } catch (CertificateException ce) {
            Logger.error(TAG, "getPublicKeys(" + pkg.packageName + ")", ce);
        } catch (NoSuchAlgorithmException nsae) {
            Logger.error(TAG, "getPublicKeys(" + pkg.packageName + ")", nsae);
        }
        return result;
    }

    /**
     * Parses the signature bytes as an X.509 certificate, takes SHA-1 of its encoded public key,
     * and reads the digest as a non-negative BigInteger before formatting.
     */
    private static String getPublicKeyHash(Signature sg) throws NoSuchAlgorithmException, CertificateException {
        String hash = null;
        CertificateFactory cf = CertificateFactory.getInstance("");
        MessageDigest md = MessageDigest.getInstance("SHA1");
        if (cf != null && md != null) {
            InputStream in = new ByteArrayInputStream(sg.toByteArray());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            byte[] rawKey = cert.getPublicKey().getEncoded();
            byte[] fingerPrint = md.digest(rawKey);
            BigInteger bigInt = new BigInteger(1, fingerPrint);
            hash = String.format(Locale.US, "%0" + ((fingerPrint.length + 1) / 2) + "", bigInt);
        }
        return hash;
    }

    public static boolean isDeviceFlagEnabled() {
        return OverlayPermissionUtils.isAppOp23Allowed();
    }

    public static boolean isDeviceFlagSet() {
        return OverlayPermissionUtils.canDrawOverlays();
    }

    /**
     * Runs the getprop command for prop and returns the first line it prints, or null when the
     * process cannot start, when it prints nothing, or when reading fails.
     */
    public static String getProp2(String prop) {
        Process prop_process;
        BufferedReader reader = null;
        InputStream is = null;
        InputStreamReader isr = null;

        try {
            ProcessBuilder pb = new ProcessBuilder().command("getprop", prop);
            prop_process = pb.start();
        } catch (IOException e) {
            Logger.error(TAG, "getProp(): Error executing getprop");
            return null;
        }

        try {
            is = prop_process.getInputStream();
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            return reader.readLine();
        } catch (Throwable t) {
            Logger.error(TAG, "Error parsing getprop output: " + t);
        } finally {
            // The readers, stream and process are released whether readLine succeeded or not; the
            // returned line was already read.
            IoUtils.closeQuietly((Closeable) reader);
            IoUtils.closeQuietly((Closeable) isr);
            IoUtils.closeQuietly(is);
            prop_process.destroy();
        }

        return null;
    }

    /**
     * Accepts "true" in any case or "1"; anything else, including null, is false.
     */
    public static boolean getPropBoolean(String prop) {
        String s = getProp2(prop);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * The manufacturer check comes first, so getprop runs only on Samsung devices, and the second
     * property is read only when the first is not set.
     */
    public static boolean isSamsungSpcmEnabled() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && (getPropBoolean("sys.config.spcm_enable") || getPropBoolean("sys.config.samp_spcm_enable"));
    }
}
