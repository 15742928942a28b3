// Stand-in for the district's server (the real one is not part of this project); see the class comment.
package districtserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the district's server: answers the app's calls (GET or POST to /api/&lt;CallName&gt;)
 * from the data file it loads and from each request, on 127.0.0.1 only. Viewed and deleted alerts,
 * push-token registrations, anonymous alert triggers and advertisement events are kept in memory
 * while it runs. URLs in the data that start with "/" are served here (files from the "files"
 * folder beside the data file, an article page at /news/&lt;id&gt;).
 */
public class DistrictServer implements HttpHandler
{
	private final HttpServer http;
	private final String url;
	private final File files;
	private final JSONObject data;
	private final Map<Integer, JSONObject> orgs, accounts, feeds, entries, links, calendars, alerts, messages, ads;
	private final JSONObject state = new JSONObject();

	/** Thrown to answer with an error status. */
	private static class Status extends Exception
	{
		final int code;

		Status( int code, String message )
		{
			super( message );
			this.code = code;
		}
	}

	public static DistrictServer start( int port, File data ) throws IOException
	{
		return new DistrictServer( port, data );
	}

	private DistrictServer( int port, File dataFile ) throws IOException
	{
		http = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		files = new File( dataFile.getAbsoluteFile().getParentFile(), "files" );
		try
		{
			data = ( JSONObject )absolute( null, new JSONObject( new String( Files.readAllBytes( dataFile.toPath() ), StandardCharsets.UTF_8 ) ) );
			// Entries are rows of values in the order of "fields".
			JSONObject table = data.getJSONObject( "entries" );
			JSONArray fields = table.getJSONArray( "fields" ), rows = table.getJSONArray( "rows" ), list = new JSONArray();
			for ( int i = 0; i < rows.length(); i++ )
			{
				JSONObject entry = new JSONObject();
				for ( int f = 0; f < rows.getJSONArray( i ).length(); f++ )
					entry.put( fields.getString( f ), rows.getJSONArray( i ).get( f ) );
				entry.put( "thumbnailURL", entry.optString( "imageURL" ) );
				entry.put( "shareLink", url + "/news/" + entry.getInt( "feedEntryID" ) );
				list.put( absolute( null, entry ) );
			}
			orgs = index( data.getJSONArray( "organizations" ), "organizationID" );
			accounts = index( data.getJSONArray( "accounts" ), "accountID" );
			feeds = index( data.getJSONArray( "feeds" ), "feedID" );
			entries = index( list, "feedEntryID" );
			links = index( data.getJSONArray( "links" ), "linkID" );
			calendars = index( data.getJSONArray( "calendars" ), "calendarID" );
			alerts = index( data.getJSONArray( "alerts" ), "id" );
			messages = index( data.getJSONArray( "inbox" ), "messageID" );
			ads = index( data.getJSONArray( "advertisements" ), "advertisementID" );
			for ( String key : new String[] { "pushTokens", "anonymousAlerts", "adEvents" } )
				state.put( key, new JSONObject() );
		}
		catch ( JSONException e )
		{
			throw new IOException( "Bad data file " + dataFile, e );
		}
		http.createContext( "/", this );
		http.start();
	}

	public void stop()
	{
		http.stop( 0 );
	}

	/**
	 * A copy of the state kept while running: "pushTokens" (push token -> account id, 0 when
	 * anonymous), "anonymousAlerts" (push token -> organization ids), "adEvents" (ad id -> event ->
	 * count).
	 */
	public synchronized JSONObject state()
	{
		try
		{
			return new JSONObject( state.toString() );
		}
		catch ( JSONException e )
		{
			throw new IllegalStateException( e );
		}
	}

