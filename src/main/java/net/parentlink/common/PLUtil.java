package net.parentlink.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Cal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers shared by the library and the app (the app's PLUtil extends this class).
 */
public class PLUtil
{
	/** Cached server content whose age decides when it is fetched again. */
	public enum Resource
	{
		HOME_SCREEN( TimeUnit.HOURS.toMillis( 1 ) ),
		TOP_STORIES( TimeUnit.MINUTES.toMillis( 15 ) ),
		FEED_ENTRY_IDS( TimeUnit.MINUTES.toMillis( 15 ) ),
		FEED_ENTRIES( TimeUnit.HOURS.toMillis( 1 ) ),
		LINKS( TimeUnit.HOURS.toMillis( 1 ) ),
		INBOX( TimeUnit.MINUTES.toMillis( 5 ) ),
		ALERT_TRIGGERS( TimeUnit.DAYS.toMillis( 1 ) ),
		SCHOOL_INFO( TimeUnit.DAYS.toMillis( 1 ) );

		/** How long after an update the content counts as fresh. */
		public final long maxAge;

		Resource( long maxAge )
		{
			this.maxAge = maxAge;
		}
	}

	public interface Callback<T>
	{
		void onSuccess( T result );

		void onError( Exception e );
	}

	public enum HttpMethod
	{
		GET( Request.Method.GET ), POST( Request.Method.POST ), PUT( Request.Method.PUT );

		/** The matching Volley Request.Method value. */
		public final int volleyMethod;

		HttpMethod( int volleyMethod )
		{
			this.volleyMethod = volleyMethod;
		}
	}

	/** How typeSafeCast checks a list: FIRST checks its first element only. */
	public enum TypeCheck
	{
		FIRST
	}

	public interface BitmapLoadedCallback
	{
		/** The bitmap loaded from the url, or null when loading failed. */
		void bitmapLoaded( String url, Bitmap bitmap );
	}

	/**
	 * Keeps links tapped in a web view inside the app: web links open in CustomLink (titled with
	 * the given title), other links (mailto:, tel:, ...) go to the app that handles them.
	 */
	public static class UrlWebViewClient extends WebViewClient
	{
		private final Activity activity;
		private final String title;

		public UrlWebViewClient( Activity activity, String title )
		{
			this.activity = activity;
			this.title = title;
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			if ( url.startsWith( "http:" ) || url.startsWith( "https:" ) )
			{
				Intent intent = new Intent( activity, CustomLink.class );
				intent.putExtra( "url", url );
				intent.putExtra( "title", title );
				activity.startActivity( intent );
			}
			else
			{
				visitWebsite( url, activity );
			}
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
		{
			// Frames inside the page (embedded videos...) load in place.
			return request.isForMainFrame() && shouldOverrideUrlLoading( view, request.getUrl().toString() );
		}
	}

	private static final String UPDATED_TIMES = "net.parentlink.common.UpdatedTimes";
	private static final Setting VIRTUAL_HOST = Setting.fromKey( "virtualHost" );
	private static final Setting DISTRICT_SCHEME = Setting.fromKey( "districtScheme" );
	private static final Setting LOGIN_ID = Setting.fromKey( "loginID" );
	private static final Setting MY_ACCOUNT_ID = Setting.fromKey( "myAccountID" );
	private static final Setting CALENDARS_SELECTED = Setting.fromKey( "calendarsSelected" );

	protected PLUtil()
	{
	}

	private static Context context()
	{
		return PLApplication.getContext();
	}

	// Update times

	private static SharedPreferences updatedTimes()
	{
		return context().getSharedPreferences( UPDATED_TIMES, Context.MODE_PRIVATE );
	}

	private static String updatedKey( Resource resource, Object... keys )
	{
		StringBuilder key = new StringBuilder( resource.name() );
		for ( Object k : keys )
			key.append( '/' ).append( k );
		return key.toString();
	}

	/** True when the resource (with these keys) was never updated or is older than its max age. */
	public static boolean isResourceStale( Resource resource, Object... keys )
	{
		long updated = updatedTimes().getLong( updatedKey( resource, keys ), 0 );
		return updated == 0 || System.currentTimeMillis() - updated > resource.maxAge;
	}

	public static void setUpdatedTime( Resource resource, Object... keys )
	{
		updatedTimes().edit().putLong( updatedKey( resource, keys ), System.currentTimeMillis() ).apply();
	}

	public static void clearUpdatedTime( Resource resource, Object... keys )
	{
		updatedTimes().edit().remove( updatedKey( resource, keys ) ).apply();
	}

	/** Makes every resource stale. */
	public static void clearUpdatedTimes()
	{
		updatedTimes().edit().clear().apply();
	}

	// District, login and account

	/** The district server's host[:port] (no scheme); "" when no district is set. */
	public static String getVirtualHost()
	{
		return SettingsManager.getString( VIRTUAL_HOST, "" );
	}

	/**
	 * Sets the district from the address as typed, such as "http://127.0.0.1:8765" or
	 * "sharon.example.org": its host[:port] becomes the virtual host and its scheme (https when
	 * none is given) is kept for getDistrictUrl.
	 */
	public static void setVirtualHost( String address )
	{
		String scheme = "https";
		String host = address.trim();
		int index = host.indexOf( "://" );
		if ( index >= 0 )
		{
			scheme = host.substring( 0, index ).toLowerCase();
			host = host.substring( index + 3 );
		}
		index = host.indexOf( '/' );
		if ( index >= 0 )
			host = host.substring( 0, index );
		SettingsManager.setString( DISTRICT_SCHEME, scheme );
		SettingsManager.setString( VIRTUAL_HOST, host );
	}

	/** The district server's base URL (scheme://host[:port]); "" when no district is set. */
	public static String getDistrictUrl()
	{
		String host = getVirtualHost();
		return host.length() == 0 ? "" : SettingsManager.getString( DISTRICT_SCHEME, "https" ) + "://" + host;
	}

	/**
	 * Leaves the current district: its stored data, settings and login are dropped, and the app
	 * starts again from its launcher, which then asks for a district.
	 */
	public static void changeDistrict( Activity activity )
	{
		DatabaseUtil.clearDatabase();
		activity.deleteFile( "home_screen.json" );
		PreferenceManager.getDefaultSharedPreferences( context() ).edit().clear().apply();
		clearUpdatedTimes();
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage( activity.getPackageName() );
		if ( intent == null )
			intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( activity.getPackageName() );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		activity.startActivity( intent );
		activity.finish();
	}

	public static void setAuthToken( String token )
	{
		if ( validateString( token ) )
			SettingsManager.setString( Setting.AuthToken, token );
		else
			SettingsManager.delete( Setting.AuthToken );
	}

	public static boolean isLoggedIn()
	{
		return validateString( SettingsManager.getString( Setting.AuthToken, null ) );
	}

	public static String getLoginID()
	{
		return SettingsManager.getString( LOGIN_ID, null );
	}

	public static void setLoginID( String loginID )
	{
		SettingsManager.setString( LOGIN_ID, loginID );
	}

	public static int getMyAccountID()
	{
		return SettingsManager.getInteger( MY_ACCOUNT_ID, 0 );
	}

	public static void setMyAccountID( int accountID )
	{
		SettingsManager.setInteger( MY_ACCOUNT_ID, accountID );
	}

	/** The organization the user logged in with, or -1 when none is stored. */
	public static int getLoginOrgID()
	{
		return SettingsManager.getInteger( Setting.LoginOrganization, -1 );
	}

	/** The organization's time zone (from the home info), or null when unknown. */
	public static DateTimeZone getLoginOrgTimezone()
	{
		String id = SettingsManager.getString( Setting.Timezone, null );
		if ( ! validateString( id ) )
			return null;
		try
		{
			return DateTimeZone.forID( id );
		}
		catch ( IllegalArgumentException e )
		{
			return null;
		}
	}

	/** Forgets the logged-in user's role. */
	public static void deletePermissions()
	{
		SettingsManager.delete( Setting.RoleType );
	}

	public static boolean userIsParentOrStudent()
	{
		String role = SettingsManager.getString( Setting.RoleType, "" );
		return "PARENT".equals( role ) || "STUDENT".equals( role );
	}

	public static boolean isLoginForced()
	{
		return SettingsManager.getBoolean( Setting.LoginForced, false );
	}

	public static boolean isPublicInfoEnabled()
	{
		return SettingsManager.getBoolean( Setting.PublicInfoEnabled, true );
	}

	/** The district's name from its anonymous info, else the app's name. */
	public static String getOrgName()
	{
		String name = SettingsManager.getString( Setting.OrgName, null );
		return validateString( name ) ? name : context().getApplicationInfo().loadLabel( context().getPackageManager() ).toString();
	}

	public static String getOrgLabel( boolean plural )
	{
		return context().getString( plural ? R.string.core_org_label_plural : R.string.core_org_label );
	}

	/** This community app is not branded for one district: the district can be changed. */
	public static boolean isBranded()
	{
		return false;
	}

	public static boolean isParentApp()
	{
		return false;
	}

	public static int getBrandstamp()
	{
		return R.drawable.brandstamp;
	}

	/** Adds the calendar to the selected calendars. */
	public static void selectCalendar( Cal calendar )
	{
		Set<Integer> selected = SettingsManager.getIntegerSet( CALENDARS_SELECTED );
		selected.add( calendar.getId() );
		SettingsManager.setIntegerSet( CALENDARS_SELECTED, selected );
	}

	/** The mash's name: 1 news, 2 sports, 3 super; "" for any other id. */
	public static String MashName( int mashID )
	{
		switch ( mashID )
		{
			case 1:
				return "news";
			case 2:
				return "sports";
			case 3:
				return "super";
			default:
				return "";
		}
	}

	// Analytics (no analytics service here: events go to the log)

	public static void analyticsSendView( String view )
	{
		PLLog.debug( "Analytics", "View: " + view );
	}

	public static void analyticsTrackEvent( PLActivity activity, String action )
	{
		analyticsTrackEvent( activity, action, null );
	}

	public static void analyticsTrackEvent( PLActivity activity, String action, String label )
	{
		PLLog.debug( "Analytics", "Event: " + activity.getAnalyticsViewTitle() + " / " + action + ( label == null ? "" : " / " + label ) );
	}

	// Tasks and threads

	public static boolean asyncTaskIsRunning( AsyncTask<?, ?, ?> task )
	{
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED && ! task.isCancelled();
	}

	/** Runs the runnable on a background thread. */
	public static void execute( Runnable runnable )
	{
		AsyncTask.THREAD_POOL_EXECUTOR.execute( runnable );
	}

	public static void executeOnMainThread( Runnable runnable )
	{
		new Handler( Looper.getMainLooper() ).post( runnable );
	}

	/** Runs the task on the shared thread pool, alongside other tasks. */
	@SafeVarargs
	public static <P, T extends AsyncTask<P, ?, ?>> T executePooledAsyncTask( T task, P... params )
	{
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params );
		return task;
	}

	/** Runs the task after the serial tasks started before it. */
	@SafeVarargs
	public static <P, T extends AsyncTask<P, ?, ?>> T executeSerialAsyncTask( T task, P... params )
	{
		task.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, params );
		return task;
	}

	// Broadcasts within the app

	public static void registerReceiver( BroadcastReceiver receiver, String action )
	{
		LocalBroadcastManager.getInstance( context() ).registerReceiver( receiver, new IntentFilter( action ) );
	}

	public static void unregisterReceiver( BroadcastReceiver receiver )
	{
		LocalBroadcastManager.getInstance( context() ).unregisterReceiver( receiver );
	}

	public static void sendBroadcast( Intent intent )
	{
		LocalBroadcastManager.getInstance( context() ).sendBroadcast( intent );
	}

	// Network and files

	public static boolean isNetworkOn()
	{
		ConnectivityManager cm = ( ConnectivityManager )context().getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A name made from the url (its MD5 in hex), usable as a file or resource name. */
	public static String getEncodedUrl( String url )
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for ( byte b : MessageDigest.getInstance( "MD5" ).digest( url.getBytes( StandardCharsets.UTF_8 ) ) )
				hex.append( String.format( "%02x", b ) );
			return hex.toString();
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** Where the url's download is kept in the cache directory. */
	public static File getCachedFile( String url )
	{
		return new File( context().getCacheDir(), getEncodedUrl( url ) );
	}

	public static Bitmap decodeFile( File file )
	{
		return BitmapFactory.decodeFile( file.getPath() );
	}

	/** Decodes the image scaled down by a power of two while both sides stay at least size. */
	public static Bitmap decodeFile( File file, int size )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( file.getPath(), options );
		int sample = 1;
		while ( options.outWidth / ( sample * 2 ) >= size && options.outHeight / ( sample * 2 ) >= size )
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile( file.getPath(), options );
	}

	/** Opens the downloaded PDF in a viewer app; without one, opens its url instead. */
	public static void openPDF( Activity activity, File file, String name, String url )
	{
		Uri uri = FileProvider.getUriForFile( activity, activity.getPackageName() + ".fileprovider", file );
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( uri, "application/pdf" );
		intent.putExtra( Intent.EXTRA_TITLE, name );
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		try
		{
			activity.startActivity( intent );
		}
		catch ( ActivityNotFoundException e )
		{
			visitWebsite( url, activity );
		}
	}

	/** Opens the url in the app that handles it (a browser for web links). */
	public static void visitWebsite( String url, Context context )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		if ( ! ( context instanceof Activity ) )
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( intent );
	}

	/** A text share of the app, with a link to its store page. */
	public static Intent createShareIntent( Context context )
	{
		String appName = context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
		String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra( Intent.EXTRA_SUBJECT, appName );
		intent.putExtra( Intent.EXTRA_TEXT, context.getString( R.string.core_share_text, appName, link ) );
		return intent;
	}

	public static String inputStreamToString( InputStream in ) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 8192 ];
			for ( int n; ( n = in.read( buffer ) ) != -1; )
				out.write( buffer, 0, n );
			return out.toString( "UTF-8" );
		}
		finally
		{
			in.close();
		}
	}

	// Resources and screen

	public static AlertDialog.Builder getAlertDialogBuilder( Context context )
	{
		return new AlertDialog.Builder( context );
	}

	public static int getColor( int resId )
	{
		return ContextCompat.getColor( context(), resId );
	}

	public static Drawable getDrawable( int resId )
	{
		return ContextCompat.getDrawable( context(), resId );
	}

	/** The id of the app's drawable with this name, or 0 when there is none. */
	public static int getDrawableResourceID( String name )
	{
		return context().getResources().getIdentifier( name, "drawable", context().getPackageName() );
	}

	/** The screen's size in pixels. */
	public static Point getScreenSize()
	{
		DisplayMetrics metrics = context().getResources().getDisplayMetrics();
		return new Point( metrics.widthPixels, metrics.heightPixels );
	}

	/** Converts pixels to density-independent pixels. */
	public static int toDP( int pixels )
	{
		return Math.round( pixels / context().getResources().getDisplayMetrics().density );
	}

	/** How long ago the time was, such as "5 minutes ago". */
	public static String calculateAge( DateTime time )
	{
		return DateUtils.getRelativeTimeSpanString( time.getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS ).toString();
	}

	/**
	 * Where the n-th ad (from 0) goes in a list that shows one ad after every frequency items,
	 * counting the ads placed before it.
	 */
	public static int generateAdvertisementIndex( int n, int frequency, Advertisement.Location location )
	{
		return ( n + 1 ) * ( frequency + 1 ) - 1;
	}

	// Strings, JSON and collections

	public static boolean validateString( String value )
	{
		return value != null && value.trim().length() > 0;
	}

	public static boolean validateCollection( Collection<?> collection )
	{
		return collection != null && ! collection.isEmpty();
	}

	/** The text after the last separator; "" when the text or separator is missing. */
	public static String substringAfterLast( String text, String separator )
	{
		if ( text == null || separator == null )
			return "";
		int index = text.lastIndexOf( separator );
		return index < 0 ? "" : text.substring( index + separator.length() );
	}

	/** The items joined with commas. */
	public static String join( Collection<?> items )
	{
		StringBuilder joined = new StringBuilder();
		for ( Iterator<?> it = items.iterator(); it.hasNext(); )
		{
			joined.append( it.next() );
			if ( it.hasNext() )
				joined.append( ',' );
		}
		return joined.toString();
	}

	/** Turns e-mail addresses that are not already links into mailto: links. */
	public static String linkifyHtmlForEmail( String html )
	{
		return html.replaceAll( "(?<![\\w.:/@>+-])([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)(?![^<]*</a>)",
			"<a href=\"mailto:$1\">$1</a>" );
	}

	/** The text as a JSONObject or JSONArray; null when it is neither. */
	public static Object parseJson( String text )
	{
		try
		{
			Object value = new JSONTokener( text ).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray ? value : null;
		}
		catch ( JSONException | NullPointerException e )
		{
			return null;
		}
	}

	/** The array's items as strings; empty for a null array. */
	public static ArrayList<String> stringListFromJSONArray( JSONArray array )
	{
		ArrayList<String> list = new ArrayList<String>();
		for ( int i = 0; array != null && i < array.length(); i++ )
			list.add( array.optString( i ) );
		return list;
	}

	public static ArrayList<String> enumNames( Enum<?>... values )
	{
		ArrayList<String> names = new ArrayList<String>();
		for ( Enum<?> value : values )
			names.add( value.name() );
		return names;
	}

	public static <A, B> ArrayList<B> map( List<A> list, net.parentlink.common.util.Function<A, B> function )
	{
		ArrayList<B> result = new ArrayList<B>( list.size() );
		for ( A item : list )
			result.add( function.apply( item ) );
		return result;
	}

	/**
	 * The list as a List of the class, or null when the list is null or (FIRST) its first
	 * element is not of the class.
	 */
	@SuppressWarnings( "unchecked" )
	public static <T> List<T> typeSafeCast( List<?> list, Class<T> clazz, TypeCheck check )
	{
		if ( list == null || ( ! list.isEmpty() && ! clazz.isInstance( list.get( 0 ) ) ) )
			return null;
		return ( List<T> )list;
	}

	@SafeVarargs
	public static <T> ArrayList<T> newArrayList( T... items )
	{
		return new ArrayList<T>( Arrays.asList( items ) );
	}

	public static <T> ArrayList<T> newArrayList( Collection<? extends T> items )
	{
		return new ArrayList<T>( items );
	}

	public static <T> LinkedList<T> newLinkedList( Collection<? extends T> items )
	{
		return new LinkedList<T>( items );
	}

	@SafeVarargs
	public static <T> HashSet<T> newHashSet( T... items )
	{
		return new HashSet<T>( Arrays.asList( items ) );
	}
}
