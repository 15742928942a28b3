// Stand-in for com.innovattic.font.FontTextView (not served here): a TextView that layouts can
// name; it shows its text in the default font.
package com.innovattic.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView
{
	public FontTextView( Context context )
	{
		super( context );
	}

	public FontTextView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public FontTextView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}
}