	@Override
	public synchronized void handle( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath(), type = "application/json";
		int status = 200;
		byte[] body;
		try
		{
			if ( path.startsWith( "/api/" ) )
			{
				body = String.valueOf( call( path.substring( 5 ), params( exchange ), account( exchange ) ) ).getBytes( StandardCharsets.UTF_8 );
			}
			else if ( path.matches( "/files/[\\w.-]+" ) && new File( files, path.substring( 7 ) ).isFile() )
			{
				File file = new File( files, path.substring( 7 ) );
				String name = file.getName();
				type = name.endsWith( ".png" ) ? "image/png" : name.endsWith( ".pdf" ) ? "application/pdf" : name.endsWith( ".doc" ) ? "application/msword" : "application/octet-stream";
				body = Files.readAllBytes( file.toPath() );
			}
			else if ( path.matches( "/news/\\d+" ) && entries.containsKey( Integer.valueOf( path.substring( 6 ) ) ) )
			{
				JSONObject entry = entries.get( Integer.valueOf( path.substring( 6 ) ) );
				type = "text/html; charset=utf-8";
				body = ( "<html><body><h1>" + entry.getString( "title" ) + "</h1>" + entry.getString( "summary" ) + "</body></html>" ).getBytes( StandardCharsets.UTF_8 );
			}
			else
			{
				throw new Status( 404, "Not found" );
			}
		}
		catch ( Status e )
		{
			status = e.code;
			body = JSONObject.quote( e.getMessage() ).getBytes( StandardCharsets.UTF_8 );
		}
		catch ( JSONException | RuntimeException e )
		{
			status = 400;
			body = JSONObject.quote( String.valueOf( e ) ).getBytes( StandardCharsets.UTF_8 );
		}
		exchange.getResponseHeaders().set( "Content-Type", type );
		exchange.sendResponseHeaders( status, body.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}

	/** Query string parameters, merged with a JSON object body. */
	private static JSONObject params( HttpExchange exchange ) throws IOException, JSONException
	{
		JSONObject params = new JSONObject();
		String query = exchange.getRequestURI().getRawQuery();
		if ( query != null )
		{
			for ( String pair : query.split( "&" ) )
			{
				String[] kv = pair.split( "=", 2 );
				params.put( URLDecoder.decode( kv[ 0 ], "UTF-8" ), kv.length > 1 ? URLDecoder.decode( kv[ 1 ], "UTF-8" ) : "" );
			}
		}
		String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).trim();
		if ( body.startsWith( "{" ) )
		{
			JSONObject json = new JSONObject( body );
			for ( String key : keys( json ) )
				params.put( key, json.get( key ) );
		}
		return params;
	}

	/** The account of the request's token; null without one, 401 for a token nobody holds. */
	private JSONObject account( HttpExchange exchange ) throws Status
	{
		String header = exchange.getRequestHeaders().getFirst( "Authorization" );
		if ( header == null || ! header.startsWith( "Token " ) )
			return null;
		for ( JSONObject account : accounts.values() )
		{
			if ( header.substring( 6 ).equals( account.optString( "token", null ) ) )
				return account;
		}
		throw new Status( 401, "Unknown token" );
	}

	private static JSONObject need( JSONObject account ) throws Status
	{
		if ( account == null )
			throw new Status( 401, "Login required" );
		return account;
	}

