/*
 * Untitled dialog with two icon tabs: one shows the version and an HTML about text with credits,
 * the other shows release notes read from a raw resource. The caller picks the first tab by index,
 * in the order the tabs are added, 0 for about and 1 for release notes. Two optional underlined
 * links, one to rate the app and one to more release notes, open a view intent for URLs from the
 * configuration singleton and then close the dialog; each link is shown only when the
 * configuration allows it.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton.Feature;
import org.telbelor.greenpower2.R;

public class DialogAboutAndRelease extends Dialog {
	private ConfigurationSingleton mConf;
	private int mShowTabIndex;
	private Context mContext;

	public DialogAboutAndRelease(Context context, int showTabIndex) {
		super(context);
		mContext = context;
		// index of the tab to shown.
		mShowTabIndex = showTabIndex;
		mConf = ConfigurationSingleton.getInstance(context);
		// The window feature must be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_about_and_release);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.version_text)).setText(mConf.getVersionAndDate());
		((TextView)findViewById(R.id.about_text)).setText(Html.fromHtml(getAboutTextHtml()));
		DialogHelper dialogHelper = new DialogHelper();
		// The whole raw release notes resource is read into one string and then rendered as HTML
		// in the text view.
		String htmlReleaseNotes = dialogHelper.convertStreamToString(mContext.getResources().openRawResource(R.raw.release_notes_gen));
		((TextView)findViewById(R.id.release_notes_text)).setText(Html.fromHtml(htmlReleaseNotes));
		String appRateURL = mConf.getAppRateURL();
		// The rate link appears only for a non-null, non-empty URL; otherwise its text view is set
		// to GONE so it takes no space in the layout.
		if(appRateURL != null && appRateURL.length() > 0) {
			TextView releaseNotesRateText = ((TextView)findViewById(R.id.release_notes_rate_text));
			releaseNotesRateText.setText(Html.fromHtml(mContext.getString(R.string.dialog_release_like_greenpower) + " <u>" + mContext.getString(R.string.dialog_release_rate_it) + "</u>"));
			releaseNotesRateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read again from the configuration at click time rather than
					// reused from the check above.
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mConf.getAppRateURL())));
					dismiss();
				}
			});
		} else {
			findViewById(R.id.release_notes_rate_text).setVisibility(View.GONE);
		}
		
		// Tab init
		TabHost tabHost = (TabHost) findViewById(R.id.TabHost01);
		// setup must come before addTab because this TabHost is found with findViewById rather
		// than supplied by a TabActivity.
		tabHost.setup();
		// Tab "about".
		TabSpec spec = tabHost.newTabSpec("about_tab");
		// An empty label leaves the icon as the tab's only indicator.
		spec.setIndicator("", mContext.getResources().getDrawable(R.drawable.icg_menu_about));
		// The elements that will be displayed when tab selected.
		spec.setContent(R.id.tab01);
		tabHost.addTab(spec); 


		// Tab "release".
		spec = tabHost.newTabSpec("release_tab");
		spec.setIndicator("", mContext.getResources().getDrawable(R.drawable.icg_menu_release));
		// The elements that will be displayed when tab selected.
		spec.setContent(R.id.tab02);
		tabHost.addTab(spec); 

		// Display the requested tab.
		tabHost.setCurrentTab(mShowTabIndex);
		
		// When the configuration has the no-online-links feature, the more link keeps whatever the
		// layout gives it and gets no click handler.
		if(!mConf.hasFeature(Feature.NO_ONLINE_LINKS)) {
			TextView releaseMoreText = ((TextView)findViewById(R.id.release_notes_more_text));
			releaseMoreText.setText(Html.fromHtml(" <u>" + mContext.getString(R.string.dialog_release_more) + " </u>"));
			releaseMoreText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mConf.getReleaseNotesURL())));
					dismiss();
				}
			});
		}
	}

	/**
	 * Builds the about text as HTML, one item per line ended by a br tag: the developer string is
	 * a format whose placeholder receives the developer's name, then come feedback and credits
	 * lines, a graphics credit, and one name-and-language pair per translator, with blank lines
	 * between the groups.
	 */
	private String getAboutTextHtml() {
		String htmlText = "";
		htmlText += String.format(mContext.getString(R.string.about_developed), mContext.getString(R.string.name_gael) + "<br/>");
		htmlText += mContext.getString(R.string.about_feedback) + "<br/>";
		htmlText += "<br/>";
		htmlText += mContext.getString(R.string.about_credits) + "<br/>";
		htmlText += "<br/>";
		htmlText += mContext.getString(R.string.name_alin) + ": " + mContext.getString(R.string.about_graphic) + "<br/>";
		htmlText += "<br/>";
		htmlText += mContext.getString(R.string.name_alin) + ": " + mContext.getString(R.string.about_ro) + "<br/>";
		htmlText += mContext.getString(R.string.name_alpay) + ": " + mContext.getString(R.string.about_tr) + "<br/>";
		htmlText += mContext.getString(R.string.name_combrig) + ": " + mContext.getString(R.string.about_ru) + "<br/>";
		htmlText += mContext.getString(R.string.name_gabriele) + ": " + mContext.getString(R.string.about_it) + "<br/>";
		htmlText += mContext.getString(R.string.name_jan) + ": " + mContext.getString(R.string.about_cs) + "<br/>";
		htmlText += mContext.getString(R.string.name_jorgen) + ": " + mContext.getString(R.string.about_sv) + "<br/>";
		htmlText += mContext.getString(R.string.name_leo) + ": " + mContext.getString(R.string.about_br) + "<br/>";
		htmlText += mContext.getString(R.string.name_nicholas) + ": " + mContext.getString(R.string.about_cn) + "<br/>";
		htmlText += mContext.getString(R.string.name_nick) + ": " + mContext.getString(R.string.about_el) + "<br/>";
		htmlText += mContext.getString(R.string.name_pedro) + ": " + mContext.getString(R.string.about_pt) + "<br/>";
		htmlText += mContext.getString(R.string.name_peter) + ": " + mContext.getString(R.string.about_tw) + "<br/>";
		htmlText += mContext.getString(R.string.name_petern) + ": " + mContext.getString(R.string.about_hu) + "<br/>";
		htmlText += mContext.getString(R.string.name_rob) + ": " + mContext.getString(R.string.about_nl) + "<br/>";
		htmlText += mContext.getString(R.string.name_timo) + ": " + mContext.getString(R.string.about_de) + "<br/>";
		htmlText += mContext.getString(R.string.name_ville) + ": " + mContext.getString(R.string.about_fi) + "<br/>";
		htmlText += mContext.getString(R.string.name_wojciech) + ": " + mContext.getString(R.string.about_pl) + "<br/>";
		htmlText += mContext.getString(R.string.name_xavier_guitart) + ": " + mContext.getString(R.string.about_ca) + "<br/>";
		htmlText += mContext.getString(R.string.name_xavier_xiques) + ": " + mContext.getString(R.string.about_es) + "<br/>";
		return htmlText;
	}
}
