package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.android.encryption.Encryption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings from the home screen's menu: profile, PIN, saved cards, cab options and quick notes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Position of American Express in the payment type spinner; a card saved with it is stored
	 * under that type name.
	 */
	private static final int AMEX = 2;
	private NexTaxiMainActivity home;

	@Before
	public void setUp() {
		Screens.fresh();
		// The line number lets a new profile prefill the phone field, where it is expected without
		// the leading +1.
		shadowOf((TelephonyManager) Screens.app().getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("+13125550142");
		home = Screens.start(NexTaxiMainActivity.class);
	}

	@Test
	public void profileIsSavedOnLeavingAndShownAgain() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		EditText name = (EditText) settings.get().findViewById(R.id.name);
		EditText phone = (EditText) settings.get().findViewById(R.id.phone);
		// A first visit shows an empty name with the reject icon and the phone taken from the
		// device.
		assertEquals("", name.getText().toString());
		assertEquals("3125550142", phone.getText().toString());
		assertEquals(R.drawable.ic_action_info_reject, icon(settings.get(), R.id.name_info));
		name.setText("Ann Rider");
		phone.setText("7735550123");
		((EditText) settings.get().findViewById(R.id.email)).setText("ann@mail.com");
		((CheckBox) settings.get().findViewById(R.id.metric_toggle)).performClick();
		// The profile is saved on leaving, so preferences are read only after this.
		leave(settings);

		SharedPreferences saved = persistent();
		assertEquals("Ann Rider", saved.getString("UserName", null));
		assertEquals("7735550123", saved.getString("UserPhone", null));
		assertEquals("ann@mail.com", saved.getString("UserEmail", null));
		assertTrue(saved.getBoolean("MetricPref", false));

		Activity again = openSettings().get();
		assertEquals("Ann Rider", ((EditText) again.findViewById(R.id.name)).getText().toString());
		assertEquals("7735550123", ((EditText) again.findViewById(R.id.phone)).getText().toString());
		assertEquals("ann@mail.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.metric_toggle)).isChecked());
		// With a name now stored, the name icon has switched from reject to plain info.
		assertEquals(R.drawable.ic_action_info, icon(again, R.id.name_info));
	}

	@Test
	public void emptyNameEmptyPhoneAndBadEmailAreRejectedAndInfoIconsExplain() throws Exception {
		Activity settings = openSettings().get();
		// Each row: field id, text to type, that field's info icon id and the toast expected once
		// the field loses focus; ids are kept as strings to fit one array.
		String[][] cases = {
				{ "" + R.id.name, "", "" + R.id.name_info, Screens.app().getString(R.string.name_error_info) },
				{ "" + R.id.phone, "", "" + R.id.phone_info,
						"Please enter a phone number in case the driver needs to contact you." },
				{ "" + R.id.email, "ann@mail", "" + R.id.email_info, Screens.app().getString(R.string.email_error_info) } };
		for (String[] c : cases) {
			EditText field = (EditText) settings.findViewById(Integer.parseInt(c[0]));
			field.requestFocus();
			field.setText(c[1]);
			// Moving focus to another view is what makes the field validate.
			settings.findViewById(R.id.metric_toggle).requestFocus();
			Screens.idle();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.ic_action_info_reject, icon(settings, Integer.parseInt(c[2])));
		}
		// A full address passes and turns the email icon back to plain info; the three icons then
		// each open a dialog with their help text.
		EditText email = (EditText) settings.findViewById(R.id.email);
		email.requestFocus();
		email.setText("ann.rider@mail.example.com");
		settings.findViewById(R.id.metric_toggle).requestFocus();
		Screens.idle();
		assertEquals(R.drawable.ic_action_info, icon(settings, R.id.email_info));
		int[][] help = { { R.id.name_info, R.string.name_info }, { R.id.phone_info, R.string.phone_info },
				{ R.id.email_info, R.string.email_info } };
		for (int[] h : help) {
			settings.findViewById(h[0]).performClick();
			AlertDialog info = (AlertDialog) Screens.dialog();
			assertEquals(Screens.app().getString(h[1]), shadowOf(info).getMessage().toString());
		}
	}

	@Test
	public void newPinMustBeFilledFourToEightAndTypedTwice() throws Exception {
		Activity settings = openSettings().get();
		settings.findViewById(R.id.edit_pin).performClick();
		ActivityController<PinModifyActivity> pin = open(settings);
		// Each row: PIN, repeat, expected toast. The fill check comes before the length one, 3 and
		// 9 digits are both refused while 8 is accepted below, so the allowed range is four to
		// eight.
		String[][] refused = { { "", "1234", "Please fill in all fields" }, { "123", "123", "Pin is not the right length" },
				{ "123456789", "123456789", "Pin is not the right length" }, { "1234", "1243", "Pins do not match" } };
		for (String[] r : refused) {
			typePin(pin.get(), r[0], r[1]);
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
			// A refused PIN keeps the screen open for another try.
			assertFalse(pin.get().isFinishing());
		}
		typePin(pin.get(), "12345678", "12345678");
		assertTrue(pin.get().isFinishing());
		assertEquals("12345678", persistent().getString("Pin", null));
	}

	@Test
	public void changedPinAsksForTheOldOneAndKeepsEveryCardReadable() throws Exception {
		String[] numbers = { "4111111111111111", "5555555555554444", "378282246310005" };
		persistent().edit().putString("Pin", "1234").commit();
		String cards = "";
		// Builds type,encrypted number,cvn,expiry entries joined by a bar with none before the
		// first, all encrypted under the current PIN 1234.
		for (int i = 0; i < numbers.length; i++)
			cards += (i == 0 ? "" : "|") + NexTaxiFragment.PAYMENT_TYPES[i] + "," + Encryption.encrypt("1234", numbers[i])
					+ ",123,1230";
		data().edit().putString("Payments", cards).commit();

		Activity settings = openSettings().get();
		settings.findViewById(R.id.edit_pin).performClick();
		// A wrong current PIN shows a toast and starts no PIN screen.
		answerPin("4321");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
		settings.findViewById(R.id.edit_pin).performClick();
		answerPin("1234");
		typePin(SettingsTest.<PinModifyActivity>open(settings).get(), "98765", "98765");

		assertEquals("98765", persistent().getString("Pin", null));
		String[] saved = data().getString("Payments", "").split("\\|");
		assertEquals(numbers.length, saved.length);
		// Every entry must now decrypt under the new PIN, with type, cvn, expiry and order
		// unchanged.
		for (int i = 0; i < numbers.length; i++) {
			String[] card = saved[i].split(",");
			assertEquals(NexTaxiFragment.PAYMENT_TYPES[i], card[0]);
			assertEquals(numbers[i], Encryption.decrypt("98765", card[1]));
			assertEquals("123", card[2]);
			assertEquals("1230", card[3]);
		}
	}

	@Test
	public void changedPinLeavesACardTheOldPinCannotReadAsItWas() throws Exception {
		// Encrypted under a PIN other than the stored one, so the change cannot decrypt this
		// number.
		String other = Encryption.encrypt("5678", "5555555555554444");
		persistent().edit().putString("Pin", "1234").commit();
		data().edit().putString("Payments", "Visa," + Encryption.encrypt("1234", "4111111111111111") + ",111,0129|MasterCard,"
				+ other + ",222,0230").commit();
		Activity settings = openSettings().get();
		settings.findViewById(R.id.edit_pin).performClick();
		answerPin("1234");
		typePin(SettingsTest.<PinModifyActivity>open(settings).get(), "98765", "98765");

		String[] saved = data().getString("Payments", "").split("\\|");
		assertEquals("4111111111111111", Encryption.decrypt("98765", saved[0].split(",")[1]));
		// The unreadable entry is written back character for character, neither dropped nor
		// re-encrypted.
		assertEquals("MasterCard," + other + ",222,0230", saved[1]);
	}

	@Test
	public void editPaymentNeedsPinThenNameThenAsksForThePin() throws Exception {
		ActivityController<SettingsActivity> first = openSettings();
		// The checks run in order: no PIN gives its toast first, then a missing name, and only
		// then the PIN dialog.
		first.get().findViewById(R.id.edit_payment).performClick();
		assertEquals("Please setup a pin first", ShadowToast.getTextOfLatestToast());
		leave(first);
		persistent().edit().putString("Pin", "1234").commit();
		Activity settings = openSettings().get();
		settings.findViewById(R.id.edit_payment).performClick();
		assertEquals(Screens.app().getString(R.string.name_error_info), ShadowToast.getTextOfLatestToast());
		((EditText) settings.findViewById(R.id.name)).setText("Ann Rider");
		settings.findViewById(R.id.edit_payment).performClick();
		answerPin("1111");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
		settings.findViewById(R.id.edit_payment).performClick();
		answerPin("1234");
		// Only the right PIN opens the card list.
		assertTrue(open(settings).get() instanceof PaymentTypesActivity);
	}

	@Test
	public void addedCardIsCheckedStoredEncryptedAndListedMasked() throws Exception {
		ActivityController<PaymentTypesActivity> cards = openCards();
		cards.get().findViewById(R.id.add).performClick();
		PaymentModifyActivity add = SettingsTest.<PaymentModifyActivity>open(cards.get()).get();
		// An empty cvn is refused before the number is checked.
		fillCard(add, AMEX, "378282246310005", "", "1230");
		assertEquals("Please fill in all information", ShadowToast.getTextOfLatestToast());
		// This number differs from the accepted one only in its last digit and is refused as
		// invalid.
		fillCard(add, AMEX, "378282246310006", "1234", "1230");
		assertEquals("Invalid credit card", ShadowToast.getTextOfLatestToast());
		fillCard(add, AMEX, "378282246310005", "1234", "1230");
		assertTrue(add.isFinishing());
		// One card is stored with no bar, so splitting on commas gives type, encrypted number, cvn
		// and expiry; the cvn field here held 1234.
		String[] stored = data().getString("Payments", "").split(",");
		assertEquals("American Express", stored[0]);
		assertNotEquals("378282246310005", stored[1]);
		assertEquals("378282246310005", Encryption.decrypt("1234", stored[1]));
		assertEquals("1234", stored[2]);
		assertEquals("1230", stored[3]);

		// The list is read again after a pause and resume.
		cards.pause().resume();
		Screens.idle();
		ListView list = (ListView) cards.get().findViewById(R.id.paymentListView);
		assertEquals(1, list.getCount());
		// The mask keeps the 4-6-5 grouping of this 15-digit number with every digit hidden.
		assertEquals("**** ****** *****", ((TextView) list.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
		assertEquals(R.drawable.americanexpress_logo,
				shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.row_left_image)).getDrawable()).getCreatedFromResId());

		cards.get().findViewById(R.id.add).performClick();
		add = SettingsTest.<PaymentModifyActivity>open(cards.get()).get();
		// The same number typed with spaces is still found as a duplicate of the stored card.
		fillCard(add, AMEX, "3782 822463 10005", "1234", "1230");
		assertEquals("Payment type already exists", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void longPressedCardIsEditedOrRemoved() throws Exception {
		data().edit().putString("Payments", "Visa," + Encryption.encrypt("1234", "4111111111111111") + ",111,0129|MasterCard,"
				+ Encryption.encrypt("1234", "5555555555554444") + ",222,0230").commit();
		ActivityController<PaymentTypesActivity> cards = openCards();
		ListView list = (ListView) cards.get().findViewById(R.id.paymentListView);
		assertEquals(2, list.getCount());

		longPress(list, 1, "Edit");
		PaymentModifyActivity edit = SettingsTest.<PaymentModifyActivity>open(cards.get()).get();
		// The edit screen shows this 16-digit number masked in 4-4-4-4 groups, but the expiry in
		// plain text.
		assertEquals("**** **** **** ****", ((EditText) edit.findViewById(R.id.card_num)).getText().toString());
		assertEquals("0230", ((EditText) edit.findViewById(R.id.card_expiry)).getText().toString());
		fillCard(edit, 1, "5555555555554444", "333", "0331");
		assertTrue(edit.isFinishing());
		// Only the edited entry changes; comparing with a fresh encryption relies on the same
		// number under the same PIN giving the same text.
		assertEquals("Visa," + Encryption.encrypt("1234", "4111111111111111") + ",111,0129|MasterCard,"
				+ Encryption.encrypt("1234", "5555555555554444") + ",333,0331", data().getString("Payments", ""));
		cards.pause().resume();

		// Removing the first row leaves the MasterCard entry, still readable under PIN 1234.
		longPress(list, 0, "Remove");
		list = (ListView) cards.get().findViewById(R.id.paymentListView);
		assertEquals(1, list.getCount());
		String[] left = data().getString("Payments", "").split(",");
		assertEquals("MasterCard", left[0]);
		assertEquals("5555555555554444", Encryption.decrypt("1234", left[1]));
	}

	@Test
	public void cabOptionsAreStoredOnEachTapAndStartAFullRequest() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		ListView options = (ListView) settings.get().findViewById(R.id.cab_options);
		// Eight rows, in the order of the keys below.
		assertEquals(8, options.getCount());
		String[] keys = { "NonSmoking", "SpanishSpeaking", "BicycleRack", "Wheelchair", "LuggageRack", "FemaleDriver",
				"GreenVehicle", "VanSuv" };
		// Each tap stores its option at once: rows 1, 6 and 7 become true.
		for (int row : new int[] { 1, 6, 7 }) {
			Screens.tap(options, row);
			assertTrue(keys[row], persistent().getBoolean(keys[row], false));
		}
		// A second tap on row 6 stores false; reading with a default of true shows the key is
		// present, not absent.
		Screens.tap(options, 6);
		assertFalse(persistent().getBoolean("GreenVehicle", true));
		// Options never tapped are never written.
		for (int row : new int[] { 0, 2, 3, 4, 5 })
			assertFalse(persistent().contains(keys[row]));
		leave(settings);

		options = (ListView) openSettings().get().findViewById(R.id.cab_options);
		// Reopened settings check exactly rows 1 and 7.
		for (int row = 0; row < 8; row++)
			assertEquals(keys[row], row == 1 || row == 7, options.isItemChecked(row));

		Screens.profile("Ann Rider", "3125550142");
		ViewPager request = fullRequest();
		request.setCurrentItem(2);
		Screens.idle();
		options = (ListView) request.findViewById(R.id.cab_options);
		for (int row = 0; row < 8; row++)
			assertEquals(keys[row], row == 1 || row == 7, options.isItemChecked(row));
		// The request's option string lists each checked label followed by a comma and space,
		// trailing one included.
		assertEquals("Spanish Speaking, Van/SUV, ", NexTaxiActionParams.CAB_OPTIONS);
	}

	@Test
	public void requestOptionsPageBuiltAgainTakesWhatItShowsChecked() throws Exception {
		Screens.profile("Ann Rider", "3125550142");
		ViewPager request = fullRequest();
		request.setCurrentItem(2);
		Screens.idle();
		Screens.tap((ListView) request.findViewById(R.id.cab_options), 0);
		request.setCurrentItem(0); // the options page is taken down
		Screens.idle();
		// After the page is rebuilt and row 3 tapped, the option string must match exactly the
		// rows the page shows checked.
		request.setCurrentItem(2);
		Screens.idle();
		ListView options = (ListView) request.findViewById(R.id.cab_options);
		Screens.tap(options, 3);
		String checked = "";
		for (int row = 0; row < 8; row++)
			if (options.isItemChecked(row))
				checked += NexTaxiFragment.CAB_OPTIONS[row] + ", ";
		assertEquals(checked, NexTaxiActionParams.CAB_OPTIONS);
	}

	@Test
	public void quickNotesAreAddedRemovedSavedAndOfferedToARequest() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		((ViewPager) settings.get().findViewById(R.id.pager)).setCurrentItem(2);
		Screens.idle();
		ListView notes = (ListView) settings.get().findViewById(R.id.cab_notes);
		assertEquals(Arrays.asList(NexTaxiFragment.NOTES), shown(notes));
		EditText note = (EditText) settings.get().findViewById(R.id.custom_note);
		settings.get().findViewById(R.id.add).performClick();
		assertEquals("Please enter in a note to add", ShadowToast.getTextOfLatestToast());
		note.setText("Ring twice");
		settings.get().findViewById(R.id.add).performClick();
		note.setText("Gate code 42");
		// The Enter key adds a note the same way the add button does.
		note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Screens.idle();
		// The listener is called directly on row 1, which asks to confirm removing that note.
		notes.getOnItemLongClickListener().onItemLongClick(notes, notes.getChildAt(1), 1, 1);
		AlertDialog remove = (AlertDialog) Screens.dialog();
		assertEquals("Remove Note?", shadowOf(remove).getTitle().toString());
		assertEquals(NexTaxiFragment.NOTES[1], shadowOf(remove).getMessage().toString());
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		leave(settings);

		List<String> expected = new ArrayList<String>(Arrays.asList(NexTaxiFragment.NOTES));
		expected.remove(1);
		expected.add("Ring twice");
		expected.add("Gate code 42");
		// Notes are saved in list order, each followed by a bar, so the text ends with one; added
		// notes follow the kept defaults.
		assertEquals(String.join("|", expected) + "|", persistent().getString("CabNotes", null));

		settings = openSettings();
		((ViewPager) settings.get().findViewById(R.id.pager)).setCurrentItem(2);
		Screens.idle();
		assertEquals(expected, shown((ListView) settings.get().findViewById(R.id.cab_notes)));

		Screens.profile("Ann Rider", "3125550142");
		ViewPager request = fullRequest();
		request.setCurrentItem(3);
		Screens.idle();
		// Page 3 of a full request offers the same saved notes.
		assertEquals(expected, shown((ListView) request.findViewById(R.id.cab_notes)));
	}

	@Test
	public void allNotesRemovedComeBackAsTheDefaults() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		((ViewPager) settings.get().findViewById(R.id.pager)).setCurrentItem(2);
		Screens.idle();
		ListView notes = (ListView) settings.get().findViewById(R.id.cab_notes);
		// Row 0 is removed until the list is empty; its view comes from the adapter since a
		// laid-out child may not exist.
		while (notes.getCount() > 0) {
			notes.getOnItemLongClickListener().onItemLongClick(notes, notes.getAdapter().getView(0, null, notes), 0, 0);
			((AlertDialog) Screens.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Screens.idle();
		}
		leave(settings);
		// An emptied list is stored as the empty string rather than removed.
		assertEquals("", persistent().getString("CabNotes", null));

		settings = openSettings();
		((ViewPager) settings.get().findViewById(R.id.pager)).setCurrentItem(2);
		Screens.idle();
		// On reading, an empty saved list gives the defaults back, in settings and in a request
		// alike.
		assertEquals(Arrays.asList(NexTaxiFragment.NOTES), shown((ListView) settings.get().findViewById(R.id.cab_notes)));
		Screens.profile("Ann Rider", "3125550142");
		ViewPager request = fullRequest();
		request.setCurrentItem(3);
		Screens.idle();
		assertEquals(Arrays.asList(NexTaxiFragment.NOTES), shown((ListView) request.findViewById(R.id.cab_notes)));
	}

	@Test
	public void notesPageBuiltAgainShowsEachNoteOnce() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		ViewGroup arrows = (ViewGroup) settings.get().findViewById(R.id.indicator);
		// Next twice to Notes, Previous twice to User (the Notes page is taken down), Next twice again.
		for (int child : new int[] { 2, 2, 0, 0, 2, 2 }) {
			arrows.getChildAt(child).performClick();
			Screens.idle();
		}
		// Building the notes page again must not append the notes a second time.
		assertEquals(Arrays.asList(NexTaxiFragment.NOTES), shown((ListView) settings.get().findViewById(R.id.cab_notes)));
		leave(settings);
		// The stored text holds each default once.
		assertEquals(String.join("|", NexTaxiFragment.NOTES) + "|", persistent().getString("CabNotes", null));
	}

	// ---- helpers ----

	private ActivityController<SettingsActivity> openSettings() {
		Screens.menu(home, R.id.menu_settings);
		return open(home);
	}

	/** Builds the screen that the given one started last, keeping its lifecycle in hand. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(Activity from) {
		// Like Screens.next, but returning the controller so a test can later pause, resume or
		// destroy the screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen was started", intent != null);
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
			Screens.idle();
			return opened;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Up, then the screen goes away as Android takes it away. */
	private static void leave(ActivityController<? extends NexTaxiActivity> screen) {
		// Up must finish the screen; Robolectric does not then run its pause, stop and destroy by
		// itself, so they are driven here before stored values are read.
		Screens.menu(screen.get(), android.R.id.home);
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		Screens.idle();
	}

	private static int icon(Activity screen, int id) {
		// Gives the resource id the icon's drawable was made from, so icons compare as ints.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Settings, Edit Payment and the PIN, as a user with a profile and the PIN 1234 goes there. */
	private ActivityController<PaymentTypesActivity> openCards() {
		// A stored PIN and name get past both checks that guard Edit Payment.
		persistent().edit().putString("Pin", "1234").putString("UserName", "Ann Rider").commit();
		Activity settings = openSettings().get();
		settings.findViewById(R.id.edit_payment).performClick();
		answerPin("1234");
		return open(settings);
	}

	private static void fillCard(PaymentModifyActivity screen, int type, String number, String cvn, String expiry) {
		((Spinner) screen.findViewById(R.id.payment_type)).setSelection(type);
		((EditText) screen.findViewById(R.id.card_num)).setText(number);
		((EditText) screen.findViewById(R.id.card_cvn)).setText(cvn);
		((EditText) screen.findViewById(R.id.card_expiry)).setText(expiry);
		// Idling lets the spinner's selection and text changes settle before save reads the form.
		Screens.idle();
		Screens.menu(screen, R.id.menu_save);
	}

	/** Long-presses a row of the list and picks an item of the menu that it opens. */
	private static void longPress(ListView list, int row, String item) {
		Screens.idle();
		// Fails if the row offers no context menu; the menu is then read as the latest dialog.
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		AlertDialog menu = (AlertDialog) Screens.dialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Every item with a matching label is clicked; a label not found clicks nothing and the
		// test goes on.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(item))
				shadowOf(menu).clickOnItem(i);
		Screens.idle();
	}

	/** The home screen's Full Request row, as a user with a profile taps it: the request's pager. */
	private ViewPager fullRequest() {
		Screens.locate(41.8789, -87.6359);
		Screens.tap((ListView) home.findViewById(R.id.listView), 1);
		return (ViewPager) open(home).get().findViewById(R.id.pager);
	}

	private static List<String> shown(ListView list) {
		List<String> items = new ArrayList<String>();
		// Items come from the adapter, so rows not laid out are counted too.
		for (int i = 0; i < list.getCount(); i++)
			items.add(list.getItemAtPosition(i).toString());
		return items;
	}

	private static void typePin(PinModifyActivity pin, String first, String again) {
		((EditText) pin.findViewById(R.id.pin)).setText(first);
		((EditText) pin.findViewById(R.id.pin_rentry)).setText(again);
		Screens.menu(pin, R.id.menu_save);
	}

	/** Types into the "Please enter your pin" dialog and presses Ok. */
	private static void answerPin(String pin) {
		AlertDialog ask = (AlertDialog) Screens.dialog();
		assertEquals("Please enter your pin", shadowOf(ask).getMessage().toString());
		((EditText) shadowOf(ask).getView()).setText(pin);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	private static SharedPreferences data() {
		// Holds the saved cards under Payments.
		return Screens.app().getSharedPreferences("NexTaxiData", 0);
	}

	private static SharedPreferences persistent() {
		// Holds the profile, PIN, cab options and notes.
		return Screens.app().getSharedPreferences("NexTaxiPersistent", 0);
	}
}
