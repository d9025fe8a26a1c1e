/*
 * Builds an About dialog with no title bar from the about layout, stretched to the full window
 * width, whose close image dismisses it. Callers should use the static create method, since the
 * bare constructor sets up no content.
 */
package com.lorvevan.moonphase;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class AboutDialog extends Dialog {

	public AboutDialog( Context context ) {
		super( context );
	}
	
	public static AboutDialog create(Context context) {
		final AboutDialog aboutDialog = new AboutDialog(context);
		// requestWindowFeature has to come before setContentView, because the platform rejects the
		// request once content is set.
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setContentView(R.layout.about);
		Window window = aboutDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(params);
		
		ImageView close = (ImageView)aboutDialog.findViewById(R.id.about_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutDialog.dismiss();
			}
		});
		
		return aboutDialog;
	}
}
