/*
 * Wraps one private SharedPreferences file holding a login flag plus id, name and NRP.
 * FormRegisterActivity writes it through createLoginSession after a successful registration.
 * MainActivity reads isLoggedIn and getId to build its request. Until a session is stored, the
 * getters return null and isLoggedIn returns false.
 */
package com.zentador.mis;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {
    SharedPreferences pref;
    /**
     * One Editor is created per instance and reused for every commit.
     */
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "AndroidHivePref";
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_NAME = "nama";
    public static final String KEY_NRP = "nrp";
    public static final String KEY_ID = "id";

    public SessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    /**
     * commit writes synchronously and its success result is discarded; calling this again
     * overwrites the previous session.
     */
    public void createLoginSession(String id,String nama, String nrp){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing id in pref
        editor.putString(KEY_ID, id);
        // Storing name in pref
        editor.putString(KEY_NAME, nama);

        // Storing nrp in pref
        editor.putString(KEY_NRP, nrp);

        // commit changes
        editor.commit();
    }

    /**
     * Same test as isLoggedIn, returned as 1 or 0.
     */
    public Integer checkLogin(){
        if(this.isLoggedIn()){
            return 1;
        }
        return 0;
    }

    /**
     * Holds only name and NRP; the id is read through getId.
     */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));

        // user nrp
        user.put(KEY_NRP, pref.getString(KEY_NRP, null));

        // return user
        return user;
    }


    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getId(){
        return pref.getString(KEY_ID,null);
    }

    public String getNama(){
        return pref.getString(KEY_NAME,null);
    }

    public String getNRP(){
        return pref.getString(KEY_NRP,null);
    }

}
