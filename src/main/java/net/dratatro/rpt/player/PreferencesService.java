/*
 * Wraps the default SharedPreferences and checks BillingService.getIsPremium before reading
 * premium-only settings, while writes always go through. When premium is true and the user is not
 * premium, each getter returns the caller's default without reading storage. Favorites are stored
 * as one boolean per radio, under a key built from the radio id.
 */
package net.dratatro.rpt.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesService {
    
    /**
     * PREF_FAVORITE_RADIO is only a prefix; getFavoriteKey appends the radio id to form the real
     * key.
     */
    public static final String PREF_FAVORITE_RADIO = "favoriteRadio";
    public static final String PREF_LAST_COUNTRY_ID = "lastCountryId";
    public static final String PREF_LAST_RADIO_ID = "lastRadioId";  
    public static final String PREF_AUTOPLAY = "autoplay";
    public static final String PREF_PROVIDER = "provider";
    public static final String PREF_WELCOME_SHOWN = "welcomeShown";
    public static final String PREF_LAST_DELAY_POSITION = "lastDelayPosition";

    SharedPreferences prefs;
    private final BillingService billingService;
    
    public PreferencesService(Activity activity, BillingService billingService) {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.billingService = billingService;
    }
    
    /**
     * Example: getInt(PREF_LAST_RADIO_ID, 0, true) returns 0 for a non-premium user even when an
     * id is stored; with premium false, the stored value is read.
     */
    public int getInt(String prefName, int defaultValue, boolean premium) {
        int value = defaultValue;
        if(!premium || billingService.getIsPremium()){
           value = prefs.getInt(prefName, defaultValue);
        }
        return value;
    }
    
    public boolean getBoolean(String prefName, boolean defaultValue, boolean premium) {
        boolean value = defaultValue;
        if(!premium || billingService.getIsPremium()){
            //premium-only prefs are read only for premium users
            value = prefs.getBoolean(prefName, defaultValue);
        }
        return value;
    }
    
    public String getString(String prefName, String defaultValue, boolean premium){
        String value = defaultValue;
        if(!premium || billingService.getIsPremium()){
           value = prefs.getString(prefName, defaultValue);
        }
        return value;
    }
    
    /**
     * apply updates memory at once and writes to disk asynchronously, so no failure is reported;
     * writes have no premium check.
     */
    public void putInt(String prefName, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefName, value);
        editor.apply();
    }
    
    public void putBoolean(String prefName, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefName, value);
        editor.apply();
    }    
        
    /**
     * Example: radio 42 maps to favoriteRadio_42.
     */
    public String getFavoriteKey(int radioId){
        return PREF_FAVORITE_RADIO + "_" + radioId;
    }
    
    public void setFavorite(int radioId, boolean favorite){
        putBoolean(getFavoriteKey(radioId), favorite);
    }
    
    /**
     * Reads with premium true, so this returns false for non-premium users even after setFavorite
     * stored true.
     */
    public boolean isFavorite(int radioId){
        return getBoolean(getFavoriteKey(radioId), false, true);
    }
}
