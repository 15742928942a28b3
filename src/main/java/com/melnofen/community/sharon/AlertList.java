/*
 * Shows the alerts of one alert type for a student, section and organization, and lets the user
 * open them, mark them read or delete them. initialize reads the intent extras, sets the title and
 * starts LoadAlertsTask. That task blocks on the alerts request off the main thread, stores the
 * cafeteria link and unviewed count, and builds the adapter; onPostExecute then installs the
 * adapter and rebuilds the menu. Tapping a row or marking all alerts read changes the JSON rows in
 * place and sends the server call without waiting for its reply. Changes to the unviewed count are
 * reported in the activity result, as an extra keyed by the alert type.
 */
package com.melnofen.community.sharon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.AccountAssignment;
import net.parentlink.common.AccountClass;
import net.parentlink.common.AccountInfo;
import net.parentlink.common.PLRecyclerViewActivity;
import net.parentlink.common.PLRecyclerViewAdapter;
import net.parentlink.common.model.StreamItem;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.ToastUtil;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.util.VolleyListener;
import net.parentlink.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLRecyclerViewActivity {

    /**
     * Held so that onDestroy can cancel a load that is still running.
     */
    private LoadAlertsTask mLoadAlertsTask;
    /**
     * Built on the background thread in doInBackground and handed to the list in onPostExecute, so
     * it is null until the load finishes.
     */
    private AlertListAdapter mAlertListAdapter;
    private String mAlertType;
    /**
     * Read from the response's alert detail; when it is absent or empty, tapping a cafeteria row
     * opens AccountInfo instead.
     */
    private String cafeteriaLink;
    /**
     * Both default to 0 when the intent lacks them, and are passed unchanged to the load request
     * and the mark-all-read request.
     */
    private int mStudentPersonID, mOrganizationID;
    private String mSectionID;
    /**
     * True only for the "CafeteriaBalance" type; it switches both the row text and where a tap
     * leads.
     */
    private boolean isCafeteriaBalance;
    /**
     * Number of unread alerts, where -1 means unknown; the load task does not report -1 as a
     * result.
     */
    private int mUnviewedCount = -1;

    /**
     * A type outside the six known ones gives just "Alert List - ". The switch on a String needs
     * mAlertType to be non-null here.
     */
    @Override
    protected String getAnalyticsViewTitle() {
        String category = "";
        switch (mAlertType) {
            case "ClassGradeUpdate":
                category = "Class grade update";
                break;
            case "AssignmentGraded":
                category = "Assignment update";
                break;
            case "MissingAssignment":
                category = "Missing assignment";
                break;
            case "LowAssignmentScore":
                category = "Low score";
                break;
            case "ClassGradeDropped":
                category = "Class grade drop";
                break;
            case "CafeteriaBalance":
                category = "Cafeteria balance";
                break;
        }
        return "Alert List - " + category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The bulk actions are added only when the list already has rows; once loading finishes,
        // invalidateOptionsMenu in onPostExecute rebuilds the menu.
        super.onCreateOptionsMenu(menu);
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            menu.add(0, R.id.menu_trash, 0, R.string.Delete_all_alerts).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, R.id.menu_edit, 0, R.string.Mark_all_alerts_as_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the thread blocked in req.get(), and a cancelled AsyncTask does
        // not run onPostExecute, so the closed screen is left alone.
        if (mLoadAlertsTask != null) mLoadAlertsTask.cancel(true);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {

        // This is the adapter's own row object, so the "viewed" change below is seen when the row
        // is bound again.
        JSONObject row = mAlertListAdapter.getRow(position);

        // set the viewed flag to true if this row has an alert ID (not all rows have this)
        long alertID = row.optLong("id", -1);
        if (alertID != -1) {
            // A missing "viewed" flag counts as read, so such a row never lowers the count. For
            // example, with a count of 3, tapping an unread row sets it to 2, and tapping the same
            // row again leaves it at 2 because its flag is now true.
            boolean wasViewed = row.optBoolean("viewed", true);
            try { row.put("viewed", true); } catch (JSONException e) { }

            // api call to tell the server that the alert is read
            Api.AlertSetViewed(alertID, true, VolleyListener.stringNoop);
            // Only a row that was unread lowers the count, which stays at or above zero; -1 means
            // unknown, and then no result count is reported.
            if (mUnviewedCount > 0 && !wasViewed) { mUnviewedCount--; setUnviewedCountResult(mUnviewedCount); }

            // Binds only this row again, so it switches from bold to the read style.
            mAlertListAdapter.notifyItemChanged(position);
        }

        // Where the tap leads does not depend on whether the row had an alert ID.
        if (isCafeteriaBalance) {
            // visit the cafeteria website if there is one
            if (PLUtil.validateString(cafeteriaLink)) {
                PLUtil.visitWebsite(cafeteriaLink, this);
            }
            // otherwise show the account info page
            else {
                Intent intent = new Intent(this, AccountInfo.class);
                // optInt turns a missing studentAccountID into 0.
                intent.putExtra("accountID", Integer.valueOf(row.optInt("studentAccountID")));
                startActivity(intent);
            }
        }
        else {
            if (row.optBoolean("isAssignment", false)) {
                Intent intent = new Intent(this, AccountAssignment.class);
                // The whole row goes to the next screen as JSON text.
                intent.putExtra("assignment", row.toString());
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, AccountClass.class);
                intent.putExtra("accountID", Integer.valueOf(row.optInt("studentAccountID")));
                intent.putExtra("class", row.toString());
                intent.putExtra("fromAlert", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Mark-all-read acts only after the user confirms, and it updates the count and the
            // rows locally without waiting for the server's reply.
            case R.id.menu_edit:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.Confirm_mark_alerts_read)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // mark all alerts read for this group
                                Api.AlertsSetViewed(mAlertType, true, mStudentPersonID, mSectionID, mOrganizationID, VolleyListener.stringNoop);
                                // update the unviewed count in the result
                                mUnviewedCount = 0;
                                setUnviewedCountResult(mUnviewedCount);
                                // update this list
                                try {
                                    // Each loaded row is flagged, so notifyDataSetChanged draws
                                    // the whole list in the read style.
                                    for (JSONObject row : mAlertListAdapter.getRows()) {
                                        row.put("viewed", true);
                                    }
                                } catch (JSONException e) {
                                }
                                mAlertListAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();
                return true;

            // After confirmation, delete-all records the event, asks the server to delete the
            // type, removes the locally stored stream items for it, reports the count as unknown
            // and closes the screen.
            case R.id.menu_trash:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.Confirm_delete_alerts)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PLUtil.analyticsTrackEvent(AlertList.this, "Delete alert type", mAlertType);
                                Api.AlertTypeDelete(mAlertType, VolleyListener.stringNoop);
                                StreamItem.deleteItemsForAlertType(mAlertType);
                                // Here -1 is reported on purpose, so the caller gets an unknown
                                // count instead of the last one it was given.
                                setUnviewedCountResult(-1);
                                finish();
                            }
                        })
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * studentPersonID and organizationID default to 0, and sectionID may be null. Without an
     * alertType nothing loads, no title is set and no result is set.
     */
    private void initialize() {
        mAlertType = getIntent().getStringExtra("alertType");
        mStudentPersonID = getIntent().getIntExtra("studentPersonID", 0);
        mSectionID = getIntent().getStringExtra("sectionID");
        mOrganizationID = getIntent().getIntExtra("organizationID", 0);
        if (mAlertType != null) {
            isCafeteriaBalance = "CafeteriaBalance".equals(mAlertType);

            switch (mAlertType) {
                case "ClassGradeUpdate":
                    setTitle(getString(R.string.alert_description_class_grade_update));
                    break;
                case "AssignmentGraded":
                    setTitle(getString(R.string.alert_description_assignment_graded));
                    break;
                case "MissingAssignment":
                    setTitle(getString(R.string.alert_description_missing_assignment));
                    break;
                case "LowAssignmentScore":
                    setTitle(getString(R.string.alert_description_low_score));
                    break;
                case "ClassGradeDropped":
                    setTitle(getString(R.string.alert_description_class_grade_drop));
                    break;
                case "CafeteriaBalance":
                    setTitle(getString(R.string.alert_description_cafeteria_balance));
                    break;
                // An unknown type gets an empty title but still loads its alerts.
                default:
                    setTitle("");
                    break;
            }

            mLoadAlertsTask = new LoadAlertsTask();
            PLUtil.executeSerialAsyncTask(mLoadAlertsTask);

            // set this as the default result
            setResult(RESULT_OK);
        }
    }

    /**
     * Each call replaces the whole result. For example, type "MissingAssignment" with 2 unread
     * alerts gives the extra "MissingAssignment" = 2.
     */
    private void setUnviewedCountResult(int unviewedCount) {
        Intent result = new Intent();
        result.putExtra(mAlertType, unviewedCount);
        setResult(RESULT_OK, result);
    }

    /**
     * doInBackground writes cafeteriaLink, mUnviewedCount and mAlertListAdapter, and onPostExecute
     * reads them afterwards on the UI thread.
     */
    private class LoadAlertsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set only when the request fails or is interrupted; a malformed response leaves it false,
         * so no toast is shown in that case.
         */
        private boolean failed;

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            List<JSONObject> alerts = new ArrayList<>();

            // The request is blocked on with get() on the background thread. On any failure the
            // list stays empty, not null, so onPostExecute always has an adapter to set, and tells
            // of the failure.
            ApiJsonObjectRequest req = Api.AlertsGet(mAlertType, mStudentPersonID, mSectionID, mOrganizationID, new VolleyFuture<JSONObject>());
            try {
                JSONObject response = req.get();
                try {
                    // Rows come from the array named after the alert type inside "alerts". A JSON
                    // error partway through keeps the rows already added.
                    JSONArray alertArray = response.getJSONObject("alerts").getJSONArray(mAlertType);
                    for (int i = 0; i < alertArray.length(); i++) {
                        alerts.add(alertArray.getJSONObject(i));
                    }

                    // Only the first alertDetail entry is read. If parsing "alerts" throws, these
                    // lines are skipped and the link and count keep their earlier values.
                    JSONObject alertDetail = response.getJSONArray("alertDetail").getJSONObject(0);
                    cafeteriaLink = alertDetail.optString("cafeteriaLink", null);
                    mUnviewedCount = alertDetail.optInt("unviewedCount", -1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            catch (InterruptedException | ExecutionException e) {
                failed = true;
            }

            // Built even after a failure, so the list gets an empty adapter rather than none.
            mAlertListAdapter = new AlertListAdapter(alerts);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a known count is reported; otherwise the plain RESULT_OK set in initialize
            // stays.
            if (mUnviewedCount != -1) setUnviewedCountResult(mUnviewedCount);
            setAdapter(mAlertListAdapter);
            showLoading(false);
            // Rebuilds the menu so the bulk actions appear once rows have arrived.
            invalidateOptionsMenu();
            if (failed) ToastUtil.showToast(AlertList.this, R.string.loading_error);
        }
    }

    /**
     * Binds each JSON row to one of three layouts, whose line count depends on whether the row is
     * for the user's own account and whether it is an assignment.
     */
    class AlertListAdapter extends PLRecyclerViewAdapter<JSONObject, AlertListAdapter.ViewHolder> {

        public AlertListAdapter(List<JSONObject> rows) {
            super(rows);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // getItemViewType only returns 1, 2 or 3.
            switch (viewType) {
                case 1:
                    return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), viewType);
                case 2:
                    return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), viewType);
                case 3:
                    return new ViewHolder(inflater.inflate(R.layout.new_list_row_threeline_rightdetail, parent, false), viewType);
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            JSONObject row = getRow(position);
            // A row for the user's own account leaves out the student name and so needs one line
            // fewer.
            boolean isMine = PLUtil.getMyAccountID() == row.optInt("studentAccountID");
            boolean isAssignment = row.optBoolean("isAssignment", false);

            // Holders are reused, so leftover text is cleared; the null checks cover layouts that
            // lack these lines.
            if (holder.thirdLine != null) holder.thirdLine.setText("");
            if (holder.secondLine != null) holder.secondLine.setText("");

            String studentName = row.optString("studentName");

            if (isCafeteriaBalance) {
                String organizationName = row.optString("orgName");
                if (isMine) {
                    holder.mainText.setText(organizationName);
                }
                else {
                    holder.mainText.setText(studentName);
                    // Another student's row is type 2 or 3, so secondLine exists here.
                    holder.secondLine.setText(organizationName);
                }
            }
            else {
                String courseName = row.optString("courseName");
                if (isAssignment) {
                    String assignmentDescription = row.optString("description");
                    // When the description is empty, the assignment "type" is shown instead.
                    if (!PLUtil.validateString(assignmentDescription)) assignmentDescription = row.optString("type");
                    if (isMine) {
                        holder.mainText.setText(courseName);
                        holder.secondLine.setText(assignmentDescription);
                    }
                    else {
                        holder.mainText.setText(studentName);
                        holder.secondLine.setText(courseName);
                        holder.thirdLine.setText(assignmentDescription);
                    }
                }
                else {
                    if (isMine) {
                        holder.mainText.setText(courseName);
                    }
                    else {
                        holder.mainText.setText(studentName);
                        holder.secondLine.setText(courseName);
                    }
                }
            }

            String detail;
            if (isCafeteriaBalance) {
                // The balance text gets a dollar sign in front.
                detail = "$" + row.optString("balance");
            }
            else if (isAssignment) {
                // Shows "score" when it is filled in, else "grade"; for example, score "" and
                // grade "B" shows "B".
                detail = row.optString(!PLUtil.validateString(row.optString("score")) ? "grade" : "score");
            }
            else {
                detail = row.optString("gradeDisplay");
            }
            if (PLUtil.validateString(detail)) {
                holder.detail.setText(detail);
                holder.detail.setVisibility(View.VISIBLE);
            }
            else {
                // An empty detail is hidden, so it takes no space in the row.
                holder.detail.setVisibility(View.GONE);
            }

            // A missing flag counts as read: read rows get the normal font on the read row color,
            // and unread rows are bold on white.
            if (row.optBoolean("viewed", true)) {
                holder.mainText.setTypeface(null, Typeface.NORMAL);
				holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.InboxReadRowColor));
			}
            else {
                holder.mainText.setTypeface(null, Typeface.BOLD);
				holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
			}
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject row = getRow(position);
			int myOwnItem = (PLUtil.getMyAccountID() == row.optInt("studentAccountID")) ? 1 : 0;
            int isAssignment = row.optBoolean("isAssignment", false) ? 1 : 0;
            // The type equals the number of lines: own non-assignment 0+1=1, own assignment 0+2=2,
            // another student's non-assignment 1+1=2, another student's assignment 1+2=3.
            return (1 - myOwnItem) + (isAssignment + 1);
		}

        class ViewHolder extends PLRecyclerViewHolder {
            TextView mainText, detail, secondLine, thirdLine;
            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                // the view type is the number of text lines, each type also has the lines of the smaller ones
                switch (viewType) {
                    // The cases fall through, so type 3 sets all four views and type 1 sets only
                    // mainText and detail; lines a layout lacks stay null.
                    case 3:
                        thirdLine = (TextView) itemView.findViewById(R.id.text3);
                    case 2:
                        secondLine = (TextView) itemView.findViewById(android.R.id.text2);
                    case 1:
                        mainText = (TextView) itemView.findViewById(android.R.id.text1);
                        detail = (TextView) itemView.findViewById(R.id.detailText);
                }
            }
        }
    }
}
