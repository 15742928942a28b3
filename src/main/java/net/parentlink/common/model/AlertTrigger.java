package net.parentlink.common.model;

import android.content.Context;

import net.parentlink.common.R;

/**
 * Alerts the server pushes; each type has its own notification.
 */
public class AlertTrigger
{
	public enum AlertType
	{
		Other, NewMessage, OrgStatusChange, ClassGradeUpdate, AssignmentGraded, MissingAssignment,
		LowAssignmentScore, ClassGradeDropped, CafeteriaBalance;

		/**
		 * The type of that name; Other for a missing or unknown name.
		 */
		public static AlertType fromString( String name )
		{
			for ( AlertType type : values() )
			{
				if ( type.name().equals( name ) )
				{
					return type;
				}
			}
			return Other;
		}

		/** One notification id per type, so alerts of a type replace each other. */
		public int notificationID()
		{
			return 1000 + ordinal();
		}

		/** The text shown when count alerts of this type are active. */
		public String multipleAlertsTickerText( Context context, int count )
		{
			int res = this == NewMessage ? R.string.model_new_messages
					: this == OrgStatusChange ? R.string.model_status_changes : R.string.model_new_alerts;
			return context.getString( res, count );
		}
	}
}
