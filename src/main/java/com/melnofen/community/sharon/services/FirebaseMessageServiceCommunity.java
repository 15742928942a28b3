/*
 * Handles incoming push data messages for the community app. Each message is checked against the
 * logged-in account and dropped if it has type Other or repeats an alert already seen. It is then
 * recorded as an ActiveNotification in the local database and turned into a system notification
 * whose tap target depends on the alert type. If the matching screen is already visible, a local
 * broadcast is sent instead so that screen can refresh. On token refresh, alert triggers are
 * flagged for update and the token is registered again.
 */
package com.melnofen.community.sharon.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.melnofen.community.sharon.AlertList;
import com.melnofen.community.sharon.Api;
import com.melnofen.community.sharon.CommunityDataUtil;
import com.melnofen.community.sharon.Directory;
import com.melnofen.community.sharon.Inbox;
import com.melnofen.community.sharon.MessageViewPager;
import com.melnofen.community.sharon.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.NotificationClearedReceiver;
import net.parentlink.common.OrganizationInfo;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.ActiveNotification;
import net.parentlink.common.model.AlertTrigger;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Organization;
import net.parentlink.common.services.FirebaseMessageServiceBase;
import net.parentlink.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Firebase entry point; onMessageReceived builds and posts notifications using the shared
 * ActiveNotification table and the per-type notification IDs.
 */
