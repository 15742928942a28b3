/*
 * Runs the app's home screen: it pulls the home-screen configuration from the server into the
 * database and settings, turns the cached button list into a paged grid of module buttons, and
 * shows a top-stories marquee mixed with ads on the first page. A load starts in onResume when
 * there are no buttons or the HOME_SCREEN resource is stale. loadHomeInfo waits for organizations,
 * then LoadHomeInfoTask refreshes the data and reads the buttons, and the adapter rebuilds its
 * pages. After that, loadMarquee fetches ads and LoadMarquee chooses the stories that
 * populateMarquee writes into the marquee views. The tasks, the pager adapter and the broadcast
 * receivers share the fields buttons, topStories, showMarquee, marquee, marqueeWantsLoad and
 * marqueeIsLoaded, which the tasks replace mostly in onPostExecute and onProgressUpdate. Button
 * taps go through onClick, and startActivityForResult records the launched class so
 * onActivityResult can decide whether to show the share prompt.
 */
package com.melnofen.community.sharon;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import net.parentlink.common.AccountInfo;
import net.parentlink.common.CustomLink;
import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.HttpUnauthorizedException;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLInfo;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Account;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.CafeteriaMenu;
import net.parentlink.common.model.Cal;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.ExternalApp;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.InboxMessage;
import net.parentlink.common.model.Link;
import net.parentlink.common.model.MediaSource;
import net.parentlink.common.model.Organization;
import net.parentlink.common.util.FontUtil;
import net.parentlink.common.util.Function;
import net.parentlink.common.util.NetworkUtil;
import net.parentlink.common.util.PermissionUtil;
import net.parentlink.common.util.ToastUtil;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.util.VolleyListener;
import net.parentlink.common.widget.Marquee;
import net.parentlink.common.widget.MarqueeItemViewHolder;
import net.parentlink.widget.HomeScreenButton;
import net.parentlink.widget.HomeScreenButton.ButtonInfo;
import net.parentlink.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for every home button view and the marquee's delegate, so all
 * button taps and marquee taps arrive at onClick and marqueeClicked.
 */
@SuppressWarnings("all")
public class HomeScreen extends PLActivity implements View.OnClickListener, Marquee.Delegate {
	/**
	 * Button types that getButtonsFromCache puts back into the extras under "type" so the target
	 * activity can tell which variant it serves. CAFETERIA also gets the "_CAFETERIA" calendar
	 * category.
	 */
	private static final Set TYPE_BASED_INTENTS = PLUtil.newHashSet("FACEBOOK", "TWITTER", "YOUTUBE",
																    "RESOURCES", "CALENDAR", "CAFETERIA");
	/**
	 * Organization types for which tryShowSetupWizard may open the setup wizard; any other
	 * login-org type never triggers it.
	 */
	private static final Set<String> setupWizardOrgTypes = new HashSet<String>() {{
		add("DISTRICT");
		add("HIGH");
		add("MIDDLE");
		add("ELEMENTARY");
	}};

	/**
	 * Maps a server button "type" to the activity it opens. getButtonsFromCache drops buttons
	 * whose type is missing here, so a new module type needs an entry before its button can
	 * appear. Several types share one activity and are told apart by the "type" extra.
	 */
	private static HashMap<String, Class> activityClasses = new HashMap<String, Class>() {{
		put("NEWS", NewsMash.class);
		put("SPORTS", Sports.class);
		put("CALENDAR", Calendar.class);
		put("CALENDARTRACKS", CalendarTracks.class);
		put("CAFETERIA", Calendar.class);
		put("NOTIFICATIONS", Inbox.class);
		put("TIPLINE", TipLine.class);
		put("SERVICEREQUEST", TipLine.class);
		put("SUPERCORNER", SuperCorner.class);
		put("MAYORCORNER", SuperCorner.class);
		put("PRINCIPALCORNER", SuperCorner.class);
		put("YOUTUBE", SocialMedia.class);
		put("FACEBOOK", SocialMedia.class);
		put("TWITTER", SocialMedia.class);
		put("DIRECTORY", Directory.class);
		put("BUSINESSES", BusinessTypes.class);
		put("SETTINGS", Settings.class);
		put("MYACCOUNT", AccountInfo.class);
		put("ACCOUNT", AccountInfo.class);
		put("LOGIN", Login.class);
		put("CUSTOM", CustomLink.class);
		put("RESOURCES", Resources.class);
		put("MEDIA", Media.class);
		put("ORGFINDER", SchoolFinder.class);
		put("STREAM", CommunityStream.class);
		put("FLYERS", Flyers.class);
		put("MARKETPLACE", Marketplace.class);
		put("MENUS", CafeteriaMenus.class);
	}};

	/**
	 * Computed once when the class is initialized, through the application context, so
	 * PLApplication's context must already be available then. AccountChangedReceiver uses it to
	 * scale a new profile picture to the icon size.
	 */
	private static int iconSize = (int)PLApplication.getContext().getResources().getDimension(R.dimen.hs_button_icon_size);

	private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();
	private List<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	private BroadcastReceiver changeDistrictReceiver = new ChangeDistrictReceiver();
	private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
	private String currentModuleClass;
	/**
	 * Entry IDs of marquee images being downloaded; LoadMarqueeImage removes an ID once its
	 * download attempt ends, whatever the outcome.
	 */
	private Set<Integer> loadingImages = new HashSet<Integer>();
	/**
	 * Ad frequency and ad list handed to the marquee in populateMarquee; loadMarquee sets them to
	 * 0 and null when the ad request fails.
	 */
	private int adFrequency;
	private List<Advertisement> ads;
	private LocaleUpdateReceiver localeChangedReceiver = new LocaleUpdateReceiver();
	private BroadcastReceiver loginReceiver = new LoginReceiver();
	private BroadcastReceiver logoutReceiver = new LogoutReceiver();
	/**
	 * Set once populateMarquee has filled the marquee; instantiateItem checks it together with
	 * marqueeWantsLoad to decide whether page 0 needs populating again.
	 */
	private boolean marqueeIsLoaded = false;
	private Marquee marquee;
	private List<Article> topStories = new ArrayList<Article>();
	/**
	 * Raised by LoadMarquee.onPostExecute when the marquee should show, and cleared at the end of
	 * populateMarquee.
	 */
	private boolean marqueeWantsLoad = false;
	/**
	 * Last selected pager page; onPageSelected compares against it so the analytics event fires
	 * only when leaving page 0.
	 */
	private int previousPage = 0;
	private ProfilePicLoader profilePicLoaderTask;
	/**
	 * Account ID to the icon view of that account's button, filled as pages are built, so
	 * AccountChangedReceiver can swap the picture without rebuilding the pager.
	 */
	private SparseArray<ImageView> profilePicImageViewMap = new SparseArray<ImageView>();
	private Intent shareIntent;
	private ShareActionProvider shareProvider;
	/**
	 * Decided by LoadMarquee and passed to the adapter with each setData; it selects the marquee
	 * layout for page 0 and changes the page arithmetic.
	 */
	private boolean showMarquee = false;
	private TextView loadingText;
	private BroadcastReceiver updateMarqueeReceiver = new UpdateMarqueeItems();
	private PageIndicator pageIndicator;
	private ViewPager pager;
	private AsyncTask<Object, List<ButtonInfo>, Object> loadHomeInfoTask;
	private LoadMarquee loadMarqueeTask;
	private LoadMarqueeImage loadMarqueeImageTask;
	private HomeScreenAdapter homeScreenAdapter;
	private ViewSwitcher viewSwitcher;
	private TextView noInternet;

	/**
	 * True while either the home-info task or the marquee task runs; onResume uses it to avoid
	 * starting a second load, and onCreateOptionsMenu hides the menu while it holds.
	 */
	public boolean homeScreenLoading() {
		return PLUtil.asyncTaskIsRunning(loadHomeInfoTask) || PLUtil.asyncTaskIsRunning(loadMarqueeTask);
	}

