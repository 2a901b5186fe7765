/*
 * Holds static helpers used across the app: packing an IPv4 address into a number, quiet closing,
 * copying an OpenSSL config with its HOME and dir lines pointed at a given directory, and
 * recursive deletion. It also builds a device name, wraps SharedPreferences reads and writes, and
 * splits an auth spec into a map. The methods share no state.
 */
package com.obtaren.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Scanner;

public abstract class Utils
{
    private static final String TAG = "Utils";
    /********************************************************************************************
     * ipv4ToLong
     ********************************************************************************************/
    public static long ipv4ToLong(InetAddress addr)
    {
        byte[] octets = addr.getAddress();
        long result = (octets[0] & 0xffL) << 24;
        result += (octets[1] & 0xffL) << 16;
        result += (octets[2] & 0xffL) << 8;
        result += octets[3] & 0xffL;
        return result;
    }
    /********************************************************************************************
     * closeAll
     ********************************************************************************************/
    public static void closeAll(Closeable... closeables)
    {
        for (Closeable c : closeables)
        {
            // Null entries are skipped and IOException is ignored, so one failing close never
            // stops the rest.
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
    /********************************************************************************************
     * copyOpensslConfig
     ********************************************************************************************/
    public static boolean copyOpensslConfig(Context ctx, String outDir, int id, String filename)
    {
        String configPath = outDir + "/" + filename;
        Log.d(TAG, "Copying openssl config to " + configPath);
        // Any earlier copy is removed before the resource is written out fresh.
        Utils.deleteFile(configPath);
        boolean success = false;
        int numOccurrences = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(id)));
             OutputStreamWriter w = new OutputStreamWriter(Files.newOutputStream(Paths.get(configPath))))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Only lines that start with the key followed by a tab are rewritten, always in
                // the form "key = outDir"; other lines are copied as they are, each ending in
                // '\n'.
                if (line.startsWith("HOME\t"))
                {
                    line = String.format("HOME = %s", outDir);
                    numOccurrences++;
                    Log.d(TAG, "Fixed: " + line);
                }
                else if (line.startsWith("dir\t"))
                {
                    line = String.format("dir = %s", outDir);
                    numOccurrences++;
                    Log.d(TAG, "Fixed: " + line);
                }
                w.write(line);
                w.write('\n');
            }
            w.flush();
            success = true;
        }
        catch (Exception e) {
            success = false;
            String err = "Exception while writing openssl config " + configPath;
            Log.e(TAG, err, e);
        }
        final int expectedOccurrences = 3;
        // A wrong count is only logged; the return value reflects only whether reading and writing
        // finished.
        if (numOccurrences != expectedOccurrences)
        {
            String err = String.format(
                    "There is an issue with the openssl config; we expected to fix %d lines but instead we fixed %d lines",
                    expectedOccurrences, numOccurrences);
            Log.e(TAG, err);
        }
        return success;
    }
    /********************************************************************************************
     * deleteDirectory
     ********************************************************************************************/
    public static void deleteDirectory(File dir)
    {
        try
        {
            // Removes only the directory's contents, not the directory itself; listFiles returning
            // null leaves it untouched.
            File[] files = dir.listFiles();
            if (files != null)
                for (File f : files)
                    deleteRecursively(f);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while deleting directory " + dir.toString(), e);
        }
    }
    /********************************************************************************************
     * deleteFile
     ********************************************************************************************/
    public static boolean deleteFile(String path)
    {
        File file = new File(path);
        return file.delete();
    }
    /********************************************************************************************
     * deleteRecursively
     ********************************************************************************************/
    private static void deleteRecursively(File path)
    {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (path.isDirectory())
        {
            File[] files = path.listFiles();
            if (files != null)
                for (File f : files)
                    deleteRecursively(f);
        }
        try
        {
            Log.d(TAG, "Deleting " + path.toString());
            if (!path.delete())
                Log.e(TAG, "Failed to delete " + path);
        } catch (Exception e) {
            Log.e(TAG, "Exception while deleting " + path, e);
        }
    }
    /********************************************************************************************
     * getDeviceName
     ********************************************************************************************/
    public static String getDeviceName(Context c)
    {
        String sysId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Model plus the first six characters of ANDROID_ID; substring throws if the ID is shorter
        // than six.
        return  Build.MODEL + "-" + sysId.substring(0, 6);
    }
    /********************************************************************************************
     * getPrefBoolean
     ********************************************************************************************/
    public static boolean getPrefBoolean(Context context, String key, boolean default_value, String groupName)
    {
        SharedPreferences prefs = context.getSharedPreferences(groupName, android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean(key, default_value);
    }
    /********************************************************************************************
     * getPrefString
     ********************************************************************************************/
    public static String getPrefString(Context context, String key, String default_value, String groupName)
    {
        SharedPreferences prefs = context.getSharedPreferences(groupName, android.content.Context.MODE_PRIVATE);
        // Surrounding whitespace is trimmed, and a stored blank value falls back to the default.
        String s = prefs.getString(key, default_value).trim();
        if (s.length() == 0)
            s = default_value;
        return s;
    }
    /********************************************************************************************
     * parseAuthSpec
     ********************************************************************************************/
    public static HashMap parseAuthSpec(String spec)
    {
        HashMap authOptions = new HashMap();
        Scanner sc = new Scanner(spec);
        String nvp = "";
        int equalsIndex = 0;
        String name = "";
        String value = "";
        // Tokens are split on whitespace. The first becomes "auth_url", and each later one must be
        // name=value with both sides non-empty, split at the first '='. For "u a=1 b= c=d=e" the
        // result is auth_url=u, a=1 and c=d=e, with "b=" logged and skipped. A repeated name keeps
        // the last value.
        while (sc.hasNext())
        {
            nvp = sc.next();
            if (authOptions.isEmpty())
            {
                authOptions.put("auth_url", nvp);
            }
            else
            {
                equalsIndex = nvp.indexOf('=');
                if (equalsIndex > 0 && equalsIndex < nvp.length() -1 )
                {
                    name = nvp.substring(0, equalsIndex);
                    value = nvp.substring(equalsIndex + 1);
                    authOptions.put(name, value);
                }
                else
                {
                    Log.e(TAG, "Error while parsing auth-spec; invalid name=value pair '" + nvp + "'");
                }
            }
        }
        sc.close();
        return authOptions;
    }
    /********************************************************************************************
     * setPrefBoolean
     ********************************************************************************************/
    public static void setPrefBoolean(Context context, String key, boolean value, String groupName)
    {
        SharedPreferences prefs = context.getSharedPreferences(groupName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the caller blocks until the value is stored.
        editor.commit();
    }
    /********************************************************************************************
     * setPrefString
     ********************************************************************************************/
    public static void setPrefString(Context context, String key, String value, String groupName)
    {
        SharedPreferences prefs = context.getSharedPreferences(groupName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the caller blocks until the value is stored.
        editor.commit();
    }
}