public class FirebaseMessageServiceCommunity extends FirebaseMessageServiceBase {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The flag is set before registering, so the alert triggers are marked for update along
        // with the new token.
        SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, true);
        Api.GcmTokenRegister(this);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are ignored entirely; only data messages lead to a
        // stored or posted notification.
        if (remoteMessage.getData().size() > 0) {
            // Runs before any DatabaseUtil call below, so the inserts and queries work against a
            // database that is ready.
            Data.resetDatabaseOnUpgrade();

            Map<String, String> data = remoteMessage.getData();

            PLLog.debug(TAG, "*** Push Notification Received");
            PLLog.debug(TAG, String.format(Locale.US, "*** Remote Message Data: %s", data.toString()));

            String alertBody = data.get("alertBody");
            AlertTrigger.AlertType alertType = AlertTrigger.AlertType.fromString(data.get("alertType"));

            String accountID = data.get("accountID");
            // Messages without an accountID skip this check. A non-numeric accountID makes
            // parseInt throw NumberFormatException. If the message targets another account, or no
            // one is logged in, the token is registered again and nothing is shown.
            if (accountID != null && (!PLUtil.isLoggedIn() || Integer.parseInt(accountID) != PLUtil.getMyAccountID())) {
                PLLog.debug(TAG, String.format(Locale.US, "*** Received push for person not logged in. curAccountID: %s. account from notification: %s", PLUtil.getMyAccountID(), accountID));
                Api.GcmTokenRegister(this);
                return;
            }

            // Type Other is dropped before any caching or database writes happen.
            if (alertType == AlertTrigger.AlertType.Other) {
                PLLog.debug(TAG, "*** Received notification with no alertType.");
                return;
            }

            // For example, accountID "42", NewMessage and body "Hi" give "42-NewMessage: Hi"; a
            // missing accountID is formatted as "null". The key is cached here, before any later
            // early return, so a repeat is dropped even if the first copy was never posted.
            String cacheKey = String.format("%s-%s: %s", accountID, alertType.name(), alertBody);
            if (isDuplicateNotification(cacheKey)) {
                PLLog.debug(TAG, "*** Received duplicate notification.");
                return;
            } else {
                cacheNotification(cacheKey);
            }

            // The ID comes from the type alone, so every alert of one type shares a single
            // notification slot that each new alert replaces.
            int notificationID = alertType.notificationID();

            // save active notification to database
            ActiveNotification activeNotification = new ActiveNotification();
            activeNotification.setNotificationID(notificationID);
            activeNotification.setAlertType(alertType.name());
            activeNotification.setAccountID(accountID);
            activeNotification.setAlertBody(alertBody);
            activeNotification.setWhen(DateTime.now(DateTimeZone.UTC));
            // The row is stored before the query below, so the count of active notifications
            // includes this alert.
            DatabaseUtil.create(activeNotification);

            List<ActiveNotification> activeNotifications = DatabaseUtil.getActiveNotifications(alertType.name());

            // Sorts newest-relevant first by the reverse of ActiveNotification's own ordering;
            // only the list size is read later.
            Collections.sort(activeNotifications, Collections.reverseOrder());

            // Carries the notificationID so NotificationClearedReceiver knows which type's
            // notification the user dismissed.
            final Intent deleteIntent = new Intent(this, NotificationClearedReceiver.class);
            deleteIntent.setAction("net.parentlink.common.action.NotificationCleared");
            deleteIntent.putExtra("notificationID", notificationID);

            // notificationID is used as the request code, and FLAG_UPDATE_CURRENT lets a later
            // alert of the same type reuse this PendingIntent with fresh extras.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, notificationID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = getDefaultBuilder(this)
                    .setContentTitle(PLUtil.getOrgName())
                    .setDeleteIntent(deletePendingIntent)
                    .setContentText(alertBody)
                    .setStyle(new Notification.BigTextStyle().bigText(alertBody))
                    .setTicker(alertBody);

            // Default channel on Android O and later; the status-change and default cases switch
            // to the important channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channelNotificationDefault");
            }

            // This icon is used for every alert type.
            builder.setLargeIcon(Icon.createWithResource(this, R.drawable.ic_app_logo));

            // Stays null unless a branch sets it, and a null value means nothing is posted.
            PendingIntent contentIntent = null;

            // Each branch either returns after a broadcast, or chooses the activity stack that the
            // notification opens.
            switch (alertType) {
                case NewMessage:
                    builder.setCategory(Notification.CATEGORY_EMAIL);
                    // A NewMessage without messageID leaves contentIntent null, so it is stored
                    // but not posted.
                    if (data.containsKey("messageID")) {
                        if (Inbox.isOnScreen) {
                            PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_INBOX_CHANGED"));
                            return;
                        } else {
                            long messageID = Long.parseLong(data.get("messageID"));

                            // Blocks until the download finishes, which relies on
                            // onMessageReceived running off the main thread; getOrNull yields null
                            // on failure.
                            JSONObject messageJson = Api.InboxMessageGet(messageID, new VolleyFuture<JSONObject>()).getOrNull();

                            if (messageJson == null) {
                                PLLog.error(TAG, "*** Message download failed. Not posting notification.");
                                return;
                            }

                            // The downloaded message is stored locally before the notification
                            // that opens it is built.
                            CommunityDataUtil.insertInboxMessage(messageJson);

                            // With several unread NewMessage alerts, for example 3, the text
                            // becomes multipleAlertsTickerText(this, 3) and a tap opens the Inbox
                            // rather than one message.
                            if (activeNotifications.size() > 1) {
                                String multipleAlertText = alertType.multipleAlertsTickerText(this, activeNotifications.size());

                                builder.setContentText(multipleAlertText)
                                        .setTicker(multipleAlertText);

                                Intent resultIntent = new Intent(this, Inbox.class);
                                resultIntent.putExtra("fromNotification", true);
                                resultIntent.putExtra("notificationID", notificationID);

                                contentIntent = TaskStackBuilder.create(PLApplication.getContext())
                                        .addParentStack(Inbox.class)
                                        .addNextIntent(resultIntent)
                                        .getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT);
                            } else {
                                Intent resultIntent = new Intent(this, MessageViewPager.class);
                                // The long ID is narrowed to int here, so IDs above
                                // Integer.MAX_VALUE would wrap.
                                resultIntent.putExtra("id", (int) messageID);
                                resultIntent.putExtra("fromNotification", true);
                                resultIntent.putExtra("notificationID", notificationID);

                                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this
                                // request code, so the extras always match the latest alert.
                                contentIntent = TaskStackBuilder.create(PLApplication.getContext())
                                        .addParentStack(MessageViewPager.class)
                                        .addNextIntent(resultIntent)
                                        .getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                        }
                    }
                    break;
                case OrgStatusChange:
                    builder.setCategory(Notification.CATEGORY_STATUS)
                            .setPriority(Notification.PRIORITY_HIGH);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("channelNotificationImportant");
                    }

                    // Organizations are refreshed from the server whether or not a notification is
                    // posted.
                    Organization.fetchAllFromServer();

                    if (Directory.isOnScreen || OrganizationInfo.isOnScreen) {
                        PLLog.debug(TAG, "*** Directory or Org Info is on screen. Sending broadcast instead of posting notification.");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ORGS_UPDATED"));
                        return;
                    } else {
                        // orgID takes precedence over directoryID. If neither key is present,
                        // resultIntent stays null and no notification is posted.
                        Class activityClass = OrganizationInfo.class;
                        Intent resultIntent = null;

                        if (data.containsKey("orgID")) {
                            resultIntent = new Intent(this, OrganizationInfo.class);
                            resultIntent.putExtra("orgID", Integer.parseInt(data.get("orgID")));
                            activityClass = OrganizationInfo.class;
                        } else if (data.containsKey("directoryID")) {
                            resultIntent = new Intent(this, Directory.class);
                            resultIntent.putExtra("extraID", Integer.parseInt(data.get("directoryID")));
                            activityClass = Directory.class;
                        }

                        // Both targets carry the same notification extras so the opened activity
                        // can tell it came from this notification.
                        if (resultIntent != null) {
                            resultIntent.putExtra("fromNotification", true);
                            resultIntent.putExtra("notificationID", notificationID);

                            contentIntent = TaskStackBuilder.create(PLApplication.getContext())
                                    .addParentStack(activityClass)
                                    .addNextIntent(resultIntent)
                                    .getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT);
                        }
                    }
                    break;
                // Covers every remaining type, since Other has already returned.
                default:
                    // The inbox screen is refreshed instead, and the alert stays recorded as
                    // active.
                    if (Inbox.isOnScreen) {
                        PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_INBOX_CHANGED"));
                        return;
                    } else {
                        builder.setCategory(Notification.CATEGORY_STATUS)
                                .setPriority(Notification.PRIORITY_HIGH);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder.setChannelId("channelNotificationImportant");
                        }

                        // Only the text changes for several alerts; a tap still opens AlertList
                        // filtered by alertType.
                        if (activeNotifications.size() > 1) {
                            String multipleAlertText = alertType.multipleAlertsTickerText(this, activeNotifications.size());

                            builder.setContentText(multipleAlertText)
                                    .setTicker(multipleAlertText);
                        }

                        Intent resultIntent = new Intent(this, AlertList.class);
                        resultIntent.putExtra("alertType", alertType.name());
                        resultIntent.putExtra("fromNotification", true);
                        resultIntent.putExtra("notificationID", notificationID);

                        // Inbox and its parents go under AlertList (addParentStack adds only the
                        // parents), so Back from the alert list returns to the inbox.
                        contentIntent = TaskStackBuilder.create(PLApplication.getContext())
                                .addParentStack(Inbox.class).addNextIntent(new Intent(this, Inbox.class))
                                .addNextIntent(resultIntent)
                                .getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    break;
            }

            // A missing tap target means nothing is posted, though the ActiveNotification row
            // stays saved.
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);

                Notification notification = builder.build();

                PLLog.debug(TAG, String.format(Locale.US, "*** Posting notification. Type: %s. ID: %d. %s", alertType, notificationID, notification));

                NotificationManager mNM = PLApplication.getNotificationManager();
                // The tag is the type name and the ID comes from the type. Cancelling first
                // removes the existing notification of this type, so the new one is posted fresh
                // rather than updated in place.
                mNM.cancel(alertType.name(), notificationID);
                mNM.notify(alertType.name(), notificationID, notification);
            } else {
                // Reached for a NewMessage without messageID, or a status change with neither
                // orgID nor directoryID.
                PLLog.warn(TAG, "*** No contentIntent. Notification not posted.");
            }
        }
    }
}
