package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import districtserver.DistrictServer;

import testsupport.PackageMonitorShadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host of the README's start command: starts the district server replacement, then the app's
 * launcher activity under Robolectric, and plays the device and its user from typed commands.
 */
public class Start
{
	public static void main( String[] args ) throws Exception
	{
		System.setProperty( "robolectric.usePreinstrumentedJars", "false" );
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8765;
		DistrictServer server = DistrictServer.start( port, new File( "stubs/server/data.json" ) );
		System.out.println( "District address to type: http://127.0.0.1:" + port );
		Result result = JUnitCore.runClasses( Session.class );
		for ( Failure f : result.getFailures() )
		{
			System.out.println( f.getTrace() );
		}
		server.stop();
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}

	/** One run of the app, from its launcher activity until `quit` or until its last screen closes. */
	@RunWith( RobolectricTestRunner.class )
	@GraphicsMode( GraphicsMode.Mode.NATIVE )
	@Config( qualifiers = "w360dp-h640dp-xhdpi", shadows = PackageMonitorShadow.class )
	public static class Session
	{
		static final String HELP = "Commands: show | tap <text or id> | type <id> <text> | menu <title or id> | back | swipe <left|right|up|down>"
				+ " | allow | deny | answer ok|cancel [key=value ...] | account <name> <token> | push key=value ... | broadcast <action>"
				+ " | dismiss <notification text> | shot <file.png> | wait | quit";

		/** A started activity, the request code it was started with (-1: none) and its caller. */
		static class Entry
		{
			ActivityController<? extends Activity> controller;
			int request;
			Entry caller;
			boolean resumed = true;

			Activity activity()
			{
				return controller.get();
			}
		}

		final BlockingQueue<String> input = new LinkedBlockingQueue<>();
		final List<Entry> stack = new ArrayList<>();
		final Map<Class<?>, Service> services = new HashMap<>();
		Application app;
		PackageManager pm;
		Thread worker;
		Entry asking, waiting;
		IntentForResult permissions;
		int waitingRequest;
		long clock = System.currentTimeMillis(), lastFrame;
		Bitmap frame;
		int toastsSeen;
		String lastScreen = "";

		@Test
		public void run() throws Exception
		{
			app = RuntimeEnvironment.getApplication();
			pm = app.getPackageManager();
			startProviders();
			Thread reader = new Thread( () ->
			{
				try
				{
					BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
					for ( String line; ( line = in.readLine() ) != null; )
					{
						input.add( line );
					}
				}
				catch ( Exception ignored )
				{
				}
				input.add( "quit" );
			} );
			reader.setDaemon( true );
			reader.start();

			Intent launch = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( app.getPackageName() );
			ActivityInfo launcher = pm.queryIntentActivities( launch, 0 ).get( 0 ).activityInfo;
			launch.setClassName( launcher.packageName, launcher.name );
			System.out.println( HELP );
			guard( () -> start( launch, -1 ) );
			settle( 10000 );
			while ( !stack.isEmpty() )
			{
				String line = input.poll( 30, TimeUnit.MILLISECONDS );
				guard( this::pump );
				if ( line == null || line.trim().isEmpty() )
				{
					continue;
				}
				String[] parts = line.trim().split( "\\s+", 2 );
				String arg = parts.length > 1 ? parts[1] : "";
				if ( parts[0].equals( "quit" ) )
				{
					return;
				}
				guard( () -> command( parts[0], arg ) );
				settle( parts[0].equals( "wait" ) ? 60000 : 10000 );
			}
			System.out.println( "The app has no screen open any more." );
		}

