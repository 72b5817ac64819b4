package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.tallemex.nextaxi.R;

import java.util.Vector;

/**
 * Lists the saved favorites kept in the "NexTaxiData" preferences under "Favorites": records are
 * separated by '%' and fields within a record by '^'.
 */
public class FavoritesFragment extends NexTaxiFragment implements View.OnClickListener {

	int mNum;

	private View view;
	private String favoritesRecord;
	private ListView favoritesListView;
	protected ArrayAdapter<String> fArrayAdapter;
	private SharedPreferences favoritesPref;
	private SharedPreferences.Editor editor;
	Vector<Favorite> savedFavorites;

	/**
	 * Create a new instance of FavoritesFragment, providing "num" as an argument
	 */
	static FavoritesFragment newInstance(int num) {
		FavoritesFragment f = new FavoritesFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 1 when the fragment was created without arguments.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		context = getActivity();

		// Load persistent data
		favoritesPref = getActivity().getSharedPreferences("NexTaxiData", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.favorites_fragment, container, false);

		// Capture button clicks
		View addButton = view.findViewById(R.id.add);
		addButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so changes saved while another screen was in front are shown.
		reloadList();
	}

	private void reloadList() {
		// Uses the view from onCreateView, so this can only run after the layout is inflated.
		fArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		favoritesListView = (ListView) view.findViewById(R.id.favoritesListView);
		favoritesListView.setAdapter(fArrayAdapter);
		favoritesListView.setOnItemClickListener(mDeviceClickListener);// on click listener for touch
		favoritesListView.setOnCreateContextMenuListener(this);

		loadFavorites();
	}

	private void loadFavorites() {
		// savedFavorites and the adapter are filled in the same order, so a list position is also
		// an index into savedFavorites; the click and context menu handlers rely on this.
		savedFavorites = new Vector<Favorite>();
		fArrayAdapter.clear();
		// Assume no favorites if SharedPreferences name not found
		favoritesRecord = favoritesPref.getString("Favorites", null);
		// Check for null
		if (favoritesRecord != null) {
			// Split favorites apart
			String[] favorites = favoritesRecord.split("%");
			// Check for empty splits
			if (favorites != null && favorites.length > 0 && !favorites.equals("")) {
				String[] favorite;
				String name, pickupAddressString, destinationAddressString, options, notes;
				UsAddress pickupAddress, destinationAddress;
				Favorite newFavorite;
				for (String s : favorites) {
					// '^' is a regex metacharacter, so it is escaped for split.
					favorite = s.split("\\^");

					// Check for null or too few fields
					if (favorite != null && favorite.length > 4) {
						// Each record is read as five fields: name, pickup, destination, options,
						// notes.
						name = favorite[0];
						pickupAddressString = favorite[1];
						pickupAddress = stringToAddress(pickupAddressString);
						destinationAddressString = favorite[2];

						// An empty destination field means the favorite has no destination.
						if (destinationAddressString.equals(""))
							destinationAddress = null;
						else
							destinationAddress = stringToAddress(destinationAddressString);

						// A field holding two backslashes marks an empty value; otherwise the last
						// character is a terminator and is stripped, e.g. "abcX" becomes "abc".
						if (favorite[3].contains("\\\\"))
							options = "";
						else {
							options = favorite[3];
							options = options.substring(0, options.length() - 1);
						}
						if (favorite[4].contains("\\\\"))
							notes = "";
						else {
							notes = favorite[4];
							notes = notes.substring(0, notes.length() - 1);
						}
						newFavorite = new Favorite(name, pickupAddress, destinationAddress, options, notes);

						// Add to lists
						savedFavorites.add(newFavorite);
						fArrayAdapter.add(newFavorite.getName());
					}
				}
			}
		}
	}

	// Set on click listener
	public AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		// The chosen favorite is handed to FavoriteActivity through the static
		// NexTaxiActionParams.FAVORITE_TRIP, not through the intent.
		@Override
		public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
			// vibrate
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

