package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tallemex.nextaxi.R;

import java.util.ArrayList;

/**
 * Class extends {@link NexTaxiFragment} implements {@link View.OnKeyListener} and {@link View.OnClickListener} 
 * to display a ListView of cab notes selected by the user to be used for the trip
 */
public class CabNotesFragment extends NexTaxiFragment implements
		View.OnKeyListener, View.OnClickListener {
	/** Integer value of parameter to be used for creating a new instance of Fragment 
	 *  	and for storing in it's bundle. Set in static method newInstance 
	 */
	int mNum; 
	/** current Fragment view */
	private View view;
	/** ListView of cab notes */
	private ListView cabNotesListView = null;
	private EditText textCustomNote;
	private Button addButton;
	private ArrayAdapter<String> mAdapter;
	private ArrayList<String> mStrings = new ArrayList<String>();
	private SharedPreferences settings;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The Fragment's onCreateView imports layout with ListView adapter attached, 
	 * 		sets on click listener, loads saved notes, loads notes options 
	 * 		depending "notesModifyType" value in NexTaxiActionParams,
	 * 		then returns the imported View.
	 *
	 * @param inflater		is called to instantiate the layout XML file into, 
	 * 							its corresponding View objects.
	 * @param container		the container
	 * @param savedInstanceState		the saved instance state
	 * @return The Fragment's UI
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/* Inflate the layout into view and return for onCreateView */
		view = inflater.inflate(R.layout.cab_notes_fragment, container, false);

		/* get shared preferences */
		settings = getActivity().getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, Context.MODE_PRIVATE);

		textCustomNote = (EditText) view.findViewById(R.id.custom_note);
		textCustomNote.setOnKeyListener(this);

		addButton = (Button) view.findViewById(R.id.add);
		addButton.setOnClickListener(this);

		/* Instantiate ListView from xml in inflated layout */
		cabNotesListView = (ListView) view.findViewById(R.id.cab_notes);

		// load fills mStrings before the adapter is built on that same list. Later adapter adds
		// append to mStrings, which keeps checked positions aligned with mStrings indices.
		load();

		/* Instantiate ArrayAdapter with ListView set to simple_list_item_multiple_choice,
				it's data set to list mStrings, and attach adapter to ListView */
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mStrings);
		cabNotesListView.setAdapter(mAdapter);
		/* Set a click listener to handle item selections */
		cabNotesListView.setOnItemClickListener(nDeviceClickListener);
		/* Set all items to not have focus and set the choice mode to CHOICE_MODE_MULTIPLE */
		cabNotesListView.setItemsCanFocus(false);
		// Multiple-choice mode must be set before loadState, so its simulated clicks toggle check
		// marks.
		cabNotesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		/* load items on screen with saved notes options */
		if (NexTaxiActionParams.notesModifyType == NexTaxiActionParams.EDIT_TYPE)
			loadState();

		return view;
	}

	/**
	 * Static function which creates a new instance of CabNotesFragment and 
	 * 		attaches the passed parameter within the instance bundle
	 * @param num		passed Fragment instance identifier value for bundle param
	 * @return		Return the CabNotesFragment instance
	 */
	static CabNotesFragment newInstance(int num) {
		CabNotesFragment f = new CabNotesFragment();

		/* Supply num input as a bundle to Fragment */
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		// The instance is not retained across configuration changes, so onCreateView reloads notes
		// each time.
		f.setRetainInstance(false);

		return f;
	}
	
	/**
	 * Load the stored cab notes
	 */
	private void load() {
		// Clearing first stops repeated onCreateView calls from duplicating notes.
		mStrings.clear();

		String loadedNotes = settings.getString(ApplicationSettings.CAB_NOTES, null);
		if (loadedNotes != null) {
			// split takes a regex, so '|' is escaped. An empty stored value, or one made only of
			// '|' characters such as "||", falls back to the defaults.
			String[] notes = loadedNotes.split("\\|");

			if (notes != null && notes.length > 0 && !loadedNotes.equals("")) {
				for (String note : notes)
					mStrings.add(note);
			} else {
				for (int i = 0; i < NexTaxiFragment.NOTES.length; i++)
					mStrings.add(NexTaxiFragment.NOTES[i].toString());
			}

		} else {
			for (int i = 0; i < NexTaxiFragment.NOTES.length; i++)
				mStrings.add(NexTaxiFragment.NOTES[i].toString());
		}
	}

	/**
	 * Loads the saved state
	 */
	private void loadState() {
		// CAB_NOTES is the ", "-joined string built in onItemClick. For example, "A, B, " splits
		// to ["A", "B"], because the trailing empty element is dropped.
		String[] notes = NexTaxiActionParams.CAB_NOTES.split(", ");
		if (notes != null && notes.length > 0 && !NexTaxiActionParams.CAB_NOTES.equals("")) {
			for (String note : notes) {
				boolean exists = false;
				for (int i = 0; i < mStrings.size(); i++) {
					if (note.equals(mStrings.get(i).toString()))
						exists = true;
				}
				// Notes not in the stored list, such as earlier custom notes, are appended so they
				// can be re-checked.
				if (!exists)
					mAdapter.add(note);

				// getPosition finds the first equal entry. performItemClick flips its check state
				// and runs the listener, which rebuilds CAB_NOTES.
				int position = mAdapter.getPosition(note);
				/* click on item within list to set checked */
				cabNotesListView.performItemClick(view, position, cabNotesListView.getItemIdAtPosition(position));
			}
		} else {
			return;
		}
	}

	/**
	 * Adds custom text to the active string list
	 */
	private void addText() {
		String text = textCustomNote.getText().toString();
		if (text != null && !text.equals("")) {
			mAdapter.add(text);
			// If the text matches an existing note, getPosition returns that earlier entry, and
			// it is checked unless it already is.
			int position = mAdapter.getPosition(text);
			/* click on item within list to set checked */
			if (!cabNotesListView.isItemChecked(position))
				cabNotesListView.performItemClick(view, position, cabNotesListView.getItemIdAtPosition(position));
			textCustomNote.setText(null);
		} else {
			Toast.makeText(getActivity(), "Please enter in a note to add", Toast.LENGTH_SHORT).show();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled, so one press adds the note once rather than on both down and
		// up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				addText();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				addText();
				return true;
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			addText();
			break;
		}
	}

	/**
	 * On select listener for each table item choice
	 */
	public AdapterView.OnItemClickListener nDeviceClickListener = new AdapterView.OnItemClickListener() {

		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
			switch (listView.getId()) {
			case R.id.cab_notes:
			    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				// Checked positions index mStrings directly, because the adapter wraps that same
				// list.
				SparseBooleanArray checkedItems = cabNotesListView.getCheckedItemPositions();
				String cabNotes = "";
				/* Iterate through array to get active notes and append to cabNotes string */
				for (int i = 0; i < mStrings.size(); i++) {
					if (checkedItems.get(i)) {
						// Each checked note is followed by ", ". Notes A and B give "A, B, ", and
						// no checks give "".
						cabNotes = cabNotes + mStrings.get(i).toString() + ", ";
					}
				}
				NexTaxiActionParams.CAB_NOTES = cabNotes;
				// TripConfirmFragment is updated only when its text field exists.
				if (TripConfirmFragment.textNotes != null) {
					TripConfirmFragment.textNotes.setText(NexTaxiActionParams.CAB_NOTES);
					TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
				}
				break;
			}
		}
	};
	
}