	private Object call( String name, JSONObject p, JSONObject me ) throws Status, JSONException
	{
		switch ( name )
		{
			case "OrganizationAnonymousInfoGet":
				return new JSONObject( data.getJSONObject( "anonymousInfo" ).toString() ).put( "name", orgs.get( data.getInt( "loginOrgID" ) ).getString( "name" ) );
			case "Login":
				for ( JSONObject account : accounts.values() )
				{
					if ( account.has( "username" ) && account.getString( "username" ).equalsIgnoreCase( p.optString( "username" ).trim() )
							&& account.getString( "password" ).equals( p.optString( "password" ) ) )
						return success( List.of( account ) );
				}
				// Credentials that match no account open nothing and carry no role (the app's "invalid" case).
				return new JSONObject().put( "SUCCESS", new JSONArray().put( new JSONObject().put( "canLoginToCommunityApp", false ) ) );
			case "GoogleLogin":
			case "FacebookLogin":
				String kind = name.startsWith( "Google" ) ? "google" : "facebook";
				List<JSONObject> linked = new ArrayList<>();
				for ( JSONObject account : accounts.values() )
				{
					if ( p.optString( "token" ).length() > 0 && contains( account.getJSONArray( kind + "Tokens" ), p.optString( "token" ) ) )
						linked.add( account );
				}
				return linked.isEmpty() ? new JSONObject().put( "ERROR", "No account is linked to this " + ( kind.equals( "google" ) ? "Google" : "Facebook" ) + " sign-in." ) : success( linked );
			case "UserDataGet":
				return success( List.of( need( me ) ) );
			case "OrganizationsGet":
				if ( ! p.optBoolean( "myOrgs" ) )
					return new JSONArray( orgs.values() );
				JSONArray mine = new JSONArray();
				for ( int id : myOrgs( me ) )
					mine.put( orgs.get( id ) );
				return mine;
			case "OrganizationsWithLinks":
				Set<Integer> withLinks = new LinkedHashSet<>();
				for ( JSONObject link : links.values() )
				{
					if ( link.getString( "type" ).equals( p.optString( "type" ) ) )
						withLinks.add( link.getInt( "orgID" ) );
				}
				return new JSONArray( withLinks );
			case "LinksGet":
				JSONArray found = new JSONArray();
				for ( JSONObject link : links.values() )
				{
					if ( link.getString( "type" ).equals( p.optString( "type" ) ) && ( ! p.has( "orgID" )
							|| ( link.getInt( "orgID" ) == p.getInt( "orgID" ) && link.optInt( "parentLinkID" ) == p.optInt( "parentID" ) ) ) )
						found.put( link );
				}
				return found;
			case "FeedsGet":
				return new JSONArray( feedsOfType( p.optString( "type" ) ) );
			case "FeedsGetValidity":
				return valid( feeds, p );
			case "CalendarsGetValidity":
				return valid( calendars, p );
			case "LinksGetValidity":
				return valid( links, p );
			case "HomeScreenInfoGet":
				return homeInfo( me );
			case "TopStories":
				Set<Integer> storyFeeds = ids( p, "feedIDs" );
				storyFeeds.addAll( ids( data, "topStoryFeeds" ) );
				return topStories( storyFeeds );
			case "FeedEntryIDsGet":
				Set<Integer> selected = ids( p, "feedIDs" );
				JSONArray entryIDs = new JSONArray();
				for ( JSONObject entry : newestFirst( entries.values() ) )
				{
					JSONObject feed = feeds.get( entry.getInt( "feedID" ) );
					if ( selected.contains( feed.getInt( "feedID" ) ) && feed.getInt( "mashID" ) == p.optInt( "mashID" ) )
						entryIDs.put( entry.getInt( "feedEntryID" ) );
				}
				return new JSONObject().put( "feedEntryIDs", entryIDs ).put( "maxAge", data.getString( "maxAge" ) );
			case "FeedEntriesGet":
				// An entry is sent when the app has none ("0") or an older modified date.
				JSONObject known = p.getJSONObject( "entries" );
				List<JSONObject> changed = new ArrayList<>();
				for ( String id : keys( known ) )
				{
					JSONObject entry = entries.get( Integer.valueOf( id ) );
					if ( entry != null && ( known.getString( id ).equals( "0" ) || known.getString( id ).compareTo( entry.getString( "modifiedDate" ) ) < 0 ) )
						changed.add( entry );
				}
				return new JSONArray( newestFirst( changed ) );
			case "FeedEntryGet":
				JSONObject entry = entries.get( p.optInt( "feedEntryID" ) );
				if ( entry == null )
					return new JSONArray();
				entry = new JSONObject( entry.toString() );
				if ( ! p.optBoolean( "includeSummary" ) )
					entry.remove( "summary" );
				return new JSONArray().put( entry );
			case "AdvertisementsGet":
				String location = p.optString( "location" );
				JSONArray located = new JSONArray();
				for ( JSONObject ad : ads.values() )
				{
					if ( contains( ad.getJSONArray( "locations" ), location ) )
						located.put( ad );
				}
				return new JSONObject().put( "frequency", data.getJSONObject( "adFrequency" ).optInt( location ) ).put( "advertisements", located );
			case "AdvertisementTrackEvent":
				if ( ! ads.containsKey( p.optInt( "advertisementID" ) ) )
					throw new Status( 404, "No such advertisement" );
				JSONObject events = state.getJSONObject( "adEvents" ), adEvents = events.optJSONObject( p.getString( "advertisementID" ) );
				if ( adEvents == null )
					events.put( p.getString( "advertisementID" ), adEvents = new JSONObject() );
				adEvents.put( p.getString( "event" ), adEvents.optInt( p.getString( "event" ) ) + 1 );
				return ok();
			case "InboxMessageGet":
				JSONObject message = messages.get( p.optInt( "messageID" ) );
				if ( message != null && message.has( "accountID" ) && need( me ).getInt( "accountID" ) != message.getInt( "accountID" ) )
					message = null;
				if ( message == null )
					throw new Status( 404, "No such message" );
				return new JSONObject( message.toString() ).put( "anonymous", ! message.has( "accountID" ) ).put( "viewed", message.optBoolean( "viewed" ) );
			case "AlertsGet":
				List<JSONObject> rows = alerts( need( me ), p );
				JSONArray list = new JSONArray();
				int unviewed = 0;
				for ( JSONObject alert : rows )
				{
					JSONObject student = accounts.get( alert.getInt( "studentAccountID" ) );
					list.put( new JSONObject( alert.toString() ).put( "studentName", student.getString( "name" ) ).put( "studentPersonID", student.getInt( "personID" ) )
						.put( "orgName", orgs.get( alert.getInt( "organizationID" ) ).getString( "name" ) ) );
					unviewed += alert.getBoolean( "viewed" ) ? 0 : 1;
				}
				JSONObject detail = new JSONObject().put( "unviewedCount", unviewed );
				if ( orgs.containsKey( p.optInt( "organizationID" ) ) )
					detail.put( "cafeteriaLink", orgs.get( p.optInt( "organizationID" ) ).opt( "cafeteriaLink" ) );
				return new JSONObject().put( "alerts", new JSONObject().put( p.optString( "alertType" ), list ) ).put( "alertDetail", new JSONArray().put( detail ) );
			case "AlertSetViewed":
				JSONObject alert = alerts.get( p.optInt( "alertID" ) );
				if ( alert == null || alert.optBoolean( "deleted" ) || alert.getInt( "accountID" ) != need( me ).getInt( "accountID" ) )
					throw new Status( 404, "No such alert" );
				alert.put( "viewed", p.optBoolean( "viewed" ) );
				return ok();
			case "AlertsSetViewed":
			case "AlertTypeDelete":
				for ( JSONObject row : alerts( need( me ), p ) )
					row.put( name.equals( "AlertTypeDelete" ) ? "deleted" : "viewed", name.equals( "AlertTypeDelete" ) || p.optBoolean( "viewed" ) );
				return ok();
			case "GcmTokenRegister":
			case "GcmTokenLogout":
				if ( p.optString( "token" ).isEmpty() )
					throw new Status( 400, "No push token" );
				int tokenAccount = me == null || name.equals( "GcmTokenLogout" ) ? 0 : me.getInt( "accountID" );
				state.getJSONObject( "pushTokens" ).put( p.getString( "token" ), tokenAccount );
				System.out.println( "[server] push token " + p.getString( "token" ) + " -> account " + tokenAccount );
				return ok();
			case "AlertTriggersPutAnonymous":
				if ( p.optString( "token" ).isEmpty() )
					throw new Status( 400, "No push token" );
				Set<Integer> following = ids( state.getJSONObject( "anonymousAlerts" ), p.getString( "token" ) );
				for ( int id : ids( p, "organizationIDs" ) )
				{
					if ( ! orgs.containsKey( id ) )
						continue;
					if ( p.optBoolean( "enabled" ) )
						following.add( id );
					else
						following.remove( id );
				}
				state.getJSONObject( "anonymousAlerts" ).put( p.getString( "token" ), new JSONArray( following ) );
				return ok();
			default:
				throw new Status( 404, "Unknown call " + name );
		}
	}

