/*
 * Shows one folder of an organization's resources as a grid, backed by a local ORMLite cache that
 * is refreshed from the server when stale. onCreateView waits for organizations to load and then
 * runs CheckOrgsWithCustomLinks, which picks the organization and starts ResourceRetriever; that
 * task syncs and queries the folder and fills ResourceAdapter. The loading flag, the bottom bar
 * and the refresh item's action view are shared state that startLoading and stopLoading switch
 * together. Tapping a folder opens a new Resources activity for it, and other items go to
 * FileLauncher, falling back to CustomLink. Picking a different organization from the settings
 * item restarts HomeScreen at that organization's root.
 */
package com.melnofen.community.sharon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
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
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.CustomLink;
import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.FileLauncher;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLBitmapLoader;
import net.parentlink.common.PLLog;
import net.parentlink.common.PLRecyclerViewAdapter;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.DistrictResource;
import net.parentlink.common.model.Organization;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.widget.CroppedImageView;
import net.parentlink.common.widget.GridRecyclerView;
import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;
import net.parentlink.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment displays Resource information.
 */
public class ResourceFragment extends Fragment {

    /**
     * Half the screen width passed through PLUtil.toDP, with itemHeight at three quarters of it;
     * both size the loaded bitmaps and the bounds of the default drawables.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * The folder being shown, taken from the arguments; it is null at the root, and then
     * parentLinkID is 0.
     */
    private DistrictResource parentLink;
    /**
     * Folder id used for stale checks, the server fetch and cache queries;
     * CheckOrgsWithCustomLinks overwrites it from the PARENT_ID_KEY argument.
     */
    private int parentLinkID;
    /**
     * Set from the arguments in onCreate, then replaced by the organization
     * CheckOrgsWithCustomLinks selects; orgID is 0 until one is known.
     */
    private Organization org;
    private int orgID;

    /**
     * Created on the first ResourceRetriever result and refilled in place by later loads.
     */
    private ResourceAdapter            resourcesAdapter;

    private TextView      emptyTextView;
    private GridRecyclerView gridView;

    /**
     * Guards startLoading against repeat calls and decides which action view the refresh item
     * shows.
     */
    private boolean loading;
    private ViewSwitcher  viewSwitcher;
    private ViewGroup     bottomLoadingBar;

    /**
     * Null until the options menu is built, which updateRefreshMenuItem checks for.
     */
    private MenuItem refresh;

    /**
     * Running tasks are kept so onDestroy can cancel them; each handle is set to null in that
     * task's onPostExecute.
     */
    private AsyncTask orgListBuilder;
    private AsyncTask loadResourcesTask;

