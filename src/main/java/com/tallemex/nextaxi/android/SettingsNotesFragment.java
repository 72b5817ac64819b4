/*
 * Manages a user-editable list of cab notes, stored as one "|"-joined string under "CabNotes" in
 * the "NexTaxiPersistent" preferences. onCreateView loads the notes into mStrings, which backs the
 * list's ArrayAdapter. Adding through the text field or button and removing through a long-press
 * dialog both change mStrings through that adapter. Nothing is written on each edit; the whole
 * list is saved when the fragment pauses. When no notes are stored, the built-in NOTES are shown
 * instead.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class SettingsNotesFragment extends NexTaxiFragment implements
		View.OnClickListener, View.OnKeyListener {

	private EditText textCustomNote;

	private Button addButton;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private View view;
	/**
	 * Backing list for mAdapter; the adapter edits this same list, so save sees every add and
	 * remove.
	 */
	private ArrayList<String> mStrings = new ArrayList<String>();
	private ListView cabNotesListView = null;
	private ArrayAdapter<String> mAdapter;
	int mNum;

	/**
	 * Create a new instance of SettingsNotesFragment, providing "num" as an
	 * argument.
	 */
	static SettingsNotesFragment newInstance(int num) {
		SettingsNotesFragment f = new SettingsNotesFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		save();
	}

	/**
	 * Inflates the cab notes list and the field for adding custom notes.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.cab_notes_fragment, container, false);

		settings = getActivity().getSharedPreferences("NexTaxiPersistent", 0);

		textCustomNote = (EditText) view.findViewById(R.id.custom_note);
		textCustomNote.setOnKeyListener(this);
		addButton = (Button) view.findViewById(R.id.add);
		addButton.setOnClickListener(this);
		cabNotesListView = (ListView) view.findViewById(R.id.cab_notes);
		// load must fill mStrings before the adapter is created over it.
		load();
		mAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, mStrings);
		cabNotesListView.setAdapter(mAdapter);
		cabNotesListView.setOnItemLongClickListener(nDeviceLongClickListener);
		cabNotesListView.setItemsCanFocus(false);
		cabNotesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		return view;
	}

	private void load() {
		mStrings.clear();
		String loadedNotes = settings.getString("CabNotes", null);
		if (loadedNotes != null) {
			String[] notes = loadedNotes.split("\\|");
			// The stored string ends with "|", so "a|b|" splits into "a" and "b", because split
			// drops trailing empty strings. An empty string means the list was saved empty, and
			// the defaults are shown instead.
			if (notes != null && notes.length > 0 && !loadedNotes.equals("")) {
				for (String note : notes) {
					mStrings.add(note);
				}
			} else {
				for (int i = 0; i < NexTaxiFragment.NOTES.length; i++) {
					mStrings.add(NexTaxiFragment.NOTES[i].toString());
				}
			}
		} else {
			for (int i = 0; i < NexTaxiFragment.NOTES.length; i++) {
				mStrings.add(NexTaxiFragment.NOTES[i].toString());
			}
		}
	}

	private void save() {
		String cabNotes = "";
		for (int i = 0; i < mStrings.size(); i++) {
			// Every note, the last one included, is followed by "|", which is the separator load
			// splits on.
			cabNotes += mStrings.get(i).toString() + "|";
		}
		editor = settings.edit();
		editor.putString("CabNotes", cabNotes);
		// commit is synchronous, so the notes are written by the time onPause returns.
		editor.commit();
	}

	/**
	 * Adds text to list.
	 */
	private void addText() {
		String text = textCustomNote.getText().toString();
		// Empty text is refused with a toast; the field is cleared only after a successful add.
		if (text != null && !text.equals("")) {
			mAdapter.add(text);
			textCustomNote.setText(null);
		} else {
			Toast.makeText(getActivity(), "Please enter in a note to add",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Enables 'Add' on enter press.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled, so one press adds once; returning true keeps the Enter key
		// from also reaching the text field.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				addText();
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Adds text to list on click.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			addText();
			break;
		}
	}

	public AdapterView.OnItemLongClickListener nDeviceLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> listView, View v,
				int position, long id) {
			v
					.performHapticFeedback(
							HapticFeedbackConstants.LONG_PRESS,
							HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Captures the note text; the dialog's Yes removes the first list entry equal to it,
			// so with duplicates the first copy goes.
			final String toDelete = mAdapter.getItem(position);
			new AlertDialog.Builder(getActivity()).setTitle("Remove Note?")
					.setMessage(toDelete).setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mAdapter.remove(toDelete);
									Toast.makeText(getActivity(),
											"\"" + toDelete
													+ "\" successfully removed!",
											Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

}
