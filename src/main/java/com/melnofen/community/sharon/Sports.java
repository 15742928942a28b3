/*
 * Sports screen with up to three action-bar tabs over one FrameLayout: news (a MashFragment),
 * scores and sites (one WebViewFragment each). onCreate decides which tabs exist from settings and
 * CustomLink rows, reuses retained fragments by tag, and restores the tab position saved in
 * onSaveInstanceState. Selecting a tab shows its fragment and hides the others in one transaction,
 * creating the scores or sites webview on first use and moving the shared refresh item to it. The
 * settings item starts a selector whose request code is the tab; onActivityResult either sets
 * needsRefresh, acted on in onPostResume, or loads the chosen CustomLink URL.
 */
package com.melnofen.community.sharon;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.WebViewFragment;

public class Sports extends PLActivity implements ActionBar.TabListener {
  /**
   * These constants are stored as each tab's tag and reused as request codes for the selectors.
   */
  private final int NEWS = 0;
  private final int SCORES = 1;
  private final int SITES = 2;
  private WebViewFragment mScores;
  private WebViewFragment mSites;
  private MashFragment mMash;
  /**
   * Set by the sports-changed broadcast or a news selector result; cleared in onPostResume after
   * the feed reload.
   */
  private Boolean needsRefresh = false;
  /**
   * Both menu items stay null until onCreateOptionsMenu runs; onTabSelected checks the settings
   * item for null before using it.
   */
  private MenuItem mRefreshMenuItem;
  private MenuItem mSettingsMenuItem;
  /**
   * Filled in onCreate when a link row is found; read by loadScores and loadSites when the
   * webviews are first created.
   */
  private String mScoresUrl, mSitesUrl;
  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver sportsChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      needsRefresh = true;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar ab = getActionBar();
    if (ab != null)
      ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    PLUtil.registerReceiver(sportsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
    FrameLayout layout = new FrameLayout(this);
    layout.setId(R.id.root);
    setContentView(layout);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();
    // Retained fragments survive recreation and come back under their tags; only missing ones are
    // added. The scores and sites webviews are retained the same way when they load.
    mScores = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("scores");
    mSites = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("sites");
    mMash = (MashFragment) getSupportFragmentManager().findFragmentByTag("mash");
    // Load sports news if enabled
    if (SettingsManager.getBoolean(Setting.Sports, false)) {
      if (mMash == null) {
        Bundle args = new Bundle();
        // "refresh" is passed as false here, unlike the social media webview.
        args.putInt("mash", 2);
        args.putBoolean("refresh", false);
        mMash = (MashFragment) Fragment.instantiate(this, MashFragment.class.getName(), args);
        ft.add(R.id.root, mMash, "mash");
      }
      // Applied both to a new fragment and to one found by tag.
      mMash.setRetainInstance(true);
      tabs.add(getActionBar().newTab().setTabListener(this).setText(R.string.news).setTag(NEWS));
    }
    // Load score webview if there is at least one sports score custom link selected
    int scoreId = SettingsManager.getInteger(Setting.SportScoreSelected, -1);
    // -1 means no score link is selected, so no scores tab is built.
    if (scoreId != -1) {
      Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = " + scoreId);
      if (c.getCount() == 0) { // Fall back to the first score link if the selected one no longer exists
        c.close();
        c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE type = 'SPORTSCORE' LIMIT 1");
      }
      // A tab is added only when a URL was found.
      if (c.moveToFirst()) {
        mScoresUrl = c.getString(0);
        tabs.add(getActionBar().newTab().setTabListener(this).setText(R.string.scores).setTag(SCORES));
      }
      c.close();
    }
    // Load sites webview if there is at least one sports website custom link selected
    int siteId = SettingsManager.getInteger(Setting.SportWebsiteSelected, -1);
    // Same lookup as for scores, with 'SPORTWEBSITE' rows as the fallback.
    if (siteId != -1) {
      Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = " + siteId);
      if (c.getCount() == 0) {
        c.close();
        c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE type = 'SPORTWEBSITE' LIMIT 1");
      }
      if (c.moveToFirst()) {
        mSitesUrl = c.getString(0);
        tabs.add(getActionBar().newTab().setTabListener(this).setText(R.string.sites).setTag(SITES));
      }
      c.close();
    }
    // Committed before the tabs are added. Adding the first tab selects it and calls
    // onTabSelected, which works on mMash.
    ft.commit();
    // Tabs are always added in the order news, scores, sites, skipping those not built, so saved
    // positions map back to the same tabs.
    for (ActionBar.Tab tab : tabs) {
      getActionBar().addTab(tab);
    }
    // Reached when news is disabled and neither link lookup found a URL; the activity finishes
    // once the dialog is dismissed.
    if (getActionBar().getTabCount() == 0) {
      PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage("An error has occurred. Please try again later.").setNeutralButton(R.string.ok, null).setCancelable(false)
          .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          finish();
        }
      });
    } else { // Restore the saved tab or select the first one
      if (savedInstanceState != null) {
        // Uses the position written by onSaveInstanceState, assuming the same tabs were rebuilt.
        ActionBar.Tab tab = getActionBar().getTabAt(savedInstanceState.getInt("tab"));
        getActionBar().selectTab(tab);
      } else {
        // The tab count is nonzero here, so tabs holds at least one entry.
        getActionBar().selectTab(tabs.get(0));
      }
    }
  }

  @Override
  public void onResume() {
    // The webviews stay null until their tab is first selected.
    if (mScores != null)
      mScores.unpause();
    if (mSites != null)
      mSites.unpause();
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    PLUtil.unregisterReceiver(sportsChangedReceiver);
    super.onDestroy();
  }

  /**
   * Called from onTabSelected only when mScores is null. The "scores" tag lets onCreate find the
   * retained fragment after recreation.
   */
  protected void loadScores() {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    Bundle args = new Bundle();
    args.putString("address", mScoresUrl);
    args.putBoolean("refresh", false);
    mScores = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
    mScores.setRetainInstance(true);
    ft.add(R.id.root, mScores, "scores");
    ft.commit();
  }

  /**
   * Counterpart of loadScores for the sites tab, retained under the "sites" tag.
   */
  protected void loadSites() {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    Bundle args = new Bundle();
    args.putString("address", mSitesUrl);
    args.putBoolean("refresh", false);
    mSites = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
    mSites.setRetainInstance(true);
    ft.add(R.id.root, mSites, "sites");
    ft.commit();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The position, not the tag, is saved, because onCreate restores the tab by position. With no
    // tab there is nothing to save.
    if (getActionBar().getTabCount() == 0)
      return;
    int position = getActionBar().getSelectedTab().getPosition();
    outState.putInt("tab", position);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Keeps the menu in action_menu, a field inherited from PLActivity.
    action_menu = menu;
    mRefreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh);
    mRefreshMenuItem.setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    mSettingsMenuItem = menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
    mSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    // Attach the refresh item to the selected tab's fragment, when there is one.
    if (getActionBar().getTabCount() == 0)
      return true;
    // The tag holds one of the NEWS, SCORES or SITES constants set in onCreate.
    int curTab = (Integer) getActionBar().getSelectedTab().getTag();
    switch (curTab) {
    case NEWS:
      mMash.setRefreshMenuItem(mRefreshMenuItem);
      break;
    case SCORES:
      mScores.setRefreshMenuItem(mRefreshMenuItem);
      break;
    case SITES:
      mSites.setRefreshMenuItem(mRefreshMenuItem);
      break;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    int curTab = (Integer) getActionBar().getSelectedTab().getTag();
    switch (id) {
    // News delegates the refresh to MashFragment; scores and sites reload their webview.
    case R.id.ab_refresh:
      if (curTab == NEWS)
        return mMash.onOptionsItemSelected(item);
      else if (SCORES == curTab) {
        mScores.reload();
        return true;
      } else if (SITES == curTab) {
        mSites.reload();
        return true;
      }
    case R.id.ab_settings:
      Intent i = new Intent();
      // The request code is the tab, so onActivityResult can tell which selector returned.
      int requestCode = NEWS;
      if (curTab == NEWS) {
        i.setClass(this, SourceSelection.class);
        // The selector is given the names of the SPORTS source types.
        ArrayList<String> sources = PLUtil.enumNames(SourceSelection.SourceType.SPORTS);
        i.putStringArrayListExtra("types", sources);
        i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
      } else if (SCORES == curTab) {
        i.setClass(this, SportsPageSelector.class);
        i.putExtra("type", "SPORTSCORE");
        i.putExtra("title", getString(R.string.placeholder_scores, getTitle()));
        i.putExtra("logo", R.drawable.ic_sports);
        requestCode = SCORES;
      } else if (SITES == curTab) {
        i.setClass(this, SportsPageSelector.class);
        i.putExtra("type", "SPORTWEBSITE");
        i.putExtra("title", getString(R.string.placeholder_sites, getTitle()));
        i.putExtra("logo", R.drawable.ic_sports);
        requestCode = SITES;
      }
      startActivityForResult(i, requestCode);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result code of 0 means cancelled. For the scores and sites request codes, any other value
    // is the _id of the chosen CustomLink.
    if (resultCode == RESULT_CANCELED)
      return; // Cancelled
    // The news selector returns no link id; the feed reload is deferred to onPostResume through
    // needsRefresh.
    if (requestCode == NEWS)
      needsRefresh = true;
    else {
      // The type also builds the setting keys, e.g. "SPORTSCORE_recent" and "SPORTSCORE_selected".
      String type = requestCode == SCORES ? "SPORTSCORE" : "SPORTWEBSITE";
      Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = " + resultCode + ";");
      // The result code is used as the chosen CustomLink _id.
      c.moveToFirst();
      if (requestCode == SCORES)
        mScores.loadWebsite(c.getString(0));
      else
        mSites.loadWebsite(c.getString(0));
      c.close();
      SettingsManager.addRecentInteger(Setting.fromKey(type + "_recent"), resultCode);
      SettingsManager.setInteger(Setting.fromKey(type + "_selected"), resultCode);
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // The reload is deferred to here so it runs once, after the activity is visible again. Without
    // the news tab there is no feed to reload.
    if (needsRefresh) {
      if (mMash != null)
        mMash.loadFeedIDs();
      needsRefresh = false;
    }
  }

  // UTILITY

  @Override
  public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
  }

  /**
   * Shows or hides the fragment in the given transaction, which takes effect only when committed,
   * and also sets the view's visibility directly at once. A null view is skipped and the
   * transaction alone decides.
   */
  private void setViewVisible(android.support.v4.app.FragmentTransaction ft, Fragment fragment, View v, int visibility) {
    if (visibility == View.GONE) {
      ft.hide(fragment);
    } else {
      ft.show(fragment);
    }
    if (v == null) {
      return;
    }
    v.setVisibility(visibility);
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    // Builds its own support transaction because the ft parameter is a framework transaction,
    // while these fragments come from the support library.
    android.support.v4.app.FragmentTransaction hideft = getSupportFragmentManager().beginTransaction();

    MenuItem item;
    // Each case sends an analytics view, sets the settings item's visibility, and shows the chosen
    // fragment with the refresh item. The other fragments lose the refresh item and are hidden.
    int curTab = (Integer) tab.getTag();
    switch (curTab) {
    case NEWS:
      PLUtil.analyticsSendView("Mash - Sports");
      item = mSettingsMenuItem;
      if (item != null) {
        item.setVisible(true);
      }
      // mMash is non-null here, because the news tab exists only when onCreate set mMash.
      setViewVisible(hideft, mMash, mMash.getFragmentView(), View.VISIBLE);
      mMash.setRefreshMenuItem(mRefreshMenuItem);
      if (mScores != null) {
        mScores.setRefreshMenuItem(null);
        setViewVisible(hideft, mScores, mScores.getFragmentView(), View.GONE);
      }
      if (mSites != null) {
        mSites.setRefreshMenuItem(null);
        setViewVisible(hideft, mSites, mSites.getFragmentView(), View.GONE);
      }
      break;
    case SCORES:
      PLUtil.analyticsSendView("Web View - Sports Score");
      item = mSettingsMenuItem;
      if (item != null) {
        // For scores, the settings item is shown only when the SportScoreMultiple setting is true;
        // on news it is always shown.
        item.setVisible(SettingsManager.getBoolean(Setting.SportScoreMultiple, false));
      }
      // Created on first selection; on later selections the existing webview only reloads if it
      // has not finished loading.
      if (mScores == null) {
        loadScores();
      } else {
        mScores.reloadIfNotDone();
      }
      // After loadScores mScores is non-null.
      setViewVisible(hideft, mScores, mScores.getFragmentView(), View.VISIBLE);
      mScores.setRefreshMenuItem(mRefreshMenuItem);
      if (mSites != null) {
        mSites.setRefreshMenuItem(null);
        setViewVisible(hideft, mSites, mSites.getFragmentView(), View.GONE);
      }
      if (mMash != null) {
        mMash.setRefreshMenuItem(null);
        setViewVisible(hideft, mMash, mMash.getFragmentView(), View.GONE);
      }
      break;
    case SITES:
      PLUtil.analyticsSendView("Web View - Sports Website");
      item = mSettingsMenuItem;
      if (item != null) {
        item.setVisible(SettingsManager.getBoolean(Setting.SportWebsiteMultiple, false));
      }
      if (mSites == null) {
        loadSites();
      } else {
        mSites.reloadIfNotDone();
      }
      setViewVisible(hideft, mSites, mSites.getFragmentView(), View.VISIBLE);
      mSites.setRefreshMenuItem(mRefreshMenuItem);
      if (mScores != null) {
        mScores.setRefreshMenuItem(null);
        setViewVisible(hideft, mScores, mScores.getFragmentView(), View.GONE);
      }
      if (mMash != null) {
        mMash.setRefreshMenuItem(null);
        setViewVisible(hideft, mMash, mMash.getFragmentView(), View.GONE);
      }
      break;
    }
    // One commit applies all the show and hide steps together.
    hideft.commit();
  }

  @Override
  protected String getAnalyticsViewTitle() {
    // Nothing to do here. Sending views by tab instead.
    return "";
  }

  /**
   * Nothing to do here, because onTabSelected for the newly chosen tab hides every other fragment.
   */
  @Override
  public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
  }
}