    /**
     * Written by CheckOrgsWithCustomLinks on its background thread and read in its onPostExecute.
     */
    private List<Organization> organizations;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results return at once, before the result intent is read.
        if(resultCode == Activity.RESULT_CANCELED) return;
        switch (requestCode) {
            case Resources.CHOOSE_ORG_REQUEST_CODE:
                Bundle bundle = data.getExtras();
                if(bundle != null) {
                    Organization chosenOrg = (Organization) bundle.get(Resources.ORGANIZATION_KEY);
                    // A missing id extra reads as 0.
                    Integer chosenOrgID = data.getIntExtra(Resources.ORGANIZATION_ID_KEY, 0);

                    // Picking the organization already shown does nothing; only a different id
                    // restarts the screen (orgID is 0 while none is shown).
                    if(!chosenOrgID.equals(orgID)) {
                        //if we've selected a different organization, we launch a new instance of the HomeScreen
                        Intent intent = new Intent(getActivity(), HomeScreen.class);
                        // The extras use the same keys that Resources reads from its intent; a
                        // parent id of 0 selects the root folder.
                        intent.putExtra("launchActivity", "Resources");
                        intent.putExtra(Resources.ORGANIZATION_KEY, chosenOrg);
                        intent.putExtra(Resources.ORGANIZATION_ID_KEY, chosenOrgID);
                        intent.putExtra(Resources.PARENT_ID_KEY, 0);

                        // Let's go to the root of this organization, which is Resource 0.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        return;
                    }
                }
                break;
            default:
                // Other request codes go to the base fragment; a chooser result with no extras, or
                // with the current organization, just breaks out and does nothing.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast truncates: if toDP gives 401, itemHeight is 300, since 300.75 drops its
        // fraction.
        itemWidth = PLUtil.toDP(PLUtil.getScreenSize().x / 2);
        itemHeight = (int)(itemWidth * 0.75);

        // The arguments set by Resources carry both the folder and the organization objects,
        // either of which may be null.
        parentLink = (DistrictResource) getArguments().get(Resources.PARENT_KEY);
        org = (Organization) getArguments().get(Resources.ORGANIZATION_KEY);

        parentLinkID = ((parentLink != null) ? parentLink.getId() : 0);
        orgID = (org != null) ? org.getId().intValue() : 0;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is kept so loading can swap its action view; calling updateRefreshMenuItem
        // right away shows the spinner if a load began before the menu existed.
        refresh = menu.add(Menu.NONE, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateRefreshMenuItem();
        menu.add(Menu.NONE, R.id.menu_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Child 0 of the switcher holds the empty or loading text and child 1 holds the grid, as
        // ResourceRetriever's setDisplayedChild calls show.
        viewSwitcher = (ViewSwitcher)inflater.inflate(R.layout.mash, container, false);

        if (viewSwitcher != null)
        {
            viewSwitcher.setDisplayedChild(0);
            emptyTextView = (TextView)viewSwitcher.findViewById(android.R.id.text1);
            emptyTextView.setText(R.string.loading);

            bottomLoadingBar = (ViewGroup)viewSwitcher.findViewById(R.id.loading_bar);
            // The bar is visible from the start; stopLoading hides it once the organization check
            // or the resource load finishes.
            bottomLoadingBar.setVisibility(View.VISIBLE);

            gridView = (GridRecyclerView)viewSwitcher.findViewById(R.id.mash);
            gridView.setOnItemSelectedListener(new OnResourceSelectedListener());
        }

        // The title comes from the arguments for now and is set again after
        // CheckOrgsWithCustomLinks picks an organization.
        updateTitle();

        // CheckOrgsWithCustomLinks runs only after the organizations are loaded, since it looks up
        // Organization rows; the tag string lets onDestroy cancel this callback.
        Organization.loadOrganizationsWithCompletion("ResourceFragment.OnCreateView", new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(List<Organization> organizations) {
                orgListBuilder = PLUtil.executePooledAsyncTask(new CheckOrgsWithCustomLinks(), new Void[0]);
            }
        });
        return viewSwitcher;
    }

    @Override
    public void onDestroy() {
        // Both tags are cancelled because the refresh callback may also still be pending.
        Organization.cancelOrgLoadedCallback("ResourceFragment.OnCreateView");
        Organization.cancelOrgLoadedCallback("ResourceFragment.OnOptionsItemSelected");
        // cancel(true) interrupts the tasks; ResourceRetriever also checks isCancelled between
        // server entries.
        if(loadResourcesTask != null) loadResourcesTask.cancel(true);
        if(orgListBuilder != null) orgListBuilder.cancel(true);

        // A NullPointerException from the base onDestroy is logged rather than passed on.
        try {
            super.onDestroy();
        } catch (NullPointerException ex) {
            PLLog.printStackTrace(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.ab_refresh:
                // Clears the update times for this folder and for the organization list, the same
                // keys isResourceStale checks, before rerunning the organization check and then
                // the resource load.
                PLUtil.clearUpdatedTime(PLUtil.Resource.LINKS, "RESOURCES", orgID, parentLinkID);
                PLUtil.clearUpdatedTime(PLUtil.Resource.LINKS, "RESOURCES");
                Organization.loadOrganizationsWithCompletion("ResourceFragment.OnOptionsItemSelected", new Organization.OrganizationsLoadedCallback() {
                    @Override
                    public void organizationsLoaded(List<Organization> organizations) {
                        orgListBuilder = new CheckOrgsWithCustomLinks().execute();
                    }
                });
                return true;
            case R.id.menu_settings:
                // Let the user choose another organization
                Intent intent = new Intent(getActivity(), OrgChooser.class);
                // The chooser gets a title built from the organization label and the name of the
                // setting that holds the organization ids to offer.
                intent.putExtra("title", getString(R.string.Select_placeholder, PLUtil.getOrgLabel(false)));
                intent.putExtra("orgIdFilterSetting", Resources.ORGS_WITH_RESOURCES_SETTING);
                // The chosen organization comes back through onActivityResult under
                // CHOOSE_ORG_REQUEST_CODE.
                startActivityForResult(intent, Resources.CHOOSE_ORG_REQUEST_CODE);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startLoading() {
        // Repeat calls while loading are ignored; stopLoading has no guard and always hides the
        // bar.
        if(loading) return;
        loading = true;
        bottomLoadingBar.setVisibility(View.VISIBLE);
        updateRefreshMenuItem();
    }

    private void stopLoading() {
        loading = false;
        bottomLoadingBar.setVisibility(View.GONE);
        updateRefreshMenuItem();
    }

    /**
     * While loading, the refresh item shows the abs_refresh layout in place of its icon; before
     * the menu exists nothing changes.
     */
    private void updateRefreshMenuItem() {
        if(refresh != null) {
            if(loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * The folder name wins over the organization name; with neither, or with no attached activity,
     * the title stays as it was.
     */
    private void updateTitle()
    {
        Activity activity = getActivity();

        if (activity != null)
        {
            if (parentLink != null) {
                activity.setTitle(parentLink.getName());
            } else if (org != null) {
                activity.setTitle(org.getName());
            }
        }
    }

    /**
     * Load resources and their information in a background thread.
     */
    private class ResourceRetriever extends AsyncTask<Organization, Void, Void> {

        /**
         * The result list is filled on the background thread and read in onPostExecute; this
         * parentLinkID hides the fragment's field and must be set through setParentLinkID before
         * execution.
         */
        public List<DistrictResource> resources;
        public int parentLinkID = 0;

        @Override
        protected Void doInBackground(Organization... orgs) {
            // Only the first organization argument is used; the caller passes exactly one.
            Organization o = orgs[0];
            // The sync and the query run in one database transaction block.
            DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data db) throws SQLException {
                    Dao<DistrictResource, Integer> resourceDao = db.getResources();

                    // The server is asked only when the update time for this organization and
                    // folder is stale; otherwise the cached rows are shown as they are.
                    if(PLUtil.isResourceStale(PLUtil.Resource.LINKS, "RESOURCES", o.getId(), parentLinkID)) {
                        Integer oID = o.getId();
                        Set<Object> resIDs = new HashSet<>();
                        // Fetch this folder's resources from the server.
                        JSONArray memberArray = Api.LinksGet("RESOURCE", oID, parentLinkID, new VolleyFuture<JSONArray>()).getOrNull();

                        // When the fetch gives null, the sync is skipped, so the stored rows and
                        // the update time stay unchanged.
                        if(memberArray != null) {
                            for(int index = 0; index < memberArray.length(); index++) {
                                // A cancel mid-loop returns before the update time is set and
                                // before pruning, so rows already written stay and the folder
                                // still counts as stale.
                                if(isCancelled()) {
                                    return null;
                                }

                                JSONObject resourceJson = memberArray.optJSONObject(index);
                                // Entries that fromJSON turns into null are skipped and their ids
                                // left out of resIDs, so any cached row with such an id is removed
                                // by the prune below.
                                DistrictResource resource = DistrictResource.fromJSON(resourceJson, o);

                                if(resource != null) {
                                    resourceDao.createOrUpdate(resource);
                                    resIDs.add(resource.getId());
                                }
                            }

                            PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "RESOURCES", o.getId(), parentLinkID);

                            // Removes this folder's cached rows whose ids the server no longer
                            // lists: with cached ids 1, 2 and 3 and a response of 1 and 3, row 2
                            // is deleted.
                            DeleteBuilder<DistrictResource, Integer> deleteBuilder = resourceDao.deleteBuilder();
                            deleteBuilder.where().eq("organizationID", oID).and()
                                    .eq("parentLinkID", parentLinkID).and()
                                    .notIn("_id", resIDs);

                            int deleted = deleteBuilder.delete();
                            PLLog.debug("Deleted " + deleted + " cached resources for org " + oID + "; folder " + parentLinkID + ".");
                        }
                    }

                    // The query runs whether or not a sync happened, ordered ascending by the
                    // order column and limited to this organization and folder.
                    QueryBuilder<DistrictResource, Integer> qb = resourceDao.queryBuilder();
                    qb.orderBy("order", true);
                    qb.where().eq("organizationID", o.getId()).and()
                        .eq("parentLinkID", parentLinkID);
                    resources = qb.query();

                    return null;
                }
            });

            PLLog.debug("--- # of Resources: " + resources.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // The adapter is made once; later loads clear it and add the new rows.
            if(resourcesAdapter == null) {
                resourcesAdapter =  new ResourceAdapter(resources);
            } else {
                resourcesAdapter.clear();
                resourcesAdapter.addAll(resources);
            }

            // An empty result shows the collection_empty text on child 0; the grid gets the
            // adapter only when there are rows.
            if(resources.isEmpty()) {
                emptyTextView.setText(getString(R.string.collection_empty));
                viewSwitcher.setDisplayedChild(0);
            } else {
                gridView.setAdapter(resourcesAdapter);
                gridView.postInvalidate();
                viewSwitcher.setDisplayedChild(1);
            }

            // Clearing the handle keeps onDestroy from cancelling a finished task.
            loadResourcesTask = null;
            stopLoading();
        }

        /**
         * Returns this so it can be chained onto the constructor before execution.
         */
        public ResourceRetriever setParentLinkID(int parentLinkID) {
            this.parentLinkID = parentLinkID;
            return this;
        }
    }

    private class ResourceAdapter extends PLRecyclerViewAdapter<DistrictResource, ResourceAdapter.Tag> {

        public ResourceAdapter(List<DistrictResource> resources) {
            super(resources);
        }

        @Override
        public void onBindViewHolder(final Tag tag, int position) {
            // Each cell shows the name and hides the info view.
            final DistrictResource resource = getRow(position);

            tag.title.setText(resource.getName());
            tag.info.setVisibility(View.GONE);

            String url = resource.getImageUrl(true);

            // If there is no image, let's put in the default drawable.
            if(!PLUtil.validateString(url)) { // No cover image for resource, use default drawable.
                // A default icon id of 0 falls back to the folder icon.
                int res = resource.getDefaultIcon();

                if(res != 0) {
                    Drawable drawable = PLUtil.getDrawable(res);

                    if(drawable != null) {
                        // The drawable is bounded to the cell size so it matches the loaded
                        // images.
                        drawable.setBounds(0, 0, itemWidth, itemHeight);
                    }

                    tag.image.setImageDrawable(drawable);
                } else {
                    tag.image.setImageResource(R.drawable.resourceicon_folder);
                }

                // Child 1 of the cell switcher is shown while a bitmap loads and child 0 once
                // loading ends or when a local drawable is used.
                tag.switcher.setDisplayedChild(0);
            } else { // This resource has an assigned image, get it with BitmapLoader.
                tag.switcher.setDisplayedChild(1);

                // The loader is stored on the holder so onViewRecycled can cancel it.
                tag.imageLoader = PLBitmapLoader.getLoader(url, itemWidth, itemHeight).intoImageView(tag.image).load(new PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String loadedUrl, Bitmap bitmap) {
                        // On a null bitmap a fallback image is loaded into the same view, and that
                        // loader replaces the stored one so recycling cancels it too.
                        if(bitmap == null) {
                            // The image could not be loaded; use a generic PDF image instead.
                            tag.imageLoader = PLBitmapLoader.getLoader("https://static-assets.example/images/pdf.png", itemWidth, itemHeight).intoImageView(tag.image).load();
                        }

                        tag.switcher.setDisplayedChild(0);
                    }
                });
            }
        }

        @Override
        public ResourceAdapter.Tag onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The cell is inflated without attaching, leaving that to the RecyclerView.
            View view = inflater.inflate(R.layout.mash_entry, parent, false);

            Tag tag = new Tag(view);
            // Images are cropped around their center to fill the cell.
            tag.image.setCropGravity(CroppedImageView.CropGravity.Center);

            return tag;
        }

        @Override
        public void onViewRecycled(Tag holder) {
            super.onViewRecycled(holder);

            // Cancelling the pending load stops it when the holder is recycled for another row.
            if(holder.imageLoader != null) {
                holder.imageLoader.cancel();
            }
        }

        class Tag extends PLRecyclerViewHolder {

            /**
             * The latest loader started for this holder, or null if no remote image has been
             * bound.
             */
            PLBitmapLoader imageLoader;

            CroppedImageView image;
            ViewSwitcher    switcher;

            ImageView type;
            TextView  title;
            TextView  age;

            View info;

            public Tag(final View view) {
                super(view);

                switcher    = (ViewSwitcher)        view.findViewById(R.id.me_switcher);
                image       = (CroppedImageView)    view.findViewById(R.id.background);

                type        = (ImageView)           view.findViewById(R.id.me_type);
                title       = (TextView)            view.findViewById(R.id.me_title);
                age         = (TextView)            view.findViewById(R.id.me_age);

                info        = view.findViewById(R.id.me_info);
            }
        }
    }

    private class OnResourceSelectedListener implements OnRecyclerViewItemSelectedListener {

        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
            // The adapter exists here because the grid only gets it after a load with rows.
            DistrictResource resource = resourcesAdapter.getRow(position);

            if(resource.isFolder()) { // It's a folder -- navigate to that folder.
                // A folder opens a new Resources activity whose fragment lists that folder, and
                // back returns to this list.
                Intent intent = new Intent(getActivity(), Resources.class);
                intent.putExtra(Resources.PARENT_KEY, resource);
                intent.putExtra(Resources.PARENT_ID_KEY, resource.getId());

                // Pass along organization info as well.
                intent.putExtra(Resources.ORGANIZATION_KEY, org);
                // org is set by CheckOrgsWithCustomLinks before any row is loaded, so it is
                // non-null here.
                intent.putExtra(Resources.ORGANIZATION_ID_KEY, org.getId());

                startActivity(intent);
                PLUtil.analyticsTrackEvent((PLActivity)getActivity(), "View resource folder");
            } else { // Resource is not a folder -- check what type it is.
                PLUtil.analyticsTrackEvent((PLActivity) getActivity(), "View resource");

                // FileLauncher is asked to download the file; an exception, no file-type handler
                // or no matching activity all fall back to showing the URL in CustomLink.
                PLUtil.executePooledAsyncTask(new FileLauncher(resource.getUrl(), getActivity(), new FileLauncher.FileLauncherCallback() {
                    @Override
                    public Boolean shouldDownloadFile() {
                        return true;
                    }

                    @Override
                    public boolean exceptionThrown(Exception e) {
                        openUrl();
                        return true;
                    }

                    @Override
                    public void noFileTypeHandlerFound() {
                        openUrl();
                    }

                    @Override
                    public boolean noPotentialActivities() {
                        openUrl();
                        return true;
                    }

                    private void openUrl() {
                        Intent intent = new Intent(getActivity(), CustomLink.class);
                        intent.putExtra("url", resource.getUrl());

                        getActivity().startActivity(intent);
                    }
                }), new Void[0]);
            }
        }
    }