	/**
	 * Empties the grid and clears the HOME_SCREEN update time, so the next onResume sees no
	 * buttons and a stale resource and reloads everything.
	 */
	public void clearHomeScreen() {
		((View)pageIndicator).setVisibility(View.GONE);
		buttons.clear();
		homeScreenAdapter.clear();
		PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);
	}

	/**
	 * Returns null when the ID list fails validation or the query returns null. Otherwise the
	 * articles come back in Article's natural sort order, which need not match the order of the
	 * IDs passed in.
	 */
	private List<Article> getMarqueeItems(List<Integer> entryIDs) {
		List<Article> entries = null;

		if(PLUtil.validateCollection(entryIDs)) {
			entries = DatabaseUtil.queryByIntegerIDs(Article.class, entryIDs);
			if(entries != null) {
				Collections.sort(entries);
			}
		}

		return entries;
	}

	private List<Article> getMarqueeItemsFromSetting() {
		return getMarqueeItems(SettingsManager.getIntegerList(Setting.MarqueeEntryIDs));
	}

	// BEGIN: ACTIVITY GUNK

	private void launchActivityFromIntent() {
		// Only the "launchActivity" extra value "Resources" is acted on; onCreate and onNewIntent
		// both call this, so a deep link works for a fresh start and for a running home screen.
		String open = getIntent().getStringExtra("launchActivity");
		if(open == null) {
			return;
		}
		if(open.equals("Resources")) {
			final Intent intent = getIntent();
			final Organization org = (Organization)intent.getSerializableExtra("org");
			// Missing IDs default to 0; they are forwarded to Resources unchanged.
			final int orgID = intent.getIntExtra("orgID", 0);
			final int parentID = intent.getIntExtra("parentID", 0);

			PLLog.debug("Launching Resources for org " + orgID);

			final Intent newIntent = new Intent(this, Resources.class);
			newIntent.putExtra("org", org);
			newIntent.putExtra("orgID", orgID);
			newIntent.putExtra("parentID", parentID);
			startActivity(newIntent);
		}
		else {
			PLLog.debug("!!! Unimplemented use of launchActivity");
		}
	}

	/**
	 * When an ad is showing, the ad's detail intent opens. Otherwise the displayed story opens in
	 * ArticleViewPager together with the IDs of every top story, so the viewer can page through
	 * all of them.
	 */
	@Override
	public void marqueeClicked(Marquee marquee) {
		PLUtil.analyticsTrackEvent(this, "View top stories");
		if(marquee.isShowingAd()) {
			startActivity(Advertisement.viewDetailIntent(this, marquee.getDisplayedAd()));
		} else {
			// The marquee reports a top-story index, so it must index into topStories exactly as
			// populateMarquee last laid it out.
			final Article entry = topStories.get(marquee.getDisplayedTopStoryIndex());
			final Intent intent = new Intent(this, ArticleViewPager.class);
			intent.putExtra("mashID", 1);
			intent.putExtra("entryID", entry.getId());
			intent.putExtra("title", getString(R.string.top_stories));
			// Converts the list of articles to their IDs, keeping a null slot for a null article.
			// For example, stories with IDs 12, 40 and 7 become the list [12, 40, 7].
			intent.putIntegerArrayListExtra("topStories", PLUtil.map(topStories, new Function<Article, Integer>() {
				@Override
				public Integer apply(Article article) {
					return article == null ? null : Integer.valueOf(article.getId());
				}
			}));
			startActivity(intent);
		}
	}

	/**
	 * The value passed in is an article entry ID, used as the index for MashEntry's background
	 * colour.
	 */
	private int marqueeDefaultBackground(final Integer mashID) {
		return MashEntry.backgroundColorForIndex(mashID);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		PLLog.debug("** Returning from module: " + currentModuleClass);
		// The share prompt needs three things: it has not been shown yet, the launch count is at
		// least 3, and the user is returning from Inbox or AccountInfo. currentModuleClass is the
		// class that startActivityForResult recorded last.
		if(!SettingsManager.getBoolean(Setting.SharePopupShown, false)) {
			if(SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0) >= 3) {
				if(Inbox.class.getName().equals(currentModuleClass) || AccountInfo.class.getName().equals(currentModuleClass)) {
					showSharePopup();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Each button view carries its ButtonInfo as its tag, which HomeScreenButton.setButtonInfo
		// is given when the page is built.
		final ButtonInfo buttonInfo = (ButtonInfo)v.getTag();
		// A custom button that names an external app opens that app instead of an activity, and no
		// analytics event is sent for it.
		if("CUSTOM".equals(buttonInfo.mExtras.getString("type")) && buttonInfo.mExtras.containsKey("externalApp")) {
			ExternalApp.launch(buttonInfo.mExtras.getString("externalApp"), HomeScreen.this);
			return;
		}
		final Intent fi = new Intent(this, buttonInfo.mTarget);
		// Calendar buttons open CalendarPDF unless the native view is the default for the button's
		// category. The category is "" for plain calendars and "_CAFETERIA" for cafeteria buttons,
		// matching the keys _setupCalendars writes.
		if(buttonInfo.mTarget == Calendar.class) {
			if(!SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, buttonInfo.mExtras.getString("calendarCategory", ""), false)) {
				fi.setClass(this, CalendarPDF.class);
			}
		}
		// The last Resources organization is written into the button's own extras bundle, so it
		// persists on that ButtonInfo and is refreshed on every tap.
		if("RESOURCES".equals(buttonInfo.mExtras.getString("type"))) {
			final Integer orgID = SettingsManager.getInteger(Setting.LastResourcesOrgID, 0);
			buttonInfo.mExtras.putInt("orgID", orgID);
			buttonInfo.mExtras.putInt("parentID", 0);
		}
		// Copied after the RESOURCES step so the intent carries the updated orgID and parentID.
		fi.putExtras(buttonInfo.mExtras);
		final String type = buttonInfo.mExtras.getString("type");

		// The org finder opens only through the location-permission helper's callback. That
		// callback runs on another thread, so the toast and the launch are posted to the main
		// thread.
		if("ORGFINDER".equals(buttonInfo.mExtras.getString("type"))) {
			PermissionUtil.requestLocationPermission(this, new Runnable() {
				@Override
				public void run() {
					PLUtil.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(HomeScreen.this, R.string.Getting_User_Location);
							startActivityForResult(fi, 100);
						}
					});
				}
			});
		} else {
			startActivityForResult(fi, 100);
		}
		// CUSTOM and DIRECTORY presses are told apart by button id, so a custom button with id 42
		// is logged as "CUSTOM_42"; every other type is logged by its type alone.
		PLUtil.analyticsTrackEvent(this, "Button press", "CUSTOM".equals(type) ||
				"DIRECTORY".equals(type) ? type + "_" + buttonInfo.mExtras.getInt("id") : type);
	}

	// END: ACTIVITY GUNK

	// BEGIN: ANDROID METHOD OVERRIDES

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The home screen is the root, so neither the up arrow nor the home icon is shown.
		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		// The provider must exist before onCreateOptionsMenu attaches it to the share item.
		setShareProvider();

		// With no organizations stored, every cached update time is cleared, so every resource
		// counts as stale and is fetched again.
		if(DatabaseUtil.getOrgCount() == 0) {
			PLUtil.clearUpdatedTimes();
		}

		setContentView(R.layout.home_screen);

		noInternet = (TextView)findViewById(R.id.no_internet);
		viewSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
		pager = (ViewPager)findViewById(R.id.pager);
		pageIndicator = (PageIndicator)findViewById(R.id.vpi);
		loadingText = (TextView)findViewById(R.id.loadingText);

		// Keeps up to five pages on each side of the current one alive, so swiping through the
		// button pages does not rebuild them.
		pager.setOffscreenPageLimit(5);

		noInternet.setTypeface(FontUtil.actionbarTitleFont());

		homeScreenAdapter = new HomeScreenAdapter();

		pager.setAdapter(homeScreenAdapter);
		pager.setVisibility(View.VISIBLE);

		pageIndicator.setViewPager(pager);
		// The adapter also listens for page changes, which it uses only for the
		// scroll-off-first-page analytics event.
		pageIndicator.setOnPageChangeListener(homeScreenAdapter);

		// App-internal events (news change, district change, logout, login, locale) arrive through
		// the local broadcast manager; onDestroy unregisters every one of them.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(PLApplication.getContext());

		lbm.registerReceiver(updateMarqueeReceiver, new IntentFilter("BROADCAST_NEWS_CHANGED"));
		lbm.registerReceiver(changeDistrictReceiver, new IntentFilter("BROADCAST_CHANGE_DISTRICT"));
		lbm.registerReceiver(logoutReceiver, new IntentFilter("BROADCAST_LOG_OUT"));
		lbm.registerReceiver(loginReceiver, new IntentFilter("BROADCAST_LOG_IN"));
		lbm.registerReceiver(localeChangedReceiver, new IntentFilter("PL_LOCALE_CHANGE"));

		// Connectivity changes come from the system, so that receiver is registered on the
		// activity itself, and onDestroy unregisters it the same way.
		PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
		registerReceiver(connectionUpdateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		// Handles a deep-link extra that was present when the activity was created.
		launchActivityFromIntent();
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // While either load runs, the menu is left empty; the tasks call invalidateOptionsMenu
        // when they start and finish, so the menu appears once loading ends.
        if(!homeScreenLoading()) {
			getMenuInflater().inflate(R.menu.home_screen, menu);

			MenuItem item = menu.findItem(R.id.menu_share);
			if(item != null) {
				item.setActionProvider(shareProvider);
			}
		}

        return true;
    }

	@Override
	protected void onDestroy() {
		// Pending ad and organization callbacks are cancelled by the tags they were registered
		// with, so they cannot reach a destroyed activity.
		Advertisement.cancelLoadAdvertisementsCallback("top_stories");
		Organization.cancelOrgLoadedCallback("HomeScreen");

		Organization.cancelOrgLoadedCallback("TryShowSetupWizard");

		// Every running background task is cancelled so none of them delivers results to this
		// activity after it is destroyed.
		if(PLUtil.asyncTaskIsRunning(loadHomeInfoTask)) {
			loadHomeInfoTask.cancel(true);
		}

		if(profilePicLoaderTask != null) {
			profilePicLoaderTask.cancel(true);
		}

		if(loadMarqueeTask != null) {
			loadMarqueeTask.cancel(true);
		}

		if(loadMarqueeImageTask != null) {
			loadMarqueeImageTask.cancel(true);
		}

		// The receivers are released in the same way each was registered: on the activity for the
		// system broadcast, through PLUtil for the others.
		unregisterReceiver(connectionUpdateReceiver);

		PLUtil.unregisterReceiver(localeChangedReceiver);
		PLUtil.unregisterReceiver(updateMarqueeReceiver);
		PLUtil.unregisterReceiver(changeDistrictReceiver);
		PLUtil.unregisterReceiver(logoutReceiver);
		PLUtil.unregisterReceiver(loginReceiver);
		PLUtil.unregisterReceiver(accountChangedReceiver);

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets launchActivityFromIntent read the new extras instead of
		// the ones from creation.
		setIntent(intent);
		launchActivityFromIntent();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_settings:
				final Intent intent = new Intent(this, Settings.class);
				intent.putExtra("title", "Settings");
				startActivity(intent);
				return true;
			// The home button is consumed without action, since this screen has no parent to go up
			// to.
			case android.R.id.home:
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setShareProvider();

		// Reloads when the grid is empty or the home data is stale, but never while a load is
		// already running. topStories is cleared first so LoadMarquee treats the stories as
		// changed and rebuilds the marquee.
		if((buttons.size() == 0 || PLUtil.isResourceStale(PLUtil.Resource.HOME_SCREEN)) && !homeScreenLoading()) {
			topStories.clear();
			loadHomeInfo();
		}

		((ImageView)findViewById(R.id.pl_info)).setImageResource(PLUtil.getBrandstamp());
	}

	/**
	 * Replaces any running home-info task with a fresh one. The new task is not started here: it
	 * runs in serial order once the organizations have loaded.
	 */
	private void loadHomeInfo() {
		if(PLUtil.asyncTaskIsRunning(loadHomeInfoTask)) {
			loadHomeInfoTask.cancel(true);
		}

		// The field holds the new task before it runs, so onDestroy and homeScreenLoading already
		// see it.
		loadHomeInfoTask = new LoadHomeInfoTask();

		invalidateOptionsMenu();

		Organization.loadOrganizationsWithCompletion("HomeScreen", new Organization.OrganizationsLoadedCallback() {
			@Override
			public void organizationsLoaded(final List<Organization> orgs) {
				PLUtil.executeSerialAsyncTask(loadHomeInfoTask);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The title and the no-internet banner are refreshed every time the activity becomes
		// visible, because either may have changed while it was stopped.
		setTitle(PLUtil.getOrgName());
		noInternet.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
	}

	// END: ANDROID METHOD OVERRIDES

	// BEGIN: Code for populating the marquee

	private class LoadMarqueeImage extends AsyncTask<Object, Void, Bitmap> {
		/**
		 * Carries one marquee image request: the image URL, the article entry ID and the view
		 * holder that receives the bitmap.
		 */
		private String url;
		private Integer id;
		private MarqueeItemViewHolder tag;

		private String feedType;

		public LoadMarqueeImage(final String url, final Integer id, final MarqueeItemViewHolder tag, final String feedType) {
			this.url = url;
			this.id = id;
			this.tag = tag;
			this.feedType = feedType;
		}

		@Override
		protected Bitmap doInBackground(final Object... params) {
			try
			{
				// On a successful download the file is decoded into the bitmap that onPostExecute
				// shows.
				final File medImg = NetworkUtil.download(url);
				if(medImg != null)
				{
					return PLUtil.decodeFile(medImg);
				} else {
					// When the download yields nothing, the article's image URL is cleared in the
					// database, and topStories is re-read from the stored marquee IDs so it
					// reflects the change.
					Article entry = DatabaseUtil.queryForId(Article.class, id);
					if(entry != null) {
						entry.setImageURL(null);
						DatabaseUtil.update(entry);
					}
					topStories = getMarqueeItemsFromSetting();
				}
			} catch(final OutOfMemoryError e) {
				PLLog.error(HomeScreen.this, "Out of memory error loading marquee image", e);
			}
			finally {
				// Runs whether the download succeeded, failed or ran out of memory, so the ID
				// never stays marked as loading.
				loadingImages.remove(id);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Bitmap image) {
			// Switches the holder to its image child, then shows the bitmap or, when none exists,
			// the default background for the entry ID.
			tag.toggle.setDisplayedChild(1);
			if(image != null) {
				tag.background.setImageBitmap(image);
			} else {
				tag.background.setImageResource(marqueeDefaultBackground(id));
			}
		}
	}

	private class LoadMarquee extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Per-run caches of organizations and feeds looked up while saving server data, so
		 * repeated IDs cost a single query.
		 */
		private SparseArray<Organization> cachedOrgs = new SparseArray<Organization>();
		private SparseArray<Feed> cachedFeeds = new SparseArray<Feed>();
		// Built off the main thread and handed to topStories in onPostExecute, as the main thread
		// reads topStories meanwhile.
		private List<Article> stories = topStories;

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(final Object... params) {
			PLLog.debug(HomeScreen.this, "Loading marquee");
			// Custom top-story feeds show the marquee even when the user has selected no news
			// feeds.
			final boolean hasCustomFeeds = SettingsManager.getBoolean(Setting.CustomTopStoryFeeds, false);

			// The marquee is shown only when at least one news feed is selected or custom
			// top-story feeds exist; otherwise it is hidden and emptied in the else branch.
			if((SettingsManager.exists(Setting.NewsSelected) && !SettingsManager.getIntegerSet(Setting.NewsSelected).isEmpty())	||
			   hasCustomFeeds)
			{
				showMarquee = true;

				List<Integer> newEntryIDs = new ArrayList<Integer>();

				List<Integer> oldEntryIDs = null;

				// The server is asked for top stories only when TOP_STORIES is stale; otherwise
				// the IDs stored by the last fetch or by _initTopStories are reused.
				if(PLUtil.isResourceStale(PLUtil.Resource.TOP_STORIES)) {
					PLLog.debug(HomeScreen.this, "Loading top stories from server");

					try {
						// The response may be an object holding "feedEntries" and "feeds", or a
						// bare array of entries; any other shape leaves both arrays null.
						final Object json = PLUtil.parseJson(Api.TopStories(new VolleyFuture<>()).get());

						JSONArray entries = null;
						JSONArray feeds = null;

						if(json instanceof JSONObject) {
							entries = ((JSONObject)json).optJSONArray("feedEntries");
							feeds = ((JSONObject)json).optJSONArray("feeds");
						} else {
							if(json instanceof JSONArray) {
								entries = (JSONArray)json;
							}
						}

						final JSONArray topStoryFeeds = feeds;
						final JSONArray topStoriesArr = entries;

						newEntryIDs = DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Integer>>() {
							@Override
							public List<Integer> databaseTransaction(final Data db) throws SQLException {
								final Dao<Article, Integer> entriesDAO = db.getArticles();
								List<Integer> entryIDs = new ArrayList<Integer>();

								// Feeds are stored before entries, so Article.fromJSON can find
								// each entry's feed in the database.
								if(topStoryFeeds != null) {
									final Dao<Feed, Integer> feedsDAO = db.getFeeds();
									for(int i = 0; i < topStoryFeeds.length(); i++) {
										final JSONObject json = topStoryFeeds.optJSONObject(i);

										final int orgID = json.optInt("organizationID");
										// A missing organization is cached as null as well; a
										// SparseArray null reads as a miss, so that ID is queried
										// again next time.
										Organization org = cachedOrgs.get(orgID);
										if(org == null) {
											org = db.getOrganizations().queryForId(orgID);
											cachedOrgs.put(orgID, org);
										}

										final Feed feed = Feed.fromJSON(json, org);
										if(feed != null) {
											feedsDAO.createOrUpdate(feed);
										}
									}
								}

								// Entry IDs are collected in server order; this order is what gets
								// stored in MarqueeEntryIDs and later compared with the current
								// stories.
								if(topStoriesArr != null) {
									for(int i = 0; i < topStoriesArr.length(); i++) {
										final JSONObject json = topStoriesArr.optJSONObject(i);
										// A missing "feedEntryID" reads as 0 from optInt and is
										// still added to the list.
										final Integer entryID = json.optInt("feedEntryID");
										entryIDs.add(entryID);
										final int feedID = json.optInt("feedID");

										Feed feed = cachedFeeds.get(feedID);
										if(feed == null) {
											feed = db.getFeeds().queryForId(feedID);
											cachedFeeds.put(feedID, feed);
										}

										final Article entry = Article.fromJSON(json, feed);
										entriesDAO.createOrUpdate(entry);
									}
								}

								return entryIDs;
							}
						});
					}
					catch(InterruptedException | ExecutionException e) {
					}

					// The IDs and the update time are stored together, so until TOP_STORIES turns
					// stale again the cached branch reuses these IDs.
					SettingsManager.setIntegerList(Setting.MarqueeEntryIDs, newEntryIDs);
					PLUtil.setUpdatedTime(PLUtil.Resource.TOP_STORIES);

					PLLog.debug(HomeScreen.this, "Server returned marquee items: " + PLUtil.join(newEntryIDs));
				} else {
					// Use cached marquee items
					newEntryIDs = SettingsManager.getIntegerList(Setting.MarqueeEntryIDs);
					PLLog.debug(HomeScreen.this, "Cached marquee items: " + PLUtil.join(newEntryIDs));
				}

				// Hide the marquee if there are no entry IDs
				if(newEntryIDs.isEmpty()) {
					showMarquee = false;
					stories = new ArrayList<Article>();
					PLLog.debug(HomeScreen.this, "No marquee items. Hiding marquee.");
					return false;
				}

				// Check if the entries have changed. If so, reload the marquee.
				oldEntryIDs = new ArrayList<Integer>();

				// List.equals is order-sensitive, so the stories count as unchanged only when the
				// new IDs match the IDs of topStories in the same order. When topStories is empty
				// the comparison is skipped and the marquee is rebuilt.
				if(PLUtil.validateCollection(topStories)) {
					for(Article entry : topStories) {
						oldEntryIDs.add(entry.getId());
					}

					// On an early return the stories field still holds the list captured from
					// topStories when the task was created, so onPostExecute leaves the marquee's
					// data as it was.
					if(newEntryIDs.equals(oldEntryIDs)) {
						PLLog.debug(HomeScreen.this, "Marquee items have not changed.");
						return false;
					}
				}

				// Articles are reloaded from the database by ID; IDs with no stored row simply
				// drop out of the result.
				stories = getMarqueeItems(newEntryIDs);

				// The marquee is hidden when none of the IDs resolve to stored articles, yet the
				// method still returns true so onPostExecute rebuilds the pages.
				if(!PLUtil.validateCollection(stories)) {
					PLLog.debug(HomeScreen.this, "Marquee query returned no items");
					showMarquee = false;
				}

				PLLog.debug(HomeScreen.this, "Marquee needs update. Show marquee: " + (showMarquee ? "Yes" : "No") +
					". # Items: " + stories.size());

				return true;
			}
			else {
				// If there is no setting for NewsSelected, the user will not see the marquee;
				// force everything to default
				showMarquee = false;
				stories = new ArrayList<Article>();

				PLLog.debug(HomeScreen.this, "No news feeds selected. Hiding marquee. Setting: \"" + SettingsManager.getIntegerSet(Setting.NewsSelected) + "\"");
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean marqueeNeedsUpdate) {
			PLLog.debug(HomeScreen.this, "Marquee needs update: " + (marqueeNeedsUpdate ? "Yes" : "No"));
			// The story list is handed over here, on the main thread, whatever doInBackground
			// returned; when the method exited early, stories holds either an empty list or the
			// old topStories.
			topStories = stories;

			// setData triggers notifyDataSetChanged, which rebuilds every page, so the current
			// page is read first and restored afterwards.
			final int index = pager.getCurrentItem();

			homeScreenAdapter.setData(buttons, showMarquee);

			if(showMarquee) {
				PLLog.debug(HomeScreen.this, "Marquee wants load. Populating.");
				// Raising the flag before populating lets instantiateItem populate the marquee
				// later if the marquee view does not exist yet.
				marqueeWantsLoad = true;
				populateMarquee();
			}

			// Try to keep the current page selected
			pager.setCurrentItem(index);
			((View)pageIndicator).setVisibility(homeScreenAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);
			// Switches from the progress view to the button pages once the marquee decision is
			// made.
			viewSwitcher.setDisplayedChild(1);	// main layout
			loadMarqueeTask = null;
			invalidateOptionsMenu();

			// The setup wizard check runs after every marquee load, except in the parent app.
			if(!PLUtil.isParentApp()) {
				tryShowSetupWizard();
			}
		}
	}

	/**
	 * Fills the marquee's item views from topStories and does nothing while no marquee page has
	 * been built. Item views are reused by index, and missing ones are created and appended. Each
	 * holder receives the title, a background colour from the entry ID and the image URL (null
	 * when the URL is invalid); surplus items are removed afterwards.
	 */
	public void populateMarquee() {
		PLLog.debug(HomeScreen.this, "Populate Marquee. Null: " + (marquee == null ? "Yes" : "No"));

		if(marquee == null) {
			return;
		}

		// update the marquee items
		marquee.setAds(ads, adFrequency);

		// An IllegalStateException from the marquee is printed and swallowed, and both flags below
		// are still updated.
		try {
			for(int i = 0; i < topStories.size(); i++) {
				final Article entry = topStories.get(i);
				Integer entryID;
				// Existing item views are reused by position, so the marquee is updated in place
				// rather than recreated.
				View marqueeItem = marquee.getItem(i);
				MarqueeItemViewHolder tag;
				if(marqueeItem == null) {
					marqueeItem = marquee.createMarqueeItem();
					// If the marquee cannot create an item, population stops there and the loading
					// flags are left unchanged.
					if(marqueeItem == null) {
						return;
					}
					marquee.addItem(marqueeItem);
				}
				tag = (MarqueeItemViewHolder)marqueeItem.getTag();
				entryID = entry.getId();

				tag.title.setText(entry.getTitle());

				final String imgURL       = entry.getImageURL();

				final Feed feed = entry.getFeed();

				if(feed == null) {
					PLLog.error("********* Marquee Entry Feed " + entry.getId() + " Is Null ***********");
				}

				// The colour is chosen before the image URL is known, so an item always has a
				// background, even with no image.
				tag.backgroundColor = marqueeDefaultBackground(entryID);

				if(PLUtil.validateString(imgURL)) {
					tag.imageUrl = imgURL;
				}
				else {
					tag.imageUrl = null;
				}
			}

			// Removes the items left over from a longer previous list. For example, with 5 old
			// items and 3 stories, 2 items are removed starting at index 3.
			marquee.removeItems(topStories.size(), marquee.getItemCount() - topStories.size());

			// A single item is shown still; any other count makes the marquee flip through its
			// items.
			if(marquee.getItemCount() == 1) {
				marquee.stopFlipping();
			}
			else {
				marquee.startFlipping();
			}
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}

		// Marks the marquee as filled so instantiateItem does not populate it again for page 0.
		marqueeWantsLoad = false;
		marqueeIsLoaded = true;
	}


	// END: Code for populating the marquee

	// BEGIN: BEGIN SHARING GUNK

	private void setShareProvider() {
		// A new provider is built on every call; onCreate and onResume both call this, so the
		// share intent is rebuilt each time the screen resumes.
		shareProvider = new ShareActionProvider(this);
        shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				PLUtil.analyticsTrackEvent(HomeScreen.this, "Share this app");
				return false;
			}
		});

        // The same intent is kept in shareIntent so showSharePopup can offer it through a chooser.
        shareIntent = PLUtil.createShareIntent(this);
        shareProvider.setShareIntent(shareIntent);
	}

	// END: END SHARING GUNK

	// BEGIN:   Code for loading home screen info
	private class ProfilePicLoader extends AsyncTask<ButtonInfo, ButtonInfo, Void> {

		/**
		 * Gives every account button the generic account icon, publishing each button in turn;
		 * loadProfilePics runs it on the pooled executor.
		 */
		@Override
		protected Void doInBackground(final ButtonInfo... buttonInfos) {
			for (final ButtonInfo info : buttonInfos) {
					info.mIcon = R.drawable.ic_account;
					publishProgress(info);
                }
			return null;
		}

		@Override
		protected void onProgressUpdate(final ButtonInfo... items) {
		}
	}

	/**
	 * HomeScreen info is loaded in this order:
	 *
	 *     Both
	 *         downloadCustomButtonImages
	 *         and
	 *         saveAccountInfo
	 *             then
	 *         cleanupRecents
	 *             then
	 *         initFeeds
	 *             then
	 *         initTopStories
	 *             then
	 *         setupSocialMedia
	 *             then
	 *         setupSports
	 *             then
	 *         setupCalendars
	 *             then
	 *         setupMenus
	 *             then
	 *         setupMedia
	 *
	 */
	private class LoadHomeInfoTask extends AsyncTask<Object, List<ButtonInfo>, Object> {
		/**
		 * Caches shared by every setup step of one run, so organizations and feeds looked up by
		 * one step are reused by the next.
		 */
		private SparseArray<Organization> cachedOrgs = new SparseArray<Organization>();
		private SparseArray<Feed> cachedFeeds = new SparseArray<Feed>();

		/**
		 * This function is used to reduce DB queries for the most frequently used items
		 * by caching every item it fetches.
		 *
		 * @param clazz  Indicates type of T
		 * @param map    Cache to hold previously fetched items
		 * @param id     The id of the item to fetch
		 * @param db     DBHelper
		 * @return The item with the requested id or null if it does not exist
		 * @throws SQLException
		 */
		@SuppressWarnings("all")
		private <T> T getOrFetch(final Class<T> clazz, final SparseArray<T> map, final int id, final Data db) throws SQLException {
			// A null stored for a missing row reads as a miss, so only rows that exist are served
			// from the cache. Example: a feed ID with no row is queried again on each request.
			T item = map.get(id);
			if(item == null) {
				item = db.getOrCreateDao(clazz).queryForId(id);
				map.put(id, item);
			}
			return item;
		}
		
		/**
		 * This function removes ids from recents that the server no longer reports as valid. */
		private void _cleanupRecents() {
			// Recents for each group are sent in one combined request and pruned per setting from
			// the single answer. Each group is touched only when it has recents and the server
			// replied.
			setLoadingText(R.string.homescreen_loading_cleanup);

			final List<Integer> socialMediaRecents = new LinkedList<Integer>();

			final List<Integer> facebookRecents = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.FacebookRecent));
			final List<Integer> twitterRecents = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.TwitterRecent));
			final List<Integer> youTubeRecents = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.YouTubeRecent));

			socialMediaRecents.addAll(facebookRecents);
			socialMediaRecents.addAll(twitterRecents);
			socialMediaRecents.addAll(youTubeRecents);

			// Example: Facebook recents [5, 7] and Twitter recents [9] with valid IDs [5, 9]
			// become [5] and [9], and a Facebook selection of 7 is deleted.
			if(!socialMediaRecents.isEmpty()) {
				final JSONArray validFeeds = Api.FeedsGetValidity(socialMediaRecents, new VolleyFuture<JSONArray>()).getOrNull();
				if(validFeeds != null) {
					SettingsManager.setIntegerList(Setting.FacebookRecent, pruneInvalidIDs(validFeeds, facebookRecents, Setting.FacebookSelected));
					SettingsManager.setIntegerList(Setting.TwitterRecent, pruneInvalidIDs(validFeeds, twitterRecents, Setting.TwitterSelected));
					SettingsManager.setIntegerList(Setting.YouTubeRecent, pruneInvalidIDs(validFeeds, youTubeRecents, Setting.YouTubeSelected));
				}
			}

			// Calendar recents are kept per category: the plain list under "" and the cafeteria
			// list under "_CAFETERIA".
			final List<Integer> calendarRecents = PLUtil.newLinkedList(SettingsManager.getIntegerListV(Setting.WebRecentV, ""));
			final List<Integer> cafeteriaRecents = PLUtil.newLinkedList(SettingsManager.getIntegerListV(Setting.WebRecentV, "_CAFETERIA"));

			final List<Integer> allCalendarRecents = new LinkedList<Integer>();

			allCalendarRecents.addAll(calendarRecents);
			allCalendarRecents.addAll(cafeteriaRecents);

			// Calendars of both categories are validated in one call, then each category's recents
			// and selection are pruned from that answer.
			if(!allCalendarRecents.isEmpty()) {
				final JSONArray validCalendars = Api.CalendarsGetValidity(allCalendarRecents, new VolleyFuture<JSONArray>()).getOrNull();
				if(validCalendars != null) {
					SettingsManager.setIntegerListV(Setting.WebRecentV, "", pruneInvalidIDs(validCalendars, calendarRecents, Setting.CalendarsWebSelectedV, ""));
					SettingsManager.setIntegerListV(Setting.WebRecentV, "_CAFETERIA", pruneInvalidIDs(validCalendars, cafeteriaRecents, Setting.CalendarsWebSelectedV, "_CAFETERIA"));
				}
			}

			final List<Integer> sportScoreRecents = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.SportScoreRecent));
			final List<Integer> sportWebsiteRecents = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.SportWebsiteRecent));

			final List<Integer> allSportsLinksRecents = new LinkedList<Integer>();

			allSportsLinksRecents.addAll(sportScoreRecents);
			allSportsLinksRecents.addAll(sportWebsiteRecents);

			// Score links and website links are checked together against the link validity
			// endpoint.
			if(!allSportsLinksRecents.isEmpty()) {
				final JSONArray validLinks = Api.LinksGetValidity(allSportsLinksRecents, new VolleyFuture<JSONArray>()).getOrNull();
				if(validLinks != null) {
					SettingsManager.setIntegerList(Setting.SportScoreRecent, pruneInvalidIDs(validLinks, sportScoreRecents, Setting.SportScoreSelected));
					SettingsManager.setIntegerList(Setting.SportWebsiteRecent, pruneInvalidIDs(validLinks, sportWebsiteRecents, Setting.SportWebsiteSelected));
				}
			}
		}

		/**
		 * This function pre-downloads custom button images provided by the server to the user's
		 * device to be set as button images later.
		 *
		 * @param json: The home screen info JSON
		 */
		private void _downloadCustomButtonImages(final JSONObject json) {
			// Downloads button images that are neither bundled with the app nor already cached, so
			// getButtonsFromCache can use the cached files when it builds the buttons.
			setLoadingText(R.string.homescreen_loading_images);

			final JSONArray buttons = json.optJSONArray("buttons");
            final Queue<VolleyFuture<File>> loadingQueues = new LinkedBlockingQueue<VolleyFuture<File>>();

            // All downloads are started first and held in the above queue; they are
            // waited on together once every request has been sent.
			if(buttons != null) {
				for(int i = 0; i < buttons.length(); i++) {
					final JSONObject button = buttons.optJSONObject(i);

					if(button != null) {
						final String type = button.optString("type");
						final String imageID = button.optString("imageID");

						// Bundled icons are named "ic_" plus the lowercased imageID, or the
						// lowercased type when imageID is empty. For example, type NEWS with no
						// imageID looks up "ic_news", and such buttons need no download.
						if(PLUtil.getDrawableResourceID("ic_" + (imageID.length() == 0 ? type.toLowerCase() : imageID.toLowerCase())) == 0) {
							final String imageUrl = button.optString("imageUrl");

							if(PLUtil.validateString(imageUrl)) {
								// A second bundled name joins the lowercased imageID and the
								// encoded URL with "_"; getButtonsFromCache resolves icons using
								// the same name.
								final String customImageID = button.optString("imageID").toLowerCase() + "_" + PLUtil.getEncodedUrl(imageUrl);

								if(PLUtil.getDrawableResourceID(customImageID) == 0) {
									final File customImage = PLUtil.getCachedFile(imageUrl);

									// A cache file that is missing or has zero length triggers a
									// fresh download.
									if(!customImage.exists() || (customImage.exists() && customImage.length() == 0)) {
										final VolleyFuture<File> future = new VolleyFuture<File>();
										NetworkUtil.download(imageUrl, future);
                                        loadingQueues.offer(future);
									}
								}
							}
						}
					}
				}
			}

            // Waits for each download in turn; getOrNull turns a failed download into null, so one
            // failure does not stop the others.
            VolleyFuture<File> future;
            while((future = loadingQueues.poll()) != null) {
                future.getOrNull();
            }
		}

		/**
		 * The "feeds" array in the home screen info JSON has an entry for every subscribed
		 * or selected feed. Each feed is stored and added to the selected set of its MasH.
		 *
		 * @param json: The home screen info JSON
		 * @param db:   DBHelper
		 * @throws SQLException
		 */
		private void _initFeeds(final JSONObject json, final Data db) throws SQLException {
			// Nothing is stored unless "feeds" is present; the "topStoryFeeds" array is processed
			// only inside this branch.
			final JSONArray subbedFeeds = json.optJSONArray("feeds");
			final JSONArray topStoryFeeds = json.optJSONArray("topStoryFeeds");

			if(subbedFeeds != null) {
				// Mash IDs 1, 2 and 3 map to the news, sports and super selected-feed sets. Every
				// subscribed feed's mash ID must be one of these, since sets holds no other key.
				final SparseArray<Set<Integer>> sets = new SparseArray<Set<Integer>>();
				sets.put(1, SettingsManager.getIntegerSet(Setting.NewsSelected));
				sets.put(2, SettingsManager.getIntegerSet(Setting.SportsSelected));
				sets.put(3, SettingsManager.getIntegerSet(Setting.SuperSelected));

				final Dao<Feed, Integer> feedsDAO = db.getFeeds();

				for(int i = 0; i < subbedFeeds.length(); i++) {
					final JSONObject feedJSON = subbedFeeds.optJSONObject(i);

					int orgID = feedJSON.optInt("organizationID");

					final Feed feed = Feed.fromJSON(feedJSON, getOrFetch(Organization.class, cachedOrgs, orgID, db));

					if(feed != null) {
						// Subscribed feeds are added to the selection for their mash, and stored
						// selections are only ever added to here, never removed.
						sets.get(feed.getMashID()).add(feed.getId());
						feedsDAO.createOrUpdate(feed);
						cachedFeeds.put(feed.getId(), feed);
					}
				}

				// Top-story feeds are stored and cached for _initTopStories but not added to any
				// selection set.
				if(topStoryFeeds != null) {
					for(int i = 0; i < topStoryFeeds.length(); i++) {
						final JSONObject feedJSON = topStoryFeeds.optJSONObject(i);

						int orgID = feedJSON.optInt("organizationID");

						final Feed feed = Feed.fromJSON(feedJSON, getOrFetch(Organization.class, cachedOrgs, orgID, db));

						if(feed != null) {
							feedsDAO.createOrUpdate(feed);
							cachedFeeds.put(feed.getId(), feed);
						}
					}
				}

				// The three sets are written back after the loop, so they include every newly
				// added feed ID.
				SettingsManager.setIntegerSet(Setting.NewsSelected, sets.get(1));
				SettingsManager.setIntegerSet(Setting.SportsSelected, sets.get(2));
				SettingsManager.setIntegerSet(Setting.SuperSelected, sets.get(3));
			}
		}

		/**
		 * This method stores the login organization and, when public info is enabled,
		 * assigns it to the following settings
		 *
		 * InboxFollowing
		 * FlyerOrgIDs
		 * MarketplaceOrgIDs
		 *
		 * @param orgID
		 * @param db
		 * @throws SQLException
		 */
		private void _initLoginOrg(final int orgID, final Data db) throws SQLException {
			// Marks the alert triggers for update, since the login organization has changed.
			SettingsManager.setInteger(Setting.LoginOrganization, orgID);
			SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, true);

			// With public info enabled, following, flyers and marketplace are each reset to just
			// the login organization.
			if(PLUtil.isPublicInfoEnabled()) {
				SettingsManager.setIntegerSet(Setting.InboxFollowing, PLUtil.newHashSet(orgID));
				SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(orgID));
				SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, PLUtil.newHashSet(orgID));
			}

			// When the login organization is not stored, the first organization from the server's
			// answer is inserted in its place.
			final Organization loginOrg = db.getOrganizations().queryForId(orgID);

			if(loginOrg == null) {
				final JSONArray orgs = Api.OrganizationsGet(true, new VolleyFuture<JSONArray>()).getOrNull();
				if(orgs != null) {
					final JSONObject json = orgs.optJSONObject(0);

					if(json != null) {
						final Organization newOrg = new Organization(json);
						db.getOrganizations().createIfNotExists(newOrg);
					}
				}
			}
		}

		/**
		 * The "latestNewsFeedEntries" array in the Home Screen Info JSON contains an entry
		 * for each top story.
		 *
		 * @param json The home screen info JSON
		 * @param db   DBHelper.
		 * @throws SQLException
		 */
		private void _initTopStories(final JSONObject json, final Data db) throws SQLException {
			// Stores each top story with its feed, which _initFeeds usually left in cachedFeeds.
			// The IDs are saved in server order along with a fresh TOP_STORIES time, so
			// LoadMarquee uses these IDs without a separate server request.
			final JSONArray topStories = json.optJSONArray("latestNewsFeedEntries");

			if(topStories != null) {
				final Dao<Article, Integer> topStoriesDAO = db.getArticles();
				final ArrayList<Integer> newsIDs = new ArrayList<Integer>();

				for(int i = 0; i < topStories.length(); i++) {
					final JSONObject entryJSON = topStories.optJSONObject(i);

					// A feed ID with no stored row gives a null feed, which is passed to
					// Article.fromJSON as it is.
					final Feed feed = getOrFetch(Feed.class, cachedFeeds, entryJSON.optInt("feedID"), db);

					final Article entry = Article.fromJSON(entryJSON, feed);
					topStoriesDAO.createOrUpdate(entry);
					newsIDs.add(entryJSON.optInt("feedEntryID"));
				}

				SettingsManager.setIntegerList(Setting.MarqueeEntryIDs, newsIDs);
				PLUtil.setUpdatedTime(PLUtil.Resource.TOP_STORIES);
			}

			final JSONArray topStoryFeeds = json.optJSONArray("topStoryFeeds");
			// LoadMarquee reads this flag and shows the marquee even when no news feed is
			// selected.
			SettingsManager.setBoolean(Setting.CustomTopStoryFeeds, topStoryFeeds != null && topStoryFeeds.length() > 0);
		}

		/**
		 * Account Info JSON contains information about the currently signed-in account.
		 *
		 * @param json The home screen info JSON
		 * @throws SQLException
		 */
		private void _saveAccountInfo(final JSONObject json) throws SQLException {
			setLoadingText(R.string.homescreen_loading_account);

			// Without an "accountInfo" object, alert configuration is turned off.
			final JSONObject accountInfo = json.optJSONObject("accountInfo");

			if(accountInfo != null) {
				Account.saveAccount(accountInfo);

				SettingsManager.setBoolean(Setting.CanConfigureAlerts, accountInfo.optBoolean("canConfigureAlerts"));
			}
			else {
				SettingsManager.setBoolean(Setting.CanConfigureAlerts, false);
			}
		}

		/**
		 * This method manages configuring calendars based on whether they have native or web calendars as well as whether
		 * the native calendar view should be the default, for both the regular and the cafeteria category.
		 *
		 * @param mainObject The JSONObject that contains all of the home screen information.
		 * @param db   A Data object, which allows for database operations.
		 * @throws SQLException
		 */
		private void _setupCalendars(final JSONObject mainObject, final Data db) throws SQLException {
			setLoadingText(R.string.homescreen_loading_calendars);
			final Dao<Cal, Integer> calendarDAO = db.getCalendars();

			if(calendarDAO != null) {
				// Each setting and JSON key is processed once with no suffix and once with
				// "_CAFETERIA". For example, the cafeteria pass reads "hasNativeCals_CAFETERIA"
				// and "defaultCalendarView_CAFETERIA".
				for (String categoryString : new String[] {"", "_CAFETERIA"}) {
					SettingsManager.setBooleanV(Setting.NativeCalendarsV, categoryString, mainObject.optBoolean("hasNativeCals" + categoryString));
					SettingsManager.setBooleanV(Setting.WebCalendarsV, categoryString, mainObject.optBoolean("hasWebCals" + categoryString));
					SettingsManager.setBooleanV(Setting.WebCalendarsMultipleV, categoryString, mainObject.optBoolean("hasMultipleWebCals" + categoryString));

					// A stored default view is kept unless it points to a kind of calendar the
					// organization no longer offers. For example, native=true with hasNativeCals
					// false is reset to the server's default view.
					if(SettingsManager.existsV(Setting.CalendarDefaultViewNativeV, categoryString)) {
						final boolean nativeViewSet = SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, categoryString, false);
						if((nativeViewSet && !mainObject.optBoolean("hasNativeCals" + categoryString)) ||
						   (!nativeViewSet && !mainObject.optBoolean("hasWebCals" + categoryString)))
						{
							// The server's default is native only when "defaultCalendarView" is
							// exactly "NATIVE"; any other value selects the web view.
							SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, categoryString, "NATIVE".equals(mainObject.optString("defaultCalendarView" + categoryString)));
						}
					}
					else {
						SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, categoryString, "NATIVE".equals(mainObject.optString("defaultCalendarView" + categoryString)));
					}

					final JSONObject defaultCal = mainObject.optJSONObject("defaultWebCalendar" + categoryString);

					// The default web calendar is always stored, but it becomes the selection and
					// enters the recents only when no web calendar has been selected for that
					// category yet.
					if(defaultCal != null) {
						int orgID = defaultCal.optInt("organizationID");

						final Cal cal = Cal.fromJSON(defaultCal, getOrFetch(Organization.class, cachedOrgs, orgID, db));

						if(cal != null) {
							calendarDAO.createOrUpdate(cal);
							if(!SettingsManager.existsV(Setting.CalendarsWebSelectedV, categoryString)) {
								SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, categoryString, cal.getId());
								SettingsManager.addRecentIntegerV(Setting.WebRecentV, categoryString, cal.getId());
							}
						}
					}

					final JSONArray calendars = mainObject.optJSONArray("calendars" + categoryString);

					// Every listed calendar is stored and passed to PLUtil.selectCalendar.
					if(calendars != null) {
						for(int i = 0; i < calendars.length(); i++) {
							final JSONObject calendarJSON = calendars.optJSONObject(i);
							int orgID = calendarJSON.optInt("organizationID");

							final Cal cal = Cal.fromJSON(calendarJSON, getOrFetch(Organization.class, cachedOrgs, orgID, db));

							if(cal != null) {
								cal.insertOrUpdate(calendarDAO);
								PLUtil.selectCalendar(cal);
							}
						}
					}
				}
			}
		}

		private void _setupMenus(final JSONObject root, final Data db) throws SQLException {
			setLoadingText(R.string.homescreen_loading_menus);
			final Dao<CafeteriaMenu, Integer> cafeteriaMenuDAO = db.getCafeteriaMenus();

			// The selection set is written back even when the DAO is missing, in which case it is
			// stored unchanged.
			final Set<Integer> cafeteriaMenusSelected = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);

			if(cafeteriaMenuDAO != null) {
				final JSONArray menus = root.optJSONArray("cafeteriaMenus");

				if(menus != null) {
					for(int i = 0; i < menus.length(); i++) {
						final JSONObject menuJSON = menus.optJSONObject(i);
						if(menuJSON != null) {
							final CafeteriaMenu menu = CafeteriaMenu.fromJSON(menuJSON, null);
							cafeteriaMenuDAO.createOrUpdate(menu);
							// Every menu the server lists is selected; earlier selections stay in
							// the set.
							cafeteriaMenusSelected.add(menu.getId());
						}
					}
				}
			}

			SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, cafeteriaMenusSelected);
		}

		private void _setupMedia(final JSONObject root, final Data db) throws SQLException {

			JSONArray mediaSources = root.optJSONArray("mediaSources");

			if(mediaSources != null){
				Dao<MediaSource, Integer> mediaSourceDAO = db.getMediaSources();
				// Every media source from the server is added to the selection, which is saved
				// only when the "mediaSources" array exists.
				Set<Integer> selected = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
				for(int i = 0; i < mediaSources.length(); i++){
					JSONObject obj = mediaSources.optJSONObject(i);
					int orgID = obj.optInt("organizationID");

					final MediaSource source = MediaSource.fromJSON(obj, getOrFetch(Organization.class, cachedOrgs, orgID, db));
					if(source != null) {
						selected.add(source.getId());
						mediaSourceDAO.createOrUpdate(source);
					}
				}
				// Saved after the loop so the set includes each source just stored.
				SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, selected);
			}

		}

		/**
		 * This method stores the settings and default feed for a social media source

		 * @param json The home screen info JSON
		 * @param source A String that represents the social media source. Should be the capitalized version; "Facebook", "Twitter", "YouTube"
		 * @param db   A Data object, which allows for database operations.
		 * @throws SQLException
		 */
		private void _setupSocialMedia(JSONObject json, final String source, final Data db) throws SQLException {
			setLoadingText(getString(R.string.homescreen_loading_configuring, source));

			// Add this key as either "hasMultipleFacebookFeeds" or something similar depending
			// on the source provided as a parameter
			final String multipleKey = String.format("hasMultiple%1$sFeeds", source);

			// The key is the lowercased source plus "_multiple", e.g. "twitter_multiple" for
			// "Twitter". The "_selected" and "_recent" keys below follow the same scheme.
			SettingsManager.setBoolean(Setting.fromKey(source.toLowerCase() + "_multiple"), json.optBoolean(multipleKey));
			JSONObject defaultFeed = json.optJSONObject(String.format("default%1$sFeed", source));

			if(defaultFeed != null) {
				int orgID = defaultFeed.optInt("organizationID");

				final Feed feed = Feed.fromJSON(defaultFeed, getOrFetch(Organization.class, cachedOrgs, orgID, db));

				if(feed != null) {
					final String settingKey = source.toLowerCase() + "_selected";
					// The server's default feed is applied only when the user has no selection for
					// this source yet, and the recents are then reset to that single feed.
					if(!SettingsManager.exists(Setting.fromKey(settingKey))) {
						SettingsManager.setInteger(Setting.fromKey(settingKey), feed.getId());
						SettingsManager.setIntegerList(Setting.fromKey(source.toLowerCase() + "_recent"), PLUtil.newArrayList(feed.getId()));
					}
					// The default feed is stored whether or not it became the selection.
					db.getFeeds().createOrUpdate(feed);
				}
			}
		}

		/**
		 * This method manages setting up the actions to be performed when clicking on the Sports button.
		 *
		 * @param json       the home screen info JSON.
		 * @param db         DBHelper.
		 * @throws SQLException
		 */
		private void _setupSports(final JSONObject json, final Data db) throws SQLException {
			setLoadingText(R.string.homescreen_loading_sports);

			final Dao<Link, Integer> linkDAO = db.getLinks();
			// Some orgs do not have any sports feeds. Therefore, the button will need to account for this.

			SettingsManager.setBoolean(Setting.Sports, json.optBoolean("hasSportsFeeds"));

			// Some organizations may also have a dedicated Sports Score Link.

			SettingsManager.setBoolean(Setting.SportScore, json.optBoolean("hasSportsScoreLink"));

			// Each flag is read straight from the JSON, and a missing key stores false.
			SettingsManager.setBoolean(Setting.SportWebsite, json.optBoolean("hasSportsWebSite"));

			SettingsManager.setBoolean(Setting.SportScoreMultiple, json.optBoolean("hasMultipleSportsScoreLinks"));

			SettingsManager.setBoolean(Setting.SportWebsiteMultiple, json.optBoolean("hasMultipleSportsWebSites"));

			// The first entry in the Sports Score dialog is populated by the "defaultSportsScoreLink" object.
			final JSONObject defaultScore = json.optJSONObject("defaultSportsScoreLink");

			if(defaultScore != null) {
				// Link objects carry their organization under "orgID", unlike feeds and calendars,
				// which use "organizationID".
				final int orgID = defaultScore.optInt("orgID");
				final Link link = Link.fromJson(defaultScore, getOrFetch(Organization.class, cachedOrgs, orgID, db));

				if(link != null) {
					// As with social media, the default link becomes the selection and the only
					// recent entry only when no score link is selected yet.
					if(!SettingsManager.exists(Setting.SportScoreSelected)) {
						SettingsManager.setInteger(Setting.SportScoreSelected, link.getId());
						SettingsManager.setIntegerList(Setting.SportScoreRecent, PLUtil.newArrayList(link.getId()));
					}
					linkDAO.createOrUpdate(link);
				}
			}

			// The next lines are responsible for populating the rest of the items in the sport score list.
			if(json.optBoolean("hasMultipleSportsScoreLinks")) {
				// The full score-link list is requested only when the server reports several. The
				// LINKS time for "SPORTSCORE" is stamped only if that request succeeded.
				final JSONArray scoreLinks = Api.LinksGet("SPORTSCORE", new VolleyFuture<JSONArray>()).getOrNull();
				if(scoreLinks != null) {
					for(int i = 0; i < scoreLinks.length(); i++) {
						final JSONObject link = scoreLinks.optJSONObject(i);
						int orgID = link.optInt("orgID");
						final Link linkItem = Link.fromJson(link, getOrFetch(Organization.class, cachedOrgs, orgID, db));
						if(linkItem != null) {
							linkDAO.createOrUpdate(linkItem);
						}
					}
					// Marks the score links as fresh, so other screens can use the stored list.
					PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "SPORTSCORE");
				}
			}

			// The first entry in the Sports Website dialog is populated by the "defaultSportsWebSite" object.
			final JSONObject defaultWebsite = json.optJSONObject("defaultSportsWebSite");

			if(defaultWebsite != null) {
				// The website default follows the same rules as the score default above.
				final int orgID = defaultWebsite.optInt("orgID");
				final Link link = Link.fromJson(defaultWebsite, getOrFetch(Organization.class, cachedOrgs, orgID, db));

				if(link != null) {
					if(!SettingsManager.exists(Setting.SportWebsiteSelected)) {
						SettingsManager.setInteger(Setting.SportWebsiteSelected, link.getId());
						SettingsManager.setIntegerList(Setting.SportWebsiteRecent, PLUtil.newArrayList(link.getId()));
					}
					linkDAO.createOrUpdate(link);
				}
			}

			// The rest of the list is populated here.
			if(json.optBoolean("hasMultipleSportsWebSites")) {
				// The full website-link list is fetched and stored only when the server reports
				// more than one.
				final JSONArray webLinks = Api.LinksGet("SPORTWEBSITE", new VolleyFuture<JSONArray>()).getOrNull();
				if(webLinks != null) {
					for(int i = 0; i < webLinks.length(); i++) {
						final JSONObject link = webLinks.optJSONObject(i);
						final int orgID = link.optInt("orgID");
						final Link linkItem = Link.fromJson(link, getOrFetch(Organization.class, cachedOrgs, orgID, db));
						if(linkItem != null) {
							linkDAO.createOrUpdate(linkItem);
						}
					}
					PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "SPORTWEBSITE");
				}
			}
		}

		/**
		 * Uses no variant key, so the plain setting is read and deleted.
		 */
		private List<Integer> pruneInvalidIDs(final JSONArray validIDs, final List<Integer> ids, final Setting setting) {
			return pruneInvalidIDs(validIDs, ids, setting, null);
		}

		/**
		 * Removes from ids, in place, every ID absent from validIDs, and returns that same list. A
		 * null validIDs counts as an empty list, which removes every ID.
		 */
		private List<Integer> pruneInvalidIDs(JSONArray validIDs, final List<Integer> ids, final Setting setting, final Object extraV) {
			final Set<Integer> validIDSet = new HashSet<Integer>();

			if(validIDs == null) {
				validIDs = new JSONArray();
			}

			// Entries that are not integers are printed and skipped.
			for(int i = 0; i < validIDs.length(); i++) {
				try {
					validIDSet.add(validIDs.getInt(i));
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}

			// Uses the iterator's remove because the list is changed while it is walked.
			for(final Iterator<Integer> it = ids.iterator(); it.hasNext(); ) {
				if(!validIDSet.contains(it.next())) {
					it.remove();
				}
			}

			Integer selectedID;

			// -1 stands for "no selection stored", so a selection is deleted only when one exists
			// and the server did not list it as valid.
			if(extraV != null) {
				selectedID = SettingsManager.getIntegerV(setting, extraV, -1);
			} else {
				selectedID = SettingsManager.getInteger(setting, -1);
			}

			if(selectedID != -1 && !validIDSet.contains(selectedID)) {
				if(extraV != null) {
					SettingsManager.deleteV(setting, extraV);
				} else {
					SettingsManager.delete(setting);
				}
			}

			// The same list object that was passed in, now pruned.
			return ids;
		}

		/**
		 * This method is used to get Home Screen Info from the Server and store it. */
		public boolean refreshHomeScreen() throws HttpUnauthorizedException {
			setLoadingText(R.string.homescreen_loading);

			JSONObject json;

			// Get Home Screen Info from the Server.
			json = Api.HomeScreenInfoGet(new VolleyFuture<JSONObject>()).getOrNull();

			// If unsuccessful fall back to the GET request.
			if(json == null) {
				// The GET request is tried only when the first request returns nothing; false
				// means neither request produced JSON and nothing was stored.
				json = Api.HomeScreenInfoGet(PLUtil.HttpMethod.GET, new VolleyFuture<JSONObject>()).getOrNull();

				if(json == null) {
					return false;
				}
			}

			// The JSON is copied into a final local so the anonymous transaction block can use it.
			final JSONObject root = json;

			// Every setup step runs inside one database transaction, in the order listed on this
			// class.
			DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
				@Override
				public Object databaseTransaction(final Data db) throws SQLException {
					// Both values are read before any step changes settings. requestedInfo is true
					// only for the first load after a logged-in user enables public info.
					final boolean requestedInfo = PLUtil.isLoggedIn() && PLUtil.isPublicInfoEnabled() && !SettingsManager.exists(Setting.RequestedHomeInfoAfterLoggingIn);
					final Boolean returnSelectedSources = SettingsManager.getBoolean(Setting.ReturnSelectedSources, false);

					// Images are downloaded first, before any step that might build buttons from
					// them.
					_downloadCustomButtonImages(root);

					_saveAccountInfo(root);

					Set<Integer> myOrgs = SettingsManager.getIntegerSet(Setting.MyOrgs);

					int loginOrgID = root.optInt("loginOrgID");

					// The login organization is set up only when none is stored yet.
					if(!SettingsManager.exists(Setting.LoginOrganization)) {
						_initLoginOrg(loginOrgID, db);
					}

					// Flyers and marketplace default to the login organization only when they have
					// no setting yet; _initLoginOrg may already have set them.
					if(!SettingsManager.exists(Setting.FlyerOrgIDs)) {
						SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(loginOrgID));
					}

					if(!SettingsManager.exists(Setting.MarketplaceOrgIDs)) {
						SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, PLUtil.newHashSet(loginOrgID));
					}

					// On the first load after login, the user's organizations are merged into the
					// inbox, flyer and marketplace follows. Anonymous alerts for those
					// organizations are also switched on at the server without waiting for a
					// reply.
					if(requestedInfo && !returnSelectedSources) {
						setLoadingText(R.string.homescreen_loading_follow);
						Set<Integer> inboxOrgIDs = SettingsManager.getIntegerSet(Setting.InboxFollowing);

						// Add myOrgs to the InboxFollowing setting
						inboxOrgIDs.addAll(myOrgs);
						SettingsManager.setIntegerSet(Setting.InboxFollowing, inboxOrgIDs);

						// Turn on anonymous alerts for all of myOrgs on the server.
						Api.AlertTriggersPutAnonymous(myOrgs, true, VolleyListener.stringNoop);

						Set<Integer> flyerOrgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
						flyerOrgIDs.addAll(myOrgs);
						SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, flyerOrgIDs);

						Set<Integer> marketplaceOrgIDs = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
						marketplaceOrgIDs.addAll(myOrgs);
						SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, marketplaceOrgIDs);
					}

					// Recents are pruned before feeds and calendars are stored, so defaults added
					// below are not checked again in this run.
					_cleanupRecents();

					// Feeds come before top stories so each story's feed is already in
					// cachedFeeds.
					_initFeeds(root, db);
					_initTopStories(root, db);

					// Runs once per source; the capitalized name sets both the JSON keys and the
					// setting keys.
					_setupSocialMedia(root, "Facebook", db);
					_setupSocialMedia(root, "Twitter", db);
					_setupSocialMedia(root, "YouTube", db);
					_setupSports(root, db);
					_setupCalendars(root, db);
					_setupMenus(root, db);
					_setupMedia(root, db);

					// The remaining settings are copied from the JSON; optBoolean and optString
					// give false and empty values when a key is missing, unless a default is
					// passed.
					setLoadingText(R.string.homescreen_loading_settings);
					SettingsManager.setBoolean(Setting.SuperBio, root.optBoolean("superHasBio"));
					SettingsManager.setBoolean(Setting.Super, root.optBoolean("superHasFeeds"));

					// The tip categories are replaced only when the key is present; otherwise the
					// stored list is kept.
					if(root.has("tipLineCategories")) {
						SettingsManager.setStringList(Setting.TipCategories, PLUtil.stringListFromJSONArray(root.optJSONArray("tipLineCategories")));
					}

					JSONArray protectedSourceTypes = root.optJSONArray("protectedSourceTypes");

					// Unlike tip categories, an absent array deletes the stored protected source
					// types.
					if(protectedSourceTypes != null) {
						SettingsManager.setStringList(Setting.ProtectedSourceTypes, PLUtil.stringListFromJSONArray(protectedSourceTypes));
					} else {
						SettingsManager.delete(Setting.ProtectedSourceTypes);
					}

					SettingsManager.setJsonArray(Setting.ValidPhoneLengths, root.optJSONArray("phoneLengths"));

					SettingsManager.setString(Setting.Timezone, root.optString("timezoneName"));
					SettingsManager.setBoolean(Setting.TipLineShow911Alert, root.optBoolean("tipLineShow911Alert"));
					SettingsManager.setString(Setting.TipLineAlertText, root.optString("tipLineAlertText"));
					SettingsManager.setString(Setting.TipLinePlaceholder, root.optString("tipLinePlaceholder"));
					// These three tip-line flags have their own defaults for when the key is
					// missing: anonymous true, forced identity false and org selection true.
					SettingsManager.setBoolean(Setting.TipLineDefaultAnonymous, root.optBoolean("tipLineDefaultAnonymous", true));
					SettingsManager.setBoolean(Setting.TipLineForceIdentity, root.optBoolean("tipLineForceIdentity", false));
					SettingsManager.setBoolean(Setting.TipLineShowOrgSelection, root.optBoolean("tipLineShowOrgSelection", true));

					JSONObject calendarEventLabels = root.optJSONObject("calendarEventLabels");

					// Event labels fall back to "Accounts" and "Documents" when the object exists
					// but lacks the keys; without the object, the stored labels are left as they
					// are.
					if(calendarEventLabels != null){
						SettingsManager.setString(Setting.CalendarEventLabelsAccounts, calendarEventLabels.optString("accounts", "Accounts"));
						SettingsManager.setString(Setting.CalendarEventLabelsDocuments, calendarEventLabels.optString("documents", "Documents"));
					}

					SettingsManager.setJsonArray(Setting.CalendarTracks, root.optJSONArray("calendarTracks"));

					SettingsManager.setBoolean(Setting.MyEventsEnabled, root.optBoolean("myEventsEnabled", false));
					SettingsManager.setBoolean(Setting.GroupEventsByTime, root.optBoolean("groupEventsByTime", false));

					SettingsManager.setInteger(Setting.SingleBusinessTypeID, root.optInt("singleBusinessTypeID", 0));
					SettingsManager.setJsonObject(Setting.DirectoryInfo, root.optJSONObject("directoryInfo"));

					SettingsManager.setString(Setting.LastHomeInfoRequestDateTime, root.optString("lastRequestDateTime",""));

					// Stamped inside the transaction, so the next load sees the home data as
					// fresh.
					PLUtil.setUpdatedTime(PLUtil.Resource.HOME_SCREEN);

					// After the first post-login load, the entry-ID times for mashes 1 and 2 are
					// cleared so those feeds refetch. The flag set below keeps this from happening
					// again.
					if(requestedInfo) {
						ArrayList<String> feedTypes = new ArrayList(Arrays.asList(PLUtil.MashName(1),
								PLUtil.MashName(2)));

						for(String feedType : feedTypes) {
							PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, feedType);
						}

						SettingsManager.setBoolean(Setting.RequestedHomeInfoAfterLoggingIn, true);
					}

					// Reset on every successful refresh, so the skip it causes for the follow
					// merge applies to only one load.
					SettingsManager.setBoolean(Setting.ReturnSelectedSources, false);
					SettingsManager.setString(Setting.MarketplaceSource, root.optString("marketplaceSource", ""));

					return null;
				}
			});

			return true;
		}

		@Override
		protected Object doInBackground(final Object... unused) {
			// The server is contacted only when the network is up and the data is stale. A
			// successful refresh returns buttons read from "home_screen.json" if that file exists,
			// and null if it does not.
			if(PLUtil.isNetworkOn() && PLUtil.isResourceStale(PLUtil.Resource.HOME_SCREEN)) {
				try {
					if(refreshHomeScreen()) {
						final String[] files = fileList();
						// The file list is checked first so a missing cache file gives a null
						// result instead of an exception.
						if(files != null && PLUtil.newArrayList(files).contains("home_screen.json")) {
							return getButtonsFromCache();
						}
					}
				} catch(HttpUnauthorizedException e) {
					e.printStackTrace();
					// A String result tells onPostExecute to show the invalid-credentials dialog.
					return "Logged Out";
				}
			} else if(buttons.size() == 0) {
				// Offline or fresh with an empty grid, the cached buttons are published at once
				// through onProgressUpdate, and the task returns null.
				publishProgress(getButtonsFromCache());
			}

			return null;
		}

		/**
		 * Builds the button list from the "buttons" array in "home_screen.json"; it returns null
		 * when the file cannot be read or does not parse as a JSON object.
		 */
		private List<ButtonInfo> getButtonsFromCache() {
			List<ButtonInfo> buttonInfos = new ArrayList<ButtonInfo>();

			String json;

			try {
				json = PLUtil.inputStreamToString(openFileInput("home_screen.json"));
			} catch(IOException e) {
				return null;
			}

			JSONObject mainObject;

			try {
				mainObject = new JSONObject(json);
			} catch(JSONException e) {
				e.printStackTrace();
				return null;
			}

			setLoadingText(R.string.homescreen_loading_layout);

			ButtonInfo buttonInfo;
			final JSONArray array = mainObject.optJSONArray("buttons");

			// Each entry is read with opt methods, so missing fields give empty strings or 0.
			for(int i = 0; i < array.length(); i++) {
				final JSONObject b = array.optJSONObject(i);

				String type              = b.optString("type");
				final int buttonId       = b.optInt("id");

				// Types missing from activityClasses are skipped, so such buttons never appear on
				// the grid.
				if(activityClasses.containsKey(type)) {
					buttonInfo = new ButtonInfo();
					buttonInfo.mLabel = b.optString("title");
					final String imageID = b.optString("imageID", "");
					// The resource lookup gives 0 when no bundled icon has that name, which the
					// custom image handling below relies on.
					buttonInfo.mIcon = PLUtil.getDrawableResourceID("ic_" + (imageID.length() == 0 ? type.toLowerCase() : imageID.toLowerCase()));
					buttonInfo.mTarget = activityClasses.get(type);
					buttonInfo.mExtras = new Bundle();
					buttonInfo.mExtras.putString("title", buttonInfo.mLabel);
					buttonInfo.mExtras.putString("type", type);

					// LOGIN buttons get both "fromHomeScreen" and, further down, "fromHome"
					// extras.
					if("LOGIN".equals(type)) {
						buttonInfo.mExtras.putBoolean("fromHomeScreen", true);
					}

					// An id of 0 is treated as absent and not put into the extras.
					if(buttonId != 0) {
						buttonInfo.mExtras.putInt("id", buttonId);
					}

					// A bundled drawable named from the imageID and encoded URL wins. Failing
					// that, the file cached by _downloadCustomButtonImages is used, with mIcon
					// cleared so the custom file is shown. If neither exists, the icon stays 0.
					if(buttonInfo.mIcon == 0) {
						String customImageUrl = b.optString("imageUrl");

						if(PLUtil.validateString(customImageUrl)) {
							final String customImageID = b.optString("imageID").toLowerCase() + "_" + PLUtil.getEncodedUrl(customImageUrl);
							final int imageId = PLUtil.getDrawableResourceID(customImageID);

							// The same "<imageID>_<encoded url>" name as in
							// _downloadCustomButtonImages.
							if(imageId == 0) {
								// No bundled image matches the custom image ID.
								final File cachedCustomImage = PLUtil.getCachedFile(customImageUrl);

								if(cachedCustomImage.exists()) {
									// Use the cached custom image.
									buttonInfo.mExtras.putString("imageUrl", customImageUrl);
									buttonInfo.mCustomIcon = cachedCustomImage;
									buttonInfo.mIcon = null;
								}
							}
							else {
								buttonInfo.mExtras.putString("imageUrl", customImageUrl);
								buttonInfo.mCustomIcon = null;
								buttonInfo.mIcon = imageId;
							}
						}
					}

					// Account buttons use the generic account icon, keep the picture URL from
					// "imageUrl" (null when missing or invalid), and store the accountID that
					// loadProfilePics and profilePicImageViewMap key on.
					if("MYACCOUNT".equals(type) || "ACCOUNT".equals(type)) {

						int accountID = b.optInt("accountID");
						String profilePicUrl;
						DatabaseUtil.executeSelectQuery("SELECT profilePicUrl FROM Account WHERE _id = " + accountID);

						try {
							profilePicUrl = b.getString("imageUrl");
							buttonInfo.mProfilePicUrl = null;
							if (PLUtil.validateString(profilePicUrl)) {
								buttonInfo.mProfilePicUrl = profilePicUrl;
							}
						} catch(Exception e) {
							buttonInfo.mProfilePicUrl = null;
							Log.d("JSON Exception", "Unable to get image URL from JSON");
						}

						buttonInfo.mIcon = getResources().getIdentifier("ic_account", "drawable", getPackageName());

						buttonInfo.mExtras.putInt("accountID", accountID);

						// Example: accountID 15 gives the url "/m/accounts/15/".
						buttonInfo.mExtras.putString("url", String.format("/m/accounts/%1$s/", b.optInt("accountID")));
					}
					else if("CUSTOM".equals(type)) {
						buttonInfo.mExtras.putString("url", b.optString("url"));

						// The package name stored here is what onClick passes to
						// ExternalApp.launch.
						if(b.has("externalApp")) {
							final String packageName = b.optString("externalApp");
							buttonInfo.mExtras.putString("externalApp", packageName);
						}
					}
					else if("LOGIN".equals(type)) {
						buttonInfo.mExtras.putString("title", buttonInfo.mLabel);
						// The title is written again, along with the "fromHome" flag.
						buttonInfo.mExtras.putBoolean("fromHome", true);
					}
					else if(TYPE_BASED_INTENTS.contains(type)) {
						buttonInfo.mExtras.putString("type", type);
						// The cafeteria category is what onClick uses to look up the
						// native-calendar default for cafeteria buttons.
						if("CAFETERIA".equals(type)) {
							buttonInfo.mExtras.putString("calendarCategory", "_CAFETERIA");
						}
					}

					// Each button title is cached per type; LogoutReceiver deletes these entries
					// by source type name.
					SettingsManager.setStringV(Setting.ButtonTitleV, type, buttonInfo.mLabel);

					// mashID and extraID are passed along only when the server sends them.
					if(b.has("mashID")) {
						int mashID = b.optInt("mashID");
						buttonInfo.mExtras.putInt("mashID", mashID);
					}

					if(b.has("extraID")) {
						buttonInfo.mExtras.putInt("extraID", b.optInt("extraID"));
					}

					buttonInfos.add(buttonInfo);
				}
			}

			return buttonInfos;
		}

		private void loadMarquee() {
			// Only a marquee task that is actually running is cancelled; a new one starts once the
			// ads request finishes, whatever its outcome.
			if(loadMarqueeTask != null && loadMarqueeTask.getStatus() == AsyncTask.Status.RUNNING) {
				PLLog.debug(HomeScreen.this, "Cancelling load marquee task");
				loadMarqueeTask.cancel(true);
			}
			
			// The marquee task starts from both callbacks, so stories still load when the ads
			// request fails.
			Advertisement.loadAdvertisementsFromServer(new PLUtil.Callback<List<Advertisement>>() {
				@Override
				public void onError(final Exception e) {
					PLLog.error(HomeScreen.this, "Error fetching ads.", e);
					// A failed ad request leaves no ads and a frequency of 0.
					adFrequency = 0;
					ads = null;
					loadMarqueeTask = new LoadMarquee();
					PLUtil.executeSerialAsyncTask(loadMarqueeTask);
				}

				@Override
				public void onSuccess(final List<Advertisement> loadedAds) {
					adFrequency = Advertisement.getFrequency(Advertisement.Location.TOP_STORIES);
					ads = loadedAds;
					// Shuffling the list gives a different ad order on each load.
					Collections.shuffle(ads);
					loadMarqueeTask = new LoadMarquee();
					PLUtil.executeSerialAsyncTask(loadMarqueeTask);
				}
			}, Advertisement.Location.TOP_STORIES, "top_stories");
		}

		/**
		 * Account buttons are picked out by the presence of an accountID extra, set only for
		 * MYACCOUNT and ACCOUNT types; without any, no task is started.
		 */
		private void loadProfilePics(final List<ButtonInfo> list) {
			final List<ButtonInfo> accountButtons = new ArrayList<ButtonInfo>();

			for(final ButtonInfo button : list) {
				if(button.mExtras.getInt("accountID", -1) != -1) {
					accountButtons.add(button);
				}
			}

			if(accountButtons.size() > 0) {
				profilePicLoaderTask = new ProfilePicLoader();
				// Runs on the pooled executor, so it does not wait behind the serial home and
				// marquee tasks.
				PLUtil.executePooledAsyncTask(profilePicLoaderTask, accountButtons.toArray(new ButtonInfo[accountButtons.size()]));
			}
		}

		@Override
		protected void onPostExecute(final Object result) {
			// The task field is cleared first so homeScreenLoading no longer counts this task when
			// the menu is rebuilt.
			loadHomeInfoTask = null;
			invalidateOptionsMenu();

			// Only the HttpUnauthorizedException path returns a String; the dialog ends handling,
			// so no marquee load follows.
			if(String.class.isInstance(result)) {
				PLUtil.getAlertDialogBuilder(HomeScreen.this).setMessage(getString(R.string.Login_credentials_no_longer_valid))
						.setPositiveButton(R.string.ok, null).show();
				return;
			}

			// The list check is based on its first element.
			final List<ButtonInfo> buttonInfos = PLUtil.typeSafeCast((List<?>) result, ButtonInfo.class, PLUtil.TypeCheck.FIRST);

			// With no result and nothing on screen, the activity shows an error and closes when it
			// is dismissed. When onProgressUpdate has already filled buttons, a null result skips
			// this.
			if(buttonInfos == null && buttons.size() == 0) {
				PLUtil.getAlertDialogBuilder(HomeScreen.this).setTitle(R.string.error).setMessage(getString(R.string.unable_to_retrieve,
						getString(R.string.home_screen_info))).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						finish();
					}
				}).show();
				return;
			}

			// With buttons still on screen, a null result for stale data only shows a short toast.
			if(buttonInfos == null && PLUtil.isResourceStale(PLUtil.Resource.HOME_SCREEN)) {
				Toast.makeText(HomeScreen.this, getString(R.string.unable_to_retrieve, getString(R.string.home_screen_info)), Toast.LENGTH_SHORT).show();
			}

			// New buttons replace the list and rebuild the pages using the showMarquee value from
			// the previous marquee load.
			if(buttonInfos != null) {
				loadProfilePics(buttonInfos);

				buttons = buttonInfos;
				homeScreenAdapter.setData(buttonInfos, showMarquee);
			}

			// Starts the marquee load after every result that reaches this point, including a null
			// one.
			loadMarquee();
		}

		@Override
		protected void onPreExecute() {
			// Shows the progress view while loading; child 1 is the button layout that LoadMarquee
			// switches back to.
			viewSwitcher.setDisplayedChild(0);	// progress bar view
			invalidateOptionsMenu();
		}

		@Override
		@SafeVarargs
		protected final void onProgressUpdate(final List<ButtonInfo>... values) {
			// Cached buttons are shown before the task finishes, and the marquee load starts right
			// away.
			if(values[0] != null) {
				buttons = values[0];
				homeScreenAdapter.setData(values[0], showMarquee);
				loadMarquee();
			}
		}
	}

	// END: Code for loading home screen info

	// BEGIN: Code for home screen button paging

	private class HomeScreenAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		/**
		 * The adapter keeps its own copy of the buttons, so replacing the activity's list does not
		 * affect the pages until setData is called.
		 */
		private List<ButtonInfo> mButtons = new ArrayList<ButtonInfo>();
		private boolean mShowMarquee = false;
		/**
		 * Recomputed in instantiateItem: 6 when there are 6 buttons or fewer (two columns),
		 * otherwise 9.
		 */
		private int itemsPerPage = 9;

		/**
		 * The marquee page is kept so page 0 is not inflated again until notifyDataSetChanged
		 * drops it.
		 */
		ViewGroup marqueePage;

		/**
		 * Copies the buttons and rebuilds every page, because getItemPosition returns
		 * POSITION_NONE.
		 */
		public void setData(final List<ButtonInfo> buttons, final boolean showMarquee) {
			mButtons.clear();
			mButtons.addAll(buttons);
			mShowMarquee = showMarquee;
			notifyDataSetChanged();
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			// A null or empty button list gives no pages.
			if(!PLUtil.validateCollection(mButtons)) {
				return 0;
			}

			if(!mShowMarquee) {
				// With the marquee, page 0 holds the marquee plus a short row (2 buttons with 2
				// columns, else 3), so the remaining buttons are paged 9 at a time. Example: 12
				// buttons give 1 + ceil((12 - 3) / 9) = 2 pages; without the marquee, ceil(12 / 9) =
				// 2 pages.
				return (int)Math.ceil((float)mButtons.size() / (float)9);
			}
			else {
				// Page 0 holds the marquee and one row of 2 or 3 buttons; the rest come 9 to a
				// page. Example: 5 buttons give 1 + ceil((5 - 2) / 9) = 2 pages.
				return (1 + (int)Math.ceil(((float)mButtons.size() - (mButtons.size() <= 6 ? 2 : 3)) / (float)9));
			}
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final LayoutInflater inflater = LayoutInflater.from(container.getContext());
			// Only page 0 with the marquee uses the marquee layout.
			final int layoutId = (position == 0 && mShowMarquee) ? R.layout.home_screen_page_marquee : R.layout.home_screen_page;
			boolean makeNewMarquee = false;
			int startIndex, endIndex;

			final ViewGroup converted = (ViewGroup)inflater.inflate(layoutId, container, false);
			final GridLayout gv = (GridLayout)converted.findViewById(R.id.buttons);

			// Example: 6 buttons give 2 columns and 6 per page; 7 buttons give 3 columns and 9 per
			// page.
			int columns = mButtons.size() <= 6 ? 2 : 3;
			this.itemsPerPage = columns == 2 ? 6 : 9;

			gv.setColumnCount(columns);

			PLLog.debug(HomeScreen.this, "Creating page " + position + ". Columns: " + columns + ". Items per page: " + itemsPerPage + ".");

			// Layout the marquee

			if(position == 0 && mShowMarquee) {
				// Reuses the kept marquee page, which keeps the marquee and its items instead of
				// building them again.
				if(marqueePage != null) {
					PLLog.debug(HomeScreen.this, "Using existing marquee page.");
					PLLog.debug(HomeScreen.this, "Marquee is visible: " + (marqueePage.getVisibility() == View.VISIBLE ? "Yes" : "No"));
					container.addView(marqueePage);
					return marqueePage;
				}

				PLLog.debug(HomeScreen.this, "Creating marquee page.");

				makeNewMarquee = true;
				startIndex = 0;
				// Example: with 12 buttons and 3 columns, page 0 shows buttons 0 to 2.
				endIndex = Math.min(columns, mButtons.size());	// one row of buttons below the marquee
				marqueePage = converted;
				marquee = (Marquee)marqueePage.findViewById(R.id.marquee);
				marquee.setVisibility(View.VISIBLE);
				// Routes taps on the marquee to marqueeClicked.
				marquee.setDelegate(HomeScreen.this);

				PLLog.debug(HomeScreen.this, "Marquee page has buttons " + startIndex + " through " + (endIndex) + ".");
			}
			else {
				// Every ordinary page is a grid of 3 rows.
				gv.setRowCount(3);

				if(mShowMarquee) {
					// Subtracts the buttons page 0 cannot hold. Example: with 20 buttons and a
					// marquee, page 1 starts at 9 - 6 = 3 and ends at 12, and page 2 runs from 12
					// to 20.
					startIndex = (itemsPerPage * position) - ((mButtons.size() <= 6) ? 4 : 6);
					endIndex = (startIndex + itemsPerPage > mButtons.size()) ? mButtons.size() : (startIndex + 9);
				}
				else {
					// Example: 12 buttons without a marquee put 0 to 9 on page 0 and 9 to 12 on
					// page 1.
					startIndex = (position * itemsPerPage);
					endIndex = (startIndex + itemsPerPage > mButtons.size()) ? mButtons.size() : (startIndex + itemsPerPage);
				}

				PLLog.debug(HomeScreen.this, "Page " + position + " has buttons " + startIndex + " through " + (endIndex) + ".");
			}

			// A view of mButtons, so the list must not change while this page is being built.
			final List<ButtonInfo> pageItems = mButtons.subList(startIndex, endIndex);

			// Every cell gets weight 1 and centred alignment, so the buttons share the grid
			// evenly.
			final GridLayout.Spec spec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.CENTER, 1f);

			for(ButtonInfo buttonInfo : pageItems) {
				final HomeScreenButton mashButton = (HomeScreenButton)inflater.inflate(R.layout.home_screen_button, container, false);

				if(mashButton == null) {
					continue;
				}

				mashButton.setButtonInfo(buttonInfo, HomeScreen.this);

				// Keeps the icon view of each account button so AccountChangedReceiver can update
				// it in place.
				if(buttonInfo.mExtras.getInt("accountID", -1) != -1) {
					profilePicImageViewMap.put(buttonInfo.mExtras.getInt("accountID"), mashButton.getIcon());
				}

				mashButton.setOnClickListener(HomeScreen.this);
				mashButton.setVisibility(View.VISIBLE);
				gv.addView(mashButton, new GridLayout.LayoutParams(spec, spec));
			}

			// Pads a short page other than page 0 with invisible buttons up to itemsPerPage, so
			// its cells keep the same size as on a full page. Example: 3 buttons on a 9-item page
			// get 6 placeholders.
			if(pageItems.size() < itemsPerPage && position != 0) {
				for(int i = pageItems.size(); i < itemsPerPage; i++) {
					final HomeScreenButton mashButton = (HomeScreenButton)inflater.inflate(R.layout.home_screen_button, gv, false);
					if(mashButton != null) {
						mashButton.setVisibility(View.INVISIBLE);
						gv.addView(mashButton, new GridLayout.LayoutParams(spec, spec));
					}
				}
			}

			// A newly built marquee page is filled right away from topStories.
			if(makeNewMarquee) {
				PLLog.debug(HomeScreen.this, "Populating new marquee page.");
				populateMarquee();
			}
			else {
				PLLog.debug(HomeScreen.this, "Page " + position + ". Marquee wants load: " + (marqueeWantsLoad ? "Yes" : "No") + ". Marquee is loaded: " + (marqueeIsLoaded ? "Yes" : "No"));

				// Reached for page 0 only without the marquee layout; it populates again when a
				// load was wanted, has not finished, and the marquee task is done.
				if(position == 0 && marqueeWantsLoad && !marqueeIsLoaded) {
					PLLog.debug(HomeScreen.this, "Marquee task " + (loadMarqueeTask == null ? "is" : "is not") + " null.");

					if(loadMarqueeTask != null) {
						PLLog.debug(HomeScreen.this, "Marquee task " + (loadMarqueeTask.getStatus() == AsyncTask.Status.FINISHED ? "is" : "is not") + " finished.");

						if(loadMarqueeTask.getStatus() == AsyncTask.Status.FINISHED) {
							PLLog.debug(HomeScreen.this, "Page 0, marquee wants load, but is not yet loaded. Load marquee task is finished. Re-populating marquee.");
							populateMarquee();
						}
					}
				}
			}

			container.addView(converted);
			return converted;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// Pages are their own keys, as instantiateItem returns the page view itself.
			return view.equals(object);
		}

		@Override
		public void notifyDataSetChanged() {
			PLLog.debug(HomeScreen.this, "PageAdapter notifyDataSetChanged");
			// Dropping the kept marquee page makes page 0 be inflated again with the new data.
			marqueePage = null;
			super.notifyDataSetChanged();
		}

		@Override
		public void onPageSelected(final int position) {
			// Fires once each time the user leaves page 0.
			if(previousPage == 0 && position != 0) {
				PLUtil.analyticsTrackEvent(HomeScreen.this, "Scroll off first page");
			}

			previousPage = position;
		}

		@Override
		public void onPageScrollStateChanged(final int state) {

		}

		@Override
		public void onPageScrolled(final int position, final float percent, final int offPage) {

		}

		/**
		 * Used by clearHomeScreen: with no buttons, getCount returns 0 and every page goes away.
		 */
		public void clear() {
			mButtons.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(final Object object) {
			// Every page is treated as changed, so notifyDataSetChanged rebuilds them all.
			return POSITION_NONE;
		}
	}

	// END: Code for home screen button paging

	private class UpdateMarqueeItems extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent i) {
			PLLog.debug(HomeScreen.this, "News items changed");
			// Any marquee load in progress is replaced by a fresh one.
			if(PLUtil.asyncTaskIsRunning(loadMarqueeTask)) {
				PLLog.debug(HomeScreen.this, "Cancelling load marquee task");
				loadMarqueeTask.cancel(true);
			}

			// Clearing the update time makes the new task fetch top stories from the server
			// instead of using the stored IDs.
			PLUtil.clearUpdatedTime(PLUtil.Resource.TOP_STORIES);

			loadMarqueeTask = new LoadMarquee();
			PLUtil.executeSerialAsyncTask(loadMarqueeTask);
		}
	}

	private class LogoutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			//Remove cached homescreen info.
			deleteFile("home_screen.json");

			Crashlytics.setUserIdentifier("");

			// Clears the stored account, token and permissions so nothing from the old session is
			// used by the next load.
			PLUtil.setMyAccountID(0);

			SettingsManager.delete(Setting.AuthToken);

			PLUtil.deletePermissions();

			// Nuke the title cache.
			for(SourceSelection.SourceType source : SourceSelection.SourceType.values()) {
				// Deletes the cached button title for each source type that getButtonsFromCache
				// stored.
				SettingsManager.deleteV(Setting.ButtonTitleV, source.name());
			}

			// Clearing these times makes the inbox, alert triggers, home data and top stories all
			// refetch for the next user.
			PLUtil.clearUpdatedTime(PLUtil.Resource.INBOX);
			PLUtil.clearUpdatedTime(PLUtil.Resource.ALERT_TRIGGERS);
			PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);
			PLUtil.clearUpdatedTime(PLUtil.Resource.TOP_STORIES);

			// Cached ads are dropped along with the other session data.
			Advertisement.removeCachedAds();

			// Delete all the private inbox messages from the DB.
			DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
				@Override
				public Object databaseTransaction(final Data db) throws SQLException {
					// Only non-anonymous inbox messages are deleted, so anonymous ones remain
					// after logout.
					final DeleteBuilder<InboxMessage, Integer> deleteBuilder = db.getInboxMessages().deleteBuilder();
					deleteBuilder.where().eq("anonymous", false);
					deleteBuilder.delete();
					// Runs in the same transaction as the inbox delete.
					db.clearLoggedInTables();
					return null;
				}
			});

			// The push-token logout call is handed to PLUtil.execute instead of running in this
			// receiver.
			PLUtil.execute(new Runnable() {
				@Override
				public void run() {
					Api.GcmTokenLogout();
				}
			});

			// With public info and no forced login, the home screen stays and is emptied so
			// onResume reloads it; otherwise the user goes to Login and this activity finishes.
			if(PLUtil.isPublicInfoEnabled() && !PLUtil.isLoginForced()) {
				clearHomeScreen();
			}
			else {
				final Intent i = new Intent(HomeScreen.this, Login.class);
				i.putExtra("hideBack", true);
				// The flags start Login in a new task and clear the activities above it, and
				// "hideBack" is passed as true.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	}

	private class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PLLog.debug("** HomeScreen.LoginReceiver");

			// Both update times are cleared and the cached file deleted, so the next load fetches
			// everything again for the new account.
			PLUtil.clearUpdatedTime(PLUtil.Resource.ALERT_TRIGGERS);
			PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);

			Advertisement.removeCachedAds();
			deleteFile("home_screen.json");
			// Emptying the grid makes onResume start a full reload.
			clearHomeScreen();

			// Parents and students are taken to Settings with a message about setting up alerts.
			if(PLUtil.userIsParentOrStudent()) {
				Intent settingsIntent = new Intent(HomeScreen.this, Settings.class);
				settingsIntent.putExtra("title", "Settings");
				settingsIntent.putExtra("alertMessage", getString(R.string.post_login_setup_alerts));
				startActivity(settingsIntent);
			}
		}
	}

	private class ConnectionUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Shows the no-internet banner only while the network is down, as onStart does.
			noInternet.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
		}
	}

	private class ChangeDistrictReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The district change itself is left to PLUtil.changeDistrict.
			PLUtil.changeDistrict(HomeScreen.this);
		}
	}

	private class LocaleUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	protected class AccountChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both extras default to -1, so a broadcast without an account ID is ignored.
			int key = intent.getIntExtra("changeKey", -1);
			int accountID = intent.getIntExtra("accountID", -1);

			if (accountID != -1) {
				// 2: new profile picture, 3: profile picture removed
				if (key == 2) {
					// The new picture is decoded at iconSize; a missing file or an unknown account
					// button changes nothing.
					final File file = (File) intent.getSerializableExtra("img");

					if (file != null && file.exists()) {
						ImageView buttonImage = profilePicImageViewMap.get(accountID);
						if (buttonImage != null) {
							buttonImage.setImageBitmap(PLUtil.decodeFile(file, iconSize));
						}
					}
				} else if (key == 3) {
					ImageView buttonImage = profilePicImageViewMap.get(accountID);
					if (buttonImage != null) {
						buttonImage.setImageDrawable(PLUtil.getDrawable(R.drawable.ic_account));
					}
				}
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Records the class that is launched so onActivityResult can check which module the user
		// is returning from. An intent without a component leaves the earlier value in place.
		final ComponentName componentName = intent.getComponent();

		if(componentName != null) {
			currentModuleClass = componentName.getClassName();
			PLLog.debug("** Launching Module: " + currentModuleClass);
		}

		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Loads organizations under its own tag, which onDestroy cancels.
	 */
	private void tryShowSetupWizard() {
		// Show the setup wizard once when more than one organization is available and the
		// login organization is a district or school.

		Organization.loadOrganizationsWithCompletion("TryShowSetupWizard", new Organization.OrganizationsLoadedCallback() {
			@Override
			public void organizationsLoaded(final List<Organization> organizations) {
				// The login organization is looked up in the loaded list by ID; it must be found
				// and the list must hold more than one organization.
				final Integer loginOrgID = PLUtil.getLoginOrgID();
				Organization loginOrg = null;

				if(organizations != null) {
					for(Organization org : organizations) {
						if(org.getId().equals(loginOrgID)) {
							loginOrg = org;
							break;
						}
					}

					// A single organization, or a login organization that was not found, means no
					// wizard.
					if(organizations.size() > 1 && loginOrg != null) {
						final String orgType = loginOrg.getType();

						PLLog.debug(HomeScreen.this, "Login Org: " + loginOrg.getId() + "; " + orgType);

						if(setupWizardOrgTypes.contains(orgType)) {
							final boolean setupWizardShown = SettingsManager.getBoolean(Setting.SetupWizardShown, false);

							PLLog.debug(HomeScreen.this, "Setup Wizard already shown.");

							// The flag is read fresh each time, and showSetupWizard sets it before
							// starting, so the wizard opens at most once.
							if(!setupWizardShown) {
								final View pagerView = findViewById(R.id.pager);

								if(pagerView != null) {
									// Waits for the next layout of the pager and removes the
									// listener on its first call, so the wizard starts once, after
									// the home screen has been laid out.
									final ViewTreeObserver vto = pagerView.getViewTreeObserver();
									vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											vto.removeOnGlobalLayoutListener(this);
											showSetupWizard();
										}
									});
								}
								else {
									// Without a pager view the wizard opens at once.
									PLLog.debug("ViewPager not found...");
									showSetupWizard();
								}
							}
						}
					}
				}
			}
		});
	}

	private void showSetupWizard() {
		// The flag is set before the activity starts, so a second call in the meantime still finds
		// it set.
		SettingsManager.setBoolean(Setting.SetupWizardShown, true);
		startActivity(new Intent(HomeScreen.this, SetupWizard.class));
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Home";
	}

	private void showSharePopup() {
		// Shows the dialog 500 ms after the return from the module, on the main looper.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(HomeScreen.this).setMessage(R.string.share_popup_text).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
					}
				}).setNegativeButton(R.string.no, null).show();

				// The launch count is deleted and the popup marked as shown right when the dialog
				// appears, whatever the user answers.
				SettingsManager.delete(Setting.SharePopupLaunchCount);
				SettingsManager.setBoolean(Setting.SharePopupShown, true);
			}
		}, 500);
	}

	public void showParentlinkInfo(View view) {
		startActivity(new Intent(this, PLInfo.class));
	}

	/**
	 * Resolves the string resource, then shows it through the CharSequence overload.
	 */
	public void setLoadingText(final int id) {
		setLoadingText(getString(id));
	}

	public void setLoadingText(final CharSequence text) {
		// Called from background tasks, so the text is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingText.setText(text);
			}
		});
	}
}
