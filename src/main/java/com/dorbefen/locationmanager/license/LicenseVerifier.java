/*
 * Decides whether the app is licensed for this library and keeps a positive answer in a
 * process-wide singleton. isLicensed asks TSConfig which plugin id is stored for an event name.
 * For id 1 it reads a string from the app's manifest meta-data and compares it, ignoring case,
 * with a digest of that key joined with the package name. If that fails it falls back to testing
 * one ApplicationInfo flag, whose result is cached after the first look. handleEvent stores id 1
 * in TSConfig before running the check, and each string literal is passed through
 * StringDecryptorCore.decrypt and then StringDecryptor.decrypt.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class LicenseVerifier {
    /**
     * Plugin id that selects the signature check in isLicensed and that handleEvent stores;
     * isLicensed treats a stored id of 0 or below as no plugin.
     */
    public static final int PLUGIN_EVENT_ID = 1;

    /**
     * Created lazily; getInstance's unsynchronised null check is backed by a second check inside
     * the synchronized createInstance, so two threads racing on the first call construct it only
     * once.
     */
    private static LicenseVerifier instance;

    /**
     * Decrypted once, when the class is initialised, rather than on each use.
     */
    private static final String PRIMARY_TEXT = StringDecryptor.decrypt(StringDecryptorCore.decrypt(""));
    private static final String SECONDARY_TEXT = StringDecryptor.decrypt(StringDecryptorCore.decrypt(""));
    private static final String TERTIARY_TEXT = StringDecryptor.decrypt(StringDecryptorCore.decrypt(""));

    /**
     * Set to true once either check passes and never reset, so from then on isLicensed returns at
     * once without lookups; a failed check leaves it false and the next call tries again.
     */
    private Boolean verified = false;

    /**
     * Cached result of hasApplicationFlag; null means it has not been computed yet.
     */
    private Boolean applicationFlag = null;

    public static LicenseVerifier getInstance() {
        if (LicenseVerifier.instance == null) {
            LicenseVerifier.instance = LicenseVerifier.createInstance();
        }
        return LicenseVerifier.instance;
    }

    /**
     * The warning text is the message, a decrypted separator and the package name, concatenated in
     * that order.
     */
    private void logWarning(String message, String packageName) {
        TSLog.logger.warn(TSLog.error(message + StringDecryptor.decrypt(StringDecryptorCore.decrypt("")) + packageName));
    }

    /**
     * Compares the digest built from the given meta-data key and the package name
     * with the value stored under that key.
     *
     * @return true on a match
     */
    private boolean verifySignature(Context context, String pluginKey) {
        String pkg = context.getPackageName();
        boolean valid = false;

        // A missing entry, a missing meta-data bundle and an unknown package all come back as
        // null, which ends the check here with a warning.
        String verificationToken = readMetaData(context, pluginKey);

        if (verificationToken == null) {
            logWarning(StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))+pluginKey, StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))+pluginKey+StringDecryptor.decrypt(StringDecryptorCore.decrypt("")));
            return valid;
        }

        MessageDigest md;
        try {
            // The algorithm name is decrypted at run time; if the platform lacks it, the check
            // fails with a warning instead of throwing.
            md = MessageDigest.getInstance(StringDecryptor.decrypt(StringDecryptorCore.decrypt("")));
        } catch(Exception e) {
            logWarning(StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))+pluginKey, pkg);
            return valid;
        }

        // The hashed text is the meta-data key, a decrypted piece, the package name and two more
        // decrypted pieces, so the expected token changes with both the key and the app's package.
        String message = pluginKey + StringDecryptor.decrypt(StringDecryptorCore.decrypt("")) + pkg + StringDecryptor.decrypt(StringDecryptorCore.decrypt("")) + StringDecryptor.decrypt(StringDecryptorCore.decrypt(""));

        try {
            byte[] bytes = md.digest(message.getBytes(StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))));
            // BigInteger(1, bytes) reads the digest as a non-negative number, so a first byte of
            // 0x80 or more adds no minus sign; the number put into the format pattern is twice the
            // digest length, for example 64 for a 32-byte digest.
            String digest = String.format(StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))+(bytes.length * 2)+StringDecryptor.decrypt(StringDecryptorCore.decrypt("")), new BigInteger(1, bytes));
            if (digest.equalsIgnoreCase(verificationToken)) {
                return true;
            }
        } catch (Exception e) {
            // An unsupported charset name or a bad format pattern ends up here, and the method
            // then falls through to the failure warning below.
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))));
        }
        logWarning(StringDecryptor.decrypt(StringDecryptorCore.decrypt(""))+pluginKey, pkg);

        return valid;
    }

    private static synchronized LicenseVerifier createInstance() {
        if (LicenseVerifier.instance == null) {
            LicenseVerifier.instance = new LicenseVerifier();
        }
        return LicenseVerifier.instance;
    }

    private String readMetaData(Context context, String key) {
        String value = null;
        try {
            // Without GET_META_DATA the metaData bundle stays null; even with it the bundle is
            // null when the manifest declares no meta-data.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                value = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return value;
    }

    // Tests the application's flags against a flag constant of ApplicationInfo looked up by reflection.
    private boolean hasApplicationFlag(Context context) {
        // The cached answer is reused even when it is false or came from a caught exception, so
        // the reflection and package lookup run once per instance.
        if (applicationFlag != null) {
            return applicationFlag;
        }
        boolean value = false;

        String pkg = context.getPackageName();
        try {
            // The field name is decrypted at run time; a name this Android version lacks raises
            // NoSuchFieldException, which is logged and counted as false.
            Field field = ApplicationInfo.class.getDeclaredField(StringDecryptor.decrypt(StringDecryptorCore.decrypt("")));
            // getInt ignores its object argument for a static field, so passing the Field itself
            // works; the flag counts as set when any of its bits appears in the app's flags.
            value = ((context.getPackageManager().getApplicationInfo(pkg, 0).flags &
                    field.getInt(field)) != 0);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        applicationFlag = value;
        return value;
    }

    public void handleEvent(Context context, int pluginId) {
        switch (pluginId) {
            case PLUGIN_EVENT_ID:
                // Stores the id under a decrypted event name that isLicensed reads back, so later
                // checks take the signature path.
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT_ID, StringDecryptor.decrypt(StringDecryptorCore.decrypt("")));
                isLicensed(context); // check and warn now (will do nothing if already verified).
                break;
        }
    }

    public boolean isLicensed(Context context) {
        if (verified) {
            return verified;
        }

        // Reads back the id stored by handleEvent; a value of 0 or less skips the signature check
        // and goes straight to the flag check.
        int pluginId = TSConfig.getInstance(context).getPluginForEvent(StringDecryptor.decrypt(StringDecryptorCore.decrypt("")));
        if (pluginId > 0) {
            String metaKey = null;
            switch(pluginId) {
                case PLUGIN_EVENT_ID:
                    metaKey = StringDecryptor.decrypt(StringDecryptorCore.decrypt(""));
                    break;
            }
            // Any other id leaves metaKey null, which also leads to the fallback.
            if (metaKey != null) {
                verified = verifySignature(context, metaKey);
            }
        }

        if (!verified) {
            // Fall back to the application-flag check.
            if (hasApplicationFlag(context)) {
                verified = true;
            }
        }
        return verified;
    }
}
