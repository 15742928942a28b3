/*
 * Parses the assignment extra (an empty object when the text is missing or invalid), picks a
 * result line, and passes the title and lines to AccountClass.showDetail.
 */
package net.parentlink.common;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * An assignment of a student: the "assignment" extra (the assignment's JSON, as an alert row
 * gives it).
 */
public class AccountAssignment extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		JSONObject json = AccountClass.json( getIntent().getStringExtra( "assignment" ) );
		String description = json.optString( "description" );
		String score = json.optString( "score" );
		String grade = json.optString( "grade" );
		String result = null;
		// A score wins over a grade; with neither, result stays null and showDetail leaves that
		// line out.
		if ( PLUtil.validateString( score ) )
		{
			result = getString( R.string.libscreens_score, score );
		}
		else if ( PLUtil.validateString( grade ) )
		{
			result = getString( R.string.libscreens_grade, grade );
		}

		// Without a description, the assignment's type is used as the title.
		AccountClass.showDetail( this,
			PLUtil.validateString( description ) ? description : json.optString( "type" ),
			json.optString( "courseName" ), json.optString( "studentName" ), result );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Account - Assignment";
	}
}
