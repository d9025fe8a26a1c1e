/*
 * Shows the moon phase for a chosen date as an image, with optional phase text and an illumination
 * line. The date can be changed by flinging, a date picker or a Today menu entry. calendar drives
 * navigation: updateDate copies its year, month and day into mYear, mMonth and mDay, and
 * updateLunarPhase reads those to look up the phase and redraw, so the two must run in that order.
 * Display switches come from the default shared preferences and are reread when the preferences
 * screen returns. The menu also offers sharing by Facebook, email or SMS, and repeated long
 * presses cycle through toast messages.
 */
package com.lorvevan.moonphase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvevan.moonphase.domain.LunarPhase;
import com.lorvevan.moonphase.enums.ShareOptionsType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class MoonPhase extends Activity implements GestureDetector.OnGestureListener {
	
	/**
	 * These are date parts copied from calendar. mMonth is zero-based, like Calendar.MONTH.
	 */
	int mYear;
	int mMonth;
	int mDay;
	Calendar calendar;
	Date currentDate;
	int lunarPhase;
	TextView textView;
	ImageView imageView;
	TextView detailsView;
	
	SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
	
	boolean showText = true;
	boolean southernHemisphere = false;
	boolean showDetails = false;
	
	/**
	 * DATE_DIALOG_ID is matched in onCreateDialog and PREFERENCES in onActivityResult. Each is
	 * compared only within its own callback, so sharing the value 0 causes no clash.
	 */
	public static final int DATE_DIALOG_ID = 0;
	public static final int PREFERENCES = 0;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Distances are compared with MotionEvent coordinate differences in pixels, and the velocity
	 * with onFling's velocity along the fling's axis, in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Counts long presses. Toasts start once it reaches messageLongPressThreshold, and it goes
	 * back to 0 after passing threshold+5.
	 */
	private int messageLongPressCounter = 0;
	private int messageLongPressThreshold = 1;
	private Random rnd = new Random(System.currentTimeMillis());
	
	/**
	 * Set at random when the long-press counter resets. It switches the messages from humanPoke to
	 * orcPoke.
	 */
	boolean isOrcMessage = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    // initDate must run first, because initView ends in updateLunarPhase, which reads mYear,
	    // mMonth and mDay.
	    initDate();
	    initView();
	}

	private void initView() {
		
		textView = (TextView)findViewById(R.id.textview);
		imageView = (ImageView)findViewById(R.id.imageview);
		detailsView = (TextView)findViewById(R.id.textview2);
	    
	    determineShowText();
	    determineShowDetails();
	    determineSouthernHemisphere();
	    updateLunarPhase();
	    
	    // Touches reach this detector through onTouchEvent, and it calls back into this activity's
	    // OnGestureListener methods.
	    gestureDetector = new GestureDetector(this);
	    
	    // The threshold comes from a string resource. If that cannot be parsed as an integer, it
	    // falls back to 3.
	    try {
	    	String pokethreshold = getString(R.string.stoppokingmethreshold);
	    	messageLongPressThreshold = Integer.parseInt(pokethreshold);
	    } catch( Exception e ) {
	    	messageLongPressThreshold = 3;
	    }
	}
	
	private void initDate() {
		calendar = Calendar.getInstance();
		
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	private void determineShowText() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showText = prefs.getBoolean("showtext", true);
	}
	
	private void determineShowDetails() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showDetails = prefs.getBoolean("showdetails", false);
	}
	
	private void determineSouthernHemisphere() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		southernHemisphere = prefs.getBoolean("southernHemisphere", false);
	}
	
	/**
	 * Logout is a one-time request. When the preferences screen sets facebooklogout, SocialManager
	 * logs out using the MOONPHASE preferences that hold the saved token. The flag is always
	 * cleared to false afterwards.
	 */
	private void determineFacebookLogout() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean facebooklogout = prefs.getBoolean("facebooklogout", false);
		if(facebooklogout) {
			SocialManager.instance().logout( this, getSharedPreferences("MOONPHASE", MODE_PRIVATE) );
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("facebooklogout", false);
		edit.commit();
	}
	
	private void showLunarPhaseText() {
		if(showText) {
			if(currentDate==null)
				currentDate = calendar.getTime();
			
			textView.setText(MoonPhaseUtils.toLunarPhaseString(lunarPhase) +" on "+ sdf.format(currentDate) );
		} else {
			textView.setText("");
		}
	}
	
	private void showLunarPhaseDetails(double percentage) {
		if(showDetails) {
			if(currentDate==null)
				currentDate = calendar.getTime();
			
			// The #% pattern multiplies by 100 and shows a whole percent, so a value of 0.456
			// displays as 46% illuminated.
			DecimalFormat frm = new DecimalFormat("#%");
			detailsView.setText(String.format("%s illuminated", frm.format(percentage)));
		} else {
			detailsView.setText("");	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the preferences screen returns a result with this code. All display settings are
		// reread and the phase is redrawn with them.
		switch(requestCode) {
		case PREFERENCES:
			determineShowText();
			determineShowDetails();
			determineSouthernHemisphere();
			determineFacebookLogout();
			updateLunarPhase();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void updateLunarPhase() {
		try {
			// Calendar months are zero-based, so one is added for the lookup, while
			// GregorianCalendar takes mMonth unchanged. For 15 March, mMonth is 2 and
			// getLunarPhase receives 3.
			LunarPhase phase = MoonService.getLunarPhase(mYear, mMonth+1, mDay);
	    	GregorianCalendar date = new GregorianCalendar(mYear, mMonth, mDay);
			// lunarPhase and currentDate are always updated together
			this.lunarPhase = MoonPhaseUtils.determineLunarPhase(phase);
			this.currentDate = date.getTime();
			showLunarPhaseText();
			showLunarPhaseDetails( phase.getPercentage() );
			drawLunarImage();
	    } catch (Exception e) {
	    	textView.setText("Exception:\n"+ e.getMessage());
		}
	}
	
	private void drawLunarImage() {
		// In the southern hemisphere the phase bitmap is rotated 180 degrees into a new filtered
		// bitmap, which turns the lit side over. Otherwise the resource is shown directly.
		if(southernHemisphere) {
		    Bitmap bmp = BitmapFactory.decodeResource(getResources(), MoonPhaseUtils.getLunarPhaseImage(lunarPhase));
			int w = bmp.getWidth();
			int h= bmp.getHeight();
			
			Matrix mat = new Matrix();
			mat.postRotate(180);
			
			Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mat, true);
			
			imageView.setImageBitmap(rotatedBMP);
		} else {
			imageView.setImageResource(MoonPhaseUtils.getLunarPhaseImage(lunarPhase));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids run from Menu.FIRST to Menu.FIRST+4 and must match the cases in
        // onOptionsItemSelected.
        MenuItem todayItem = menu.add(Menu.NONE, Menu.FIRST, 0, "Today");
        MenuItem calendarItem = menu.add(Menu.NONE, Menu.FIRST + 1, 0, "Pick a Date");
        MenuItem socialShareItem = menu.add(Menu.NONE, Menu.FIRST + 2, 0, "Share");
        MenuItem prefsItem = menu.add(Menu.NONE, Menu.FIRST + 3, 0, "Preferences");
        MenuItem aboutItem = menu.add(Menu.NONE, Menu.FIRST + 4, 0, "About");
        
        todayItem.setIcon(R.drawable.home);
        calendarItem.setIcon(R.drawable.calendar);
        socialShareItem.setIcon(R.drawable.comment);
        prefsItem.setIcon(R.drawable.gear);
        aboutItem.setIcon(R.drawable.info);
        
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case (Menu.FIRST):
	        	// Resets calendar to now, then refreshes the cached parts before redrawing.
	        	// Without updateDate, the old date would be redrawn.
	        	setDateToToday();
	        	updateDate();
	        	updateLunarPhase();
	        	break;
	        case (Menu.FIRST+1):
	        	showDialog(DATE_DIALOG_ID);
	            break;
	        case (Menu.FIRST+2):
	        	showSocialSharePopup();
	        	break;
	        case (Menu.FIRST+3):
	        	Intent prefIntent = new Intent( getApplicationContext(), MoonPhasePreferences.class );
	        	// The PREFERENCES request code makes onActivityResult reread the settings when
	        	// that screen closes.
	        	startActivityForResult(prefIntent, PREFERENCES);
	        	break;
	        case (Menu.FIRST+4):
	        	AboutDialog aboutDialog = AboutDialog.create( this );
	        	aboutDialog.show();
	        	break;
	    	default:
	    		return false;
	    }
	    return true;
	}
	
	private void setDateToToday() {
		calendar.setTimeInMillis(System.currentTimeMillis());
	}
	
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    	case DATE_DIALOG_ID:
	    		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	    }
	    return null;
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Writes the picked date into both the cached parts and calendar, so later flings and
		// Today continue from it.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			calendar.set(mYear, mMonth, mDay);
			
			updateLunarPhase();
		}
	};
	
	private void showSocialSharePopup() {
    	AlertDialog.Builder choices = new AlertDialog.Builder(this);
    	choices.setTitle("Share Moonphase");
    	String[] showChoices = this.getResources().getStringArray(R.array.shareoptions);
    	choices.setItems( showChoices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 1 maps to email and index 2 to SMS. Index 0 and any other index go to
				// Facebook, so the shareoptions array must keep that order.
				switch(which) {
				case 1:
					onCustomOptions(ShareOptionsType.EMAIL);
					break;
				case 2:
					onCustomOptions(ShareOptionsType.SMS);
					break;
				default:
					onCustomOptions(ShareOptionsType.FACEBOOK);
				}
			}
		});
    	choices.show();
	}
	
	private void onCustomOptions( ShareOptionsType shareOptionsType ) {
		// Uses the phase and date currently on screen. Email sends the message as the body, SMS
		// puts the app name in front of it, and Facebook also receives the phase number for its
		// picture.
		String message = getMoonPhaseMessage();
		switch(shareOptionsType){
		case FACEBOOK:			
			Intent i = new Intent(this, FacebookPostActivity.class);
			i.putExtra("MOONPHASE_MSG", getMoonPhaseMessage());
			i.putExtra("MOONPHASE_PHASE", lunarPhase);
			startActivity(i);
			break;
		case EMAIL:
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        emailIntent.setType("plain/text");
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getMoonPhaseMessage());
	        startActivity(Intent.createChooser(emailIntent, "Send Email"));
			break;
		case SMS:
		    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		    sendIntent.setData(Uri.parse("sms:"));
		    sendIntent.putExtra("sms_body", (getResources().getString(R.string.app_name) +" - "+ message )); 
		    startActivity(Intent.createChooser(sendIntent, "Send SMS"));
			break;
		}
	}
	
	private String getMoonPhaseMessage() {
		// currentDate has to be set, which updateLunarPhase does, before this is called.
		return MoonPhaseUtils.toLunarPhaseString(lunarPhase) + " on " + sdf.format( currentDate );
	}
	
	/**
	 * Vertical flings move by a month and horizontal flings by a day. Calendar.add keeps the day
	 * within the new month, so 31 January plus one month gives the last day of February.
	 */
	private void flingUp() {
		decrementMonth();
		updateDate();
    	updateLunarPhase();
	}
	
	private void flingDown() {
		incrementMonth();
    	updateDate();
    	updateLunarPhase();
	}
	
	private void flingLeft() {
    	incrementDay();
    	updateDate();
    	updateLunarPhase();
	}
	
	private void flingRight() {
    	decrementDay();
    	updateDate();
    	updateLunarPhase();
	}
	
	private void incrementDay() {
    	calendar.add(Calendar.DATE, 1);
	}
	
	private void decrementDay() {
    	calendar.add(Calendar.DATE, -1);
	}
	
	private void incrementMonth() {
    	calendar.add(Calendar.MONTH, 1);
	}
	
	private void decrementMonth() {
		calendar.add(Calendar.MONTH, -1);
	}
	
	private void updateDate() {
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DATE);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// For a vertical fling, the start and end Y must differ by more than 120 in the
			// matching direction, the start and end X must differ by less than 250, and the vertical
			// speed must exceed 200. For example, a fling from (100,500) to (110,300) has a Y
			// difference of 200 and an X difference of -10, so with enough speed it goes back a
			// month. Horizontal flings apply the same tests with the axes swapped.
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY 
					&& Math.abs(e1.getX() - e2.getX()) < SWIPE_MAX_OFF_PATH ) {
				flingUp();
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
					&& Math.abs(e1.getX() - e2.getX()) < SWIPE_MAX_OFF_PATH ) {
				flingDown();
			} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH ) {
				flingLeft();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH ) {
				flingRight();
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// With a threshold of 3, presses 3 to 8 show the scripted messages. Press 9 shows "...",
		// and because 9 is above threshold+5 the counter goes back to 0 and the orc set is picked
		// half the time.
		messageLongPressCounter++;
		if(messageLongPressCounter>=messageLongPressThreshold){
			Toast stoppokingme = Toast.makeText(getApplicationContext(), getRandomWarcraftMessage(messageLongPressCounter), Toast.LENGTH_SHORT);
			stoppokingme.show();
			if(messageLongPressCounter>messageLongPressThreshold+5){
				messageLongPressCounter = 0;
				isOrcMessage = rnd.nextInt()%2==0;
			}
		}
	}

	private String getRandomWarcraftMessage(int messageLongPressCounter) {
		Resources res = getResources();
		String[] humanPoke = res.getStringArray(R.array.humanPoke);
		String[] orcPoke = res.getStringArray(R.array.orcPoke);
		
		// Offsets 0 to 5 above the threshold pick humanPoke entries 0 to 5. In orc mode they give
		// "..." and then orcPoke entries 0 to 4, so both arrays need at least that many entries.
		if(messageLongPressCounter==messageLongPressThreshold){
			return isOrcMessage ? "..." : humanPoke[0];
		}else if(messageLongPressCounter==messageLongPressThreshold+1){
			return isOrcMessage ? orcPoke[0] : humanPoke[1];
		}else if(messageLongPressCounter==messageLongPressThreshold+2){
			return isOrcMessage ? orcPoke[1] : humanPoke[2];
		}else if(messageLongPressCounter==messageLongPressThreshold+3){
			return isOrcMessage ? orcPoke[2] : humanPoke[3];
		}else if(messageLongPressCounter==messageLongPressThreshold+4){
			return isOrcMessage ? orcPoke[3] : humanPoke[4];
		}else if(messageLongPressCounter==messageLongPressThreshold+5){
			return isOrcMessage ? orcPoke[4] : humanPoke[5];
		}else
			return "...";
	}

	/**
	 * These remaining gesture callbacks do nothing and report the event as not consumed.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Loads the layout for the new orientation and reruns initView. That rebinds the views,
	 * rereads the text, details and hemisphere settings, redraws the cached date and creates a new gesture
	 * detector, while the long-press counter is kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.mainlandscape);
			initView();
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.main);
            initView();
        }
	}
	
}