	/** The home screen of the requester (anonymous when me is null). */
	private JSONObject homeInfo( JSONObject me ) throws JSONException
	{
		JSONObject home = new JSONObject( data.getJSONObject( "homeSettings" ).toString() );
		List<Integer> mine = myOrgs( me );
		home.put( "loginOrgID", mine.get( 0 ) );
		home.put( "lastRequestDateTime", utc( new Date() ) );

		JSONArray buttons = new JSONArray();
		JSONArray all = data.getJSONArray( "buttons" );
		for ( int i = 0; i < all.length(); i++ )
		{
			JSONObject button = all.getJSONObject( i );
			String when = button.optString( "when" );
			if ( ( me == null && when.equals( "loggedIn" ) ) || ( me != null && when.equals( "loggedOut" ) ) )
				continue;
			if ( button.getString( "type" ).equals( "MYACCOUNT" ) || button.getString( "type" ).equals( "ACCOUNT" ) )
			{
				// One button for the account itself, or one per student of the account.
				JSONArray people = button.getString( "type" ).equals( "MYACCOUNT" ) ? new JSONArray().put( me.getInt( "accountID" ) ) : me.getJSONArray( "students" );
				for ( int s = 0; s < people.length(); s++ )
				{
					JSONObject person = accounts.get( people.getInt( s ) );
					JSONObject copy = new JSONObject( button.toString() ).put( "accountID", person.getInt( "accountID" ) ).put( "imageUrl", person.getString( "profilePicUrl" ) );
					buttons.put( button.getString( "type" ).equals( "ACCOUNT" ) ? copy.put( "title", person.getString( "name" ) ) : copy );
				}
			}
			else
			{
				buttons.put( button );
			}
		}
		home.put( "buttons", buttons );

		// Subscribed feeds: the district's defaults, and when logged in every mash feed of the
		// account's organizations.
		JSONArray subscribed = new JSONArray();
		Set<Integer> newsFeeds = ids( data, "topStoryFeeds" );
		for ( JSONObject feed : feeds.values() )
		{
			int mash = feed.getInt( "mashID" );
			if ( mash >= 1 && mash <= 3 && ( feed.optBoolean( "default" ) || ( me != null && mine.contains( feed.getInt( "organizationID" ) ) ) ) )
			{
				subscribed.put( feed );
				if ( mash == 1 )
					newsFeeds.add( feed.getInt( "feedID" ) );
			}
		}
		home.put( "feeds", subscribed );
		JSONArray topStoryFeeds = new JSONArray();
		for ( int id : ids( data, "topStoryFeeds" ) )
			topStoryFeeds.put( feeds.get( id ) );
		home.put( "topStoryFeeds", topStoryFeeds );
		home.put( "latestNewsFeedEntries", topStories( newsFeeds ).getJSONArray( "feedEntries" ) );

		if ( me != null )
		{
			JSONObject info = new JSONObject();
			for ( String key : new String[] { "accountID", "name", "roleType", "profilePicUrl", "canConfigureAlerts" } )
				info.put( key, me.get( key ) );
			home.put( "accountInfo", info );
		}

		for ( String source : new String[] { "Facebook", "Twitter", "YouTube" } )
		{
			List<JSONObject> ofType = feedsOfType( source );
			home.put( "hasMultiple" + source + "Feeds", ofType.size() > 1 );
			home.putOpt( "default" + source + "Feed", preferred( ofType, mine, "organizationID" ) );
		}

		home.put( "hasSportsFeeds", hasMash( 2 ) );
		home.put( "superHasFeeds", hasMash( 3 ) );
		for ( String[] kind : new String[][] { { "SPORTSCORE", "SportsScoreLink", "SportsScoreLinks" }, { "SPORTWEBSITE", "SportsWebSite", "SportsWebSites" } } )
		{
			List<JSONObject> ofType = new ArrayList<>();
			for ( JSONObject link : links.values() )
			{
				if ( link.getString( "type" ).equals( kind[ 0 ] ) )
					ofType.add( link );
			}
			home.put( "has" + kind[ 1 ], ! ofType.isEmpty() );
			home.put( "hasMultiple" + kind[ 2 ], ofType.size() > 1 );
			home.putOpt( "default" + kind[ 1 ], preferred( ofType, mine, "orgID" ) );
		}

		for ( String category : new String[] { "", "_CAFETERIA" } )
		{
			List<JSONObject> ofCategory = new ArrayList<>();
			for ( JSONObject calendar : calendars.values() )
			{
				if ( calendar.getString( "category" ).equals( category ) )
					ofCategory.add( calendar );
			}
			home.put( "hasWebCals" + category, ! ofCategory.isEmpty() );
			home.put( "hasMultipleWebCals" + category, ofCategory.size() > 1 );
			home.putOpt( "defaultWebCalendar" + category, preferred( ofCategory, mine, "organizationID" ) );
			home.put( "calendars" + category, new JSONArray( ofCategory ) );
		}
		home.put( "cafeteriaMenus", data.getJSONArray( "cafeteriaMenus" ) );
		home.put( "mediaSources", data.getJSONArray( "mediaSources" ) );
		return home;
	}

