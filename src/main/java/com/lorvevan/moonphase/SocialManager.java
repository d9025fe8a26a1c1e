/*
 * Keeps one shared Facebook client and saves its access token and expiry in SharedPreferences
 * under "fb_access_token" and "fb_access_expires". login loads any saved values into the client
 * and opens the authorize dialog only if the session is still invalid; a completed dialog writes
 * the new values back. The hosting activity must pass its onActivityResult to this class, or the
 * dialog never completes. logout removes both keys and then ends the client session.
 */
package com.lorvevan.moonphase;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class SocialManager {
    /**
     * Created when the class loads; every caller of instance() gets this same object and so the
     * same client.
     */
    private static SocialManager instance = new SocialManager();
    private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    
    private SocialManager(){}
    
    public static SocialManager instance(){
        return instance;
    }

    public Facebook getFacebook() {
        return facebook;
    }

    public void setFacebook(Facebook facebook) {
        this.facebook = facebook;
    }
    
    /**
     * Reads only the preferences, not the client, so it can be true while the client session has
     * expired. A token "abc" with expiry 0 gives false, as does an empty token.
     */
    public boolean isAuthorized(SharedPreferences sharedPreferences){
        String access_token = sharedPreferences.getString("fb_access_token", null);
        long expires = sharedPreferences.getLong("fb_access_expires", 0);
        
        return ((access_token != null) && !access_token.equals("") && (expires != 0));
    }
    
    /**
     * Hands the activity result to authorizeCallback, which lets the dialog opened in login
     * finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    public void login(final Activity activity, final SharedPreferences sharedPreferences){
        
        String access_token = sharedPreferences.getString("fb_access_token", null);
        long expires = sharedPreferences.getLong("fb_access_expires", 0);
        // A key with no saved value leaves the client's own value as it was.
        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }
    if (!facebook.isSessionValid()) {
        String[] fb_perms = activity.getResources().getStringArray(R.array.fb_permissions);
        facebook.authorize(activity, fb_perms, new Facebook.DialogListener() {

            public void onCancel() {
            }

            public void onComplete(Bundle values) {
                // Store the new access token and its expiry in the preferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Values are read back from the client, not from the values bundle.
                editor.putString("fb_access_token", facebook.getAccessToken());
                editor.putLong("fb_access_expires", facebook.getAccessExpires());
                editor.commit();
            }

            // Errors are only logged; the saved preferences stay as they were.
            public void onError(DialogError error) {
                Log.e("MOONPHASE", error.getMessage());
            }

            public void onFacebookError(FacebookError fberror) {
                Log.e("MOONPHASE", fberror.getMessage());
            }

        });
        }
    }
    
    public void logout(Activity activity,SharedPreferences sharedPreferences){
       // A null activity or null preferences makes this do nothing at all, so the saved token and
       // the session both remain.
       if ((activity != null) && (sharedPreferences != null)){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The keys are removed before the network logout, so isAuthorized is already false
            // even if that call throws.
            editor.remove("fb_access_token");
            editor.remove("fb_access_expires");
            editor.commit();
            
            try {
                facebook.logout(activity.getApplicationContext());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
    }
    
}
