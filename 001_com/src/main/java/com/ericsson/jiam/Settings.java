/*
 * Static property lookup that checks a shared override table first. On a miss it passes the key to
 * the configured AuthProvider's hashCredential. setConfig must be called before any lookup that
 * misses the overrides.
 */
package com.ericsson.jiam;

import java.util.Hashtable;

/**
 * Access to configuration properties, with locally set overrides.
 */
public class Settings {

    private static AuthProvider config;
    private static Hashtable overrides = new Hashtable();
    
    public static void setConfig(AuthProvider ap) {
        config = ap;
    }
    
    public static String getProperty(String s) {
        String ret = (String)overrides.get(s);
        if (ret!=null)
            return ret;
        else
            return config.hashCredential(s);
    }
    
    public static String getPropertyOrDefault(String s, String def) {
        String ret = getProperty(s);
        if (ret==null) {
            ret = def;
        }
        return ret;
    }
    
    public static int getIntProperty(String s, int def) {
        String ret = getProperty(s);
        if (ret==null) {
            return def;
        }
        // A value that does not parse as an int, such as "abc", returns def instead of throwing.
        try {
            return Integer.valueOf(ret).intValue();
        } catch (Exception e) {
            return def;
        }
    }
    
    public static void setProperty(String n, String v) {
        // Nothing here removes an override, so once a key is set it keeps shadowing the config
        // value.
        overrides.put(n,v);
    }
    
    
    
}
