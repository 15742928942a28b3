/*
 * Static helpers over the Data singleton. Each model call fetches or creates the DAO for a class
 * from Data.getInstance(), and ORMLite's SQLException is caught, logged through PLLog and
 * swallowed. Query helpers then return null (getOrgCount returns 0) and writes just do nothing, so
 * callers cannot tell a failure from a missing row in queryForId. The raw SQL helpers and
 * clearDatabase catch nothing.
 */
package net.parentlink.common;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import net.parentlink.common.model.ActiveNotification;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Organization;

/**
 * Database helpers over model.Data. Failures are logged; the query helpers then give null.
 */
public final class DatabaseUtil
{
	/** Work run inside one database transaction. */
	public interface DatabaseBlock<T>
	{
		/**
		 * Runs synchronously inside executeTransactionBlock; throwing makes the whole transaction
		 * roll back.
		 */
		T databaseTransaction( Data db ) throws SQLException;
	}

	private DatabaseUtil()
	{
	}

	@SuppressWarnings( "unchecked" )
	private static <T> Dao<T, Integer> dao( Object objectOrClass ) throws SQLException
	{
		// Takes either a Class or an instance, so create(obj) uses obj's runtime class; an
		// Organization instance and Organization.class give the same DAO. The cast is unchecked,
		// so the caller's T must match.
		Class<T> clazz = ( Class<T> )( objectOrClass instanceof Class ? objectOrClass : objectOrClass.getClass() );
		return Data.getInstance().getOrCreateDao( clazz );
	}

	/** Empties every table. */
	public static void clearDatabase()
	{
		Data.getInstance().clearDatabase();
	}

	public static Cursor executeSelectQuery( String sql )
	{
		// No selection arguments are passed, so every value must already be in the sql string; the
		// caller closes the returned Cursor.
		return Data.getInstance().getReadableDatabase().rawQuery( sql, null );
	}

	public static void executeRawQuery( String sql )
	{
		Data.getInstance().getWritableDatabase().execSQL( sql );
	}

	public static <T> T queryForId( Class<T> clazz, Integer id )
	{
		try
		{
			return DatabaseUtil.<T>dao( clazz ).queryForId( id );
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
			return null;
		}
	}

	/** The rows whose _id is in the list (in no particular order). */
	public static <T> List<T> queryByIntegerIDs( Class<T> clazz, List<Integer> ids )
	{
		try
		{
			// Each id becomes a SelectArg, so the values are bound as parameters rather than
			// written into the SQL.
			return DatabaseUtil.<T>dao( clazz ).queryBuilder().where().in( "_id", PLUtil.map( ids, SelectArg::new ) ).query();
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
			return null;
		}
	}

	public static <T> void create( T object )
	{
		try
		{
			DatabaseUtil.<T>dao( object ).create( object );
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
		}
	}

	public static <T> void createOrUpdate( T object )
	{
		try
		{
			// ORMLite chooses by the object's id whether to insert or update.
			DatabaseUtil.<T>dao( object ).createOrUpdate( object );
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
		}
	}

	public static <T> void update( T object )
	{
		try
		{
			DatabaseUtil.<T>dao( object ).update( object );
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
		}
	}

	/** The active (posted, not cleared) notifications of one alert type. */
	public static List<ActiveNotification> getActiveNotifications( String alertType )
	{
		try
		{
			// alertType is bound through a SelectArg rather than pasted into the query.
			return Data.getInstance().getActiveNotifications().queryForEq( "alertType", new SelectArg( alertType ) );
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
			return null;
		}
	}

	public static long getOrgCount()
	{
		try
		{
			return Data.getInstance().getOrCreateDao( Organization.class ).countOf();
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
			// A failure reads the same as having no organizations.
			return 0;
		}
	}

	/** Runs the block in a transaction; its result, or null when it failed (rolled back). */
	public static <T> T executeTransactionBlock( final DatabaseBlock<T> block )
	{
		final Data data = Data.getInstance();
		try
		{
			// callInTransaction commits when call returns and rolls back when it throws; an
			// SQLException from the block ends up in the catch below.
			return TransactionManager.callInTransaction( data.getConnectionSource(), new Callable<T>()
			{
				@Override
				public T call() throws Exception
				{
					return block.databaseTransaction( data );
				}
			} );
		}
		catch ( SQLException e )
		{
			PLLog.printStackTrace( e );
			return null;
		}
	}
}
