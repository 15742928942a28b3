package net.parentlink.common.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil
{
	private ToastUtil()
	{
	}

	/** Shows the string resource as a short toast. */
	public static void showToast( Context context, int resId )
	{
		Toast.makeText( context, resId, Toast.LENGTH_SHORT ).show();
	}
}
