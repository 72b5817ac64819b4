package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tallemex.nextaxi.R;

/**
 * Class extends {@link NexTaxiFragment} to Fragment NexTaxi to display a ListView 
 * of cab transportation options selected by the user to be used for the trip
 * 
 */
public class CabOptionsFragment extends NexTaxiFragment {
	/** current Fragment view */
	private View view;
	/** ListView of cab transportation options */
	private ListView cabOptionsListView = null;
	/** Integer value of parameter to be used for creating a new instance of Fragment 
	 *  	and for storing in it's bundle. Set in static method newInstance */
	int mNum; 
	private boolean[] cabOptions;
	private String cabOptionsString;
	private SharedPreferences settings;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array is sized to CAB_OPTIONS here, before onCreateView uses it. All entries start
		// false.
		cabOptions = new boolean[NexTaxiFragment.CAB_OPTIONS.length];
	}

	/**
	 * The Fragment's onCreateView imports layout with ListView adapter attached, 
	 * 		sets on click listener, loads saved cab options,
	 * 		then returns the imported View.
	 *
	 * @param inflater		LayoutInflater is called to instantiate the layout XML file into, 
	 * 							its corresponding View objects.
	 * @param container		the container
	 * @param savedInstanceState		the saved instance state
	 * @return The Fragment's UI
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		/* Inflate the layout into view and return for onCreateView */
		view = inflater.inflate(R.layout.cab_options_fragment, container, false);

		/* get shared preferences */
		settings = getActivity().getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, Context.MODE_PRIVATE);

		/* Instantiate ListView from xml in inflated layout */
		cabOptionsListView = (ListView) view.findViewById(R.id.cab_options);
		/* Instantiate ArrayAdapter with ListView set to simple_list_item_multiple_choice,
				it's data set to array CAB_OPTIONS, and attach adapter to ListView */
		cabOptionsListView.setAdapter(
				new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_multiple_choice,
						NexTaxiFragment.CAB_OPTIONS));
		/* Set a click listener to handle item selections */
		cabOptionsListView.setOnItemClickListener(cDeviceClickListener);
		/* Set all items to not have focus and set the choice mode to CHOICE_MODE_MULTIPLE */
		cabOptionsListView.setItemsCanFocus(false);
		cabOptionsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		/* Checks come from the saved settings, as cabOptions does, not from the list's saved state */
		cabOptionsListView.setSaveEnabled(false);

		// The string is reset here and rebuilt by loadSettings through updateTextField.
		cabOptionsString = "";

		/* load items on screen with saved cab options */
		loadSettings();

		return view;
	}

	/**
	 * Stores num in the arguments bundle under key "num".
	 */
	static CabOptionsFragment newInstance(int num) {
		CabOptionsFragment f = new CabOptionsFragment();

		/* Supply num input as a bundle to Fragment */
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * Function which checks and selects any saved cab options in ListView
	 */
	private void loadSettings() {
		settings = getActivity().getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, Context.MODE_PRIVATE);
		/* Iterate through each cab option and load options that are true */
		for (int i = 0; i <  NexTaxiFragment.CAB_OPTIONS.length; i++) {
			// Index i maps to a fixed preference key, so the order of CAB_OPTIONS must match cases
			// 0 to 7. Any index past 7 stays false and unchecked.
			switch (i) {
			case 0:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.NON_SMOKING, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 1:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.SPANISH_SPEAKING, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 2:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.BICYCLE_RACK, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 3:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.WHEELCHAIR, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 4:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.LUGGAGE_RACK, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 5:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.FEMALE_DRIVER, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 6:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.GREEN_VEHICLE, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			case 7:
				cabOptions[i] = settings.getBoolean(ApplicationSettings.VAN_SUV, false);
				cabOptionsListView.setItemChecked(i, cabOptions[i]);
				break;
			}
		}

		/* update active optional cab options text field in TripConfirmFragment */
		updateTextField();
	}


	/**
	 * Sets the text field info for active transportation options being used
	 */
	private void updateTextField() {
		cabOptionsString = "";
		/* Iterate through array to get active options and append to cabOptionsString */
		for (int i = 0; i < cabOptions.length; i++) {
			if (cabOptions[i]) {
				// With options 0 and 3 set, this gives "<option 0>, <option 3>, ", with a trailing
				// separator. No options give "".
				cabOptionsString = cabOptionsString + NexTaxiFragment.CAB_OPTIONS[i].toString() + ", ";
			}
		}
		NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;
		// TripConfirmFragment is updated only when its text field exists.
		if (TripConfirmFragment.textCabOptions != null) {
			TripConfirmFragment.textCabOptions.setText(NexTaxiActionParams.CAB_OPTIONS);
		}
	}

	/**
	 * On select listener for each table item choice
	 */
	public AdapterView.OnItemClickListener cDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
			switch (listView.getId()) {
			case R.id.cab_options:
			    // The list flips its own check mark in multiple-choice mode, and cabOptions is
			    // flipped in parallel. Both start from the loaded settings, so they stay in step.
			    // Only NexTaxiActionParams.CAB_OPTIONS changes; this class only reads settings.
			    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				/* check if checked item current state is true, if so, then set state to false, and visa versa */
				cabOptions[position] = (cabOptions[position] == true) ? false : true;
				/* update cab options text field depending on newly active optional cab options */
				updateTextField();
				break;
			}
		}
	};
}