		void command( String cmd, String arg ) throws Exception
		{
			Activity a = top().activity();
			Dialog d = dialog();
			View root = ( d != null ? d.getWindow() : a.getWindow() ).getDecorView();
			switch ( cmd )
			{
			case "show":
				show( a, d );
				break;
			case "tap":
				tap( root, arg );
				break;
			case "allow":
			case "deny":
				if ( permissions != null )
				{
					answer( cmd.equals( "allow" ) );
				}
				break;
			case "answer":
				if ( waiting != null && stack.contains( waiting ) )
				{
					waiting.controller.restart();
					shadowOf( waiting.activity() ).callOnActivityResult( waitingRequest, arg.startsWith( "ok" ) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
							new Intent().putExtras( pairs( arg ) ) );
					waiting.controller.resume();
					waiting.resumed = true;
				}
				waiting = null;
				break;
			case "account":
				String[] account = arg.split( " " );
				shadowOf( AccountManager.get( app ) ).addAccount( new Account( account[0], GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE ) );
				GoogleAuthUtil.setToken( account[0], account[1] );
				break;
			case "type":
				String[] p = arg.split( " ", 2 );
				View field = find( root, p[0] );
				if ( field instanceof EditText )
				{
					field.requestFocus();
					( (EditText) field ).setText( p.length > 1 ? p[1] : "" );
				}
				else
				{
					System.out.println( "No text field " + p[0] );
				}
				break;
			case "menu":
				menu( a, arg );
				break;
			case "back":
				if ( d != null )
				{
					d.onBackPressed();
				}
				else
				{
					a.onBackPressed();
				}
				break;
			case "push":
				push( arg );
				break;
			case "broadcast":
				app.sendBroadcast( new Intent( arg ) );
				break;
			case "dismiss":
				StatusBarNotification n = notification( arg );
				if ( n != null )
				{
					app.getSystemService( NotificationManager.class ).cancel( n.getTag(), n.getId() );
					if ( n.getNotification().deleteIntent != null )
					{
						n.getNotification().deleteIntent.send();
					}
				}
				break;
			case "swipe":
				swipe( root, arg );
				break;
			case "shot":
				shot( a, d, new File( arg ) );
				break;
			case "wait":
				break;
			default:
				System.out.println( HELP );
			}
		}

		/** Runs what the device would run now: due main-thread work, started activities and services, finished activities. */
		void pump() throws Exception
		{
			long now = System.currentTimeMillis();
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( Math.max( 0, now - clock ) ) );
			clock = now;
			List<IntentForResult> started = new ArrayList<>();
			for ( IntentForResult r; ( r = shadowOf( app ).getNextStartedActivityForResult() ) != null; )
			{
				started.add( 0, r );
			}
			shadowOf( app ).clearNextStartedActivities();
			for ( IntentForResult r : started )
			{
				start( r.intent, r.requestCode );
			}
			for ( Intent s; ( s = shadowOf( app ).getNextStartedService() ) != null; )
			{
				startService( s );
			}
			for ( int i = stack.size() - 1; i >= 0; i-- )
			{
				Entry e = stack.get( i );
				if ( e.activity().isFinishing() )
				{
					boolean wasTop = e == top();
					close( e );
					Entry t = top();
					if ( wasTop && t != null && !t.resumed )
					{
						t.controller.restart();
						if ( e.request >= 0 && e.caller == t )
						{
							shadowOf( t.activity() ).callOnActivityResult( e.request, shadowOf( e.activity() ).getResultCode(), shadowOf( e.activity() ).getResultIntent() );
						}
						t.controller.resume();
						t.resumed = true;
					}
				}
			}
			if ( ShadowToast.shownToastCount() > toastsSeen )
			{
				toastsSeen = ShadowToast.shownToastCount();
				System.out.println( "[toast] " + ShadowToast.getTextOfLatestToast() );
			}
			if ( now - lastFrame >= 100 && top() != null )
			{
				// The display's part: redraw invalidated windows, which moves scrolls and animations on.
				lastFrame = now;
				frame( top().activity().getWindow().getDecorView() );
				if ( dialog() != null )
				{
					frame( dialog().getWindow().getDecorView() );
				}
			}
			report();
		}

		void frame( View root )
		{
			if ( root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0 )
			{
				if ( frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight() )
				{
					frame = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
				}
				root.draw( new Canvas( frame ) );
			}
		}

