package com.melnofen.community.sharon;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.services.FirebaseMessageServiceBase;
import net.parentlink.common.util.ApiAuthJsonObjectRequest;
import net.parentlink.common.util.ApiJsonArrayRequest;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.ApiStringRequest;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls the app makes to the district's server (GET or POST to
 * {@code <virtualHost>/api/<CallName>}). Calls given a future return their request, whose get() /
 * getOrNull() give the answer; calls given a listener, or none, are fire-and-forget.
 */
public class Api
{
	/** Ads whose impression was sent since the last clearAdImpressions. */
	private static final Set<Integer> adImpressions = new HashSet<Integer>();

	private static JSONObject params( Object... keysAndValues )
	{
		JSONObject params = new JSONObject();
		try
		{
			for ( int i = 0; i < keysAndValues.length; i += 2 )
			{
				Object value = keysAndValues[ i + 1 ];
				params.putOpt( ( String )keysAndValues[ i ], value instanceof Collection ? new JSONArray( ( Collection<?> )value ) : value );
			}
		}
		catch ( JSONException e )
		{
			throw new IllegalArgumentException( e );
		}
		return params;
	}

	public static ApiJsonObjectRequest OrganizationAnonymousInfoGet( VolleyFuture<JSONObject> future )
	{
		return new ApiJsonObjectRequest( PLUtil.HttpMethod.GET, "OrganizationAnonymousInfoGet", null, future );
	}

	/** Tells the server this device's push token (and, when logged in, its account). */
	public static void GcmTokenRegister( Context context )
	{
		String token = FirebaseMessageServiceBase.getToken();
		if ( token != null )
		{
			new ApiStringRequest( PLUtil.HttpMethod.POST, "GcmTokenRegister", params( "token", token ), VolleyListener.stringNoop );
		}
	}

	/** Tells the server this device's push token no longer belongs to an account. */
	public static void GcmTokenLogout()
	{
		String token = FirebaseMessageServiceBase.getToken();
		if ( token != null )
		{
			new ApiStringRequest( PLUtil.HttpMethod.POST, "GcmTokenLogout", params( "token", token ), VolleyListener.stringNoop );
		}
	}

	public static void AlertTriggersPutAnonymous( Collection<Integer> organizationIDs, boolean enabled, Response.Listener<String> listener )
	{
		String token = FirebaseMessageServiceBase.getToken();
		if ( token != null )
		{
			new ApiStringRequest( PLUtil.HttpMethod.PUT, "AlertTriggersPutAnonymous",
				params( "token", token, "organizationIDs", organizationIDs, "enabled", enabled ), listener );
		}
	}

	public static ApiJsonObjectRequest InboxMessageGet( long messageID, VolleyFuture<JSONObject> future )
	{
		return new ApiJsonObjectRequest( PLUtil.HttpMethod.GET, "InboxMessageGet", params( "messageID", messageID ), future );
	}

