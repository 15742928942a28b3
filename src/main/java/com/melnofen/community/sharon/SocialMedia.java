/*
 * Opens the feed page for one social platform, named by the "type" intent extra, which is
 * lowercased. onCreate picks the feed: the stored "<type>_selected" Feed id if set, otherwise the
 * first Feed row of that type, and records it in "<type>_recent". With no network it shows an
 * error dialog that finishes the activity. For YouTube it hands off to a selector or an outside
 * viewer and finishes; for Facebook and Twitter it hosts a WebViewFragment in mBrowser. When
 * "<type>_multiple" is set, a "change" menu item starts WebViewSelector for a result, and
 * onActivityResult loads that result as the new Feed _id.
 */
package com.melnofen.community.sharon;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.WebViewFragment;

/**
 *
 * Shows a social media webview for the selected page or the first one if none has been selected.
 *
 */
public class SocialMedia extends PLActivity {
	/**
	 * Stays null on the no-network and YouTube paths, which is why onPause, onResume and
	 * onCreateOptionsMenu check it first.
	 */
	private WebViewFragment mBrowser;
	/**
	 * Lowercase platform key, used both to match "facebook", "twitter" and "youtube" and to build
	 * setting keys such as "facebook_selected".
	 */
	private String mType;
	/**
	 * Read from the "<type>_multiple" setting; decides whether the user is offered a way to switch
	 * pages.
	 */
	private Boolean mHasMultiple = false;
	/**
	 * Stays null when no Feed row matched in onCreate.
	 */
	private String mURL;
	
	@Override
	public void onPause() {
		if (mBrowser != null)
			mBrowser.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (mBrowser != null)
			mBrowser.unpause();
		super.onResume();
	}

	@Override
	protected String getAnalyticsViewTitle() {
		String title = "";

		// A type matching none of the cases leaves the title empty.
		switch (mType) {
		case "facebook":
			title = "Web View - Facebook";
			break;
		case "twitter":
			title = "Web View - Twitter";
			break;
		case "youtube":
			title = "Web View - YouTube";
			break;
		}

		return title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "type" extra must be present; it is lowercased so the switch cases match, e.g.
		// "Facebook" becomes "facebook".
		mType = getIntent().getExtras().getString("type").toLowerCase();
		// -1 means the user has not selected a page for this platform yet.
		int id = SettingsManager.getInteger(Setting.fromKey(mType + "_selected"), -1);
		
		Cursor c;
		// A stored id is queried directly; otherwise Feed.type is matched in upper case, e.g.
		// "twitter" becomes 'TWITTER', and the first row is taken.
		if (id != -1)
			c = DatabaseUtil.executeSelectQuery(String.format("SELECT url, _id FROM Feed WHERE _id=%1$s", id));
		else
			c = DatabaseUtil.executeSelectQuery(String.format("SELECT url, _id FROM Feed WHERE type ='%1$s' limit 1", mType.toUpperCase()));

		// Column 0 is url and column 1 is _id, in SELECT order. With no row, nothing is recorded
		// as recent and mURL stays null.
		if (c.moveToFirst()) {
			SettingsManager.addRecentInteger(Setting.fromKey(mType + "_recent"), c.getInt(1));
			mURL = c.getString(0);
		}
		c.close();

		mHasMultiple = SettingsManager.getBoolean(Setting.fromKey(mType + "_multiple"), false);

		if (!PLUtil.isNetworkOn()) { // No network connectivity
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
					.setMessage(getString(R.string.social_media_network_error, getIntent().getStringExtra("title")))
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).show();
		} else if ("youtube".equals(mType)) { // YouTube uses external app or browser
			// With several channels the user picks one in WebViewSelector instead of opening the
			// stored one.
			if (mHasMultiple) {
				Intent intent = new Intent(SocialMedia.this, WebViewSelector.class);
				intent.putExtra("type", mType);
				intent.putExtra("title", getString(R.string.youtube_channels));
				startActivity(intent);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mURL));
				startActivity(i);
		    }
			// Runs after either branch, so for YouTube this activity never shows content of its
			// own.
			finish();
		} else { // Load Facebook or Twitter webview
			Bundle args = new Bundle();
			args.putString("address", mURL);
			args.putBoolean("refresh", true);
			// "address" is the page the fragment loads; "refresh" is passed as true.
			mBrowser = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
			FrameLayout layout = new FrameLayout(this);
			// The container gets R.id.root so the transaction below can add the fragment into it.
			layout.setId(R.id.root);
			setContentView(layout);
			getSupportFragmentManager().beginTransaction().add(R.id.root, mBrowser).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (mBrowser == null)
			return true; //  No webview loaded
		mBrowser.onCreateOptionsMenu(menu, getMenuInflater());

		// Set up switch pages intent and button with appropriate settings by social media platform type
		if (mHasMultiple) {
			// The selector intent is built here and attached to the menu item, so
			// onOptionsItemSelected only has to start item.getIntent().
			Intent i = new Intent(this, WebViewSelector.class);
			i.putExtra("type", mType);
			String title = "";
			// Stays 0 when the type matches no case.
			int logo = 0;
			switch (mType) {
			case "facebook":
				title = getString(R.string.facebook_pages);
				logo = R.drawable.ic_facebook;
				break;
			case "twitter":
				title = getString(R.string.twitter_feeds);
				logo = R.drawable.ic_twitter;
				break;
			case "youtube":
				title = getString(R.string.youtube_channels);
				logo = R.drawable.ic_youtube;
				break;
			}
			i.putExtra("title", title);
			i.putExtra("logo", logo);
			menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.change)
					.setIcon(R.drawable.ic_menu_preferences)
					.setIntent(i)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The webview gets the first chance at each item; only items it does not handle reach the
		// switch.
		if (!mBrowser.onOptionsItemSelected(item)) { // Not in webview
			switch (item.getItemId()) {
			case R.id.ab_settings:
				// The request code is ignored on return; onActivityResult reads the chosen Feed
				// _id from the result code.
				startActivityForResult(item.getIntent(), 0);
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first navigates within the webview; the activity is left only when the fragment
		// reports it did not handle the press.
		if (!mBrowser.onBackPressed())
			super.onBackPressed();
	}

	/**
	 * Load new page if user selects a different one
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so any other result code is taken as a Feed _id.
		if (resultCode == RESULT_CANCELED)
			return; // Cancelled
		Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM Feed WHERE _id = " + resultCode);
		c.moveToFirst();
		mBrowser.loadWebsite(c.getString(0));
		SettingsManager.addRecentInteger(Setting.fromKey(mType + "_recent"), resultCode);
		// Storing the id as selected makes the next onCreate open this page directly.
		SettingsManager.setInteger(Setting.fromKey(mType + "_selected"), resultCode);
		c.close();
	}
}
