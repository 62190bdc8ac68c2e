/*
 * Maps an activity's options-menu selections to actions. These include returning to
 * GreenPowerActivity, opening numbered dialogs, starting GreenPowerService with the resume action,
 * opening the help link, sharing the app as text, and opening the system battery-usage screen. The
 * handler is built with the activity it serves: the constructor sets that activity's result code
 * and loads the configuration singleton that supplies the help and share links. Items with an
 * unmatched id do nothing.
 */
package org.telbelor.greenpower;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;

import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.dialog.DialogBuilder;
import org.telbelor.greenpower2.R;

public class MenuHandler 
{
	private String mTag;
    public Activity mActivity;
    private ConfigurationSingleton mConf; 
    /**
     * Both result codes sit in the range Activity reserves for app-defined codes, with
     * RESULT_ACTIVITY_STOP one above the default.
     */
    public static final int RESULT_ACTIVITY_DEFAULT=Activity.RESULT_FIRST_USER;
    public static final int RESULT_ACTIVITY_STOP=Activity.RESULT_FIRST_USER+1;

    public MenuHandler(Activity activity)
    {
    	mTag = this.getClass().getSimpleName();
        mActivity = activity;
        // Sets the result up front, so the caller receives RESULT_ACTIVITY_DEFAULT unless later
        // code sets another result.
        if(mActivity!=null) mActivity.setResult(RESULT_ACTIVITY_DEFAULT);
        mConf = ConfigurationSingleton.getInstance(activity);
    }
    
    public void handleMenuItem(MenuItem item)
    {
    	int id = item.getItemId();
        
		if (android.R.id.home == id) 
		{
	        Intent intent = new Intent(mActivity, GreenPowerActivity.class);
	        // CLEAR_TOP finishes the activities stacked above an existing GreenPowerActivity
	        // instead of adding another copy on top.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mActivity.startActivity(intent);
        } 
        else if (R.id.menu_stop == id) 
        {
            dismissAndShowDialog(DialogBuilder.ID_DIALOG_STOP);
        } 
        else if (R.id.menu_help == id) 
        {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mConf.getHelpURL())));
        } 
        else if (R.id.menu_about == id) 
        {
            dismissAndShowDialog(DialogBuilder.ID_DIALOG_ABOUT);
        } 
        else if (R.id.menu_pause_service == id) 
        {
        	dismissAndShowDialog(DialogBuilder.ID_DIALOG_PAUSE);
        }
        else if (R.id.menu_resume_service == id) 
        {
            Intent intent = new Intent(mActivity, GreenPowerService.class).setAction(GreenPowerService.ACTION_API_RESUME);
            mActivity.startService(intent);
        }
        else if (R.id.menu_get_premium == id) 
        {
        	dismissAndShowDialog(DialogBuilder.ID_DIALOG_GET_PREMIUM);
        }
        else if (R.id.menu_reset_settings == id) 
        {
        	dismissAndShowDialog(DialogBuilder.ID_DIALOG_RESET_SETTINGS);
        }
        else if (R.id.menu_backup_settings == id) 
        {
        	dismissAndShowDialog(DialogBuilder.ID_DIALOG_BACKUP_SETTINGS);
        }
        else if (R.id.menu_restore_settings == id) 
        {
        	dismissAndShowDialog(DialogBuilder.ID_DIALOG_RESTORE_SETTINGS);
        }
        else if(R.id.menu_share == id)
        {
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        	sendIntent.setType("text/plain");
        	sendIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.menu_share_subject));
        	String text = mActivity.getString(R.string.menu_share_description)+"\n\n";
        	// The share link is added only when it is configured and non-empty, giving the
        	// description, a blank line, then the link and another blank line.
        	if(mConf.getAppShareURL()!=null 
        			&& mConf.getAppShareURL().length()>0) text+=mConf.getAppShareURL()+"\n\n";
        	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        	mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getString(R.string.menu_share)));
        }
        else if (R.id.menu_gauge==id)
        {
        	startActivityGauge(mActivity);
        }
    }

	/**
	 * Errors from dismissing, such as for a dialog that was never shown, are swallowed so that
	 * showDialog still runs.
	 */
	private void dismissAndShowDialog(int idDialog) 
    {
    	try{mActivity.dismissDialog(idDialog);}
    	catch(Exception e){}
    	mActivity.showDialog(idDialog);
    }

    /**
     * Finds which activity handles the power-usage-summary action, then launches that component
     * directly as a launcher entry. Any failure, including no activity resolving, is only logged
     * as a warning.
     */
    public static void startActivityGauge( Context context )
    {
        try {
            final PackageManager pm = context.getPackageManager();
            final Intent intent = new Intent( Intent.ACTION_POWER_USAGE_SUMMARY );
            ResolveInfo resolveInfo = pm.resolveActivity( intent, 0 );
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String className  = activityInfo.name;
            String packageName = activityInfo.applicationInfo.packageName;
            Intent componentIntent = new Intent( Intent.ACTION_MAIN, null);
            componentIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            ComponentName name = new ComponentName( packageName, className );
            componentIntent.setComponent( name );
            componentIntent.setFlags( 0 );
            context.startActivity( componentIntent );
        } catch( Exception ex ) {
            Log.w( "", "Couldnt start battery gauge: " +ex.getMessage() );
        }
    }
    
    public interface OnMenuItemListener
    {
    	void onMenuItem(Activity activity);
    }
}
