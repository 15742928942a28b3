/*
 * Opens one SQLite file, parentlink.db at schema version 1, through ORMLite, and hands out DAOs
 * for the mapped tables. The single instance is built lazily from the application context under
 * the class lock. TABLES drives both creation and dropping, so an entity class gets a table only
 * once it is listed there. A schema upgrade or a change of the app's versionCode drops and
 * recreates every table, while clearLoggedInTables empties only the account-owned ones.
 * processOrgAnonInfo writes organization settings, not rows.
 */
package net.parentlink.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONObject;

/**
 * The app's database (one helper for the whole process) with a DAO per table.
 */
public class Data extends OrmLiteSqliteOpenHelper
{
	private static final Class<?>[] TABLES = { Organization.class, Feed.class, Article.class, Link.class,
			DistrictResource.class, Cal.class, CafeteriaMenu.class, MediaSource.class, Account.class,
			InboxMessage.class, ActiveNotification.class, StreamItem.class };
	/** Tables that hold the logged-in account's own data. */
	private static final Class<?>[] LOGGED_IN_TABLES = { Account.class, ActiveNotification.class, StreamItem.class };

	private static Data instance;

	private Data( Context context )
	{
		super( context, "parentlink.db", null, 1 );
	}

	public static synchronized Data getInstance()
	{
		if ( instance == null )
		{
			// The application context, so the helper is not tied to any one screen.
			instance = new Data( PLApplication.getContext() );
		}
		return instance;
	}

	@Override
	public void onCreate( SQLiteDatabase db, ConnectionSource cs )
	{
		try
		{
			for ( Class<?> table : TABLES )
			{
				// createTableIfNotExists lets clearDatabase call this again without failing on
				// tables that survived the drop step.
				TableUtils.createTableIfNotExists( cs, table );
			}
		}
		catch ( SQLException e )
		{
			// A table that cannot be created stops the app: the SQLException is rethrown
			// unchecked.
			throw new RuntimeException( e );
		}
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion )
	{
		// Any schema version change discards all stored data instead of migrating it.
		clearDatabase();
	}

	/**
	 * Drops every table and creates them again, empty.
	 */
	public synchronized void clearDatabase()
	{
		try
		{
			for ( Class<?> table : TABLES )
			{
				// With ignoreErrors true, a table already gone does not stop the loop. If a drop
				// still throws, the remaining drops are skipped, but the recreate below runs
				// anyway.
				TableUtils.dropTable( getConnectionSource(), table, true );
			}
		}
		catch ( SQLException e )
		{
			PLLog.error( this, "Dropping tables failed", e );
		}
		// onCreate never uses the database argument, so null is passed; every table comes back
		// empty.
		onCreate( null, getConnectionSource() );
	}

	/**
	 * Empties the tables that belong to the logged-in account.
	 */
	public void clearLoggedInTables() throws SQLException
	{
		for ( Class<?> table : LOGGED_IN_TABLES )
		{
			// Deletes the rows but keeps the tables, unlike clearDatabase.
			TableUtils.clearTable( getConnectionSource(), table );
		}
	}

	/**
	 * Clears the database (and the update times that describe its content) when the app's
	 * versionCode differs from the one of the last run.
	 */
	public static synchronized void resetDatabaseOnUpgrade()
	{
		Context context = PLApplication.getContext();
		int versionCode;
		try
		{
			versionCode = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
		}
		catch ( Exception e )
		{
			PLLog.error( "Data", "No package info", e );
			// Without a version to compare, nothing is cleared or stored.
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences( "net.parentlink.common.model.Data", Context.MODE_PRIVATE );
		// -1 marks a first run, when no version was stored.
		int lastVersionCode = prefs.getInt( "versionCode", -1 );
		if ( lastVersionCode != versionCode )
		{
			// A first run (no version stored) has nothing to clear.
			if ( lastVersionCode != -1 )
			{
				PLLog.debug( "Data: app version changed to " + versionCode + "; clearing the database" );
				getInstance().clearDatabase();
				PLUtil.clearUpdatedTimes();
			}
			// Stored both on a first run and after a change, so the next run with the same
			// versionCode clears nothing.
			prefs.edit().putInt( "versionCode", versionCode ).apply();
		}
	}

	/**
	 * Stores the organization's anonymous (before login) info. A null info (failed fetch) keeps
	 * the stored values.
	 */
	public static void processOrgAnonInfo( JSONObject info )
	{
		if ( info == null )
		{
			return;
		}
		SettingsManager.setString( Setting.OrgName, info.optString( "name" ) );
		SettingsManager.setString( Setting.LoginHelpText, info.optString( "loginHelpText" ) );
		// ShowForgotPassword and PublicInfoEnabled default to true when their key is missing. The
		// other flags default to false, the strings to "", and the SSO label to "Single Sign-On".
		SettingsManager.setBoolean( Setting.ShowForgotPassword, info.optBoolean( "showForgotPassword", true ) );
		SettingsManager.setBoolean( Setting.HasEula, info.optBoolean( "hasEula" ) );
		SettingsManager.setBoolean( Setting.SamlEnabledCommunity, info.optBoolean( "samlEnabled" ) );
		SettingsManager.setString( Setting.SamlSsoLabel, info.optString( "samlSsoLabel", "Single Sign-On" ) );
		SettingsManager.setBoolean( Setting.GoogleLogin, info.optBoolean( "googleLogin" ) );
		SettingsManager.setBoolean( Setting.FacebookLogin, info.optBoolean( "facebookLogin" ) );
		SettingsManager.setBoolean( Setting.LoginForced, info.optBoolean( "loginForced" ) );
		SettingsManager.setBoolean( Setting.PublicInfoEnabled, info.optBoolean( "publicInfoEnabled", true ) );
		// Marks the school info as updated now; this is skipped when info is null.
		PLUtil.setUpdatedTime( PLUtil.Resource.SCHOOL_INFO );
	}

	/**
	 * The helper's getDao caches DAOs, so repeated calls for a class return the same one.
	 */
	public <T> Dao<T, Integer> getOrCreateDao( Class<T> clazz ) throws SQLException
	{
		return getDao( clazz );
	}

	/**
	 * Typed shortcuts for getDao, each with the Integer id that these entities use.
	 */
	public Dao<Article, Integer> getArticles() throws SQLException
	{
		return getDao( Article.class );
	}

	public Dao<Feed, Integer> getFeeds() throws SQLException
	{
		return getDao( Feed.class );
	}

	public Dao<Organization, Integer> getOrganizations() throws SQLException
	{
		return getDao( Organization.class );
	}

	public Dao<Cal, Integer> getCalendars() throws SQLException
	{
		return getDao( Cal.class );
	}

	public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException
	{
		return getDao( CafeteriaMenu.class );
	}

	public Dao<MediaSource, Integer> getMediaSources() throws SQLException
	{
		return getDao( MediaSource.class );
	}

	public Dao<Link, Integer> getLinks() throws SQLException
	{
		return getDao( Link.class );
	}

	public Dao<DistrictResource, Integer> getResources() throws SQLException
	{
		return getDao( DistrictResource.class );
	}

	public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException
	{
		return getDao( InboxMessage.class );
	}

	public Dao<ActiveNotification, Integer> getActiveNotifications() throws SQLException
	{
		return getDao( ActiveNotification.class );
	}

	public Dao<StreamItem, Integer> getStreamItems() throws SQLException
	{
		return getDao( StreamItem.class );
	}
}