		/** Says which screen (and whether a dialog over it) is now in front, when that changed. */
		void report()
		{
			Dialog d = dialog();
			String screen = top() == null ? "" : top().activity().getClass().getSimpleName() + ( d == null ? "" : " + dialog" ) + ( permissions == null ? "" : " + permission request" )
					+ ( waiting == null ? "" : " + another app's screen" );
			if ( !screen.equals( lastScreen ) && !screen.isEmpty() )
			{
				System.out.println( "[now] " + screen );
			}
			lastScreen = screen;
		}

		/** Pumps until nothing runs for a while (main looper idle, no AsyncTask or push running), at most maxMillis. */
		void settle( long maxMillis )
		{
			long end = System.currentTimeMillis() + maxMillis, quiet = System.currentTimeMillis();
			while ( System.currentTimeMillis() < end && !stack.isEmpty() )
			{
				guard( this::pump );
				boolean busy = !shadowOf( Looper.getMainLooper() ).isIdle() || ( (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR ).getActiveCount() > 0
						|| ( worker != null && worker.isAlive() );
				if ( busy )
				{
					quiet = System.currentTimeMillis();
				}
				else if ( System.currentTimeMillis() - quiet > 500 )
				{
					return;
				}
				sleep( 20 );
			}
			if ( maxMillis > 10000 )
			{
				System.out.println( "(still busy)" );
			}
		}

		void start( Intent intent, int request ) throws Exception
		{
			ComponentName cn = intent.getComponent();
			if ( cn == null )
			{
				ResolveInfo ri = pm.resolveActivity( intent, 0 );
				cn = ri != null && ri.activityInfo.packageName.equals( app.getPackageName() ) ? new ComponentName( app.getPackageName(), ri.activityInfo.name ) : null;
			}
			Class<?> cls = cn == null ? null : load( cn.getClassName() );
			if ( PackageManager.ACTION_REQUEST_PERMISSIONS.equals( intent.getAction() ) && top() != null )
			{
				asking = top();
				permissions = new IntentForResult( intent, request, null );
				boolean granted = true;
				for ( String name : intent.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) )
				{
					granted &= app.checkSelfPermission( name ) == PackageManager.PERMISSION_GRANTED;
				}
				if ( granted )
				{
					answer( true );
				}
				return;
			}
			if ( cls == null || !Activity.class.isAssignableFrom( cls ) )
			{
				System.out.println( "[outside the app" + ( request >= 0 ? ", waiting for `answer`] " : "] " ) + intent + " " + intent.getExtras() );
				if ( request >= 0 && top() != null )
				{
					// The other app's screen covers the caller until it answers.
					waiting = top();
					waitingRequest = request;
					if ( waiting.resumed )
					{
						waiting.controller.pause().stop();
						waiting.resumed = false;
					}
				}
				return;
			}
			int flags = intent.getFlags();
			boolean singleTop = ( flags & Intent.FLAG_ACTIVITY_SINGLE_TOP ) != 0 || pm.getActivityInfo( cn, 0 ).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
			if ( ( flags & Intent.FLAG_ACTIVITY_CLEAR_TASK ) != 0 )
			{
				while ( !stack.isEmpty() )
				{
					close( top() );
				}
			}
			else if ( ( flags & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 )
			{
				int i = stack.size() - 1;
				while ( i >= 0 && stack.get( i ).activity().getClass() != cls )
				{
					i--;
				}
				while ( i >= 0 && stack.size() > i + 1 )
				{
					close( top() );
				}
				if ( i >= 0 && !singleTop )
				{
					close( top() );
				}
			}
			Entry caller = top();
			if ( caller != null && singleTop && caller.activity().getClass() == cls )
			{
				caller.controller.newIntent( intent );
				if ( !caller.resumed )
				{
					caller.controller.restart().resume();
					caller.resumed = true;
				}
				return;
			}
			if ( caller != null && caller.resumed )
			{
				caller.controller.pause();
			}
			Entry e = new Entry();
			e.request = request;
			e.caller = caller;
			e.controller = Robolectric.buildActivity( cls.asSubclass( Activity.class ), intent );
			stack.add( e );
			e.controller.setup();
			if ( caller != null && caller.resumed )
			{
				caller.controller.stop();
				caller.resumed = false;
			}
			report();
		}

		/** The system's permission dialog: grants (or denies) what the app asked for and tells the asking activity. */
		void answer( boolean allow )
		{
			String[] names = permissions.intent.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES );
			int[] results = new int[names.length];
			Arrays.fill( results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED );
			if ( allow )
			{
				shadowOf( app ).grantPermissions( names );
			}
			Intent data = new Intent().putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names ).putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results );
			if ( stack.contains( asking ) )
			{
				shadowOf( asking.activity() ).internalCallDispatchActivityResult( "@android:requestPermissions:", permissions.requestCode, Activity.RESULT_OK, data );
			}
			permissions = null;
		}

		void close( Entry e )
		{
			stack.remove( e );
			if ( e.resumed )
			{
				e.controller.pause().stop();
			}
			e.controller.destroy();
		}

		Entry top()
		{
			return stack.isEmpty() ? null : stack.get( stack.size() - 1 );
		}

		void startService( Intent intent )
		{
			ComponentName cn = intent.getComponent();
			if ( cn == null )
			{
				ResolveInfo ri = pm.resolveService( intent, 0 );
				cn = ri == null ? null : new ComponentName( ri.serviceInfo.packageName, ri.serviceInfo.name );
			}
			Class<?> cls = cn == null ? null : load( cn.getClassName() );
			if ( cls != null && Service.class.isAssignableFrom( cls ) )
			{
				System.out.println( "[service started] " + cls.getSimpleName() );
				Service s = services.computeIfAbsent( cls, c -> Robolectric.buildService( c.asSubclass( Service.class ), intent ).create().get() );
				s.onStartCommand( intent, 0, 1 );
			}
		}

		/** Creates the content providers the manifest names, as the system does when the app starts. */
		void startProviders() throws Exception
		{
			PackageInfo info = pm.getPackageInfo( app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA );
			for ( ProviderInfo p : info.providers == null ? new ProviderInfo[0] : info.providers )
			{
				Class<?> cls = load( p.name );
				if ( cls != null && ContentProvider.class.isAssignableFrom( cls ) )
				{
					Robolectric.buildContentProvider( cls.asSubclass( ContentProvider.class ) ).create( p );
				}
			}
		}

		/** Delivers a push message to the app's FirebaseMessagingService subclass named in the manifest, off the main thread as Firebase does. */
		void push( String arg ) throws Exception
		{
			Bundle data = pairs( arg );
			PackageInfo info = pm.getPackageInfo( app.getPackageName(), PackageManager.GET_SERVICES );
			for ( ServiceInfo s : info.services )
			{
				Class<?> cls = load( s.name );
				if ( cls != null && FirebaseMessagingService.class.isAssignableFrom( cls ) )
				{
					FirebaseMessagingService service = (FirebaseMessagingService) services.computeIfAbsent( cls,
							c -> Robolectric.buildService( c.asSubclass( Service.class ) ).create().get() );
					worker = new Thread( () -> service.onMessageReceived( new RemoteMessage( data ) ) );
					worker.start();
					return;
				}
			}
			System.out.println( "No FirebaseMessagingService in the manifest" );
		}

		/** The key=value words of a command (a value may be "quoted"), as strings. */
		static Bundle pairs( String arg )
		{
			Bundle data = new Bundle();
			Matcher m = Pattern.compile( "(\\S+?)=(\"([^\"]*)\"|\\S*)" ).matcher( arg );
			while ( m.find() )
			{
				data.putString( m.group( 1 ), m.group( 3 ) != null ? m.group( 3 ) : m.group( 2 ) );
			}
			return data;
		}

		void show( Activity a, Dialog d ) throws Exception
		{
			System.out.println( "== " + a.getClass().getSimpleName() + ": " + a.getTitle() );
			System.out.print( texts( a.getWindow().getDecorView() ) );
			List<String> items = new ArrayList<>();
			Menu menu = menuOf( a );
			for ( int i = 0; i < menu.size(); i++ )
			{
				MenuItem item = menu.getItem( i );
				if ( item.isVisible() )
				{
					items.add( item.getTitle() + ( idName( a, item.getItemId() ) == null ? "" : " (" + idName( a, item.getItemId() ) + ")" ) );
				}
			}
			if ( a.getActionBar() != null && ( a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP ) != 0 )
			{
				items.add( "Up (home)" );
			}
			System.out.println( "menu: " + String.join( ", ", items ) );
			if ( d != null )
			{
				System.out.println( "== dialog:" );
				System.out.print( texts( d.getWindow().getDecorView() ) );
			}
			if ( permissions != null )
			{
				System.out.println( "== system dialog: allow " + Arrays.toString( permissions.intent.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) ) + "? (allow | deny)" );
			}
			for ( StatusBarNotification n : shadowOf( app.getSystemService( NotificationManager.class ) ).getActiveNotifications() )
			{
				Bundle x = n.getNotification().extras;
				System.out.println( "notification: " + x.getCharSequence( Notification.EXTRA_TITLE ) + ": " + x.getCharSequence( Notification.EXTRA_TEXT ) );
			}
		}

		/** The visible text of a window, a line per view: "[id] text". */
		String texts( View root )
		{
			StringBuilder out = new StringBuilder();
			for ( View v : visible( root ) )
			{
				String s = null, id = idName( v.getContext(), v.getId() );
				if ( v instanceof EditText )
				{
					TextView t = (TextView) v;
					String text = t.getTransformationMethod() instanceof PasswordTransformationMethod ? t.getText().toString().replaceAll( ".", "*" ) : t.getText().toString();
					s = "<" + ( t.length() > 0 ? text : "(" + ( t.getHint() == null ? "" : t.getHint() ) + ")" ) + ">";
				}
				else if ( v instanceof CompoundButton )
				{
					s = ( ( (CompoundButton) v ).isChecked() ? "[x] " : "[ ] " ) + ( (TextView) v ).getText();
				}
				else if ( v instanceof TextView && ( (TextView) v ).length() > 0 )
				{
					s = ( (TextView) v ).getText().toString();
				}
				else if ( v instanceof WebView )
				{
					// Robolectric renders no page: show its address, or the text of the HTML it was given.
					ShadowWebView.LoadDataWithBaseURL html = shadowOf( (WebView) v ).getLastLoadDataWithBaseURL();
					String url = ( (WebView) v ).getUrl();
					s = url != null || html == null ? "(web page " + url + ")" : "(web page) " + Html.fromHtml( html.data, 0 );
				}
				else if ( v instanceof ProgressBar && ( (ProgressBar) v ).isIndeterminate() )
				{
					s = "(busy)";
				}
				else if ( v instanceof ImageView && v.isClickable() && id != null )
				{
					s = "(image)";
				}
				if ( s != null )
				{
					out.append( id == null ? "" : "[" + id + "] " ).append( s.trim().replace( "\n", " | " ) ).append( '\n' );
				}
			}
			return out.toString();
		}

		/** Views that are shown and, horizontally, on screen (pager pages beside the current one are not). */
		List<View> visible( View root )
		{
			List<View> out = new ArrayList<>();
			collect( root, root.getWidth(), out );
			return out;
		}

		void collect( View v, int width, List<View> out )
		{
			int[] at = new int[2];
			v.getLocationInWindow( at );
			if ( !v.isShown() || ( width > 0 && v.getWidth() > 0 && ( at[0] >= width || at[0] + v.getWidth() <= 0 ) ) )
			{
				return;
			}
			out.add( v );
			for ( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ )
			{
				collect( ( (ViewGroup) v ).getChildAt( i ), width, out );
			}
		}

		/** The visible view whose id name or text is q (exactly, else containing it), or null. */
		View find( View root, String q )
		{
			List<View> views = visible( root );
			for ( int pass = 0; pass < 2; pass++ )
			{
				for ( View v : views )
				{
					String id = idName( v.getContext(), v.getId() ), text = v instanceof TextView ? ( (TextView) v ).getText().toString().trim() : null;
					if ( q.equals( id ) || ( text != null && ( pass == 0 ? text.equalsIgnoreCase( q ) : text.toLowerCase().contains( q.toLowerCase() ) ) ) )
					{
						return v;
					}
				}
			}
			return null;
		}

		void tap( View root, String q ) throws Exception
		{
			View v = find( root, q );
			if ( v == null )
			{
				StatusBarNotification n = notification( q );
				if ( n == null )
				{
					System.out.println( "Nothing to tap: " + q );
					return;
				}
				n.getNotification().contentIntent.send();
				if ( ( n.getNotification().flags & Notification.FLAG_AUTO_CANCEL ) != 0 )
				{
					app.getSystemService( NotificationManager.class ).cancel( n.getTag(), n.getId() );
				}
				return;
			}
			for ( View c = v; c.getParent() instanceof View; c = (View) c.getParent() )
			{
				if ( c.getParent() instanceof AdapterView )
				{
					AdapterView<?> list = (AdapterView<?>) c.getParent();
					int position = list.getPositionForView( c );
					list.performItemClick( c, position, list.getItemIdAtPosition( position ) );
					return;
				}
				if ( c.isClickable() )
				{
					c.performClick();
					return;
				}
			}
			v.performClick();
		}

		/** Drags a finger across the first shown view that can scroll that way (pager pages, lists). */
		void swipe( View root, String direction )
		{
			int dx = direction.equals( "left" ) ? -1 : direction.equals( "right" ) ? 1 : 0, dy = direction.equals( "up" ) ? -1 : direction.equals( "down" ) ? 1 : 0;
			for ( View v : visible( root ) )
			{
				if ( dx != 0 ? v.canScrollHorizontally( -dx ) : dy != 0 && v.canScrollVertically( -dy ) )
				{
					int[] at = new int[2];
					v.getLocationInWindow( at );
					float x = at[0] + v.getWidth() * ( 0.5f - 0.4f * dx ), y = at[1] + v.getHeight() * ( 0.5f - 0.4f * dy );
					long t = SystemClock.uptimeMillis();
					root.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, x, y, 0 ) );
					for ( int i = 1; i <= 10; i++ )
					{
						root.dispatchTouchEvent( MotionEvent.obtain( t, t + 20 * i, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
								x + dx * 0.08f * v.getWidth() * i, y + dy * 0.08f * v.getHeight() * i, 0 ) );
					}
					return;
				}
			}
			System.out.println( "Nothing to swipe " + direction );
		}

		/** The options menu as the window holds it (or built as the window would), prepared as when it opens. */
		Menu menuOf( Activity a )
		{
			Menu menu = shadowOf( a ).getOptionsMenu();
			if ( menu == null )
			{
				MenuBuilder built = new MenuBuilder( a );
				built.setCallback( new MenuBuilder.Callback()
				{
					public boolean onMenuItemSelected( MenuBuilder m, MenuItem item )
					{
						return a.onMenuItemSelected( Window.FEATURE_OPTIONS_PANEL, item );
					}

					public void onMenuModeChange( MenuBuilder m )
					{
					}
				} );
				a.onCreatePanelMenu( Window.FEATURE_OPTIONS_PANEL, built );
				menu = built;
			}
			a.onPreparePanel( Window.FEATURE_OPTIONS_PANEL, null, menu );
			return menu;
		}

		void menu( Activity a, String q )
		{
			if ( q.equals( "home" ) || q.equalsIgnoreCase( "up" ) )
			{
				a.onMenuItemSelected( Window.FEATURE_OPTIONS_PANEL, new MenuBuilder( a ).add( 0, android.R.id.home, 0, "Up" ) );
				return;
			}
			Menu menu = menuOf( a );
			for ( int i = 0; i < menu.size(); i++ )
			{
				MenuItem item = menu.getItem( i );
				if ( item.isVisible() && ( q.equalsIgnoreCase( String.valueOf( item.getTitle() ) ) || q.equals( idName( a, item.getItemId() ) ) ) )
				{
					if ( item instanceof MenuItemImpl )
					{
						( (MenuItemImpl) item ).invoke();
					}
					else
					{
						a.onMenuItemSelected( Window.FEATURE_OPTIONS_PANEL, item );
					}
					return;
				}
			}
			System.out.println( "No menu item " + q );
		}

		/** Draws the activity's window, and a showing dialog over it dimmed, into a PNG. */
		void shot( Activity a, Dialog d, File file ) throws Exception
		{
			View root = a.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap( Math.max( 1, root.getWidth() ), Math.max( 1, root.getHeight() ), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( bitmap );
			root.draw( canvas );
			if ( d != null )
			{
				View dv = d.getWindow().getDecorView();
				canvas.drawARGB( 0x99, 0, 0, 0 );
				canvas.translate( ( bitmap.getWidth() - dv.getWidth() ) / 2f, ( bitmap.getHeight() - dv.getHeight() ) / 2f );
				dv.draw( canvas );
			}
			try ( FileOutputStream out = new FileOutputStream( file ) )
			{
				bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
			}
			System.out.println( "Wrote " + file.getAbsolutePath() );
		}

		/** The dialog showing over the front activity (the last shown), or null. */
		Dialog dialog()
		{
			Dialog d = null;
			for ( Dialog x : ShadowDialog.getShownDialogs() )
			{
				Context c = x.getContext();
				while ( c instanceof ContextWrapper && !( c instanceof Activity ) )
				{
					c = ( (ContextWrapper) c ).getBaseContext();
				}
				d = x.isShowing() && top() != null && ( !( c instanceof Activity ) || c == top().activity() ) ? x : d;
			}
			return d;
		}

		StatusBarNotification notification( String q )
		{
			for ( StatusBarNotification n : shadowOf( app.getSystemService( NotificationManager.class ) ).getActiveNotifications() )
			{
				Bundle x = n.getNotification().extras;
				if ( ( x.getCharSequence( Notification.EXTRA_TITLE ) + " " + x.getCharSequence( Notification.EXTRA_TEXT ) ).toLowerCase().contains( q.toLowerCase() ) )
				{
					return n;
				}
			}
			return null;
		}

		static String idName( Context c, int id )
		{
			try
			{
				return id == View.NO_ID || id == 0 ? null : c.getResources().getResourceEntryName( id );
			}
			catch ( RuntimeException e )
			{
				return null;
			}
		}

		Class<?> load( String name )
		{
			try
			{
				return Class.forName( name, false, getClass().getClassLoader() );
			}
			catch ( ClassNotFoundException | LinkageError e )
			{
				return null;
			}
		}

		interface Step
		{
			void run() throws Exception;
		}

		/** Runs a step; an exception from the app is shown, as a crash would be, and the session goes on. */
		void guard( Step step )
		{
			try
			{
				step.run();
			}
			catch ( Throwable t )
			{
				for ( Throwable c = t; c != null; c = c.getCause() )
				{
					System.out.println( ( c == t ? "[app error] " : "  caused by " ) + c );
					for ( StackTraceElement el : c.getStackTrace() )
					{
						if ( !el.getClassName().matches( "(org\\.robolectric|java|jdk|sun|org\\.junit)\\..*" ) )
						{
							System.out.println( "    at " + el );
						}
					}
				}
			}
		}

		static void sleep( long ms )
		{
			try
			{
				Thread.sleep( ms );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