	/** The district's top stories from the given feeds, with those feeds. */
	private JSONObject topStories( Set<Integer> feedIDs ) throws JSONException
	{
		JSONArray stories = new JSONArray(), storyFeeds = new JSONArray();
		Set<Integer> used = new LinkedHashSet<>();
		for ( int id : ids( data, "topStories" ) )
		{
			JSONObject entry = entries.get( id );
			if ( entry != null && feedIDs.contains( entry.getInt( "feedID" ) ) )
			{
				stories.put( entry );
				if ( used.add( entry.getInt( "feedID" ) ) )
					storyFeeds.put( feeds.get( entry.getInt( "feedID" ) ) );
			}
		}
		return new JSONObject().put( "feedEntries", stories ).put( "feeds", storyFeeds );
	}

	/** The account's alerts of the request's alertType, filtered by student, section and organization when given. */
	private List<JSONObject> alerts( JSONObject me, JSONObject p ) throws JSONException
	{
		List<JSONObject> rows = new ArrayList<>();
		for ( JSONObject alert : alerts.values() )
		{
			if ( alert.getInt( "accountID" ) == me.getInt( "accountID" ) && ! alert.optBoolean( "deleted" )
					&& alert.getString( "alertType" ).equals( p.optString( "alertType" ) )
					&& ( p.optInt( "studentPersonID" ) == 0 || accounts.get( alert.getInt( "studentAccountID" ) ).getInt( "personID" ) == p.optInt( "studentPersonID" ) )
					&& ( p.optString( "sectionID" ).isEmpty() || p.optString( "sectionID" ).equals( alert.optString( "sectionID" ) ) )
					&& ( p.optInt( "organizationID" ) == 0 || alert.getInt( "organizationID" ) == p.optInt( "organizationID" ) ) )
				rows.add( alert );
		}
		return rows;
	}

