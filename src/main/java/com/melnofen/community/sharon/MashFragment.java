/*
 * Shows one news "mash" as a paged grid of article tiles with sponsored tiles mixed in. The flow
 * runs from ads to IDs to pages: onCreateView requests ads, and either ad callback calls
 * loadFeedIDs. That either downloads the entry ID list with FetchArticleIDs or reuses the stored
 * one, and loadFeedEntries then starts FetchArticles, which fills MashAdapter 20 articles at a
 * time. Binding the last tile starts the next page. The loading flag, keepLoading, articleIDs and
 * the current task references are shared by all of these, and they all run their UI steps on the
 * main thread.
 */
package com.melnofen.community.sharon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.DateUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLBitmapCache;
import net.parentlink.common.PLBitmapLoader;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.widget.GridRecyclerView;
import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;
import net.parentlink.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class MashFragment extends Fragment {

	private ViewSwitcher viewSwitcher;
	private GridRecyclerView gridView;
	private MashAdapter articleAdapter;
	/**
	 * Ordered entry IDs for this mash, read from the "<mashName>_entries" setting; FetchArticles
	 * pages through this list by index.
	 */
	private List<Integer> articleIDs = new ArrayList<>();
	private ViewGroup bottomLoadingBar;
	private FetchArticleIDs loadArticleIDs;
	private FetchArticles loadArticles;
	private String mashName;
	private int mashID;
	/**
	 * Spacing value passed to PLUtil.generateAdvertisementIndex; 0 disables ad insertion entirely.
	 */
	private int adFrequency;
	private List<Advertisement> ads;
	/**
	 * Requested bitmap size for each tile, computed once in onCreate.
	 */
	private int itemWidth;
	private int itemHeight;
	private TextView emptyTextView;
	private String maxAge;

	private MenuItem refresh;

	private Set<String> imageLoadingSet = new HashSet<>();
	/**
	 * Cleared when a page comes back empty, after which binding the last tile no longer requests
	 * more.
	 */
	private boolean keepLoading = true;
	/**
	 * True from a task's onPreExecute until FetchArticles finishes; it drives the footer bar, the
	 * refresh spinner and the paging guard in onBindViewHolder.
	 */
	private boolean loading = false;

	public void loadFeedEntries() {
		// The stored list is what FetchArticleIDs saved last, so when the network request failed
		// this still shows the previous list from the local database.
		articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));
		if (articleIDs.isEmpty()) {
			// The message chosen depends on the network state, and mash 3 gets a generic message
			// instead of the maxAge one; maxAge is only filled after a successful ID download.
			stopLoading();
			viewSwitcher.setDisplayedChild(0);
			if (PLUtil.isNetworkOn()) {
				if (mashID == 3) {
					emptyTextView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				} else {
					emptyTextView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
				}
			} else {
				emptyTextView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
			}
		} else {
			viewSwitcher.setDisplayedChild(1);
			// Any running page load is cancelled so that two FetchArticles never append to the
			// adapter at once. If an adapter already exists, the new task continues from its
			// current article count rather than restarting.
			if (loadArticles != null)
				loadArticles.cancel(true);
			loadArticles = new FetchArticles();
			PLUtil.executeSerialAsyncTask(loadArticles);
		}
	}

	public void loadFeedIDs() {

		// viewSwitcher is set in onCreateView, and the ad callbacks that call this may run before
		// then, so the call is ignored until the views exist.
		if (viewSwitcher == null)
			return; //Too soon to load!

		//Stop prior runs if they are still running
		if (loadArticles != null) {
			loadArticles.cancel(true);
		}
		if (loadArticleIDs != null) {
			loadArticleIDs.cancel(true);
		}

		//If no sources are selected, show a message instead of loading.
		if (SettingsManager.getIntegerSet(Setting.fromKey(mashName + "_selected")).isEmpty()) {
			viewSwitcher.setDisplayedChild(0);
			if (mashID == 3) {
				emptyTextView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
			} else {
				emptyTextView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
			}
			return;
		}

		//Check if resource is stale (i.e. time to check for new articles)...
		if (PLUtil.isResourceStale(PLUtil.Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn()) {

			//Remove adapter
			if (articleAdapter != null) {
				// The old adapter is dropped so the next FetchArticles sees loaded == 0 and starts
				// from the first page of the new ID list.
				gridView.setAdapter(null);
				gridView.postInvalidate();
				articleAdapter = null;
			}

			//Load feed IDs
			viewSwitcher.setDisplayedChild(1);
			loadArticleIDs = new FetchArticleIDs();
			PLUtil.executeSerialAsyncTask(loadArticleIDs);

		} else {

			loadFeedEntries();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without a "mash" argument a random mash ID from 0 to 2 is used.
		mashID = getArguments().getInt("mash", new Random().nextInt(3));
		mashName = PLUtil.MashName(mashID);
		// Tiles are half the screen width wide, converted by PLUtil.toDP, with height at 0.75 of
		// the width; for example a width of 180 gives a height of 135.
		itemWidth = PLUtil.toDP(PLUtil.getScreenSize().x / 2);
		itemHeight = (int) (itemWidth * 0.75);	//aspect ratio: 4:3
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (getArguments().getBoolean("refresh", true)) {
			refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh)
					.setIcon(R.drawable.ic_menu_refresh);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateRefreshMenuItem();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Inflate the mash view.
		viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);

		if (viewSwitcher != null) {

			// Both outcomes end in loadFeedIDs, so feed loading always waits for the ad request to
			// finish. On error, ads are disabled for this view.
			final PLUtil.Callback<List<Advertisement>> adCallback = new PLUtil.Callback<List<Advertisement>>() {
				@Override
				public void onError (Exception e) {
					PLLog.error(getActivity(), "Error fetching ads", e);
					ads = null;
					adFrequency = 0;
					loadFeedIDs();
				}
				@Override
				public void onSuccess (List<Advertisement> result) {
					ads = result;
					adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);
					// Shuffling gives a different rotation order each time, because insertAds
					// picks ads round-robin by index.
					Collections.shuffle(ads);
					loadFeedIDs();
				}
			};

			//Show first view
			viewSwitcher.setDisplayedChild(0);

			//Set up bottom container (manages the footer loading bar)
			bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.loading_bar);
			bottomLoadingBar.setVisibility(View.VISIBLE);

			//Set up grid view.
			gridView = (GridRecyclerView) viewSwitcher.findViewById(R.id.mash);
			gridView.setOnItemSelectedListener(new OnArticleSelectedListener());

			//Text view for empty-state messages.
			emptyTextView = (TextView) viewSwitcher.findViewById(android.R.id.text1);

			// Impressions are cleared before ads are reloaded; onBindViewHolder reports an
			// impression each time an ad tile is bound.
			Api.clearAdImpressions();
			Advertisement.loadAdvertisementsFromServer(adCallback, Advertisement.Location.NEWS, "news");
		}
		return viewSwitcher;
	}

	public View getFragmentView() {
		return viewSwitcher;
	}

	@Override
	public void onDestroy() {

		// The "news" tag matches the one passed to loadAdvertisementsFromServer, so the pending ad
		// callback is dropped with the fragment.
		Advertisement.cancelLoadAdvertisementsCallback("news");

		if (loadArticleIDs != null)
			loadArticleIDs.cancel(true);

		if (loadArticles != null)
			loadArticles.cancel(true);

		try {
			super.onDestroy();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ab_refresh:
				// Clearing both timestamps makes the ID list stale and makes the next first page
				// refresh every stored entry (refreshExisting).
				PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, mashName);
				PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
				loadFeedIDs();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		String analyticsScreenName = "";
		switch (mashID) {
			case 1:
				analyticsScreenName = "Mash - News";
				break;
			case 2:
				analyticsScreenName = "Mash - Sports";
				break;
			case 3:
				analyticsScreenName = "Mash - Superintendent";
				break;
			default:
		}
		PLUtil.analyticsSendView(analyticsScreenName);
	}

	/**
	 * Lets a host supply its own refresh item; it is immediately given the current loading state.
	 */
	public void setRefreshMenuItem(MenuItem refresh) {
		this.refresh = refresh;
		updateRefreshMenuItem();
	}

	private void startLoading() {
		// The guard keeps repeated starts from redoing the UI work; stopLoading always resets,
		// whichever task calls it.
		if (!loading) {
			loading = true;
			bottomLoadingBar.setVisibility(View.VISIBLE);
			updateRefreshMenuItem();
		}
	}

	private void stopLoading() {
		loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		updateRefreshMenuItem();
	}

	private void updateRefreshMenuItem() {
		if (refresh != null) {
			if (loading) {
				// While loading, the menu item shows the abs_refresh layout in place of its icon.
				refresh.setActionView(R.layout.abs_refresh);
			} else {
				refresh.setActionView(null);
			}
		}
	}

	private class FetchArticleIDs extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startLoading();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				//Execute request
				VolleyFuture<JSONObject> future = new VolleyFuture<>();
				// Blocks the background thread on the Volley request; a network failure ends up in
				// the catch below.
				JSONObject response = Api.FeedEntryIDsGet(mashID, future).get();

				JSONArray idArray = response.optJSONArray("feedEntryIDs");
				// maxAge is kept for the "no articles from selected sources" message in
				// loadFeedEntries.
				maxAge = response.optString("maxAge");

				List<Integer> ids = new ArrayList<>();

				if (idArray != null) {

					//Load answer
					for (int i = 0; i < idArray.length(); i++) {
						ids.add(idArray.optInt(i));
					}

					//Save IDs to settings. Remove non-existent ones from DB
					SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), ids);
					// Marks the ID list as fresh, so loadFeedIDs reuses it until PLUtil reports it
					// stale again.
					PLUtil.setUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, mashName);

					//Clear up space!
					String query = String.format("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s))",
							mashID, PLUtil.join(ids));

					DatabaseUtil.executeRawQuery(query);

				}

				//Notify listeners when the news article list has changed
				if (mashID == 1 && ids.size() != 0 && articleIDs.size() != 0 && !ids.equals(articleIDs)) {
					PLUtil.sendBroadcast(new Intent("BROADCAST_NEWS_CHANGED"));
				}

			} catch (InterruptedException | ExecutionException e) {
				//Network issue. Will post to mash from local database
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the download worked; on failure the stored IDs from the previous
			// run are shown.
			loadFeedEntries();
		}
	}

	private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {

		@Override
		protected void onPreExecute() {
			startLoading();
		}

		@Override
		protected List<Article> doInBackground(Void... params) {

			//Calculate the count and range
			final int loaded = (articleAdapter == null) ? 0 : articleAdapter.getFeedEntryCount();
			// A page is 20 IDs, or whatever remains; for example with 45 IDs and 40 loaded, count
			// is 5 and the page is indices 40 to 45.
			final int count = (loaded + 20 > articleIDs.size()) ? articleIDs.size() - loaded : 20;
			// Only the first page can refresh existing entries, and only when the
			// "refreshExisting" timestamp is stale.
			final boolean refreshExisting = (loaded == 0 && PLUtil.isResourceStale(PLUtil.Resource.FEED_ENTRIES, "refreshExisting"));

			//If first run, load everything and refresh modified dates
			final List<Integer> nextEntries = PLUtil.newArrayList(
					refreshExisting ? articleIDs : articleIDs.subList(loaded, loaded + count));
			// Feeds looked up during this run are remembered by ID, so each feed is queried at
			// most once.
			final SparseArray<Feed> cachedFeeds = new SparseArray<>();

			//Get feed entries.
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>() {

				@Override
				public List<Article> databaseTransaction(Data data) throws SQLException {

					//Fetch locally stored entries
					Dao<Article, Integer> feedEntries = data.getArticles();

					int size = nextEntries.size();
					Map<String, String> postLoadEntries = new HashMap<>();
					String loadedModifiedDate;
					String nextEntryString;
					Article entry;
					List<Article> entries;
					SparseArray<Article> loadedEntryMap;

					entries = feedEntries.queryBuilder().where()
							.in("_id", nextEntries)
							.query();

					//Load entries into sparse array for lookup speed.
					loadedEntryMap = new SparseArray<>(entries.size());
					for (Article feedEntry : entries) {
						loadedEntryMap.put(feedEntry.getId(), feedEntry);
					}

					//Make list of modified dates for entries that are local
					for (int i = 0; i < size; i++) {
						nextEntryString = String.valueOf(nextEntries.get(i));
						entry = loadedEntryMap.get(nextEntries.get(i));
						// "0" is sent as the modified date for entries that are not stored
						// locally.
						loadedModifiedDate = (entry == null) ? "0" : DateUtil.formatDateTime(entry.getModified(), "yyyy-MM-dd HH:mm:ss");
						// An entry is requested when it is cached and a refresh is due, or when it
						// is missing and inside this page. With refreshExisting, loaded is 0, so i
						// < count limits missing entries to the first 20.
						if ((entry != null && refreshExisting) || (entry == null && i < count)) {
							postLoadEntries.put(nextEntryString, loadedModifiedDate);
						}
					}

					//Load
					if (!postLoadEntries.isEmpty()) {

						try {

							VolleyFuture<JSONArray> future = new VolleyFuture<>();

							//Block until entries have been collected
							JSONArray result = Api.FeedEntriesGet(postLoadEntries, future).get();

							for (int i = 0; i < result.length(); i++) {

								// Stops partway through the result when the task is cancelled;
								// returning null tells onPostExecute to skip the adapter update.
								if (isCancelled()) return null;

								JSONObject jsonEntry = result.optJSONObject(i);
								int feedId = jsonEntry.optInt("feedID");
								Feed feed = cachedFeeds.get(feedId);
								if (feed == null) {
									feed = data.getFeeds().queryForId(feedId);
									cachedFeeds.put(feedId, feed);
								}
								// Insert-or-update by ID, so refreshed entries overwrite their
								// older local copies.
								feedEntries.createOrUpdate(Article.fromJSON(jsonEntry, feed));
							}

						} catch (InterruptedException | ExecutionException e) {
							//Server might be down
						}

					}

					//Update the last refresh date
					if (refreshExisting) {
						// Set even when the download failed, so the next refresh waits until the
						// timestamp goes stale again.
						PLUtil.setUpdatedTime(PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
					}

					//Load from local database
					Where<Article, Integer> where = feedEntries.queryBuilder().orderBy("postedDate", false).where();
					// The returned page always comes from the database, ordered newest posted
					// first. IDs that were neither cached nor downloaded are missing from it, so a
					// page can hold fewer than count articles.
					return where.in("_id", articleIDs.subList(loaded, count + loaded)).query();

				}
			});
		}

		@Override
		protected void onPostExecute(List<Article> feedEntries) {

			//That's 'em!
			stopLoading();

			//Check canceled
			if (feedEntries == null)
				return;

			// The first page creates the adapter; later pages append and insert ads among the new
			// rows.
			if (articleAdapter == null) {
				articleAdapter = new MashAdapter(feedEntries);
				gridView.setAdapter(articleAdapter);
			} else {
				articleAdapter.addAll(feedEntries);
				articleAdapter.notifyDataSetChanged();
			}

			//Check for end of available entries.
			if (feedEntries.size() == 0) {
				keepLoading = false;
			}
		}
	}

	/**
	 * Holds either an article or an ad; each constructor sets exactly one, and the other stays
	 * null.
	 */
	private class Item {

		public Article article;
		public Advertisement ad;

		public Item(Article feedEntry) {
			this.article = feedEntry;
		}

		public Item(Advertisement ad) {
			this.ad = ad;
		}
	}

	private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag> {

		class Tag extends RecyclerView.ViewHolder {

			ViewSwitcher switcher;
			ImageView image;
			ImageView type;
			TextView title;
			TextView age;
			View gradient;
			// The image url of the holder's latest binding, null when it has no image.
			String imageUrl;

			public Tag(View itemView) {
				super(itemView);
				switcher = (ViewSwitcher) itemView.findViewById(R.id.me_switcher);
				image = (ImageView) itemView.findViewById(R.id.background);
				type = (ImageView) itemView.findViewById(R.id.me_type);
				title = (TextView) itemView.findViewById(R.id.me_title);
				age = (TextView) itemView.findViewById(R.id.me_age);
				gradient = itemView.findViewById(R.id.me_gradient);
			}
		}

		/**
		 * Bitmap cache owned by this adapter, passed to every image load for its tiles.
		 */
		private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
		private List<Item> items = new ArrayList<>();

		public MashAdapter(List<Article> feedEntries) {
			// addAll also runs insertAds, so the first page already contains ads.
			addAll(feedEntries);
		}

		public void addAll(Collection<Article> feedEntries) {

			for (Article feedEntry : feedEntries) {
				Item item = new Item(feedEntry);
				items.add(item);
			}
			insertAds();
		}

		public int getFeedEntryCount() {
			int count = 0;
			for (Item item : items) {
				if (item.article != null)
					count++;
			}
			return count;
		}

		public Item getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		private void insertAds() {
			if (adFrequency != 0 && PLUtil.validateCollection(ads)) {
				// Count the ads already inserted.
				int adCounter = 0;
				for (Item item : items) {
					if (item.ad != null)
						adCounter++;
				}

				// Each computed index inserts one ad, which shifts later items, and the loop ends
				// once the next index is beyond the current list size. The ad is chosen
				// round-robin with adCounter % ads.size().
				for (int insertPosition = PLUtil.generateAdvertisementIndex(adCounter, adFrequency, Advertisement.Location.NEWS);
					 insertPosition < items.size(); insertPosition = PLUtil.generateAdvertisementIndex(++adCounter, adFrequency, Advertisement.Location.NEWS)) {
					items.add(insertPosition, new Item(ads.get(adCounter % ads.size())));
				}
			}
		}

		@Override
		public void onBindViewHolder(final Tag holder, final int position) {

			//Check for loading needed (ads are not counted against the IDs).
			if (position == items.size() - 1 && !loading && keepLoading && (articleAdapter == null || getFeedEntryCount() < articleIDs.size())) {
				if (loadArticles != null)
					loadArticles.cancel(true);
				loadArticles = new FetchArticles();
				PLUtil.executeSerialAsyncTask(loadArticles);
			}

			//Gather data
			String title = "";
			String imageURL = null;
			String thumbnailURL;
			String age;
			String type = "RSS";

			final Item item = items.get(position);
			if (item.article != null) {
				title = item.article.getTitle().replaceAll("\n", " ");
				imageURL = item.article.getImageURL();
				thumbnailURL = item.article.getThumbnailURL();
				// Any failure in reaching the organization's short name falls back to the age text
				// alone.
				try {
					age = item.article.getFeed().getOrganization().getShortName() + " - " + PLUtil.calculateAge(item.article.getPosted());
				} catch (Exception e) {
					age = PLUtil.calculateAge(item.article.getPosted());
				}
				// A missing feed leaves type as "RSS" and is logged.
				try {
					type = item.article.getFeed().getType();
				} catch (NullPointerException e) {
					PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
				}
			} else if (item.ad != null) {
				Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());
				title = item.ad.getTitle();
				imageURL = item.ad.getImageUrl();
				thumbnailURL = item.ad.getThumbnailImageUrl();
				age = getString(R.string.Sponsor);
				// "AD" matches no case below, so ad tiles show no type icon.
				type = "AD";
			} else {
				age = "";
				thumbnailURL = null;
			}

			//Set content texts
			holder.title.setText(title);
			holder.age.setText(age);

			//Determine and display type icon. Hide by default for sites
			int iconRes = 0;
			switch (type) {
				case "RSS":
					iconRes = R.drawable.ic_rss_small;
					break;
				case "TWITTER":
					iconRes = R.drawable.ic_twitter_small;
					break;
				case "FACEBOOK":
					iconRes = R.drawable.ic_facebook_small;
					break;
				case "YOUTUBE":
					iconRes = R.drawable.ic_youtube_small;
					break;
				case "SCHOOLWIRES":
					iconRes = R.drawable.ic_website_small;
					break;
			}

			//Show type icon if one is present and hide otherwise.
			if (iconRes != 0) {
				holder.type.setImageResource(iconRes);
				holder.type.setVisibility(View.VISIBLE);
			} else {
				holder.type.setVisibility(View.GONE);
			}

			//Remove gradient
			holder.gradient.setBackgroundResource(0);

			//Remove any existing images and aim switcher on colored background
			holder.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex((item.article == null) ? 0 : item.article.getId())));

			//Determine appropriate image to load and trigger load
			final boolean hasImage = PLUtil.validateString(imageURL);
			final String targetUrl = PLUtil.validateString(thumbnailURL) ? thumbnailURL : imageURL;
			holder.imageUrl = hasImage ? targetUrl : null;

			if (hasImage) {
				holder.switcher.setDisplayedChild(1);

				PLBitmapLoader.getLoader(targetUrl, itemWidth, itemHeight)
						.intoImageView(holder.image)
						.withCache(cache)
						.withActivity((PLActivity) getActivity())
						.load(new PLUtil.BitmapLoadedCallback() {
							@Override
							public void bitmapLoaded(String loadedUrl, Bitmap loadedBitmap) {
								// Holders are reused while scrolling, so a bitmap is applied only
								// when it matches the URL of the holder's latest binding; a late
								// load for an earlier binding changes nothing.
								if (loadedUrl.equals(holder.imageUrl)) {
									holder.gradient.setBackgroundResource(R.drawable.mash_entry_title_background);
									holder.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
									holder.switcher.setDisplayedChild(0);
								}
							}
						});

			} else {
				// Clears any image left from a previous binding of this holder.
				holder.image.setImageResource(android.R.color.transparent);
				holder.switcher.setDisplayedChild(0);
			}
		}

		@Override
		public Tag onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.mash_entry, parent, false);
			return new Tag(itemView);
		}
	}

	private class OnArticleSelectedListener implements OnRecyclerViewItemSelectedListener {

		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
			// The position indexes into the mixed list of articles and ads, so it is mapped back
			// through the adapter's items.
			Item selectedItem = articleAdapter.getItem(position);

			//Handle clicks on articles and ads.
			if (selectedItem.article != null) {
				Intent intent = new Intent(getActivity(), ArticleViewPager.class);
				intent.putExtra("entryID", selectedItem.article.getId());
				intent.putExtra("mashID", mashID);
				intent.putExtra("title", getActivity().getTitle().toString());
				getActivity().startActivity(intent);
			} else if (selectedItem.ad != null) {
				Intent intent = Advertisement.viewDetailIntent(getActivity(), selectedItem.ad);
				getActivity().startActivity(intent);
			}
		}
	}
}
