/*
 * Shows the stored dispatch service address in an editable field and lets the user change it.
 * onCreate reads the address from the "NexTaxiPersistent" shared preferences into the field. The
 * save menu item writes the field's text back under the same "DispatchAddress" key and closes the
 * screen, and Up closes it without saving.
 */
package com.tallemex.nextaxi.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

public class DeveloperActivity extends NexTaxiActivity {
	private EditText ipAddress;
	private SharedPreferences settings;
	private String address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.developer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Developer");

		// Populate dispatch Address.
		settings = getSharedPreferences("NexTaxiPersistent", 0);
		// The default is shown only when no address has been saved yet.
		address = settings.getString("DispatchAddress", "http://dispatch.example:8088/central/service");
		ipAddress = (EditText) findViewById(R.id.ip);
		ipAddress.setText(address);
	}

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {        
        menu.add(0, R.id.menu_save, 1, R.string.menu_save).setIcon(R.drawable.ic_action_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_save:
			address = ipAddress.getText().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("DispatchAddress", address);

			Log.i(TAG, "pointing to: " + address);
			// commit() writes to disk synchronously, so the new address is already stored when
			// finish() returns control to the previous screen.
			editor.commit();
			finish();
            break;
		default:
		}
		// Both handled items still fall through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

}