	/** The requester's organizations, login organization first (the district's for anonymous). */
	private List<Integer> myOrgs( JSONObject me ) throws JSONException
	{
		Set<Integer> mine = new LinkedHashSet<>();
		mine.add( me == null ? data.getInt( "loginOrgID" ) : me.getInt( "loginOrgID" ) );
		if ( me != null )
			mine.addAll( ids( me, "orgIDs" ) );
		return new ArrayList<>( mine );
	}

	/** The feeds of a social-media type, in any letter case. */
	private List<JSONObject> feedsOfType( String type ) throws JSONException
	{
		List<JSONObject> ofType = new ArrayList<>();
		for ( JSONObject feed : feeds.values() )
		{
			if ( feed.getString( "type" ).equalsIgnoreCase( type ) )
				ofType.add( feed );
		}
		return ofType;
	}

	private JSONObject success( List<JSONObject> list ) throws JSONException
	{
		JSONArray array = new JSONArray();
		for ( JSONObject account : list )
		{
			JSONArray orgNames = new JSONArray();
			for ( int id : myOrgs( account ) )
				orgNames.put( orgs.get( id ).getString( "name" ) );
			array.put( new JSONObject().put( "token", account.getString( "token" ) ).put( "myID", account.getString( "username" ) )
				.put( "accountID", account.getInt( "accountID" ) ).put( "loginOrgID", account.getInt( "loginOrgID" ) )
				.put( "canLoginToCommunityApp", account.getBoolean( "canLoginToCommunityApp" ) ).put( "roleTypes", account.getJSONArray( "roleTypes" ) )
				.put( "name", account.getString( "name" ) ).put( "roleType", account.getString( "roleType" ) ).put( "orgNames", orgNames ).put( "orgIDs", new JSONArray( myOrgs( account ) ) ) );
		}
		return new JSONObject().put( "SUCCESS", array );
	}

