/*
 * Runs an Android app interactively inside a Robolectric test, acting as both the system and the
 * user. main starts a local server on a port, runs the one test through JUnit, prints any failure
 * traces and exits with the test's status. In run, a reader thread feeds stdin lines into a queue.
 * The main loop alternates pump with typed commands: pump advances the main looper to wall-clock
 * time, starts requested activities and services, closes finished activities and reports toasts
 * and screen changes. Activities live on a stack of Entry records whose lifecycle this class
 * drives itself, and each step goes through guard so an app exception is printed and the session
 * continues.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import districtserver.DistrictServer;

import testsupport.PackageMonitorShadow;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host of the README's start command: starts the district server replacement, then runs the app
 * from its launcher activity under Robolectric (until `quit` or its last screen closes), playing the
 * device and its user from typed commands.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi", shadows = PackageMonitorShadow.class )
public class Start
{
	/**
	 * Printed once at startup and again for any command word the switch in command does not know,
	 * so its words must match those cases.
	 */
	static final String HELP = "Commands: show | tap <text or id> | type <id> <text> | menu <title or id> | back | swipe <left|right|up|down>"
			+ " | allow | deny | answer ok|cancel [key=value ...] | account <name> <token> | push key=value ... | token <value> | broadcast <action>"
			+ " | dismiss <notification text> | shot <file.png> | wait | quit";

	public static void main( String[] args ) throws Exception
	{
		// Set before runClasses so the Robolectric runner sees it when it starts.
		System.setProperty( "robolectric.usePreinstrumentedJars", "false" );
		// The first argument is the port, 8765 when absent; a non-numeric argument throws
		// NumberFormatException before the server starts.
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8765;
		// Started before the test so the app can reach it at the printed address; its data file
		// path is relative to the working directory.
		DistrictServer server = DistrictServer.start( port, new File( "stubs/server/data.json" ) );
		System.out.println( "District address to type: http://127.0.0.1:" + port );
		// Runs the run() test below in this JVM and returns when run() returns: on quit, at the
		// end of input, or when no screen is left.
		Result result = JUnitCore.runClasses( Start.class );
		for ( Failure f : result.getFailures() )
		{
			System.out.println( f.getTrace() );
		}
		server.stop();
		// Exits 0 only when the test had no failures; System.exit also ends a push worker thread
		// that may still be running.
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}

	/** A started activity, the request code it was started with (-1: none) and its caller. */
	static class Entry
	{
		/**
		 * Drives this activity's lifecycle; caller is the entry that was on top when it started,
		 * which pump uses to decide whether a result goes back to it.
		 */
		ActivityController<? extends Activity> controller;
		int request;
		Entry caller;
		/**
		 * Records whether the entry was last resumed or stopped, so stop and start never pause or
		 * stop a controller twice.
		 */
		boolean resumed = true;
	}

	/**
	 * Filled by the reader thread and polled by run's loop; "quit" is appended when stdin ends.
	 */
	final BlockingQueue<String> input = new LinkedBlockingQueue<>();
	/**
	 * Back stack whose last element is the front screen, as read by top().
	 */
	final List<Entry> stack = new ArrayList<>();
	/**
	 * One instance per service class, created on its first start or push and reused after that.
	 */
	final Map<Class<?>, Service> services = new HashMap<>();
	Application app;
	PackageManager pm;
	Thread worker;
	/**
	 * asking is the entry that requested permissions; waiting is the entry covered by another
	 * app's screen, and waitingRequest is the request code it used.
	 */
	Entry asking, waiting;
	/**
	 * Non-null while a permission request awaits allow or deny.
	 */
	IntentForResult permissions;
	/**
	 * toastsSeen is the count of toasts already printed, so pump prints only newer ones.
	 */
	int waitingRequest, toastsSeen;
	/**
	 * clock is the wall time up to which the main looper has been advanced; lastFrame limits
	 * redraws to one per 100 ms.
	 */
	long clock = System.currentTimeMillis(), lastFrame;
	/**
	 * Reused by draw as long as the window size stays the same.
	 */
	Bitmap frame;
	/**
	 * The last description from report, so only changes are printed.
	 */
	String lastScreen = "";

	@Test
	public void run() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		// The system creates the manifest's content providers when the app starts.
		PackageInfo info = pm.getPackageInfo( app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA );
		// providers is null when the manifest declares none.
		for ( ProviderInfo p : info.providers == null ? new ProviderInfo[0] : info.providers )
		{
			// load gives null for names that are missing from the classpath or are not a
			// ContentProvider; those are skipped.
			Class<? extends ContentProvider> cls = load( p.name, ContentProvider.class );
			if ( cls != null )
			{
				Robolectric.buildContentProvider( cls ).create( p );
			}
		}
		// stdin is read on its own thread so the main loop keeps pumping while nothing is typed;
		// as a daemon it does not keep the JVM alive.
		Thread reader = new Thread( () ->
		{
			try
			{
				new BufferedReader( new InputStreamReader( System.in ) ).lines().forEach( input::add );
			}
			finally
			{
				// Runs at end of input or on a read error, so the loop below ends either way.
				input.add( "quit" );
			}
		} );
		reader.setDaemon( true );
		reader.start();
		System.out.println( HELP );
		// A request of -1 means nothing waits for the launch screen's result.
		guard( () -> start( pm.getLaunchIntentForPackage( app.getPackageName() ), -1 ) );
		// Gives the first screen up to 10 s to finish its startup work before the prompt is used.
		settle( 10000 );
		while ( !stack.isEmpty() )
		{
			// The 30 ms timeout returns null when nothing was typed, so pump still runs about
			// every 30 ms and timers and background results keep flowing.
			String line = input.poll( 30, TimeUnit.MILLISECONDS );
			guard( this::pump );
			// Splits off the command word, e.g. "type email a b" gives "type" and "email a b"; a
			// null or blank line gives "", which runs no command.
			String[] parts = line == null ? new String[] { "" } : line.trim().split( "\\s+", 2 );
			if ( parts[0].equals( "quit" ) )
			{
				return;
			}
			if ( !parts[0].isEmpty() )
			{
				guard( () -> command( parts[0], parts.length > 1 ? parts[1] : "" ) );
				// wait gets a 60 s settle budget; every other command gets 10 s.
				settle( parts[0].equals( "wait" ) ? 60000 : 10000 );
			}
		}
		System.out.println( "The app has no screen open any more." );
	}

	void command( String cmd, String arg ) throws Exception
	{
		// Commands act on the top activity, or on its dialog when one is showing; root is the
		// dialog's decor view then, so tap, type and swipe search the dialog.
		Activity a = top().controller.get();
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
				// Ignored when no permission request is pending.
				answer( cmd.equals( "allow" ) );
			}
			break;
		case "answer":
			// If the waiting caller was closed in the meantime, the answer is dropped; waiting is
			// cleared either way.
			if ( waiting != null && stack.contains( waiting ) )
			{
				// RESULT_OK when the argument starts with "ok", otherwise RESULT_CANCELED. For
				// example, answer ok code=42 state="a b" delivers the extras code="42" and
				// state="a b".
				resume( waiting, waitingRequest, arg.startsWith( "ok" ) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtras( pairs( arg ) ) );
			}
			waiting = null;
			break;
		case "account":
			String[] account = arg.split( " " );
			// Expects two words, a name and then a token; the account gets Google's account type.
			shadowOf( AccountManager.get( app ) ).addAccount( new Account( account[0], GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE ) );
			GoogleAuthUtil.setToken( account[0], account[1] );
			break;
		case "type":
			String[] p = arg.split( " ", 2 );
			View field = find( root, p[0] );
			if ( !( field instanceof EditText ) )
			{
				System.out.println( "No text field " + p[0] );
				break;
			}
			// Focus comes first so focus listeners run as they would for a user before the text
			// changes.
			field.requestFocus();
			( (EditText) field ).setText( p.length > 1 ? p[1] : "" );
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
			// Parsed before push so the worker thread's lambda captures a finished Bundle.
			Bundle data = pairs( arg );
			push( service -> service.onMessageReceived( new RemoteMessage( data ) ) );
			break;
		case "token":
			push( service -> service.onNewToken( arg ) );
			break;
		case "broadcast":
			// A bare action with no extras or data.
			app.sendBroadcast( new Intent( arg ) );
			break;
		case "dismiss":
			StatusBarNotification n = notification( arg );
			if ( n != null )
			{
				// Removes the notification and then sends its deleteIntent, as when a user swipes
				// it away.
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
			// PNG is lossless, so the quality value 100 has no effect; the path is relative to the
			// working directory.
			try ( FileOutputStream out = new FileOutputStream( arg ) )
			{
				draw( a, d ).compress( Bitmap.CompressFormat.PNG, 100, out );
			}
			System.out.println( "Wrote " + new File( arg ).getAbsolutePath() );
			break;
		// Does nothing here; run gives it the longer settle.
		case "wait":
			break;
		default:
			System.out.println( HELP );
		}
	}

	/** Runs what the device would run now: due main-thread work, started activities and services, finished activities, the display. */
	void pump() throws Exception
	{
		long now = System.currentTimeMillis();
		// Advances the main looper by the real time elapsed since the last pump, so delayed work
		// fires about when it would on a device; max(0) guards against the clock going back.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( Math.max( 0, now - clock ) ) );
		clock = now;
		do
		{
			List<IntentForResult> started = new ArrayList<>();
			// Each record is inserted at the front, which reverses the order they are returned in;
			// they are then started in list order.
			for ( IntentForResult r; ( r = shadowOf( app ).getNextStartedActivityForResult() ) != null; )
			{
				started.add( 0, r );
			}
			// Clears the remaining started-activity records, so the peek at the loop's end sees
			// only activities started during this pass.
			shadowOf( app ).clearNextStartedActivities();
			for ( IntentForResult r : started )
			{
				start( r.intent, r.requestCode );
			}
			for ( Intent s; ( s = shadowOf( app ).getNextStartedService() ) != null; )
			{
				Class<? extends Service> cls = resolve( s, Service.class );
				if ( cls != null )
				{
					System.out.println( "[service started] " + cls.getSimpleName() );
					// flags 0 and startId 1; service() creates the instance only on its first
					// start.
					service( cls, s ).onStartCommand( s, 0, 1 );
				}
			}
			// Walks from the top down so removing an entry does not shift the indices still to be
			// visited.
			for ( int i = stack.size() - 1; i >= 0; i-- )
			{
				Entry e = stack.get( i );
				if ( e.controller.get().isFinishing() )
				{
					// Only when the front activity finished and the new top is stopped is that top
					// resumed. It receives the finished activity's result code and intent only if
					// it was that activity's caller; otherwise -1 skips onActivityResult.
					boolean wasTop = e == top();
					close( e );
					Entry t = top();
					if ( wasTop && t != null && !t.resumed )
					{
						resume( t, e.caller == t ? e.request : -1, shadowOf( e.controller.get() ).getResultCode(), shadowOf( e.controller.get() ).getResultIntent() );
					}
				}
			}
		}
		// Screens started while others finished are started too.
		while ( shadowOf( app ).peekNextStartedActivity() != null );
		if ( ShadowToast.shownToastCount() > toastsSeen )
		{
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println( "[toast] " + ShadowToast.getTextOfLatestToast() );
		}
		Dialog d = dialog();
		// Redraws at most once per 100 ms, and only while the activity's or dialog's window is
		// dirty.
		if ( now - lastFrame >= 100 && top() != null && ( top().controller.get().getWindow().getDecorView().isDirty() || d != null && d.getWindow().getDecorView().isDirty() ) )
		{
			lastFrame = now;
			draw( top().controller.get(), d );
		}
		report();
	}

	/** Says which screen (and what over it) is now in front, when that changed. */
	void report()
	{
		// For example "LoginActivity + dialog + permission request"; the string is empty when no
		// activity is left.
		String screen = top() == null ? "" : top().controller.get().getClass().getSimpleName() + ( dialog() == null ? "" : " + dialog" )
				+ ( permissions == null ? "" : " + permission request" ) + ( waiting == null ? "" : " + another app's screen" );
		// An empty description is not printed, since run prints its own line when the stack
		// empties.
		if ( !screen.equals( lastScreen ) && !screen.isEmpty() )
		{
			System.out.println( "[now] " + screen );
		}
		lastScreen = screen;
	}

	/** Pumps until nothing runs for a while (main looper idle, no AsyncTask or push running), at most maxMillis. */
	void settle( long maxMillis ) throws InterruptedException
	{
		// quiet holds the last time anything was seen busy.
		long end = System.currentTimeMillis() + maxMillis, quiet = System.currentTimeMillis();
		while ( System.currentTimeMillis() < end && !stack.isEmpty() )
		{
			guard( this::pump );
			// Busy means queued main-looper work, a running AsyncTask pool thread or a live push
			// worker; 500 ms without any of these ends the settle early.
			if ( !shadowOf( Looper.getMainLooper() ).isIdle() || ( (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR ).getActiveCount() > 0 || ( worker != null && worker.isAlive() ) )
			{
				quiet = System.currentTimeMillis();
			}
			else if ( System.currentTimeMillis() - quiet > 500 )
			{
				return;
			}
			Thread.sleep( 20 );
		}
		// Reached on timeout or when the stack empties; only budgets above 10 s, such as wait's,
		// print this.
		if ( maxMillis > 10000 )
		{
			System.out.println( "(still busy)" );
		}
	}

	/** Starts an activity as the system would: the permission dialog, another app's screen, or one of the app's activities. */
	void start( Intent intent, int request ) throws Exception
	{
		// A permission request is the system's own dialog, so it is recorded rather than launched;
		// if every name is already granted, it is answered at once.
		if ( PackageManager.ACTION_REQUEST_PERMISSIONS.equals( intent.getAction() ) && top() != null )
		{
			asking = top();
			permissions = new IntentForResult( intent, request, null );
			if ( Arrays.stream( intent.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) ).allMatch( n -> app.checkSelfPermission( n ) == PackageManager.PERMISSION_GRANTED ) )
			{
				answer( true );
			}
			return;
		}
		Class<? extends Activity> cls = resolve( intent, Activity.class );
		if ( cls == null )
		{
			// request >= 0 means the caller expects a result, which the user then supplies with
			// answer.
			System.out.println( "[outside the app" + ( request >= 0 ? ", waiting for `answer`] " : "] " ) + intent + " " + intent.getExtras() );
			if ( request >= 0 && top() != null )
			{
				// The other app's screen covers the caller until it answers.
				waiting = top();
				waitingRequest = request;
				// The caller stays stopped until answer restarts it through resume.
				stop( waiting );
			}
			return;
		}
		// i ends at the highest entry of the same class, or -1 when there is none.
		int flags = intent.getFlags(), i = stack.size() - 1;
		while ( i >= 0 && stack.get( i ).controller.get().getClass() != cls )
		{
			i--;
		}
		// keep is how many entries survive: none for CLEAR_TASK; with CLEAR_TOP and an existing
		// instance, those below it; otherwise all. For example, with [Home, List, Detail] and List
		// started with CLEAR_TOP, i=1 and keep=1, so Detail and List close and a new List goes on
		// Home.
		int keep = ( flags & Intent.FLAG_ACTIVITY_CLEAR_TASK ) != 0 ? 0 : ( flags & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 && i >= 0 ? i : stack.size();
		while ( stack.size() > keep )
		{
			close( top() );
		}
		Entry caller = top();
		// The caller is paused before the new activity is set up (create through resume) and
		// stopped after it, in the order Android uses.
		if ( caller != null && caller.resumed )
		{
			caller.controller.pause();
		}
		Entry e = new Entry();
		e.request = request;
		e.caller = caller;
		e.controller = Robolectric.buildActivity( cls, intent );
		stack.add( e );
		e.controller.setup();
		if ( caller != null && caller.resumed )
		{
			caller.controller.stop();
			caller.resumed = false;
		}
		report();
	}

	/** Brings a stopped activity back to the front, with the result of the request it made (-1: none). */
	void resume( Entry e, int request, int code, Intent data )
	{
		// The result is delivered after restart and before resume, matching where onActivityResult
		// falls on Android.
		e.controller.restart();
		if ( request >= 0 )
		{
			shadowOf( e.controller.get() ).callOnActivityResult( request, code, data );
		}
		e.controller.resume();
		e.resumed = true;
	}

	void stop( Entry e )
	{
		// Only a resumed entry is paused and stopped; an entry that is already stopped is just
		// marked.
		if ( e.resumed )
		{
			e.controller.pause().stop();
		}
		e.resumed = false;
	}

	void close( Entry e )
	{
		// Removed first so top() already points at the next entry when the lifecycle calls run.
		stack.remove( e );
		stop( e );
		e.controller.destroy();
	}

	Entry top()
	{
		return stack.isEmpty() ? null : stack.get( stack.size() - 1 );
	}

	/** The system's permission dialog: grants (or denies) what the app asked for and tells the asking activity. */
	void answer( boolean allow )
	{
		// Every requested name gets the same answer; grants go into the shadow app before the
		// callback so checkSelfPermission agrees with it.
		String[] names = permissions.intent.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES );
		int[] results = new int[names.length];
		Arrays.fill( results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED );
		if ( allow )
		{
			shadowOf( app ).grantPermissions( names );
		}
		Intent data = new Intent().putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names ).putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results );
		// If the asking activity has closed, only the pending request is cleared.
		if ( stack.contains( asking ) )
		{
			// The "@android:requestPermissions:" prefix makes Activity route this result to
			// onRequestPermissionsResult, with names and results taken from the extras.
			shadowOf( asking.controller.get() ).internalCallDispatchActivityResult( "@android:requestPermissions:", permissions.requestCode, Activity.RESULT_OK, data );
		}
		permissions = null;
	}

	Service service( Class<? extends Service> cls, Intent intent )
	{
		// The intent is used only when the instance is created; later starts reuse it, and push
		// passes null.
		return services.computeIfAbsent( cls, c -> Robolectric.buildService( cls, intent ).create().get() );
	}

	/** Hands a push message, or a new push token, to the app's FirebaseMessagingService subclass named in the manifest, off the main thread as Firebase does. */
	void push( Consumer<FirebaseMessagingService> delivery ) throws Exception
	{
		// The first manifest service whose class extends FirebaseMessagingService gets the
		// delivery.
		for ( ServiceInfo s : pm.getPackageInfo( app.getPackageName(), PackageManager.GET_SERVICES ).services )
		{
			Class<? extends FirebaseMessagingService> cls = load( s.name, FirebaseMessagingService.class );
			if ( cls != null )
			{
				FirebaseMessagingService service = (FirebaseMessagingService) service( cls, null );
				// Kept in worker so settle waits while the delivery runs; only the latest delivery
				// thread is tracked.
				worker = new Thread( () -> delivery.accept( service ) );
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
		// The key runs up to the first '='; the value is either quoted (group 3, quotes stripped)
		// or runs to the next whitespace (group 2). For example, a=1 b="x y" c= gives a="1", b="x
		// y", c="", while a word without '=' such as ok is skipped.
		Matcher m = Pattern.compile( "(\\S+?)=(\"([^\"]*)\"|\\S*)" ).matcher( arg );
		while ( m.find() )
		{
			data.putString( m.group( 1 ), m.group( 3 ) != null ? m.group( 3 ) : m.group( 2 ) );
		}
		return data;
	}

	void show( Activity a, Dialog d )
	{
		System.out.println( "== " + a.getClass().getSimpleName() + ": " + a.getTitle() );
		System.out.print( texts( a.getWindow().getDecorView() ) );
		List<String> items = new ArrayList<>();
		for ( MenuItem item : menuItems( a ) )
		{
			// The id name is shown so the item can also be selected by id.
			String id = idName( a, item.getItemId() );
			items.add( item.getTitle() + ( id == null ? "" : " (" + id + ")" ) );
		}
		// Listed when the action bar shows home-as-up; "menu up" or "menu home" selects it.
		if ( a.getActionBar() != null && ( a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP ) != 0 )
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
			System.out.println( "notification: " + label( n, ": " ) );
		}
	}

	/** The visible text of a window, a line per view: "[id] text" (a web page: its address, or the text of the HTML it was given). */
	String texts( View root )
	{
		StringBuilder out = new StringBuilder();
		for ( View v : visible( root, new ArrayList<>() ) )
		{
			// Each view gets the first description that fits, or none. An EditText shows as
			// <text>, its hint in parentheses when empty, or stars for a password. A checkbox
			// shows [x] or [ ]. Web views show their URL, or the text of HTML given by
			// loadDataWithBaseURL. An indeterminate progress bar shows (busy), and a clickable
			// image with an id shows (image).
			TextView t = v instanceof TextView ? (TextView) v : null;
			WebView w = v instanceof WebView ? (WebView) v : null;
			String id = idName( v.getContext(), v.getId() ), s = v instanceof EditText
					? "<" + ( t.length() == 0 ? "(" + ( t.getHint() == null ? "" : t.getHint() ) + ")"
							: t.getTransformationMethod() instanceof PasswordTransformationMethod ? t.getText().toString().replaceAll( ".", "*" ) : t.getText() ) + ">"
					: v instanceof CompoundButton ? ( ( (CompoundButton) v ).isChecked() ? "[x] " : "[ ] " ) + t.getText()
					: t != null && t.length() > 0 ? t.getText().toString()
					: w != null && ( w.getUrl() != null || shadowOf( w ).getLastLoadDataWithBaseURL() == null ) ? "(web page " + w.getUrl() + ")"
					: w != null ? "(web page) " + Html.fromHtml( shadowOf( w ).getLastLoadDataWithBaseURL().data, 0 )
					: v instanceof ProgressBar && ( (ProgressBar) v ).isIndeterminate() ? "(busy)"
					: v instanceof ImageView && v.isClickable() && id != null ? "(image)" : null;
			if ( s != null )
			{
				// For example, id "title" with text "Hi\nthere" prints "[title] Hi | there".
				out.append( id == null ? "" : "[" + id + "] " ).append( s.trim().replace( "\n", " | " ) ).append( '\n' );
			}
		}
		return out.toString();
	}

	/** Views that are shown and, horizontally, on screen (pager pages beside the current one are not). */
	List<View> visible( View v, List<View> out )
	{
		// A view wholly left or right of 0..width is dropped together with its children. A zero
		// width, as before layout, counts as on screen. For example, with width 720 a page at
		// x=720 fails at[0] < width and is skipped.
		int width = v.getRootView().getWidth();
		int[] at = new int[2];
		v.getLocationInWindow( at );
		if ( v.isShown() && ( width <= 0 || v.getWidth() <= 0 || ( at[0] < width && at[0] + v.getWidth() > 0 ) ) )
		{
			out.add( v );
			for ( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ )
			{
				visible( ( (ViewGroup) v ).getChildAt( i ), out );
			}
		}
		return out;
	}

	/** The visible view whose id name or text is q (exactly, else containing it), or null. */
	View find( View root, String q )
	{
		List<View> views = visible( root, new ArrayList<>() );
		// The first pass matches the id exactly or the whole text ignoring case; the second
		// matches a case-insensitive substring of the text. The first view in visible order wins.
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

	/** Taps a view (as the list row or clickable view holding it receives it), else a notification. */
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
			// Sends the content intent; an auto-cancel notification is then removed, as the system
			// does.
			n.getNotification().contentIntent.send();
			if ( ( n.getNotification().flags & Notification.FLAG_AUTO_CANCEL ) != 0 )
			{
				app.getSystemService( NotificationManager.class ).cancel( n.getTag(), n.getId() );
			}
			return;
		}
		// Walks up from the matched view: a view whose parent is an AdapterView is clicked as that
		// list's item; otherwise the first clickable view on the way, starting with the match
		// itself, gets the click; if neither is found, the match is clicked.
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
		// Unit direction: "left" gives dx=-1. Content then scrolls the opposite way, hence
		// canScrollHorizontally(-dx) below.
		int dx = direction.equals( "left" ) ? -1 : direction.equals( "right" ) ? 1 : 0, dy = direction.equals( "up" ) ? -1 : direction.equals( "down" ) ? 1 : 0;
		for ( View v : visible( root, new ArrayList<>() ) )
		{
			if ( dx != 0 ? v.canScrollHorizontally( -dx ) : dy != 0 && v.canScrollVertically( -dy ) )
			{
				int[] at = new int[2];
				v.getLocationInWindow( at );
				// Starts 40% off centre against the swipe direction. For example, at width 600 a
				// left swipe starts at x+540, and ten 48 px steps end at x+60, covering 80% of the
				// view.
				float x = at[0] + v.getWidth() * ( 0.5f - 0.4f * dx ), y = at[1] + v.getHeight() * ( 0.5f - 0.4f * dy );
				long t = SystemClock.uptimeMillis();
				// One DOWN, nine MOVEs and one UP, 20 ms apart, are sent to the root so normal
				// dispatch finds the scrolling view; uptime-based times give a 200 ms gesture.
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

	/** The shown items of the options menu as the window holds it (or built as the window would), prepared as when it opens. */
	List<MenuItem> menuItems( Activity a )
	{
		// Uses the menu the window built when there is one; otherwise builds one with
		// onCreatePanelMenu. onPreparePanel runs each time so visibility reflects the current
		// state.
		Menu menu = shadowOf( a ).getOptionsMenu();
		if ( menu == null )
		{
			a.onCreatePanelMenu( Window.FEATURE_OPTIONS_PANEL, menu = new MenuBuilder( a ) );
		}
		a.onPreparePanel( Window.FEATURE_OPTIONS_PANEL, null, menu );
		List<MenuItem> items = new ArrayList<>();
		for ( int i = 0; i < menu.size(); i++ )
		{
			if ( menu.getItem( i ).isVisible() )
			{
				items.add( menu.getItem( i ) );
			}
		}
		return items;
	}

	/** Selects a menu item (as the window does) by title or id name; "home" or "up" is the action bar's Up. */
	void menu( Activity a, String q )
	{
		// A standalone item with android.R.id.home, selected as the action bar's Up would be.
		MenuItem up = new MenuBuilder( a ).add( 0, android.R.id.home, 0, "Up" );
		for ( MenuItem item : q.equals( "home" ) || q.equalsIgnoreCase( "up" ) ? Arrays.asList( up ) : menuItems( a ) )
		{
			if ( item == up || q.equalsIgnoreCase( String.valueOf( item.getTitle() ) ) || q.equals( idName( a, item.getItemId() ) ) )
			{
				a.onMenuItemSelected( Window.FEATURE_OPTIONS_PANEL, item );
				return;
			}
		}
		System.out.println( "No menu item " + q );
	}

	/** Draws the activity's window, and a showing dialog over it dimmed: the display's part, which also moves scrolls and animations on. */
	Bitmap draw( Activity a, Dialog d )
	{
		View root = a.getWindow().getDecorView();
		// At least 1x1, since createBitmap rejects zero sizes before layout.
		int w = Math.max( 1, root.getWidth() ), h = Math.max( 1, root.getHeight() );
		frame = frame != null && frame.getWidth() == w && frame.getHeight() == h ? frame : Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		frame.eraseColor( 0 );
		Canvas canvas = new Canvas( frame );
		root.draw( canvas );
		if ( d != null )
		{
			View dv = d.getWindow().getDecorView();
			// A 0x99-alpha black layer dims the activity, and the dialog is drawn centred over it.
			canvas.drawARGB( 0x99, 0, 0, 0 );
			canvas.translate( ( w - dv.getWidth() ) / 2f, ( h - dv.getHeight() ) / 2f );
			dv.draw( canvas );
		}
		return frame;
	}

	/** The dialog showing over the front activity (the last shown), or null. */
	Dialog dialog()
	{
		Dialog d = null;
		// Keeps the last shown dialog that is still showing and whose context is the top activity
		// or no activity at all.
		for ( Dialog x : ShadowDialog.getShownDialogs() )
		{
			Context c = x.getContext();
			// Unwraps ContextWrappers such as theme wrappers until an Activity or a plain context
			// is reached.
			while ( c instanceof ContextWrapper && !( c instanceof Activity ) )
			{
				c = ( (ContextWrapper) c ).getBaseContext();
			}
			d = x.isShowing() && top() != null && ( !( c instanceof Activity ) || c == top().controller.get() ) ? x : d;
		}
		return d;
	}

	static String label( StatusBarNotification n, String between )
	{
		Bundle x = n.getNotification().extras;
		// A missing title or text appears as "null" in the label.
		return x.getCharSequence( Notification.EXTRA_TITLE ) + between + x.getCharSequence( Notification.EXTRA_TEXT );
	}

	StatusBarNotification notification( String q )
	{
		for ( StatusBarNotification n : shadowOf( app.getSystemService( NotificationManager.class ) ).getActiveNotifications() )
		{
			// Case-insensitive substring of "title text"; the first active notification that
			// matches wins.
			if ( label( n, " " ).toLowerCase().contains( q.toLowerCase() ) )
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
			// 0 and NO_ID have no name; an id unknown to the resources throws a RuntimeException,
			// which also gives null.
			return id == View.NO_ID || id == 0 ? null : c.getResources().getResourceEntryName( id );
		}
		catch ( RuntimeException e )
		{
			return null;
		}
	}

	/** The class behind an intent (an activity only if it is the app's own), if it is a T, else null. */
	<T> Class<? extends T> resolve( Intent intent, Class<T> kind )
	{
		// An explicit component names its class directly; otherwise the package manager resolves
		// the intent. An activity from another package gives null, which start treats as outside
		// the app.
		ResolveInfo ri = intent.getComponent() != null ? null : kind == Service.class ? pm.resolveService( intent, 0 ) : pm.resolveActivity( intent, 0 );
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : ri == null ? null
				: kind == Service.class ? ri.serviceInfo.name : ri.activityInfo.packageName.equals( app.getPackageName() ) ? ri.activityInfo.name : null;
		return name == null ? null : load( name, kind );
	}

	<T> Class<? extends T> load( String name, Class<T> kind )
	{
		try
		{
			// Loaded without initializing, just to check its type; LinkageError covers classes
			// whose own dependencies cannot load.
			Class<?> c = Class.forName( name, false, getClass().getClassLoader() );
			return kind.isAssignableFrom( c ) ? c.asSubclass( kind ) : null;
		}
		catch ( ClassNotFoundException | LinkageError e )
		{
			return null;
		}
	}

	/**
	 * Lets guard run code that throws checked exceptions.
	 */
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
			// Prints the whole cause chain and drops Robolectric, JDK and JUnit frames so the
			// app's own frames stand out. Catching Throwable keeps the session going even after an
			// Error.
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
}
