/*
 * Lets the user pick cab preferences from a multiple-choice list and keeps each choice as a
 * boolean in the "NexTaxiPersistent" preferences. onCreateView builds the list from CAB_OPTIONS
 * and calls loadSettings, which reads each stored flag into cabOptions and sets the list's check
 * marks. Each tap then flips the matching flag and commits it at once. List positions 0 to 7 map
 * to fixed preference keys, so the order of CAB_OPTIONS must match those keys. The soft keyboard
 * is hidden whenever the fragment resumes.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tallemex.nextaxi.R;

public class SettingsCabFragment extends NexTaxiFragment {

	private SharedPreferences settings;
	/**
	 * Mirrors the checked state of each row; its indexes match positions in CAB_OPTIONS.
	 */
	private boolean[] cabOptions = new boolean[CAB_OPTIONS.length];
	private InputMethodManager imm;
	private ListView cabOptionsListView = null;
	private View view;
	private ViewGroup viewContainer;
	int mNum;

	/**
	 * Create a new instance of SettingsCabFragment, providing "num" as an
	 * argument.
	 */
	static SettingsCabFragment newInstance(int num) {
		SettingsCabFragment f = new SettingsCabFragment();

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

	/**
	 * Inflates the cab options list and checks the saved options.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.cab_options_fragment, container, false);

		settings = getActivity().getSharedPreferences("NexTaxiPersistent", 0);

		cabOptionsListView = (ListView) view.findViewById(R.id.cab_options);
		cabOptionsListView.setAdapter(new ArrayAdapter<CharSequence>(
				getActivity(), android.R.layout.simple_list_item_multiple_choice,
				CAB_OPTIONS));
		cabOptionsListView.setOnItemClickListener(cDeviceClickListener);
		cabOptionsListView.setItemsCanFocus(false);
		// Multiple-choice mode lets the list draw the check marks itself, while the click listener
		// only keeps cabOptions and the preferences in step.
		cabOptionsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		viewContainer = container;
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// Must run after the list and its adapter exist, since it sets check marks on the list.
		loadSettings();

		return view;
	}

	public AdapterView.OnItemClickListener cDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View v, int position,
				long id) {
			if (listView.getId() == R.id.cab_options) {
				SharedPreferences.Editor editor;
				view.performHapticFeedback(
						HapticFeedbackConstants.LONG_PRESS,
						HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				editor = settings.edit();
				// The flag flips in memory first, and the new value is the one written; a position
				// with no case below is flipped but not stored.
				cabOptions[position] = !cabOptions[position];
				switch (position) {
				case 0:
					editor.putBoolean("NonSmoking", cabOptions[position]);
					break;
				case 1:
					editor.putBoolean("SpanishSpeaking", cabOptions[position]);
					break;
				case 2:
					editor.putBoolean("BicycleRack", cabOptions[position]);
					break;
				case 3:
					editor.putBoolean("Wheelchair", cabOptions[position]);
					break;
				case 4:
					editor.putBoolean("LuggageRack", cabOptions[position]);
					break;
				case 5:
					editor.putBoolean("FemaleDriver", cabOptions[position]);
					break;
				case 6:
					editor.putBoolean("GreenVehicle", cabOptions[position]);
					break;
				case 7:
					editor.putBoolean("VanSuv", cabOptions[position]);
					break;
				}
				// commit writes synchronously, so each choice is saved before the next tap is
				// handled.
				editor.commit();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The container's window token, captured in onCreateView, identifies the window whose
		// keyboard is closed.
		imm.hideSoftInputFromWindow(viewContainer.getWindowToken(), 0);
	}

	/**
	 * Loads the saved cab options and checks them in the list.
	 */
	private void loadSettings() {
		settings = getActivity().getSharedPreferences("NexTaxiPersistent", 0);

		for (int i = 0; i < CAB_OPTIONS.length; i++) {
			switch (i) {
			case 0:
				// Missing keys read as false, so options never saved show unchecked.
				cabOptions[i] = settings.getBoolean("NonSmoking", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 1:
				cabOptions[i] = settings.getBoolean("SpanishSpeaking", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 2:
				cabOptions[i] = settings.getBoolean("BicycleRack", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 3:
				cabOptions[i] = settings.getBoolean("Wheelchair", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 4:
				cabOptions[i] = settings.getBoolean("LuggageRack", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 5:
				cabOptions[i] = settings.getBoolean("FemaleDriver", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 6:
				cabOptions[i] = settings.getBoolean("GreenVehicle", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 7:
				cabOptions[i] = settings.getBoolean("VanSuv", false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			}
		}

	}

}
