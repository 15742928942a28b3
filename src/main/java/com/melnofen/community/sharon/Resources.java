/*
 * Hosts a ResourceFragment in a LinearLayout built in code, turning its intent extras into
 * fragment arguments so that both the object and id keys are filled. Options menu creation and
 * selection are forwarded to the fragment. downloadPdfResource holds the chosen resource while
 * PLActivity's download runs, and the completion and cancel callbacks open the PDF or show an
 * error and then clear it.
 */
package com.melnofen.community.sharon;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.parentlink.common.PLActivity;
import net.parentlink.common.model.DistrictResource;
import net.parentlink.common.model.Organization;

public class Resources extends PLActivity {

    public static final String LAST_VIEWED_ORG_ID = "lastResourcesOrgID";

    /**
     * These keys name both the intent extras and the fragment arguments.
     */
    public static final String PARENT_KEY = "parentResource";
    public static final String ORGANIZATION_KEY = "org";
    public static final String PARENT_ID_KEY = "parentID";
    public static final String ORGANIZATION_ID_KEY = "orgID";
    public static final String ORGS_WITH_RESOURCES_SETTING = "orgsWithResources";

    /**
     * Passed to OrgChooser and matched in the fragment's onActivityResult.
     */
    public static final int CHOOSE_ORG_REQUEST_CODE = 12;

    private ResourceFragment fragment;

    /**
     * Set by downloadPdfResource and cleared when the download completes or is cancelled; its name
     * titles the opened PDF.
     */
    private DistrictResource selectedResource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        // The id lets the fragment transaction below find this layout as its container.
        root.setId(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        DistrictResource parent = null;
        Organization org = null;
        int parentID = 0;
        int orgID = 0;

        if(bundle != null) {
            parent = (DistrictResource) bundle.get(PARENT_KEY);
            org = (Organization) bundle.get(ORGANIZATION_KEY);
            parentID = bundle.getInt(PARENT_ID_KEY, 0);
            orgID = bundle.getInt(ORGANIZATION_ID_KEY, 0);
        }

        Bundle extras = new Bundle();
        extras.putSerializable(PARENT_KEY, parent);
        extras.putSerializable(ORGANIZATION_KEY, org);
        // An explicit id wins, then the object's id, else 0 for the root: a parent id of 0 with a
        // parent whose id is 42 gives 42.
        extras.putInt(PARENT_ID_KEY, (parentID != 0) ? parentID : ((parent != null) ? parent.getId() : 0));
        extras.putInt(ORGANIZATION_ID_KEY, (orgID != 0) ? orgID : ((org != null) ? org.getId() : 0));

        fragment = new ResourceFragment();
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The fragment's items are added straight into this activity's menu.
        fragment.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment gets the item first; only items it does not handle reach the base class.
        return fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void downloadPdfResource(DistrictResource resource) {
        selectedResource = resource;

        downloadUrl(resource.getUrl(), true, true, false).execute();

        PLUtil.analyticsTrackEvent(this, "View resource");
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success) {
        if(success) {
            // On success the cached copy of the file opens, titled with the resource name.
            PLUtil.openPDF(this, PLUtil.getCachedFile(url), selectedResource.getName(), url);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_downloading_resource)
                    .create()
                    .show();
        }

        // The resource is cleared before the base callback runs, whatever the outcome.
        selectedResource = null;
        super.onDownloadUrlComplete(url, success);
    }

    @Override
    public void onDownloadUrlCancelled(String url) {
        selectedResource = null;
        super.onDownloadUrlCancelled(url);
    }

    @Override protected String getAnalyticsViewTitle() { return "Resources"; }

}
