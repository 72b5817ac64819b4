/*
 * Shows a full-screen help image picked from the static NexTaxiActionParams.helpType, which the
 * caller must set before starting this activity. onCreate maps each known help type to its
 * drawable and sets it as the background. A tap on that background closes the screen. A type with
 * no matching case closes the activity right away.
 */
package com.tallemex.nextaxi.android;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.tallemex.nextaxi.R;

public class HelpActivity extends Activity implements View.OnClickListener {

	private Resources resources;
	private View background;
	private Drawable drawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		background = findViewById(R.id.help_background);
		// The click listener is attached before the type is checked, so a tap closes the screen
		// for every known help type.
		background.setOnClickListener(this);

		// Get resources for background
		resources = getResources();

		// Select background
		switch (NexTaxiActionParams.helpType) {
			// Each case sets both the drawable field and the background; the field is not read
			// anywhere else in this class.
			case NexTaxiActionParams.HELP_QUICK_REQUEST: // Quick request
				drawable = resources.getDrawable(R.drawable.help_quick_request);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_TRIP: // Main screen
				drawable = resources.getDrawable(R.drawable.help_main);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_RECENT: // Recent requests list
				drawable = resources.getDrawable(R.drawable.help_recent);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_FAVORITE: // Favorites list
				drawable = resources.getDrawable(R.drawable.help_favorite);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_RECENT_ITEM: // Single recent request
				drawable = resources.getDrawable(R.drawable.help_recent_item);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_FAVORITE_ITEM: // Single favorite
				drawable = resources.getDrawable(R.drawable.help_favorite_item);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_FAVORITE_MODIFY: // Favorite Modify
				drawable = resources.getDrawable(R.drawable.help_favorite_modify);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_CONFIRM: // Trip Confirm
				drawable = resources.getDrawable(R.drawable.help_confirm);
				background.setBackgroundDrawable(drawable);
				break;
			case NexTaxiActionParams.HELP_PREBOOK: // Prebook list
				drawable = resources.getDrawable(R.drawable.help_prebook);
				background.setBackgroundDrawable(drawable);
				break;
			// For an unknown type, finish is called from within onCreate. The layout has already
			// been set, but the activity closes without showing any help image.
			default:
				this.finish();// no help for this type
				break;
		}// end switch for resource

	}// end oncreate

	@Override
	public void onClick(View view) {
		// Only the background view is handled; a click from any other view id is ignored.
		switch (view.getId()) {
			case R.id.help_background:

				finish();
				break;
		}
	}// end onclick
}
