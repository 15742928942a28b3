package com.melnofen.community.sharon;

import org.json.JSONObject;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.model.InboxMessage;

public class CommunityDataUtil
{
	/**
	 * Stores (or replaces) the inbox message of a message JSON, as Api.InboxMessageGet returns it.
	 */
	public static void insertInboxMessage( JSONObject json )
	{
		DatabaseUtil.createOrUpdate( InboxMessage.fromJSON( json ) );
	}
}
