/*
 * Lets the user pick one of four pause or resume options with radio buttons and returns the choice
 * to the host app as a settings Bundle plus a display blurb. onCreate scrubs the incoming Intent
 * and, on first creation only, checks the radio that matches a previously saved message. finish()
 * builds the result from whichever radio is checked, unless the don't-save menu item has set
 * mIsCancelled first. The menu covers help, save, don't save and the action bar home icon.
 */
package org.telbelor.greenpower.localeplugin.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.localeplugin.bundle.BundleScrubber;
import org.telbelor.greenpower.localeplugin.bundle.PluginBundleManager;
import org.telbelor.greenpower.localeplugin.receiver.FireReceiver;
import org.telbelor.greenpower2.R;

public final class EditActivity extends Activity
{
  private String mTag = this.getClass().getSimpleName();
  private static final String HELP_URL = "http://plugin-help.example/index.php/user-guide"; //$NON-NLS-1$

	public EditActivity() { }

	// Set when the user discards the edit, so finish() returns no result
	private boolean mIsCancelled = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		BundleScrubber.scrub(getIntent());
		BundleScrubber
		                .scrub(getIntent()
		                                .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

		setContentView(R.layout.locale_plugin_main);
		// Only on first creation: after a restore, the radio buttons keep their restored checked
		// state, and reloading here would overwrite the user's change.
		if (null == savedInstanceState)
		{
			/*
			 * if the intent is for editing an existing Locale, then it will have
			 * the extra BUNDLE - so set the defaults from the bundle extras
			 */
			final Bundle forwardedBundle = getIntent().getBundleExtra(
			                "com.soldevo.locale.intent.extra.BUNDLE");
			// A missing or invalid Bundle, as for a new setting, leaves the layout's default
			// checks untouched.
			if (PluginBundleManager.isBundleValid(forwardedBundle))
			{
				// existing Locale is valid, so load data
				final String oldValue = forwardedBundle
				                .getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE);
				Log.v(mTag, "oldValue="+oldValue); //$NON-NLS-1$
				// A valid Bundle with an unrecognised message falls back to the
				// pause-with-no-data-change radio.
				if (FireReceiver.PLUGIN_LOCALE_PAUSE_NO_DATA_CHANGE.equals(oldValue)){
					((RadioButton) findViewById(R.id.radio_pause_no_data_change)).setChecked(true);
				} else if (FireReceiver.PLUGIN_LOCALE_PAUSE_DATA_OFF.equals(oldValue)){
					((RadioButton) findViewById(R.id.radio_pause_data_off)).setChecked(true);
				} else if (FireReceiver.PLUGIN_LOCALE_PAUSE_DATA_ON.equals(oldValue)){
					((RadioButton) findViewById(R.id.radio_pause_data_on)).setChecked(true);
				} else if (FireReceiver.PLUGIN_LOCALE_RESUME.equals(oldValue)){
					((RadioButton) findViewById(R.id.radio_resume)).setChecked(true);
				} else {
					((RadioButton) findViewById(R.id.radio_pause_no_data_change)).setChecked(true);
				}
			}
		}
	}

	@Override
	public void finish()
	{
		// Only the don't-save item sets mIsCancelled, so the Back key, the save item and the home
		// icon all return RESULT_OK with the current choice.
		if (mIsCancelled)
		{
			setResult(Activity.RESULT_CANCELED);
		}
		else
		{
			final RadioButton radio_pause_no_data_change = (RadioButton) findViewById(R.id.radio_pause_no_data_change);
			final RadioButton radio_pause_data_off = (RadioButton) findViewById(R.id.radio_pause_data_off);
			final RadioButton radio_pause_data_on = (RadioButton) findViewById(R.id.radio_pause_data_on);
			final RadioButton radio_resume = (RadioButton) findViewById(R.id.radio_resume);

			String format, message;

			// The checks run in a fixed order, and if no radio is checked the last branch picks
			// resume, so the result always carries one of the four message values.
			if (radio_pause_no_data_change.isChecked()){
				format = getString(R.string.locale_plugin_pause_no_data_change); 
				message = FireReceiver.PLUGIN_LOCALE_PAUSE_NO_DATA_CHANGE; 
			} else if (radio_pause_data_off.isChecked()){
				format = getString(R.string.menu_pause_service_off); 
				message = FireReceiver.PLUGIN_LOCALE_PAUSE_DATA_OFF; 
			} else if (radio_pause_data_on.isChecked()){
				format = getString(R.string.menu_pause_service_on); 
				message = FireReceiver.PLUGIN_LOCALE_PAUSE_DATA_ON; 
			} else if (radio_resume.isChecked()){
				format = getString(R.string.locale_plugin_resume); 
				message = FireReceiver.PLUGIN_LOCALE_RESUME; 
			} else {
				format = getString(R.string.locale_plugin_resume); 
				message = FireReceiver.PLUGIN_LOCALE_RESUME; 
			}

			final Intent resultIntent = new Intent();

			// Data read back by FireReceiver and by this Activity when re-editing
			final Bundle resultBundle = new Bundle();
			// The Bundle holds only the message key, which is exactly what
			// PluginBundleManager.isBundleValid accepts.
			resultBundle.putString(
			                PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE, message);
			resultIntent.putExtra(
			                "com.soldevo.locale.intent.extra.BUNDLE",
			                resultBundle);

			// The blurb is the localized label for the chosen option, passed as a plain string
			// next to the Bundle; this Activity never reads it back.
			resultIntent
			                .putExtra(
			                                "com.soldevo.locale.intent.extra.BLURB",
			                                format);

			setResult(RESULT_OK, resultIntent);
		}

		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(
		                R.menu.soldevo_locale_help_save_dontsave, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item)
	{
		// From API 11 up, the home id is read by reflection; a missing field or an access failure
		// is rethrown as a RuntimeException.
		if (Build.VERSION.SDK_INT >= 11)
		{
			// android.R.id.home is looked up by reflection
			try
			{
				if (item.getItemId() == android.R.id.class.getField("home").getInt(null)) //$NON-NLS-1$
				{
					// App icon in Action Bar clicked; go home
					final Intent homeIntent = new Intent(getPackageManager()
					                .getLaunchIntentForPackage(getCallingPackage()));
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(homeIntent);
					// mIsCancelled is still false here, so finishing from the home icon saves the
					// current selection.
					finish();

					return true;
				}
			}
			catch (final NoSuchFieldException e)
			{
				throw new RuntimeException(e);
			}
			catch (final IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}

		if (item.getItemId() == R.id.soldevo_locale_menu_help)
		{
			try
			{
				// Any failure to open the help page, such as no Activity handling the view Intent,
				// is swallowed, and the item still counts as handled.
				startActivity(new Intent(Intent.ACTION_VIEW)
				                .setData(Uri.parse(HELP_URL)));
			}
			catch (final Exception e)
			{
				// Ignore, no activity handled this for some reason
			}
		}
		else if (item.getItemId() == R.id.soldevo_locale_menu_dontsave)
		{
			// This has to be set before finish() so that finish() sets RESULT_CANCELED instead of
			// building a result.
			mIsCancelled = true;

			finish();
		}
		else if (item.getItemId() == R.id.soldevo_locale_menu_save)
		{
			finish();
		}
		else
		{
			// Unrecognised items go to onOptionsItemSelected, and its return value is passed
			// straight back.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
