/*
 * Maps a server feed entry to the FeedEntry table, with its Feed as a foreign key refreshed on
 * read. fromJSON builds new entries and updateFromJson overwrites an existing one field by field.
 * Optional strings keep JSON null as Java null, and the two dates are parsed from UTC server text
 * into the device's zone. getModified hands the modified date back in UTC.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.parentlink.common.PLLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * A feed entry (news article, post, tweet or video). Natural order: newest posted first.
 */
@DatabaseTable( tableName = "FeedEntry" )
public class Article implements Comparable<Article>
{
	/** Server dates: UTC, "yyyy-MM-dd HH:mm:ss". */
	private static final DateTimeFormatter SERVER_DATE = DateTimeFormat.forPattern( "yyyy-MM-dd HH:mm:ss" ).withZoneUTC();

	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField( columnName = "feedID", foreign = true, foreignAutoRefresh = true )
	private Feed feed;
	@DatabaseField
	private String title;
	@DatabaseField
	private String summary;
	@DatabaseField
	private String imageURL;
	@DatabaseField
	private String thumbnailURL;
	@DatabaseField
	private String videoURL;
	@DatabaseField
	private String eID;
	@DatabaseField
	private String shareLink;
	@DatabaseField( columnName = "postedDate", dataType = DataType.DATE_TIME )
	private DateTime posted;
	@DatabaseField( columnName = "modifiedDate", dataType = DataType.DATE_TIME )
	private DateTime modified;

	/**
	 * Builds an article whose feed is the stored one of its "feedID".
	 */
	public static Article fromJSON( JSONObject json )
	{
		if ( json == null )
		{
			return null;
		}
		Feed feed = null;
		try
		{
			// A missing "feedID" looks up id 0, and an id with no stored feed gives null. If the
			// query fails, the article is still built, with a null feed.
			feed = Data.getInstance().getFeeds().queryForId( json.optInt( "feedID" ) );
		}
		catch ( SQLException e )
		{
			PLLog.error( "Article", "Reading feed failed", e );
		}
		return fromJSON( json, feed );
	}

	public static Article fromJSON( JSONObject json, Feed feed )
	{
		if ( json == null )
		{
			return null;
		}
		Article article = new Article();
		article.feed = feed;
		updateFromJson( article, json );
		return article;
	}

	public static void updateFromJson( Article article, JSONObject json )
	{
		// The current id is the fallback, so JSON without "feedEntryID" keeps the article's id (0
		// for a new one).
		article.id = json.optInt( "feedEntryID", article.id );
		article.title = json.optString( "title" );
		// A JSON null summary becomes an empty string, unlike the other optional fields, which
		// become null.
		article.summary = json.isNull( "summary" ) ? "" : json.optString( "summary" );
		article.imageURL = string( json, "imageURL" );
		article.thumbnailURL = string( json, "thumbnailURL" );
		article.videoURL = string( json, "videoURL" );
		article.eID = string( json, "eID" );
		article.shareLink = string( json, "shareLink" );
		// A missing date reaches parseDate as an empty string and comes back null.
		article.posted = parseDate( json.optString( "postedDate" ) );
		article.modified = parseDate( json.optString( "modifiedDate" ) );
	}

	private static String string( JSONObject json, String key )
	{
		return json.isNull( key ) ? null : json.optString( key );
	}

	private static DateTime parseDate( String value )
	{
		try
		{
			// Read as UTC, then moved to the device's zone without changing the instant; for
			// example, 12:00:00 becomes 07:00 in a zone five hours behind UTC.
			return SERVER_DATE.parseDateTime( value ).withZone( DateTimeZone.getDefault() );
		}
		catch ( IllegalArgumentException e )
		{
			// Empty or malformed text gives null instead of an exception.
			return null;
		}
	}

	public int getId()
	{
		return id;
	}

	public Feed getFeed()
	{
		return feed;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSummary()
	{
		return summary;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL( String imageURL )
	{
		this.imageURL = imageURL;
	}

	public String getThumbnailURL()
	{
		return thumbnailURL;
	}

	public String getVideoURL()
	{
		return videoURL;
	}

	public String geteID()
	{
		return eID;
	}

	public String getShareLink()
	{
		return shareLink;
	}

	public DateTime getPosted()
	{
		return posted;
	}

	/** In UTC, as the server's dates are (sent back to it in FeedEntriesGet). */
	public DateTime getModified()
	{
		return modified == null ? null : modified.withZone( DateTimeZone.UTC );
	}

	@Override
	public int compareTo( Article other )
	{
		// Undated entries count as 0 ms and so sort last. The swapped arguments put the newest
		// first: posted 2000 ms against 1000 ms gives compare(1000, 2000) < 0, so the 2000 entry
		// comes first.
		long mine = posted == null ? 0 : posted.getMillis();
		long theirs = other.posted == null ? 0 : other.posted.getMillis();
		return Long.compare( theirs, mine );
	}
}