			// Check which list the user selected
			switch (listView.getId()) {
				case R.id.favoritesListView: // Favorites List
					// Load the selected favorite
					NexTaxiActionParams.FAVORITE_TRIP = savedFavorites.elementAt(position);
					Intent intentView = new Intent(getActivity(), FavoriteActivity.class);
					startActivity(intentView);
			}
		}
	};

	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

		NexTaxiActionParams.FAVORITE_TRIP = savedFavorites.elementAt(position);
		Intent intentView = new Intent(getActivity(), FavoriteActivity.class);
		startActivity(intentView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		menu.clear();
		// Item ids 31 to 33 must stay inside the 31..39 range checked in onContextItemSelected.
		menu.add(0, 31, 0, "Set as default favorite");
		menu.add(0, 32, 0, "Rename favorite");
		menu.add(0, 33, 0, "Remove from favorite");
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		final Favorite favorite;
		final String currentFavorite;

		// Ids outside 31..39 return false so other menu handlers can process them.
		final int id = aItem.getItemId();

		// Make sure we got the right context menu option for these buttons
		if (id > 30 && id < 40) {
			// currentFavorite is the exact saved text of this record, which removeFavorite
			// searches for.
			favorite = savedFavorites.elementAt(menuInfo.position);

			// Save this string for removing single favorites
			currentFavorite = favorite.formatForSave(favorite);

			switch (aItem.getItemId()) {
				case 31: // SET AS DEFAULT FAVORITE

					// Create a custom input dialog window
					AlertDialog alertbox = new AlertDialog.Builder(getActivity())
							.setMessage("Favorite Set" + "\n\n" + "You can now access this favorite by touching the \"CUSTOM\" option on the New Trip menu.")
							.setCancelable(false)
							// do the OK action
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								// Stored under its own "Custom" key; the record also stays in the
								// "Favorites" list.
								public void onClick(DialogInterface dialog, int whichButton) {
									// Custom favorite
									String newCustomRecord = favorite.formatForSave(favorite);

									// Save to shared prefs
									SharedPreferences.Editor editor = favoritesPref.edit();
									editor.putString("Custom", newCustomRecord);
									editor.commit();
								}
							}).show();

					// Dim the background
					alertbox.getWindow().getAttributes().dimAmount = 0.8f;// dim amount: from 0 to 1
					// Dims the screen behind the dialog to 80%.
					alertbox.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					return true;

				case 32: // RENAME FAVORITE

					// Get user input for new name
					final EditText nameInput = new EditText(getActivity());
					AlertDialog inputTextBuilder = new AlertDialog.Builder(getActivity()).setTitle("Favorite Name").setView(nameInput)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								// Renaming removes the old record and appends the new one, so the
								// renamed favorite moves to the end of the list. A name containing
								// '%' or '^' would split into extra records or fields on reload.
								public void onClick(DialogInterface dialog, int whichButton) {
									String nameString = nameInput.getText().toString();
									UsAddress pickupAddress = favorite.getPickupAddress();
									UsAddress destinationAddress = favorite.getDestinationAddress();
									String cabOptionsString = favorite.getOptions();
									String notesString = favorite.getNotes();

									Favorite renamedFavorite = new Favorite(nameString, pickupAddress, destinationAddress, cabOptionsString,
											notesString);

									// Remove current favorite
									removeFavorite(currentFavorite);

									// Add renamed favorite
									if (favoritesRecord == null) // No other favorites
										favoritesRecord = renamedFavorite.formatForSave(renamedFavorite);
									else
										// Favorites exist
										favoritesRecord = favoritesRecord + "%" + renamedFavorite.formatForSave(renamedFavorite);

									// Save now
									editor = favoritesPref.edit();
									// commit writes synchronously, so loadFavorites below reads
									// the new value.
									editor.putString("Favorites", favoritesRecord);
									editor.commit();

									// Update right away
									loadFavorites();
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Do nothing.
								}
							}).show();

					// Dim the background
					inputTextBuilder.getWindow().getAttributes().dimAmount = 0.8f;// dim amount: from 0 to 1
					inputTextBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					return true;
				case 33: // REMOVE FAVORITE

					// Remove the favorite
					removeFavorite(currentFavorite);

					// Update shared prefs
					editor = favoritesPref.edit();
					// favoritesRecord is null after removing the last favorite; putString with
					// null removes the key, and loadFavorites then shows an empty list.
					editor.putString("Favorites", favoritesRecord);
					editor.commit();

					// Update favorites
					savedFavorites.removeElementAt(menuInfo.position);
					fArrayAdapter.remove(favorite.getName());

					// Immediately display the changes
					loadFavorites();

					// Context menu handled
					return true;
			}
		}
		// Context menu not handled
		return false;
	}

	/**
	 * Removes every record equal to removedFavorite from favoritesRecord, setting it to null if
	 * nothing remains. Example: "A^x%B^y" minus "B^y" scans "%A^x%B^y" for "%B^y", leaving "%A^x",
	 * then "A^x".
	 */
	private void removeFavorite(String removedFavorite) {
		/*
		 * Simple way to find and replace a string
		 */

		StringBuffer result = new StringBuffer();
		// s is where scanning resumes, e is where the last match starts.
		int s = 0, e = 0;

		// Rebuild the original string
		String favoriteRecordEdited = favoritesRecord;

		// Fill "find" and "replace" with our substrings
		String find = removedFavorite;
		String replace = "";

		// Prepend a delimiter to both strings to prevent a partial match
		favoriteRecordEdited = "%" + favoriteRecordEdited;
		// With the leading '%' a match can only begin at the start of a record, not inside another
		// record's text.
		find = "%" + find;

		while ((e = favoriteRecordEdited.indexOf(find, s)) >= 0) {
			result.append(favoriteRecordEdited.substring(s, e));
			result.append(replace);
			// Resume after the match so removed text is not scanned again; duplicates are all
			// removed.
			s = e + find.length();
		}
		// Keep the text after the last match.
		result.append(favoriteRecordEdited.substring(s));

		// Final result
		String finalResult = result.toString();

		// Check if all favorites were removed
		if (finalResult.equals(""))
			favoritesRecord = null; // All favorites removed
		else // Other favorites exist
		{
			// Check for initial % delimiter
			if (finalResult.startsWith("%"))
				finalResult = finalResult.substring(1, finalResult.length());

			// Save if there are other records
			favoritesRecord = finalResult;
		}
	}

	@Override
	public void onClick(View view) {
		Intent intentEdit;
		// vibrate
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

		switch (view.getId()) {
			case R.id.add: // add favorite

				// Cleared so no previously opened favorite is carried into the add screen.
				NexTaxiActionParams.FAVORITE_TRIP = null;// no trip to load yet
				NexTaxiActionParams.favoriteModifyType = NexTaxiActionParams.ADD_TYPE;
				// Go to modify screen with add button pressed
				intentEdit = new Intent(getActivity(), FavoriteModifyActivity.class);
				startActivity(intentEdit);
				break;
		}
	}
}
