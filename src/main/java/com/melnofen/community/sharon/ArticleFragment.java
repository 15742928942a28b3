/*
 * Shows one feed entry, chosen by the "articleID" argument, inside a page of a pager. onCreateView
 * starts LoadArticle. It reads the entry from the local database, refetches it from the API when
 * it is missing or has no usable summary, stores it back, and builds a share intent off the UI
 * thread. onPostExecute then calls populateDisplay, which fills in the title, HTML body,
 * organization, date, feed badge and image. populateDisplay also sets the video flags that onClick
 * reads, and invalidates the options menu so the host can pick up the share intent through
 * getSharingIntent.
 */
package com.melnofen.community.sharon;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.DateUtil;
import net.parentlink.common.PLLog;
import net.parentlink.common.model.Article;
import net.parentlink.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleFragment extends Fragment implements View.OnClickListener {
    private File image;
    private ViewSwitcher mSwitcher;
    /**
     * Null until populateDisplay runs, which is why onPause checks it before pausing the page's
     * web content.
     */
    private WebView articleView;
    private Integer articleID;
    private Article article;
    private View loadingError;
    /**
     * Set by populateDisplay from the feed type and video URL, and read by onClick to choose what
     * to open; both stay false until the article is shown, and at most one of them is true.
     */
    private boolean hasYouTubeVideo = false;
    private boolean hasVideo = false;

    private ImageView imageView;

    // Written whole by createShareIntent from the loader's thread and read on the UI thread.
    private volatile Intent shareIntent;

    private AsyncTask<Void, Void, Void> articleLoader;
    private AsyncTask imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; LoadArticle uses it for both the database lookup and the API request.
        articleID = getArguments().getInt("articleID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_display, container, false);

        // Setup references
        mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        loadingError = view.findViewById(R.id.error);
        imageView = (ImageView) view.findViewById(R.id.image);

        // Set loading message
        ((TextView) loadingError.findViewById(R.id.error_message)).setText(getString(R.string.error));

        // Start loading article data
        articleLoader = new LoadArticle();
        // Runs on the pooled executor; the task's pre and post steps flip the switcher between its
        // loading and content children.
        PLUtil.executePooledAsyncTask(articleLoader);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // pause the video view if the fragment is paused.
        if (articleView != null) {
            articleView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the blocking API wait, and a cancelled AsyncTask skips
        // onPostExecute, so populateDisplay is not run for a destroyed fragment.
        if(articleLoader != null) articleLoader.cancel(true);
        if(imageLoader != null) imageLoader.cancel(false);

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.play_video || view.getId() == R.id.image){
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // For YouTube entries the video id is taken from eID and the app scheme is tried
            // first.
            if(hasYouTubeVideo) {
                intent.setData(Uri.parse("vnd.youtube:" + article.geteID()));
            }
            else if(hasVideo){
                intent.setData(Uri.parse(article.getVideoURL()));
            }
            else{
                // With neither video flag set, the tap came from the loaded image, so the article
                // image is opened with an image type.
                intent.setDataAndType(Uri.parse(article.getImageURL()), "image/*");
            }

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                if(hasYouTubeVideo) {
                    intent.setData(Uri.parse("http://www.youtube.com/watch?v=" + article.geteID()));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Returns early when the view is gone, because the loader can finish after the view is
     * destroyed. A null article, or one without a feed, shows the error panel instead of content.
     */
    public void populateDisplay() {
        View view = getView();
        if(view == null) return;

        if (article != null && article.getFeed() != null) {
            String feedType = article.getFeed().getType();

            TextView titleView = (TextView) view.findViewById(R.id.title);
            // Tweets, and summaries that already contain the title, hide the title so it isn't
            // shown twice. A null summary or title is shown by the branches below.
            if("TWITTER".equals(feedType) || (article.getSummary() != null && article.getTitle() != null && article.getSummary().contains(article.getTitle()))){
                titleView.setText("");
                titleView.setVisibility(View.GONE);
            }
            else {
                titleView.setText(article.getTitle());
                titleView.setVisibility(View.VISIBLE);
            }

            // Setup web view
            articleView = (WebView) view.findViewById(R.id.entry_content);
            articleView.setFocusableInTouchMode(false);
            articleView.setFocusable(false);
            articleView.setWebViewClient(new PLUtil.UrlWebViewClient(getActivity(), article.getTitle()));
            if(PLUtil.validateString(article.getSummary())) {
                // Strips caption shortcodes, so "[caption id=x]Photo[/caption]" becomes "Photo",
                // then passes the text through the email linkifier before loading it as UTF-8 HTML
                // with no base URL.
                String content = PLUtil.linkifyHtmlForEmail(article.getSummary().replaceAll("\\[/?caption.*?\\]", ""));
                articleView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            }
            else if(article.getSummary()==null){
                loadingError.setVisibility(View.VISIBLE);
            }

            // Update org name
            if (article.getFeed().getOrganization() != null) {
                TextView orgName = (TextView) view.findViewById(R.id.orgName);
                orgName.setText(article.getFeed().getOrganization().getName());
            }

            // Set article publish date
            DateTime now = DateTime.now();
            String format = "hh:mm a";
            if (DateTime.now().withTimeAtStartOfDay().equals(article.getPosted().withTimeAtStartOfDay())) {
                DateTimeZone defaultZone = DateTimeZone.getDefault();
                DateTimeZone newsTimeZone = PLUtil.getLoginOrgTimezone();
                if (newsTimeZone != null && newsTimeZone.getOffset(now) != defaultZone.getOffset(now)) {
                    format += " z";
                }
            } else if (DateTime.now().withTimeAtStartOfDay().minusDays(1).equals(article.getPosted().withTimeAtStartOfDay())) {
                // The quotes make the formatter print the word literally instead of reading its
                // letters as pattern fields.
                format = "\'" + getString(R.string.yesterday) + "\'";
            } else if (article.getPosted().getWeekOfWeekyear() == now.getWeekOfWeekyear() && article.getPosted().getWeekyear() == now.getWeekyear()) {
                format = "EEEE";
            } else {
                format = "MMM d";
            }

            TextView dateField = (TextView) view.findViewById(R.id.date);
            dateField.setText(DateUtil.formatDateTime(article.getPosted(), format));

            String feedName = article.getFeed().getName();

            hasYouTubeVideo = "YOUTUBE".equals(feedType);
            // A YouTube entry never also counts as a plain video, so the branches in onClick stay
            // exclusive.
            hasVideo = !hasYouTubeVideo && PLUtil.validateString(article.getVideoURL());

            // The feed name is hidden when it only repeats the default label of its feed type,
            // while SCHOOLWIRES always shows it. An unmatched type keeps both defaults, so the
            // name is hidden and the icon slot is made invisible.
            boolean showFeedName = false;
            int feedIconId = 0;
            switch (feedType) {
                case "TWITTER":
                    showFeedName = !("Twitter".equals(feedName));
                    feedIconId = R.drawable.ic_twitter_small;
                    break;
                case "FACEBOOK":
                    showFeedName = !("Facebook".equals(feedName));
                    feedIconId = R.drawable.ic_facebook_small;
                    break;
                case "YOUTUBE":
                    showFeedName = !("YouTube".equals(feedName));
                    feedIconId = R.drawable.ic_youtube_small;
                    break;
                case "SCHOOLWIRES":
                    showFeedName = true;
                    feedIconId = R.drawable.ic_website_small;
                    break;
                case "RSS":
                    showFeedName = !("News".equals(feedName));
                    feedIconId = R.drawable.ic_rss_small;
                    break;
            }

            // Only entries with a video make the image clickable here; otherwise the image gets
            // its listener in setupImage once it loads.
            if(hasYouTubeVideo||hasVideo) {
                view.findViewById(R.id.play_video).setVisibility(View.VISIBLE);
                view.findViewById(R.id.play_video).setOnClickListener(this);
                view.findViewById(R.id.image).setOnClickListener(this);
            }

            if (showFeedName) {
                ((TextView) view.findViewById(R.id.feedName)).setText(feedName);
            } else {
                view.findViewById(R.id.feedName).setVisibility(View.GONE);
            }

            if (feedIconId != 0) {
                ImageView iconField = (ImageView) view.findViewById(R.id.feed_type);
                Picasso.get().load(feedIconId).into(iconField);
                iconField.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the row.
                view.findViewById(R.id.feed_type).setVisibility(View.INVISIBLE);
            }

            // Show the article image if there is one.
            if (!PLUtil.validateString(article.getImageURL())) {
                view.findViewById(R.id.article_image).setVisibility(View.GONE);
            }
            else {
                setupImage(article.getImageURL());
            }

            // Tell the action bar (if it exists) to update its contents
            getActivity().invalidateOptionsMenu();
        }
        else{
            // Hides the loading overlay so the error panel is visible.
            view.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
            loadingError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cached intent, building it on demand if the loader has not; stays null until an
     * article with a summary is loaded.
     */
    public Intent getSharingIntent() {
        if (shareIntent == null && article != null && article.getSummary() != null) {
            createShareIntent();
        }
        return shareIntent;
    }

    /**
     * Setup the image for the article.
     */
    private void setupImage(String url) {
        // Looks the view up afresh rather than using the field; this final local is what the
        // callback captures.
        final ImageView imageView = (ImageView) getView().findViewById(R.id.image);

        if(PLUtil.validateString(url)){
            // Success shows the image and makes it clickable so onClick can open it; failure
            // removes it from the layout.
            Picasso.get().load(url).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(ArticleFragment.this);
                }

                @Override
                public void onError(Exception e) {
                    imageView.setVisibility(View.GONE);
                    // The logger takes no null message, which an exception may have.
                    Log.e("Picasso exception", String.valueOf(e.getMessage()));
                }
            });
        }
        else{
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the article off the UI thread, showing the switcher's loading child before the work
     * and the content child after it.
     */
    private class LoadArticle extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mSwitcher.setDisplayedChild(1);
        }

        @Override
        protected Void doInBackground(Void... params) {
                try{
                    // First try to load the article from the local database.
                    article = DatabaseUtil.queryForId(Article.class, articleID);

                    // If it wasn't found or doesn't have the content we need, then we have to reload it.
                    if (article==null || !PLUtil.validateString(article.getSummary())) {
                        try {
                            VolleyFuture<JSONArray> future = new VolleyFuture<JSONArray>();
                            // Blocks this background thread on the Volley future; only the first
                            // object of the returned array is used.
                            JSONArray response = Api.FeedEntryGet(articleID, true, future).get();
                            JSONObject object = response.optJSONObject(0);
                            // A cached row with an empty summary is updated in place rather than
                            // replaced, then written back to the database.
                            if(article==null)
                                article = Article.fromJSON(object);
                            else
                                Article.updateFromJson(article, object);
                            DatabaseUtil.createOrUpdate(article);
                        } catch (InterruptedException e) {
                            // Clearing the article makes populateDisplay show the error panel, and
                            // returning here skips building a share intent.
                            article = null;
                            return null;
                        } catch (ExecutionException e) {
                            article = null;
                            return null;
                        }
                    }
                }
                catch (NullPointerException e){
                    // A NullPointerException in the lookup is only logged; the share intent is
                    // still built from whatever the article field holds.
                    PLLog.printStackTrace(e);
                }

            // This runs off the UI thread; createShareIntent hands the field a finished intent.
            createShareIntent();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Update the UI
            populateDisplay();
            // As in populateDisplay, the view may be gone by the time the task finishes.
            if (getView() == null) return;
            // Resets the scroll to the top before revealing the content child.
            getView().findViewById(R.id.scroller).scrollTo(0, 0);
            mSwitcher.setDisplayedChild(0);
        }
    }

    /**
     * Create a sharing intent to share the article.
     */
    private void createShareIntent() {
        // Without an article there is nothing to share, and the field keeps its previous value.
        if (article == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");

        intent.putExtra(Intent.EXTRA_TEXT, article.getTitle() + "\n" + article.getShareLink());
        shareIntent = intent;
    }
}
