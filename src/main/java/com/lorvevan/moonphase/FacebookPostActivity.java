/*
 * Lets the user edit a moon-phase message handed over by the launching intent and post it to their
 * Facebook feed. Tapping Post first restores any saved access token and expiry from the private
 * MOONPHASE preferences. If the session is still not valid, it authorizes. It then hands the text
 * to a background task that sends the feed request, shows a progress dialog while it runs and
 * closes the activity once the post succeeds. All Facebook calls go through the shared SocialManager
 * instance.
 */
package com.lorvevan.moonphase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookPostActivity extends Activity {

	EditText postBox;
	Button postButton;
	Button cancelButton;
	
	ProgressDialog progressDialog;
	
	FacebookPostAsyncTask facebookPostAsyncTask;
	
	String moonphaseMsg = "";
	int lunarPhase = -1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the result of the login screen started by authorize back to the Facebook object,
		// so that the DialogListener callbacks in postOnFacebookWall fire.
		SocialManager.instance().getFacebook().authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.facebookpost);
	    
	    // The launching intent must carry extras, or getExtras returns nothing to read from. A
	    // missing MOONPHASE_PHASE reads as 0, not -1.
	    moonphaseMsg = getIntent().getExtras().getString("MOONPHASE_MSG");
	    lunarPhase = getIntent().getExtras().getInt("MOONPHASE_PHASE");

		postBox = (EditText)findViewById(R.id.facebookpostbox);
		postBox.setText(moonphaseMsg);
		postBox.setClickable(true);
		postBox.setFocusable(true);
		postBox.requestFocus();
		postBox.setFocusableInTouchMode(true);
		postBox.requestFocusFromTouch();
	    
		cancelButton = (Button)findViewById(R.id.cancelbutton);
		postButton = (Button)findViewById(R.id.postbutton);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postOnFacebookWall();
			}
		});
	}
	
	private void postOnFacebookWall() {

		// The text is read once and captured as final, so edits made while the login screen is up
		// are not posted.
		final String message = postBox.getText().toString();
		
		final SharedPreferences mPrefs = getSharedPreferences("MOONPHASE", MODE_PRIVATE);
	    String access_token = mPrefs.getString("fb_access_token", null);
	    long expires = mPrefs.getLong("fb_access_expires", 0);
		// Saved values overwrite the Facebook object's token and expiry only when they are
		// present. A missing token (null) or expiry (0) leaves what it already holds.
		if(access_token != null) {
			SocialManager.instance().getFacebook().setAccessToken(access_token);
	    }
	    if(expires != 0) {
	    	SocialManager.instance().getFacebook().setAccessExpires(expires);
	    }
		
		// After a successful login, the new token and expiry are stored before posting, so the
		// next post can skip the login. Errors are only logged and cancel does nothing, so no post
		// is made in those cases.
		if(!SocialManager.instance().getFacebook().isSessionValid()) {
			String[] fb_perms = getResources().getStringArray(R.array.fb_permissions);
			
			SocialManager.instance().getFacebook().authorize(FacebookPostActivity.this, fb_perms, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = mPrefs.edit();
		            editor.putString("fb_access_token", SocialManager.instance().getFacebook().getAccessToken());
		            editor.putLong("fb_access_expires", SocialManager.instance().getFacebook().getAccessExpires());
		            editor.commit();
					
					postToWall(message);
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					Log.e("MOONPHASE", e.getMessage());
				}
				
				@Override
				public void onError(DialogError e) {
					Log.e("MOONPHASE", e.getMessage());
				}
				
				@Override
				public void onCancel() {
				}
			});
		} else {
			postToWall(message);
		}
	}

	private void postToWall(String message) {
		// Starts a new task only when none has run yet or the last one has finished, so extra taps
		// while a post is pending are ignored.
		if(facebookPostAsyncTask==null || facebookPostAsyncTask.getStatus()==AsyncTask.Status.FINISHED) {
			facebookPostAsyncTask = new FacebookPostAsyncTask();
			facebookPostAsyncTask.execute(message);
		}
	}
	
	private void setLoading(final boolean loading) {
		// Both branches run on the UI thread. The dismiss branch needs an earlier show to have set
		// progressDialog.
		runOnUiThread(new Runnable(){
			public void run(){
				if(loading)
					progressDialog = ProgressDialog.show(FacebookPostActivity.this, 
							null, "Posting to Facebook Wall", true);
				else
					progressDialog.dismiss();
			}
		});
	}
	
	private class FacebookPostAsyncTask extends AsyncTask<String, Void, Void> {

		boolean posted = false;

		@Override
		protected void onCancelled() {
			setLoading(false);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			setLoading(false);
			super.onPostExecute(result);
			
			// The activity closes once the message is posted. After a failed or rejected request it
			// stays open with the text, so the user can post it again.
			if(posted)
				finish();
			else
				Toast.makeText(FacebookPostActivity.this, "Posting to Facebook Wall failed", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPreExecute() {
			setLoading(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			// params[0] is the message that postToWall passed to execute. The description adds a
			// fixed tagline to it, and the picture link comes from the phase number in the intent.
			String message = params[0];
			
			try {
				Bundle parameters = new Bundle();
				parameters.putString("message", message);
				parameters.putString("link", "http://www.moonphase-app.example");
				parameters.putString("description", message +" Get the Moonphase - Lunaris App.");
				parameters.putString("picture", MoonPhaseUtils.getLunarPhaseLink(lunarPhase));
				
				String response = SocialManager.instance().getFacebook().request("me/feed", parameters, "POST");
				// A request that Facebook rejects comes back as a response holding an error.
				posted = !new JSONObject(response).has("error");
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			} catch(JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
