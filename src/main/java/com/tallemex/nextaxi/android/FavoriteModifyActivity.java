/*
 * Lets the user build or change a saved taxi trip favorite (name, pickup, destination, cab
 * options, notes) and stores it in one string under the "Favorites" key of the NexTaxiData
 * preferences, with records joined by "%" and fields by "^", name first. onCreate chooses add or
 * edit mode from static NexTaxiActionParams fields and fills the screen. Those static fields also
 * carry addresses and notes to and from the address and notes screens, and onActivityResult reads
 * them back. Saving first copies the visible texts into fields through validateInput, then appends
 * the favorite, finishes when an identical one exists, or asks whether to overwrite or rename on a
 * name clash.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

public class FavoriteModifyActivity extends NexTaxiActivity implements View.OnClickListener {
	private TextView textName, textFromAddress, textToAddress, textCabOptions, textNotes;
	private Button buttonSetDefault;
	private View buttonName, buttonFromAddress, buttonToAddress, buttonCabOptions, buttonNotes;
	private SharedPreferences favoritesPref;
	private SharedPreferences.Editor editor;
	private Favorite favorite;
	private UsAddress pickupAddress, destinationAddress;
	/**
	 * savedFavoritesRecord is read once in onCreate and every save path builds on it;
	 * removeFavorite rewrites it with a leading "%" that overwriteFavorite strips off again.
	 */
	private String nameString, cabOptionsString, notesString, pickupAddressString, destinationAddressString, savedFavoritesRecord;
	/**
	 * Index-aligned with NexTaxiFragment.CAB_OPTIONS and with R.array.cab_options in the choice
	 * dialog; true means that option is selected.
	 */
	private boolean cabOptions[];
	/**
	 * Copy of cabOptions taken when the options dialog opens, used to restore the selection on
	 * Cancel.
	 */
	private boolean tempCabOptions[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_modify);
		cabOptions = new boolean[NexTaxiFragment.CAB_OPTIONS.length];
		// The dialog callbacks use context for the Toast and for the rename EditText.
		context = getApplicationContext();
		favoritesPref = getSharedPreferences("NexTaxiData", MODE_PRIVATE);
		// Null when no favorite has ever been saved; the save handler treats that as the
		// first-record case.
		savedFavoritesRecord = favoritesPref.getString("Favorites", null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		buttonName = findViewById(R.id.name_button);
		buttonName.setOnClickListener(this);
		textName = (TextView) findViewById(R.id.favorite_name_text);
		buttonFromAddress = findViewById(R.id.from_address_button);
		buttonFromAddress.setOnClickListener(this);
		textFromAddress = (TextView) findViewById(R.id.from_address_text);
		buttonToAddress = findViewById(R.id.to_address_button);
		buttonToAddress.setOnClickListener(this);
		textToAddress = (TextView) findViewById(R.id.to_address_text);
		buttonCabOptions = findViewById(R.id.options_button);
		buttonCabOptions.setOnClickListener(this);
		textCabOptions = (TextView) findViewById(R.id.options_text);
		buttonNotes = findViewById(R.id.notes_button);
		buttonNotes.setOnClickListener(this);
		textNotes = (TextView) findViewById(R.id.notes_text);
		buttonSetDefault = (Button) findViewById(R.id.set_default);
		buttonSetDefault.setOnClickListener(this);

		// In add mode pickupAddress and destinationAddress stay null, so the address buttons later
		// open the address screen in add mode.
		if (NexTaxiActionParams.favoriteModifyType == NexTaxiActionParams.ADD_TYPE) { // if new favorite requested
			getSupportActionBar().setTitle("Add Favorite");
			nameString = "Custom Favorite";
			cabOptionsString = "";
			notesString = "";
		} else { // editing existing favorite
			getSupportActionBar().setTitle("Edit Favorite");
			if (NexTaxiActionParams.FAVORITE_TRIP != null) {
				Favorite editFavorite = NexTaxiActionParams.FAVORITE_TRIP;

				nameString = editFavorite.getName();
				pickupAddress = editFavorite.getPickupAddress();
				pickupAddressString = pickupAddress.toString(pickupAddress);
				textFromAddress.setText(pickupAddressString);
				destinationAddress = editFavorite.getDestinationAddress();
				// The destination is optional, and an empty text stands for no destination.
				if (destinationAddress == null)
					destinationAddressString = "";
				else
					destinationAddressString = destinationAddress.toString(destinationAddress);
				textToAddress.setText(destinationAddressString);
				cabOptionsString = editFavorite.getOptions();
				// Rebuilds the checkbox state from the stored text so the options dialog opens
				// with the same items checked.
				parseToArray(cabOptionsString); // gather current cab options selected
				notesString = editFavorite.getNotes();
			}
		}
		textName.setText(nameString);
		textCabOptions.setText(cabOptionsString);
		textNotes.setText(notesString);

		// The notes button sets CAB_NOTES to the current notes before it opens the notes screen.
		NexTaxiActionParams.CAB_NOTES = "";
		NexTaxiActionParams.PREVIOUS_TITLE = "Modify Favorite";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_help, 0, R.string.menu_help).setIcon(R.drawable.ic_action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, R.id.menu_save, 1, R.string.menu_save).setIcon(R.drawable.ic_action_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_help:
			NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_FAVORITE_MODIFY;
			Intent intentHelp = new Intent(this, HelpActivity.class);
			startActivity(intentHelp);
			break;
		case R.id.menu_save:
			// validateInput also reloads nameString, notesString and the other strings from the
			// text views, so it must run before the Favorite below is built.
			if (!validateInput()) // fill in all required fields
				Toast.makeText(this, "Please fill in pickup address information", Toast.LENGTH_SHORT).show();
			else {
				favorite = new Favorite(nameString, pickupAddress, destinationAddress, cabOptionsString, notesString);
				String favoriteData, currentFavoriteName = favorite.getName();
				favoriteData = favorite.formatForSave(favorite);
				if (savedFavoritesRecord == null) {
					 // if no favorites currently saved
					String favoritesRecord = favoriteData;
					editor = favoritesPref.edit();
					editor.putString("Favorites", favoritesRecord);
					editor.commit();
					this.finish(); // done. exit favorite modify
				}

				else {
					// Collects every saved name into "n1, n2, "; for example "Home^…%Work^…" gives
					// "Home, Work, ", and a leading ", " lets ", Work, " match whole names only.
					String savedFavorite[] = savedFavoritesRecord.split("%");
					String savedName = "";
					for (String element: savedFavorite) {
						String savedNameSeparated[] = element.split("\\^");
						savedName += savedNameSeparated[0] + ", ";
					}

					if (!(", " + savedName).contains(", " + currentFavoriteName + ", ")) { // save (append) favorite if name not found in the record
						String favoritesRecord = savedFavoritesRecord + "%" + favoriteData;
						editor = favoritesPref.edit();
						editor.putString("Favorites", favoritesRecord);
						editor.commit();
						this.finish(); // done. exit favorite modify
					}

					else {  //check each favorite if it's the same, else overwrite
						// Runs only when the name already exists; an identical record ends the
						// activity with nothing written, and any difference opens the overwrite
						// dialog with that record.
						for (String s: savedFavorite) {
							String favoriteElement[] = s.split("\\^");
							if (favoriteElement[0].equals(nameString)) {
								// The stored options and notes fields are compared with a single
								// trailing backslash added to the current values.
								if (favoriteElement[1].equals(pickupAddress.formatToSave(pickupAddress)) &&
									favoriteElement[3].equals(cabOptionsString + "\\") &&
									favoriteElement[4].equals(notesString + "\\")) {
									// Without a destination, the stored field is compared with the
									// destination text that validateInput just read.
									if (destinationAddress == null) {
										if (favoriteElement[2].equals(destinationAddressString))
											this.finish();
										else
											overwriteFavorite(s);
									}
									else if (favoriteElement[2].equals(destinationAddress.formatToSave(destinationAddress)))
										this.finish();
									else
										overwriteFavorite(s);
								}
								else{
									overwriteFavorite(s);
									}
							}
						}
					}
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void parseToArray(String s) {
		// Options text has the form "A, B, " as built by the Done button, so split(",") gives "A",
		// " B", " " and the loop skips the last blank piece; an empty string gives one piece and
		// no loop runs.
		String arrayString[] = s.split(",");
		for (int i = 0; i < (arrayString.length - 1); i++) {
			for (int j = 0; j < cabOptions.length; j++) {
				// Uses a substring test, so an option is checked when its label contains the
				// trimmed piece.
				if (NexTaxiFragment.CAB_OPTIONS[j].contains(arrayString[i].trim()))
						cabOptions[j]=true;
			}
		}
	}

	/**
	 * Copies all five texts into the fields used by the save paths; the only required value is a
	 * non-empty pickup address text.
	 */
	private boolean validateInput() {
		nameString = textName.getText().toString();
		pickupAddressString = textFromAddress.getText().toString();
		destinationAddressString = textToAddress.getText().toString();
		cabOptionsString = textCabOptions.getText().toString();
		notesString = textNotes.getText().toString();

		if (nameString.equals(null))
			nameString = "";
		if (cabOptionsString.equals(null))
			cabOptionsString = "";
		if (notesString.equals(null))
			notesString = "";

		// required pickup address
		if (pickupAddressString.equals("") || pickupAddressString.equals(null)) {
			return false;
		}

		return true;
	}

	// removes every "%"-prefixed occurrence of the given favorite from the saved record, which is
	// read with a leading "%" so that the first record matches too; the result keeps that "%"
	private void removeFavorite(String s){
		int i=0, e;
		String temp = "%" + savedFavoritesRecord,new_str="";
		String pattern="%";
		pattern+=s;
		StringBuffer result = new StringBuffer();
		// i is where the copy resumes and e is the next match; for example record "A^x%B^y" and s
		// "B^y" scan "%A^x%B^y", match at 4 and leave "%A^x".
		while( ( e = temp.indexOf( pattern, i ) ) >= 0) {
			result.append(temp.substring(i, e));
			result.append(new_str);
			i = e + pattern.length();
		}
		result.append(temp.substring(i));
		savedFavoritesRecord = result.toString();
	}

	/**
	 * s is the saved record that has the same name. Overwrite drops it and appends the current
	 * values; Create New asks for another name and appends under that name.
	 */
	private void overwriteFavorite(final String s) {
		new AlertDialog.Builder(this)
		.setTitle("Favorite by this name already exists.\nWould you like to:")

		.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String favoriteRecord;
				Favorite renamedFavorite = new Favorite(nameString, pickupAddress, destinationAddress, cabOptionsString, notesString);
				removeFavorite(s);
				// Drops the leading "%" that removeFavorite left; "%A^x" + "%" + new becomes
				// "A^x%new", and if the removed record was the only one, "" + "%" + new becomes
				// just new.
				favoriteRecord = (savedFavoritesRecord + "%" + renamedFavorite.formatForSave(renamedFavorite)).substring(1);
				editor = favoritesPref.edit();
				editor.putString("Favorites", favoriteRecord);
				editor.commit();
				finish();
			}
		})

		.setNegativeButton("Create New Favorite", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final EditText nameInput = new EditText(context);
				new AlertDialog.Builder(FavoriteModifyActivity.this)
				.setTitle("Favorite Name")
				.setView(nameInput)

				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The typed name is used as it stands and appended to the saved record
						// with no further name check.
						String favoriteRecord, name = nameInput.getText().toString();
						Favorite newfavorite = new Favorite(name, pickupAddress, destinationAddress, cabOptionsString, notesString);
						String favoriteData = newfavorite.formatForSave(newfavorite);
						favoriteRecord = savedFavoritesRecord + "%" + favoriteData;
						editor = favoritesPref.edit();
						editor.putString("Favorites", favoriteRecord);
						editor.commit();
						finish();
					}
				})

				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// same as cancel
					}
				}).show();
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		Intent intentPickUp, intentDestination, intentNotes;
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

		switch (v.getId()) {
		case R.id.from_address_button:
			intentPickUp = new Intent(this, AddressModifyActivity.class);
			// The address screen reads addressType, addressModifyType and the current address from
			// these static fields instead of from Intent extras.
			NexTaxiActionParams.addressType = NexTaxiActionParams.PICKUP_ADDRESS_TYPE;
			if (pickupAddress == null) // if pickup address doesn't exist,
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.ADD_TYPE; // set modify type to new address
			else{
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.EDIT_TYPE;
				NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
			}
			startActivityForResult(intentPickUp, ResultCodes.REQUEST_FROM_ADDRESS);
			break;
		case R.id.name_button:
			final EditText nameInput = new EditText(this);
			AlertDialog nameInputBuilder = new AlertDialog.Builder(FavoriteModifyActivity.this)
			.setTitle("Favorite Name")
			.setView(nameInput)

			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					nameString = nameInput.getText().toString();
					textName.setText(nameString);
				}
			})

			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// same as cancel
				}
			}).show();
			// The dim settings go on the window of the dialog that show() returned.
			nameInputBuilder.getWindow().getAttributes().dimAmount = 0.8f;
			nameInputBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			break;
		case R.id.to_address_button:
			intentDestination = new Intent(this, AddressModifyActivity.class);
			NexTaxiActionParams.addressType = NexTaxiActionParams.DESTINATION_ADDRESS_TYPE;
			if (destinationAddress == null) // if destination address doesn't exist,
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.ADD_TYPE; // set modify type to new address
			else{
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.EDIT_TYPE;
				NexTaxiActionParams.ADDRESS_DESTINATION = destinationAddress;
			}
			startActivityForResult(intentDestination, ResultCodes.REQUEST_TO_ADDRESS);
			break;
		case R.id.options_button:
			// Snapshot taken before the dialog opens, because the choice listener below changes
			// cabOptions at once on each tap.
			tempCabOptions = new boolean[NexTaxiFragment.CAB_OPTIONS.length];
			for (int i=0; i<cabOptions.length; i++)
				if (cabOptions[i])
					tempCabOptions[i] = true; //store the array if input is cancelled

			AlertDialog cabOptionsBuilder = new AlertDialog.Builder(FavoriteModifyActivity.this)
			.setTitle("Choose cab options")
			.setMultiChoiceItems(R.array.cab_options, cabOptions, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							cabOptions[which] = isChecked;
						}
			})

			.setPositiveButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Rebuilds the text from the checked items, each followed by ", ", which is
					// the form parseToArray expects.
					cabOptionsString = "";
					for (int i=0; i<cabOptions.length; i++)
						if (cabOptions[i])
							cabOptionsString += NexTaxiFragment.CAB_OPTIONS[i].toString() + ", ";
					textCabOptions.setText(cabOptionsString);
				}
			})

			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					for (int i=0; i<tempCabOptions.length; i++){
						cabOptions[i] = false;
						if (tempCabOptions[i]) //put back options saved
							cabOptions[i] = true;
					}
						
				}
			}).show();
			cabOptionsBuilder.getWindow().getAttributes().dimAmount = 0.8f;
			cabOptionsBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			break;
		case R.id.notes_button:
			// Passes the current notes to the notes screen; the edited text comes back in
			// onActivityResult through the same field.
			NexTaxiActionParams.CAB_NOTES = notesString;
			intentNotes = new Intent(this, CabNotesActivity.class);
			startActivityForResult(intentNotes, ResultCodes.REQUEST_CAB_NOTES);
			break;
		case R.id.set_default:
			// The dialog cannot be dismissed by back or outside touch, so OK is its only way out,
			// and validation and storage happen only there.
			AlertDialog setDefaultBuilder = new AlertDialog.Builder(FavoriteModifyActivity.this)
			.setMessage("Favorite Set\n" +
						"\nYou can now access this favorite by touching the \"CUSTOM\" option on the New Trip menu.")
			.setCancelable(false)

            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	if (!validateInput()) // fill in all required fields
                		Toast.makeText(context, "Please fill in address information", Toast.LENGTH_SHORT).show();
        			else {
        				Favorite favorite = new Favorite(nameString, pickupAddress, destinationAddress, cabOptionsString, notesString);
        				String newCustomRecord = favorite.formatForSave(favorite);
        				SharedPreferences.Editor editor = favoritesPref.edit();
        				// Stored under its own "Custom" key as one record; each default replaces
        				// the last one and is never added to the "Favorites" list.
        				editor.putString("Custom", newCustomRecord);
        				editor.commit();
        			}

                }
            }).show();
			setDefaultBuilder.getWindow().getAttributes().dimAmount = 0.8f;
			setDefaultBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Branches on resultCode and not requestCode, so each child screen must finish with the
		// matching ResultCodes value as its result code; the new data is read from
		// NexTaxiActionParams.
		if (resultCode == ResultCodes.REQUEST_FROM_ADDRESS) {
			pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
			pickupAddressString = pickupAddress.toString(pickupAddress);
			textFromAddress.setText(pickupAddressString);
		}
		else if (resultCode == ResultCodes.REQUEST_TO_ADDRESS){
			destinationAddress = NexTaxiActionParams.ADDRESS_DESTINATION;
			destinationAddressString = destinationAddress.toString(destinationAddress);
			textToAddress.setText(destinationAddressString);
			}
		else if (resultCode == ResultCodes.REQUEST_CAB_NOTES){
			notesString = NexTaxiActionParams.CAB_NOTES;
			textNotes.setText(notesString);
			}
		}
	}
