package net.parentlink.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class of a student: the "class" extra (the class's JSON, as an alert row gives it).
 */
public class AccountClass extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		JSONObject json = json( getIntent().getStringExtra( "class" ) );
		String grade = json.optString( "gradeDisplay" );
		showDetail( this, json.optString( "courseName" ), json.optString( "studentName" ),
			PLUtil.validateString( grade ) ? getString( R.string.libscreens_grade, grade ) : null );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Account - Class";
	}

	static JSONObject json( String text )
	{
		try
		{
			return new JSONObject( text );
		}
		catch ( JSONException | NullPointerException e )
		{
			return new JSONObject();
		}
	}

	/**
	 * Shows a title and the given lines (empty ones left out) in the libscreens_detail layout.
	 */
	static void showDetail( Activity activity, String title, String... lines )
	{
		activity.setContentView( R.layout.libscreens_detail );
		( ( TextView )activity.findViewById( R.id.libscreens_detail_title ) ).setText( title );

		StringBuilder text = new StringBuilder();
		for ( String line : lines )
		{
			if ( PLUtil.validateString( line ) )
			{
				text.append( text.length() > 0 ? "\n" : "" ).append( line );
			}
		}
		( ( TextView )activity.findViewById( R.id.libscreens_detail_text ) ).setText( text );
	}
}
