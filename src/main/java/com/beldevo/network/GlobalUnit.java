/*
 * Holds the device list in memory and keeps it as one JSON array string in SharedPreferences. The
 * constructor loads that array. WriteDevice rewrites the whole array from the list, so changes
 * made through AddDeviceItem or setDeviceItem are stored only once WriteDevice runs. Lookups scan
 * the list in order and return the first match, by address, by MAC or by name, while a separate
 * map keeps the Login registered for each address. Access to the list and the map goes through
 * synchronized methods of the instance.
 */
package com.beldevo.network;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

// The app's device list, made once by the app: GlobalUnit.m_GlobalItem = new GlobalUnit(context).
public class GlobalUnit {
    public static GlobalUnit       m_GlobalItem           = null;
    /**
     * The traversal server as host or host:port; LoginTest sets it before a serial login.
     */
    public static String           m_strTraversalAddress  = "";

    /**
     * Serves both as the preferences file name and as the key of the stored array.
     */
    private static final String    DEVICE_FILE            = "devices";

    private Context                m_iContext             = null;
    private ArrayList<DeviceItem>  m_DeviceList           = new ArrayList<DeviceItem>();
    private HashMap<String, Login> m_LoginMap             = new HashMap<String, Login>();

    public GlobalUnit(Context context) {
        m_iContext = context;
        try {
            // A missing key reads as "[]", so the first run starts with an empty list.
            JSONArray iArray = new JSONArray(Preferences().getString(DEVICE_FILE, "[]"));
            for (int index = 0; index < iArray.length(); index++) {
                JSONObject iObject = iArray.getJSONObject(index);
                DeviceItem iItem = new DeviceItem();
                iItem.m_strServerName = iObject.optString("name");
                iItem.m_strServerAddress = iObject.optString("address");
                iItem.m_strLocalAddress = iObject.optString("local");
                iItem.m_strUserName = iObject.optString("user");
                iItem.m_strPassword = iObject.optString("password");
                iItem.m_strMac = iObject.optString("mac");
                // These four keys are required: getInt, getLong and getBoolean throw JSONException
                // when a key is absent, which ends the loop and keeps only the items read so far,
                // while optString gives "" for a missing string.
                iItem.m_iDeviceType = iObject.getInt("type");
                iItem.m_iTotalChannelCount = iObject.getInt("channels");
                iItem.m_lOpenPushChannel = iObject.getLong("push");
                iItem.m_bOpenPushState = iObject.getBoolean("pushState");
                m_DeviceList.add(iItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences Preferences() {
        return m_iContext.getSharedPreferences(DEVICE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * org.json drops a key whose value is null, so an item with a null local address is saved
     * without "local" and reloads with "" there.
     */
    public synchronized void WriteDevice() {
        JSONArray iArray = new JSONArray();
        try {
            for (DeviceItem iItem : m_DeviceList) {
                iArray.put(new JSONObject().put("name", iItem.m_strServerName)
                        .put("address", iItem.m_strServerAddress).put("local", iItem.m_strLocalAddress)
                        .put("user", iItem.m_strUserName).put("password", iItem.m_strPassword)
                        .put("mac", iItem.m_strMac).put("type", iItem.m_iDeviceType)
                        .put("channels", iItem.m_iTotalChannelCount).put("push", iItem.m_lOpenPushChannel)
                        .put("pushState", iItem.m_bOpenPushState));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, and the string is stored even if building the array stopped
        // partway, holding only the entries added before that.
        Preferences().edit().putString(DEVICE_FILE, iArray.toString()).commit();
    }

    public synchronized void AddDeviceItem(DeviceItem iItem) {
        m_DeviceList.add(iItem);
    }

    /**
     * Returns the first matching item in list order, or null when none matches.
     */
    private synchronized DeviceItem Find(Predicate<DeviceItem> iMatch) {
        for (DeviceItem iItem : m_DeviceList) {
            if (iMatch.test(iItem)) {
                return iItem;
            }
        }
        return null;
    }

    public DeviceItem getDeviceItem(String strServerAddress) {
        // equals is called on each item's address, so every listed item needs a non-null
        // m_strServerAddress.
        return Find(iItem -> iItem.m_strServerAddress.equals(strServerAddress));
    }

    public DeviceItem getDeviceItemFromMac(String strMac) {
        // Exact string match, so strMac must already be in GetMacFormat's form, which is how
        // ServerBase stores MACs.
        return Find(iItem -> strMac.equals(iItem.m_strMac));
    }

    /**
     * Puts iItem at the position of the listed item with the same address and registers iLogin
     * under that address; the address must already be listed.
     */
    public synchronized void setDeviceItem(Login iLogin, DeviceItem iItem) {
        m_DeviceList.set(m_DeviceList.indexOf(getDeviceItem(iItem.m_strServerAddress)), iItem);
        m_LoginMap.put(iItem.m_strServerAddress, iLogin);
    }

    public synchronized Login GetLoginItem(String strServerAddress) {
        return m_LoginMap.get(strServerAddress);
    }

    /**
     * Tries the name as given, then name(1), name(2) and so on: with "DVR" listed, "DVR" gives
     * "DVR(1)", and with both listed, "DVR(2)". Suffixes always go on the base name and never
     * stack.
     */
    public synchronized String GetDistinctServerName(String strServerName) {
        String strName = strServerName;
        for (int index = 1; HasServerName(strName); index++) {
            strName = strServerName + "(" + index + ")";
        }
        return strName;
    }

    private boolean HasServerName(String strServerName) {
        return Find(iItem -> iItem.m_strServerName.equals(strServerName)) != null;
    }

    // a mask with each of the device's channels set
    public static long GetAllOpenPushChannel(int iChannelCount) {
        // For 4 channels, (1 << 4) - 1 = 15, binary 1111, the mask LoginTest expects after a first
        // login.
        return (1L << iChannelCount) - 1;
    }

    // one spelling for a MAC: its hex digits, upper case
    public static String GetMacFormat(String strMac) {
        // "00:11:22:33:44:55" and "00-11-22-33-44-55" both become "001122334455", and lower-case
        // hex digits are upper-cased.
        return strMac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }
}
