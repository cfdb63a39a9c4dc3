/*
 * Static helpers for the VPN client: they convert IPv4 addresses between dotted strings and 32-bit
 * values held in longs, check whether the running package carries the easyapp meta-data mark,
 * encrypt and decrypt strings with Crypto under a key from PublicKeyEntery, and derive device
 * identifiers. The identifiers are an MD5-hashed hardware ID, a Base64-encoded model name and a
 * Wi-Fi MAC. The helpers keep no state between calls. The Info-style wrappers check their input,
 * fetch the key and then hand off to encrypt or decrypt. The hardware ID path checks the
 * phone-state permission before it reads the device ID.
 */
package com.garsadex.ssl.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.ssl.rdp.utils.crypto.Base64;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VpnCommon
{
    private static final String TAG = "VpnCommon";
    /**
     * Initial capacity of the hex builder, since a 16-byte MD5 digest becomes 32 hex characters.
     */
    private static final int HIDMD5_LENGTH = 32;
    /**
     * Meta-data key looked up in the app's own manifest; any non-empty value under it marks the
     * package as an easyapp.
     */
    private static final String EASYAPP_META_MARK = "com.garsadex.easyapp.version";
    
    /**
     * Converts a dotted IPv4 string to a long.
     *
     * @param strIp dotted IPv4 address
     * @return the address as a long, or -1 if it is invalid
     */
    public static long ipToLong(String strIp)
    {
        long[] ip = new long[4];
        // With no dot at all, all three positions are -1, so position2 <= position1 and the check
        // below returns -1.
        int position1 = strIp.indexOf(".");
        int position2 = strIp.indexOf(".", position1 + 1);
        int position3 = strIp.indexOf(".", position2 + 1);
        // Rejects a leading dot or a missing second or third dot. A fourth dot ends up in the last
        // part, where parseLong fails and the method returns -1, so "1.2.3.4.5" also gives -1.
        if (position1 == 0 || position2 <= position1 || position3 <= position2)
        {
            return -1;
        }
        
        try
        {
            ip[0] = Long.parseLong(strIp.substring(0, position1));
            ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
            ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
            ip[3] = Long.parseLong(strIp.substring(position3 + 1));
            return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
    
    /**
     * Converts a long to a dotted IPv4 string.
     *
     * @param ipaddr address as a long
     * @return dotted IPv4 address
     */
    public static String longToIP(long ipaddr)
    {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((ipaddr >>> 24)));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf(ipaddr & 0x000000FF));
        return sb.toString();
    }

    /**
     * @return true if this is easyapp, false otherwise
     */
    public static boolean isEncapsulationApp(Context context)
    {
        if (context != null)
        {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            if (!TextUtils.isEmpty(packageName) && pm != null)
            {
                PackageInfo info;
                try
                {
                    // GET_META_DATA is needed for applicationInfo.metaData to be filled in. The
                    // lookup is for this app's own package, so NameNotFoundException is not
                    // expected.
                    info = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA);
                    return isEasyApp(info.applicationInfo);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Should not be here. Do nothing!
                    return false;
                }
            }
        }
        
        return false;
    }

    /**
     * Encrypt string with public key
     * 
     * @param info User information need to encrpyt
     * @param context Context
     * @return Encrypted string
     */
    public static String encryptInfo(String info, Context context)
    {
        // Empty input, a null context or an empty key all yield the same empty string that encrypt
        // returns on failure, never null.
        if (TextUtils.isEmpty(info) || context == null)
        {
            return "";
        }

        String publicKey = PublicKeyEntery.getCryptKey(context);
        if (TextUtils.isEmpty(publicKey))
        {
            return "";
        }
        
        return encrypt(info, publicKey);
    }
    
    public static String encrypt(String info, String key)
    {
        try
        {
            // The text is encoded with the platform default charset, and decrypt decodes its
            // output with the same default.
            ByteArrayInputStream input = new ByteArrayInputStream(info.getBytes());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Crypto crypto = new Crypto(key);
            crypto.encrypt(input, outputStream);
            byte[] datas = outputStream.toByteArray();
            // The ciphertext is returned as hex from Crypto.byteToHex; decrypt expects this form
            // and converts it back with Crypto.hexToByte.
            return Crypto.byteToHex(datas);
        }
        catch (Exception e) // NOSONAR
        {
            // Any failure, including one from the Crypto constructor while it takes the key, is
            // logged and reported as an empty string.
            Log.e(TAG, "Encrpyt string failed!");
            return "";
        }
    }

    /**
     * Decrypte string with public key
     * 
     * @param info Decryt information
     * @param context Context
     * @return Decrypted string
     */
    public static String decryptInfo(String info, Context context)
    {
        if (TextUtils.isEmpty(info) || context == null)
        {
            return "";
        }

        String publicKey = PublicKeyEntery.getCryptKey(context);
        if (TextUtils.isEmpty(publicKey))
        {
            return "";
        }
        
        return decrypt(info, publicKey);
    }
    
    public static String decrypt(String info, String key)
    {
        try
        {
            Crypto crypto = new Crypto(key);
            
            byte[] datas = Crypto.hexToByte(info);
            ByteArrayInputStream input = new ByteArrayInputStream(datas);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            crypto.decrypt(input, outputStream);
            // An empty plaintext is only logged; the empty string is still returned as a normal
            // result.
            if (outputStream.size() <= 0)
            {
                Log.e("MDM", "Decrypt string output stream size is 0");
            }
            // ByteArrayOutputStream.toString decodes the plaintext bytes with the platform default
            // charset.
            return outputStream.toString();
        }
        catch (Exception e) // NOSONAR
        {
           Log.e(TAG, "Decrpyt string failed!");
           return "";
        }
    }
    
    private static boolean isEasyApp(ApplicationInfo appinfo)
    {
        // A package with no meta-data bundle, or without this key, is not an easyapp.
        if (appinfo != null && appinfo.metaData != null)
        {
            String mark = appinfo.metaData.getString(EASYAPP_META_MARK);
            return !(TextUtils.isEmpty(mark));
        }
        return false;
    }
    
    public static String getHardwareIdByContext(Context context)
    {
        if (context == null) {
            com.garsadex.bugreport.logger.Log.error(TAG, "getHardwareIdByContext WeakReference get null");
            return null;
        }

        String hardWardId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            // The device ID is read only when READ_PHONE_STATE is available. A denied permission
            // or any exception from getDeviceId leaves hardWardId null, and the code falls through
            // to the Android ID.
            if (checkDeviceIdPermission(context)) {
                hardWardId = tm.getDeviceId();
            }
        }
        catch (Exception e) // NOSONAR
        {
            com.garsadex.bugreport.logger.Log.error(TAG, "get deviceId fail", e.getMessage());
        }
        if (TextUtils.isEmpty(hardWardId))
        {
            com.garsadex.bugreport.logger.Log.error(TAG, "getHardwareId init devid by DeviceIDManger's MacMd5 failed!");
            // An empty device ID is replaced by the Android ID from DeviceIDManger; if that is
            // empty too, the method returns null below.
            hardWardId = DeviceIDManger.getAndroidID(context);
        }
        else
        {
            com.garsadex.bugreport.logger.Log.info(TAG, "getHardwareId init devid by DeviceIDManger's MacMd5 success!");
        }
        if (TextUtils.isEmpty(hardWardId))
        {
            com.garsadex.bugreport.logger.Log.error(TAG, "Can't get device's hardware Information.");
            return null;
        }
        
        try
        {
            // Hashes whichever identifier was found with MD5 and writes each byte as two uppercase
            // hex digits. Formatter treats a negative byte as unsigned for %X, so 0xAB prints "AB"
            // and the result is always 32 characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5value = md.digest(hardWardId.getBytes());
            StringBuilder sb = new StringBuilder(HIDMD5_LENGTH);
            for (byte b : md5value)
            {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
        	com.garsadex.bugreport.logger.Log.error(TAG, "Can't generate device's hardware ID.", e);
            return null;
        }
    }
    
    public static String getModelByContext(Context context)
    {
        // The context argument is not used; the bytes of the device model name are encoded with
        // the project's Base64 class.
        String model = android.os.Build.MODEL;
        return Base64.encodeToString(model.getBytes(), Base64.DEFAULT);
    }
    
    public static String getMacAddressByContext(Context context)
    {
        String mac = DeviceInfo.getWifiMac(context);
        // A null MAC from DeviceInfo is replaced by an all-zero dashed placeholder; an empty
        // string is passed through unchanged.
        if (mac == null)
        {
            mac = "00-00-00-00-00-00";
        }
        
        return mac;
    }
    
    public static boolean checkDeviceIdPermission(Context context)
    {
        //android 6.0 以后的手机在获取设备信息时需要动态申请权限
        //android 6.0以前的手机，不需要进行权限判断
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        // checkSelfPermission exists only from API 23, which is also when READ_PHONE_STATE became
        // a runtime permission, so the version check must come first.
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
