/*
 * Pages through a list of article ids with one ArticleFragment per page, starting at the id passed
 * as "entryID". The id list comes from the "topStories" extra or from a saved setting named after
 * the mash. The options menu shows a position counter and a share action built from the current
 * fragment's share intent. onPageSelected keeps the counter and the share action in step as pages
 * change.
 */
package com.melnofen.community.sharon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import java.util.List;

import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

public class ArticleViewPager extends PLActivity implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private List<Integer> mArticles;
    private MashPagerAdapter adapter;
    private MenuItem mCountDisplay;
    private ShareActionProvider sharingProvider;
    private int mashID;

    @Override
    protected String getAnalyticsViewTitle() {
        // Analytics title per mash id; any other id, including the -1 default when the extra is
        // absent, reports "Top Stories".
        switch (mashID) {
            case 1:
                return "Mash - News - Detail";
            case 2:
                return "Mash - Sports - Detail";
            case 3:
                return "Mash - Superintendent - Detail";
        }
        return "Top Stories";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller that started this for a result gets a cancelled result.
        setResult(RESULT_CANCELED);

        // Determine what we're displaying
        Intent receivedIntent = getIntent();
        mashID = receivedIntent.getIntExtra("mashID", -1);
        int articleID = receivedIntent.getIntExtra("entryID", -1);

        // Setup our initial display
        if (receivedIntent.hasExtra("title")) {
            setTitle(receivedIntent.getStringExtra("title"));
        }

        // If we don't have a starting article, display nothing
        if (articleID == -1) {
            // Returns with no layout, so mPager and mArticles stay null, and onCreateOptionsMenu
            // adds nothing.
            return;
        } else {
            setContentView(R.layout.article_pager);
        }

        mPager = (ViewPager) findViewById(R.id.article_pager);
        adapter = new MashPagerAdapter(getSupportFragmentManager());

        if (receivedIntent.hasExtra("topStories")) {
            mArticles = receivedIntent.getIntegerArrayListExtra("topStories");
        } else {
            // The setting key is the mash name followed by "_entries".
            mArticles = SettingsManager.getIntegerList(Setting.fromKey(PLUtil.MashName(mashID) + "_entries"));
        }

        mPager.setAdapter(adapter);
        // Opens on the position of the requested entry within the id list.
        mPager.setCurrentItem(mArticles.indexOf(articleID));
        onPageSelected(mArticles.indexOf(articleID));
        mPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mArticles == null) return true;

        // Setup the article counter if we're displaying more than one article
        if (mArticles.size() > 1) {
            // The counter is given the position plus one and the total, so the third of seven
            // pages passes 3 and 7; onPageSelected retitles it later.
            mCountDisplay = menu.add(getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mArticles.size()));
            mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mCountDisplay.expandActionView();
        }

        // Setup the sharing display provider
        Intent shareIntent = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
        if(shareIntent != null) {
            sharingProvider = new ShareActionProvider(this);
            sharingProvider.setShareIntent(shareIntent);

            menu.add(0, R.id.menu_share, 0, "Share this article")
                .setIcon(R.drawable.ic_menu_share)
                .setActionProvider(sharingProvider)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            // The adapter's cache returns the same fragment instance the pager is showing, so its
            // loaded intent is used.
            Intent sharingIntent = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
            if(sharingIntent != null) {
                startActivity(Intent.createChooser(sharingIntent, "Share using..."));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (sharingProvider != null) {
            // Update the new share intent.
            sharingProvider.setShareIntent(adapter.getItem(position).getSharingIntent());
            // Add analytics for when sharing.
            sharingProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    PLUtil.analyticsTrackEvent(ArticleViewPager.this, "Share Link");
                    return false;
                }
            });
        }

        // mCountDisplay exists only when the menu was built for more than one article.
        if (mCountDisplay != null) {
            if (mArticles.size() > 1) {
                mCountDisplay.setTitle(getString(R.string.current_of_count, position + 1, mArticles.size()));
            } else {
                mCountDisplay.setTitle("");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class MashPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Caches fragments by article id, so the activity's getItem calls reach the instance that
         * holds the loaded article and share intent.
         */
        SparseArray<ArticleFragment> articles = new SparseArray<>();

        public MashPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public ArticleFragment getItem(int position) {
            // Duplicate ids in the list map to one cached fragment.
            int articleId = mArticles.get(position);

            ArticleFragment frag = articles.get(articleId);

            if (frag == null) {
                Bundle args = new Bundle();
                args.putInt("articleID", articleId);
                frag = (ArticleFragment) ArticleFragment.instantiate(ArticleViewPager.this, ArticleFragment.class.getName(), args);
                articles.put(articleId, frag);
            }

            return frag;
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }
    }
}