	public static ApiJsonArrayRequest FeedEntryGet( int feedEntryID, boolean includeSummary, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "FeedEntryGet",
			params( "feedEntryID", feedEntryID, "includeSummary", includeSummary ), future );
	}

	/** The entry ids of the mash's selected feeds, newest first ("feedEntryIDs", "maxAge"). */
	public static ApiJsonObjectRequest FeedEntryIDsGet( int mashID, VolleyFuture<JSONObject> future )
	{
		Set<Integer> selected = SettingsManager.getIntegerSet( Setting.fromKey( PLUtil.MashName( mashID ) + "_selected" ) );
		return new ApiJsonObjectRequest( PLUtil.HttpMethod.GET, "FeedEntryIDsGet",
			params( "mashID", mashID, "feedIDs", selected ), future );
	}

	/** The entries of the given ids whose server copy is newer than the given modified date ("0" when not stored). */
	public static ApiJsonArrayRequest FeedEntriesGet( Map<String, String> modifiedByID, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.POST, "FeedEntriesGet",
			params( "entries", new JSONObject( modifiedByID ) ), future );
	}

	/** The top stories of the selected news feeds, as text: {"feedEntries": [...], "feeds": [...]}. */
	public static ApiStringRequest TopStories( VolleyFuture<String> future )
	{
		return new ApiStringRequest( PLUtil.HttpMethod.GET, "TopStories",
			params( "feedIDs", SettingsManager.getIntegerSet( Setting.NewsSelected ) ), future );
	}

	public static ApiAuthJsonObjectRequest HomeScreenInfoGet( VolleyFuture<JSONObject> future )
	{
		return HomeScreenInfoGet( PLUtil.HttpMethod.POST, future );
	}

	/** The home screen info; a successful answer is also saved to the file "home_screen.json", which HomeScreen reads back. */
	public static ApiAuthJsonObjectRequest HomeScreenInfoGet( PLUtil.HttpMethod method, final VolleyFuture<JSONObject> future )
	{
		return new ApiAuthJsonObjectRequest( method, "HomeScreenInfoGet", new JSONObject(), new VolleyFuture<JSONObject>()
		{
			@Override
			public void onResponse( JSONObject response )
			{
				try ( OutputStream out = PLApplication.getContext().openFileOutput( "home_screen.json", Context.MODE_PRIVATE ) )
				{
					out.write( response.toString().getBytes( StandardCharsets.UTF_8 ) );
				}
				catch ( IOException e )
				{
					PLLog.error( "Api", "Could not save home_screen.json", e );
				}
				future.onResponse( response );
				super.onResponse( response );
			}

			@Override
			public void onErrorResponse( VolleyError error )
			{
				future.onErrorResponse( error );
				super.onErrorResponse( error );
			}
		} );
	}

	/** All organizations, or with myOrgs those of the user (the login organization first). */
	public static ApiJsonArrayRequest OrganizationsGet( boolean myOrgs, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "OrganizationsGet", params( "myOrgs", myOrgs ), future );
	}

	/** The ids of the organizations that have links of the type. */
	public static ApiJsonArrayRequest OrganizationsWithLinks( String type, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "OrganizationsWithLinks", params( "type", type ), future );
	}

	public static ApiJsonArrayRequest LinksGet( String type, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "LinksGet", params( "type", type ), future );
	}

	/** The links of the type in one folder (parentID, 0 for the top) of an organization. */
	public static ApiJsonArrayRequest LinksGet( String type, int orgID, int parentID, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "LinksGet",
			params( "type", type, "orgID", orgID, "parentID", parentID ), future );
	}

	/** The feeds of a social-media type (FACEBOOK, TWITTER, YOUTUBE). */
	public static ApiJsonArrayRequest FeedsGet( String type, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "FeedsGet", params( "type", type ), future );
	}

	/** Which of the feed ids still exist. */
	public static ApiJsonArrayRequest FeedsGetValidity( Collection<Integer> ids, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "FeedsGetValidity", params( "ids", ids ), future );
	}

	public static ApiJsonArrayRequest CalendarsGetValidity( Collection<Integer> ids, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "CalendarsGetValidity", params( "ids", ids ), future );
	}

	public static ApiJsonArrayRequest LinksGetValidity( Collection<Integer> ids, VolleyFuture<JSONArray> future )
	{
		return new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "LinksGetValidity", params( "ids", ids ), future );
	}

	/** The user's alerts of one type, optionally for one student (person id), section and organization (0 / null: all). */
	public static ApiJsonObjectRequest AlertsGet( String alertType, int studentPersonID, String sectionID, int organizationID, VolleyFuture<JSONObject> future )
	{
		return new ApiJsonObjectRequest( PLUtil.HttpMethod.GET, "AlertsGet", params( "alertType", alertType,
			"studentPersonID", studentPersonID, "sectionID", sectionID, "organizationID", organizationID ), future );
	}

	public static void AlertSetViewed( long alertID, boolean viewed, Response.Listener<String> listener )
	{
		new ApiStringRequest( PLUtil.HttpMethod.POST, "AlertSetViewed", params( "alertID", alertID, "viewed", viewed ), listener );
	}

	public static void AlertsSetViewed( String alertType, boolean viewed, int studentPersonID, String sectionID, int organizationID, Response.Listener<String> listener )
	{
		new ApiStringRequest( PLUtil.HttpMethod.POST, "AlertsSetViewed", params( "alertType", alertType, "viewed", viewed,
			"studentPersonID", studentPersonID, "sectionID", sectionID, "organizationID", organizationID ), listener );
	}

	public static void AlertTypeDelete( String alertType, Response.Listener<String> listener )
	{
		new ApiStringRequest( PLUtil.HttpMethod.POST, "AlertTypeDelete", params( "alertType", alertType ), listener );
	}

	/** Reports an ad event; an impression is sent once per ad until clearAdImpressions. */
	public static synchronized void AdvertisementTrackEvent( Advertisement.Event event, int advertisementID )
	{
		if ( event == Advertisement.Event.IMPRESSION && ! adImpressions.add( advertisementID ) )
		{
			return;
		}

		new ApiStringRequest( PLUtil.HttpMethod.POST, "AdvertisementTrackEvent",
			params( "event", event.name(), "advertisementID", advertisementID ), VolleyListener.stringNoop );
	}

	public static synchronized void clearAdImpressions()
	{
		adImpressions.clear();
	}

	/** Answers {"SUCCESS": [account, ...]} (the accounts this Facebook sign-in opens) or {"ERROR": message}. */
	public static ApiJsonObjectRequest FacebookLogin( String token, VolleyFuture<JSONObject> future )
	{
		return new ApiJsonObjectRequest( PLUtil.HttpMethod.POST, "FacebookLogin", params( "token", token ), future );
	}

	/** Answers {"SUCCESS": [account, ...]} (the accounts this Google sign-in opens) or {"ERROR": message}. */
	public static ApiJsonObjectRequest GoogleLogin( String token, VolleyFuture<JSONObject> future )
	{
		return new ApiJsonObjectRequest( PLUtil.HttpMethod.POST, "GoogleLogin", params( "token", token ), future );
	}
}
