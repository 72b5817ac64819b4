/*
 * Lists the user's saved prebooked trips, lets the user open, add or remove them, and keeps them
 * as one delimited string under the "Prebooks" key of the "NexTaxiData" preferences. loadPrebooks
 * parses that string into two parallel collections: savedPrebooks holds the Prebook objects and
 * itemList holds the row text. Both are filled in the same order, so a list position indexes both.
 * reloadList runs on every resume and looks the list up in the view from onCreateView, so that
 * view must exist first. Opening or adding a trip passes the choice to the next screen through the
 * static NexTaxiActionParams.PREBOOK_TRIP field rather than intent extras.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallemex.nextaxi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class PrebooksFragment extends NexTaxiFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Row items for the adapter, one ListItem for each entry in savedPrebooks, at the same index.
	 */
	private ArrayList<Object> itemList;
	Vector<Prebook> savedPrebooks;
	
	private SharedPreferences prebooksPref;
	/**
	 * Copy of the stored record as last read by loadPrebooks, or null when nothing is stored;
	 * removePrebook edits this copy and the context-menu handler writes it back.
	 */
	private String prebooksRecord;
	private SharedPreferences.Editor editor;

	private ListView prebooksListView;
	private ListItem listItem;
	PrebookListViewAdapter pAdapter;
	
	private View view;
	
	/**
	 * Opens the tapped prebook only when the click came from the prebook list, picking the Prebook
	 * from savedPrebooks by position.
	 */
	public AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
			itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			
			if (listView.getId() == R.id.prebookListView) {
				NexTaxiActionParams.PREBOOK_TRIP = savedPrebooks.elementAt(position);
				Intent intentView = new Intent(context, PrebookActivity.class);
				startActivity(intentView);
			}
		}
	};
	
	int mNum;
    public Context context;
	
    /**
     * Builds the fragment with its index in the "num" argument; onCreate reads it back and falls
     * back to 1 when no arguments were set.
     */
    static PrebooksFragment newInstance(int num) {
    	PrebooksFragment f = new PrebooksFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { 	
        super.onCreate(savedInstanceState);

        mNum = ((getArguments() != null) ? getArguments().getInt("num") : 1);
        context = getActivity();
        // The preferences are opened here, before onResume, because reloadList reads them on every
        // resume.
        prebooksPref = getActivity().getSharedPreferences("NexTaxiData", 0);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Rebuilding on each resume picks up prebooks added or changed on the screens this
    	// fragment starts.
    	reloadList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   	
        view = inflater.inflate(R.layout.prebooks_fragment, container, false);

        // Handle buttons    	
        View addButton = view.findViewById(R.id.add);
        // The add button leads to onClick, which starts a blank prebook.
        addButton.setOnClickListener(this);
    	
        return view;
    }
    
    private void reloadList() {
    	
    	loadPrebooks();
    	
    	pAdapter = new PrebookListViewAdapter(getActivity(), itemList);
   	
    	// The list lives in the fragment's inflated view, so this must run after onCreateView. The
    	// fragment itself is both the item-click and the context-menu listener.
    	prebooksListView = (ListView) view.findViewById(R.id.prebookListView);
    	prebooksListView.setAdapter(pAdapter);
		prebooksListView.setOnItemClickListener(this);
		prebooksListView.setOnCreateContextMenuListener(this);
    }
    
  /**
   * Adds one row of display text to itemList; the matching Prebook must go into savedPrebooks so
   * the two stay aligned.
   */
  private void AddObjectToList(String fromAddress, String toAddress, String date)
  {
	     listItem = new ListItem();
	     
	     //---add items---
	     listItem.setFromText(fromAddress);
	     listItem.setToText(toAddress);
	     listItem.setDateText(date);
	     
	     itemList.add(listItem);
  }
    
    /**
     * Parses the stored record. Entries are separated by '%' and the fields within an entry by
     * '^', in this order: time in milliseconds, reminder, pickup address, destination address,
     * options, notes. Both collections are rebuilt from scratch, so an absent record gives an
     * empty list.
     */
    private void loadPrebooks() {
    	
    	itemList = new ArrayList<Object>();
    	
    	savedPrebooks = new Vector<Prebook>();
    	
    	prebooksRecord = prebooksPref.getString("Prebooks", null);
		if (prebooksRecord != null) {
			String[] prebooks = prebooksRecord.split("%");
			if (prebooks != null && prebooks.length > 0) {
		        for (String prebookData : prebooks) {
		            String[] prebook = prebookData.split("\\^");
		            if (prebook != null && prebook.length > 0) {
		    		
		        		String date = prebook[0];
		        		String reminder = prebook[1];
		        		String pickupAddressString = prebook[2];
		        		UsAddress pickupAddress = stringToAddress(pickupAddressString);
		        		String destinationAddressString = prebook[3];
		        		UsAddress destinationAddress = stringToAddress(destinationAddressString);
		        		
		        		String options;
		        		// An options field holding two backslashes is read as no options; any
		        		// other value loses its last character.
		        		if(prebook[4].contains("\\\\")) {
		        			options = "";
		        		}
		        		else {
		        			options = prebook[4];
		        			options = options.substring(0, options.length()-1);
		        		}
		        		
		        		String notes;
		        		// Notes follow the same rule as options: two backslashes mean empty,
		        		// otherwise the final character is dropped.
		        		if(prebook[5].contains("\\\\")) {
		        			notes = "";
		        		}
		        		else {
		        			notes = prebook[5];
		        			notes = notes.substring(0, notes.length()-1);
		        		}
		        		
		        		Calendar prebookTime = Calendar.getInstance();
		        		// The date field is epoch milliseconds; text that is not a number makes
		        		// Long.valueOf throw NumberFormatException.
		        		prebookTime.setTimeInMillis(Long.valueOf(date));
		        		int reminderTime = Integer.valueOf(reminder);
		        		Prebook newPrebook = new Prebook(prebookTime, reminderTime, pickupAddress, destinationAddress, options, notes);  		
		        		savedPrebooks.add(newPrebook);
		        		
		        		String dateParse = NexTaxiFragment.getDateTime(prebookTime);
		        		
		        		// A non-empty unit is appended after " #", so street "12 Main St" with
		        		// unit "4" shows as "12 Main St #4"; the four branches cover each mix of
		        		// pickup and destination with or without a unit.
		        		if ((!(newPrebook.getPickupAddress().getUnit().equals("")) && newPrebook.getPickupAddress().getUnit() != null)) {
		        			
		        			if ((!(newPrebook.getDestinationAddress().getUnit().equals("")) && newPrebook.getDestinationAddress().getUnit() != null)) {
		        				AddObjectToList(newPrebook.getPickupAddress().getStreet() + " #" + newPrebook.getPickupAddress().getUnit(), newPrebook.getDestinationAddress().getStreet() + " #" + newPrebook.getDestinationAddress().getUnit(), dateParse);
			        		}
		        			else {
		        				AddObjectToList(newPrebook.getPickupAddress().getStreet() + " #" + newPrebook.getPickupAddress().getUnit(), newPrebook.getDestinationAddress().getStreet(), dateParse);
			        		}
		        			
			        	}
		        		else {
		        			if ((!(newPrebook.getDestinationAddress().getUnit().equals("")) && newPrebook.getDestinationAddress().getUnit() != null)) {
			        			AddObjectToList(newPrebook.getPickupAddress().getStreet(), newPrebook.getDestinationAddress().getStreet() + " #" + newPrebook.getDestinationAddress().getUnit(), dateParse);
			        		}
		        			else {
		        				AddObjectToList(newPrebook.getPickupAddress().getStreet(), newPrebook.getDestinationAddress().getStreet(), dateParse);
			        		}
			        	}
		        		
		        	}
		        }
		    }
		}
    }
    
    /**
     * Removes every occurrence of the given saved entry from prebooksRecord without touching
     * preferences. A leading '%' is added to both strings so matches start at an entry boundary.
     * For example, removing "b" from "a%b%c" searches "%a%b%c" for "%b", leaving "%a%c", and
     * stripping the leading '%' gives "a%c". Removing the only entry leaves "", which becomes
     * null.
     */
    private void removePrebook(String removedPrebook) {
    	
    	String prebookRecordEdited = prebooksRecord;
    	String replace = "";
    	
        prebookRecordEdited = "%" + prebookRecordEdited;
        removedPrebook = "%" + removedPrebook;

        int i = 0;
        int k = 0;

        StringBuffer out = new StringBuffer();

        // Repetitively find and replace the substring
        k = prebookRecordEdited.indexOf(removedPrebook, i);
        while (k >= 0) {
            out.append(prebookRecordEdited.substring(i, k));
            out.append(replace);
            // The search resumes after the removed match so the text just cut out is not scanned
            // again.
            i = k + removedPrebook.length();
            k = prebookRecordEdited.indexOf(removedPrebook, i);
        }

        // Copies whatever follows the last match.
        out.append(prebookRecordEdited.substring(i));

        String result = out.toString();

        if (result.equals("")) {
            prebooksRecord = null;
        }
        else {
        	if (result.startsWith("%")) {
            	result = result.substring(1, result.length());
            }
        	prebooksRecord = result;
        }	
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
	        case R.id.add:
	        	
	        	// Clearing PREBOOK_TRIP and setting the add type tell the edit screen to start a
	        	// new prebook rather than change an existing one.
	        	NexTaxiActionParams.PREBOOK_TRIP = null;
	        	NexTaxiActionParams.prebookModifyType= NexTaxiActionParams.ADD_TYPE;
	        	Intent intentEdit = new Intent(getActivity(), PrebookModifyActivity.class);
	    		startActivity(intentEdit);
	    		
	            break;
	        default:
	            //do nothing
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View aView, int position, long id) {

		aView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		
		// The position indexes savedPrebooks directly because that vector was filled in the same
		// order as the list rows.
		NexTaxiActionParams.PREBOOK_TRIP = savedPrebooks.elementAt(position);
		
		Intent intentView = new Intent(context, PrebookActivity.class);
		startActivity(intentView);	
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
            // Item id 41 is the one onContextItemSelected handles as remove.
            menu.add(0, 41, 0, "Remove from prebook list");
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
        // Only ids above 40 come from this fragment's menu, so other context items fall through to
        // return false.
        if (aItem.getItemId() > 40)
        {           
        	Prebook prebook = savedPrebooks.elementAt(menuInfo.position);
            // The entry is serialized again with formatForSave so it can be matched as text inside
            // the stored record.
            String currentPrebook = prebook.formatForSave(prebook);
            
            switch (aItem.getItemId()) {
	        
	            case 41:
	            	
	            	removePrebook(currentPrebook);
	            	
	            	editor = prebooksPref.edit();
	        		// The edited record is committed first; reloadList then rebuilds both
	        		// collections from preferences.
	        		editor.putString("Prebooks", prebooksRecord);  
	        		editor.commit();
	        		
	            	savedPrebooks.removeElementAt(menuInfo.position);
	            	reloadList();
	                return true;
	                
	            default:
		        	break;
            }
            
        }

        return false;
    }

}
