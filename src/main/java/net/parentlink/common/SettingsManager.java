package net.parentlink.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes settings in the app's default SharedPreferences. Integer lists and sets are
 * stored as comma-separated text (so either form can read the other), string lists and JSON as
 * JSON text. The "V" forms append an extra value to the setting's key.
 */
public final class SettingsManager
{
	private SettingsManager()
	{
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences( PLApplication.getContext() );
	}

	private static String keyV( Setting setting, Object extra )
	{
		return setting.getKey() + extra;
	}

	public static boolean exists( Setting setting )
	{
		return prefs().contains( setting.getKey() );
	}

	public static boolean existsV( Setting setting, Object extra )
	{
		return prefs().contains( keyV( setting, extra ) );
	}

	public static void delete( Setting setting )
	{
		prefs().edit().remove( setting.getKey() ).apply();
	}

	public static void deleteV( Setting setting, Object extra )
	{
		prefs().edit().remove( keyV( setting, extra ) ).apply();
	}

	public static boolean getBoolean( Setting setting, boolean defaultValue )
	{
		return prefs().getBoolean( setting.getKey(), defaultValue );
	}

	public static void setBoolean( Setting setting, boolean value )
	{
		prefs().edit().putBoolean( setting.getKey(), value ).apply();
	}

	public static boolean getBooleanV( Setting setting, Object extra, boolean defaultValue )
	{
		return prefs().getBoolean( keyV( setting, extra ), defaultValue );
	}

	public static void setBooleanV( Setting setting, Object extra, boolean value )
	{
		prefs().edit().putBoolean( keyV( setting, extra ), value ).apply();
	}

	public static int getInteger( Setting setting, int defaultValue )
	{
		return prefs().getInt( setting.getKey(), defaultValue );
	}

	public static void setInteger( Setting setting, int value )
	{
		prefs().edit().putInt( setting.getKey(), value ).apply();
	}

	public static int getIntegerV( Setting setting, Object extra, int defaultValue )
	{
		return prefs().getInt( keyV( setting, extra ), defaultValue );
	}

	public static void setIntegerV( Setting setting, Object extra, int value )
	{
		prefs().edit().putInt( keyV( setting, extra ), value ).apply();
	}

	public static String getString( Setting setting, String defaultValue )
	{
		return prefs().getString( setting.getKey(), defaultValue );
	}

	public static void setString( Setting setting, String value )
	{
		prefs().edit().putString( setting.getKey(), value ).apply();
	}

	public static void setStringV( Setting setting, Object extra, String value )
	{
		prefs().edit().putString( keyV( setting, extra ), value ).apply();
	}

	public static void setStringList( Setting setting, List<String> values )
	{
		setString( setting, new JSONArray( values ).toString() );
	}

	/** Stores the array's text; a null array deletes the setting. */
	public static void setJsonArray( Setting setting, JSONArray value )
	{
		if ( value == null )
			delete( setting );
		else
			setString( setting, value.toString() );
	}

	/** Stores the object's text; a null object deletes the setting. */
	public static void setJsonObject( Setting setting, JSONObject value )
	{
		if ( value == null )
			delete( setting );
		else
			setString( setting, value.toString() );
	}

	/** The stored ids in order; an empty, modifiable list when none are stored. */
	public static List<Integer> getIntegerList( Setting setting )
	{
		return readIntegers( setting.getKey() );
	}

	public static List<Integer> getIntegerListV( Setting setting, Object extra )
	{
		return readIntegers( keyV( setting, extra ) );
	}

	public static void setIntegerList( Setting setting, List<Integer> values )
	{
		writeIntegers( setting.getKey(), values );
	}

	public static void setIntegerListV( Setting setting, Object extra, List<Integer> values )
	{
		writeIntegers( keyV( setting, extra ), values );
	}

	/** The stored ids; an empty, modifiable set when none are stored. */
	public static Set<Integer> getIntegerSet( Setting setting )
	{
		return new LinkedHashSet<Integer>( readIntegers( setting.getKey() ) );
	}

	public static void setIntegerSet( Setting setting, Set<Integer> values )
	{
		writeIntegers( setting.getKey(), values );
	}

	/** Moves the id to the front of the recent list (adding it when absent). */
	public static void addRecentInteger( Setting setting, int id )
	{
		addRecent( setting.getKey(), id );
	}

	public static void addRecentIntegerV( Setting setting, Object extra, int id )
	{
		addRecent( keyV( setting, extra ), id );
	}

	private static synchronized void addRecent( String key, int id )
	{
		List<Integer> list = readIntegers( key );
		list.remove( Integer.valueOf( id ) );
		list.add( 0, id );
		writeIntegers( key, list );
	}

	private static List<Integer> readIntegers( String key )
	{
		List<Integer> list = new ArrayList<Integer>();
		String text = prefs().getString( key, "" );
		for ( String part : text.split( "," ) )
		{
			if ( part.length() > 0 )
				list.add( Integer.valueOf( part ) );
		}
		return list;
	}

	private static void writeIntegers( String key, Iterable<Integer> values )
	{
		StringBuilder text = new StringBuilder();
		for ( Integer value : values )
		{
			if ( text.length() > 0 )
				text.append( ',' );
			text.append( value );
		}
		prefs().edit().putString( key, text.toString() ).apply();
	}
}