	private boolean hasMash( int mash ) throws JSONException
	{
		for ( JSONObject feed : feeds.values() )
		{
			if ( feed.getInt( "mashID" ) == mash )
				return true;
		}
		return false;
	}

	/** The first item of one of the given organizations, else the first item (null when none). */
	private static JSONObject preferred( List<JSONObject> items, List<Integer> orgIDs, String orgKey )
	{
		for ( JSONObject item : items )
		{
			if ( orgIDs.contains( item.optInt( orgKey ) ) )
				return item;
		}
		return items.isEmpty() ? null : items.get( 0 );
	}

	/** The ids of the request's "ids" that name an item of the table. */
	private static JSONArray valid( Map<Integer, JSONObject> table, JSONObject p ) throws JSONException
	{
		JSONArray valid = new JSONArray();
		for ( int id : ids( p, "ids" ) )
		{
			if ( table.containsKey( id ) )
				valid.put( id );
		}
		return valid;
	}

	private static List<JSONObject> newestFirst( java.util.Collection<JSONObject> list )
	{
		List<JSONObject> sorted = new ArrayList<>( list );
		sorted.sort( ( a, b ) -> b.optString( "postedDate" ).compareTo( a.optString( "postedDate" ) ) );
		return sorted;
	}

	/** Integer ids from a JSON array or a comma-separated string. */
	private static Set<Integer> ids( JSONObject json, String key ) throws JSONException
	{
		Set<Integer> ids = new LinkedHashSet<>();
		JSONArray array = json.optJSONArray( key );
		if ( array == null )
		{
			array = new JSONArray();
			for ( String id : json.optString( key ).split( "," ) )
			{
				if ( ! id.trim().isEmpty() )
					array.put( id.trim() );
			}
		}
		for ( int i = 0; i < array.length(); i++ )
			ids.add( array.getInt( i ) );
		return ids;
	}

	private static Map<Integer, JSONObject> index( JSONArray array, String key ) throws JSONException
	{
		Map<Integer, JSONObject> map = new LinkedHashMap<>();
		for ( int i = 0; i < array.length(); i++ )
			map.put( array.getJSONObject( i ).getInt( key ), array.getJSONObject( i ) );
		return map;
	}

	private static boolean contains( JSONArray array, String value )
	{
		for ( int i = 0; i < array.length(); i++ )
		{
			if ( value.equals( array.optString( i ) ) )
				return true;
		}
		return false;
	}

	private static List<String> keys( JSONObject json )
	{
		List<String> keys = new ArrayList<>();
		json.keys().forEachRemaining( keys::add );
		return keys;
	}

	/** A copy of the data with "/..." values of URL keys made absolute to this server. */
	private Object absolute( String key, Object value ) throws JSONException
	{
		if ( value instanceof JSONObject )
		{
			JSONObject copy = new JSONObject();
			for ( String k : keys( ( JSONObject )value ) )
				copy.put( k, absolute( k, ( ( JSONObject )value ).get( k ) ) );
			return copy;
		}
		if ( value instanceof JSONArray )
		{
			JSONArray copy = new JSONArray();
			for ( int i = 0; i < ( ( JSONArray )value ).length(); i++ )
				copy.put( absolute( key, ( ( JSONArray )value ).get( i ) ) );
			return copy;
		}
		if ( value instanceof String && ( ( String )value ).startsWith( "/" ) && key != null && key.toLowerCase().endsWith( "url" ) )
			return url + value;
		return value;
	}

	private static JSONObject ok() throws JSONException
	{
		return new JSONObject().put( "success", true );
	}

	private static String utc( Date date )
	{
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return format.format( date );
	}
}