    /**
     * Fetches the list of organizations that have resources, picks the organization to show
     * and starts loading its resources.
     */
    private class CheckOrgsWithCustomLinks extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Starts from the id list stored in settings.
            List<Integer> orgsWithResources = SettingsManager.getIntegerList(Setting.OrgsWithResources);

            // The cached list of organizations with resources is reused until stale; a failed
            // request leaves the cached list in use.
            if(PLUtil.isResourceStale(PLUtil.Resource.LINKS, "RESOURCES")) {
                try {
                    JSONArray response = Api.OrganizationsWithLinks("RESOURCE", new VolleyFuture<JSONArray>()).get();
                    orgsWithResources.clear();

                    // optInt gives 0 for an entry that is not a number.
                    for(int index = 0; index < response.length(); index++) {
                        orgsWithResources.add(response.optInt(index));
                    }

                    // Storing the list and setting the update time lets later checks skip the
                    // request until it goes stale.
                    SettingsManager.setIntegerList(Setting.OrgsWithResources, orgsWithResources);
                    PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "RESOURCES");
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }

            // The ids are turned into Organization rows from the local database, which is why this
            // task waits for organizations to load.
            organizations = DatabaseUtil.queryByIntegerIDs(Organization.class, orgsWithResources);

            return null;
        }

        /**
         * Linear search by boxed id equality; returns null when no organization has that id.
         */
        private Organization getOrgWithID(Integer id) {
            for(Organization organization : organizations) {
                if(organization.getId().equals(id)) {
                    return organization;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if(PLUtil.validateCollection(organizations)) {
                // Missing argument ids read as 0.
                Integer selectedOrgID = getArguments().getInt(Resources.ORGANIZATION_ID_KEY, 0);
                Integer selectedParentID = getArguments().getInt(Resources.PARENT_ID_KEY, 0);
                Organization selectedOrg = null;

                // With no id passed and login organization 5 in the list, 5 is shown; with a login
                // id of -1, an id not in the list, or a passed id not found, the first listed
                // organization is used.
                if(selectedOrgID == 0) {
                    // in this case no ID has been passed in, so we fall back
                    // to the organization the user logged in with.
                    Integer loginOrgID = PLUtil.getLoginOrgID();

                    if(!loginOrgID.equals(-1)) {
                        selectedOrg = getOrgWithID(loginOrgID);
                    }
                } else {
                    selectedOrg = getOrgWithID(selectedOrgID);
                }

                if(selectedOrg == null) {
                    selectedOrg = organizations.get(0);
                }

                org = selectedOrg;
                // orgID is updated so refresh and the chooser's same-organization test use the
                // shown organization.
                orgID = org.getId();

                // The parent id argument is filled by Resources from the folder object when no id
                // was passed.
                parentLinkID = selectedParentID;
                updateTitle();

                // The shown organization is saved in settings as the last one viewed.
                SettingsManager.setInteger(Setting.LastResourcesOrgID, org.getId());

                // The folder id goes in through the setter and the organization as the task
                // argument.
                loadResourcesTask = PLUtil.executePooledAsyncTask(new ResourceRetriever().setParentLinkID(parentLinkID), org);
            } else {
                emptyTextView.setText(getString(R.string.no_sources));
                viewSwitcher.setDisplayedChild(0);
                // Without an organization the loading state started in onPreExecute ends here;
                // else ResourceRetriever ends it once the resources are in.
                stopLoading();
            }

            // Cleared so onDestroy does not cancel a finished task.
            orgListBuilder = null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the loading state starts before any
            // work.
            startLoading();
        }
    }

}
