/*
 * Reports the active network through a Context stored by init, which must run first; until then
 * every query sees no network and gives false or "undefined". isConnected3G and isConnected4G
 * require a connected network and classify it by type and mobile subtype, and both count Wi-Fi as
 * true. getConnection labels the network as wifi, 3g, 4g, slow or undefined without checking that
 * it is connected.
 */
package de.syreren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity {
    /**
     * Static and shared by every query; each init call replaces it.
     */
    private static Context mContext = null;

    public static void init(Context ctx) {
        mContext = ctx;
    }

    public static NetworkInfo getNetworkInfo() {
        NetworkInfo result = null;
        if (mContext != null) {
            ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            result = cm.getActiveNetworkInfo();
        }
        return result;
    }

    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo();
        return  info != null && info.isConnected();
    }

    public static boolean isConnectedWifi() {
        NetworkInfo info = getNetworkInfo();
        return  (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnected3G() {
        NetworkInfo info = getNetworkInfo();
        return  (info != null && info.isConnected() && isConnection3G(info.getType(), info.getSubtype()));
    }

    public static boolean isConnected4G() {
        NetworkInfo info = getNetworkInfo();
        return  (info != null && info.isConnected() && isConnection4G(info.getType(), info.getSubtype()));
    }

    /**
     * Wi-Fi counts as 3G. On mobile, EVDO, eHRPD, HSPA-family, UMTS and LTE subtypes return true,
     * so a 4G network also passes; every other type returns false. For example, EDGE gives false
     * and LTE gives true.
     */
    private static boolean isConnection3G(int type, int subType){
        if (type != ConnectivityManager.TYPE_WIFI) {
            if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Wi-Fi counts as 4G. On mobile only LTE, HSPAP, HSUPA and HSDPA pass, and these four also
     * satisfy isConnection3G.
     */
    private static boolean isConnection4G(int type, int subType){
        if (type != ConnectivityManager.TYPE_WIFI) {
            if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    {
                        return true;
                    }
                    default:
                        return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Groups subtypes differently from isConnection3G: HSDPA and HSUPA map to 4g here, older or
     * unknown subtypes such as EDGE map to slow, and types that are neither Wi-Fi nor mobile give
     * undefined.
     */
    public static String getConnection(){
        NetworkInfo info = getNetworkInfo();
        if(info != null) {
            int type = info.getType();
            if(type == ConnectivityManager.TYPE_WIFI)
                return "wifi";
            if(type == ConnectivityManager.TYPE_MOBILE){
                type = info.getSubtype();
                switch(type){
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3g";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "4g";
                    default:
                        return "slow";
                }
            }
            else
                return "undefined";

        }
        return "undefined";
    }
}
