package net.parentlink.common.model;

import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.melnofen.community.sharon.AttachType;

import java.io.Serializable;
import java.util.Locale;

import net.parentlink.common.R;

import org.json.JSONObject;

/**
 * A file, link or folder of an organization's resources; parentLinkID is its folder (0 = root).
 */
@DatabaseTable( tableName = "DistrictResource" )
public class DistrictResource implements Serializable
{
	private static final long serialVersionUID = 1L;

	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField( columnName = "organizationID", foreign = true )
	private Organization organization;
	@DatabaseField
	private int parentLinkID;
	@DatabaseField( columnName = "order" )
	private int order;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private String imageUrl;
	@DatabaseField
	private String thumbnailUrl;
	@DatabaseField
	private boolean folder;

	/**
	 * Returns null for a missing object or one without a link id.
	 */
	public static DistrictResource fromJSON( JSONObject json, Organization org )
	{
		if ( json == null || ! json.has( "linkID" ) )
		{
			return null;
		}
		DistrictResource resource = new DistrictResource();
		resource.id = json.optInt( "linkID" );
		resource.organization = org;
		resource.parentLinkID = json.optInt( "parentLinkID" );
		resource.order = json.optInt( "order" );
		resource.name = json.optString( "name" );
		resource.url = json.isNull( "url" ) ? null : json.optString( "url" );
		resource.imageUrl = json.isNull( "imageUrl" ) ? null : json.optString( "imageUrl" );
		resource.thumbnailUrl = json.isNull( "thumbnailUrl" ) ? null : json.optString( "thumbnailUrl" );
		resource.folder = json.optBoolean( "isFolder" );
		return resource;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * The cover image: the thumbnail when asked for and present, else the full image (or null).
	 */
	public String getImageUrl( boolean thumbnail )
	{
		return thumbnail && thumbnailUrl != null && thumbnailUrl.length() > 0 ? thumbnailUrl : imageUrl;
	}

	public boolean isFolder()
	{
		return folder;
	}

	/**
	 * The icon for a resource without an image, by the file type its url names (AttachType); the link
	 * icon for an address without a file name; 0 for a folder.
	 */
	public int getDefaultIcon()
	{
		if ( folder )
		{
			return 0;
		}
		String path = url == null ? "" : url.replaceAll( "[?#].*$", "" );
		int slash = path.lastIndexOf( '/' );
		int dot = path.lastIndexOf( '.' );
		if ( dot <= slash || path.indexOf( "//" ) == slash - 1 )
		{
			return R.drawable.link;
		}
		// The file's MIME type by its extension, then the icon of its attachment type.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension( path.substring( dot + 1 ).toLowerCase( Locale.US ) );
		return AttachType.ResourceForAttachType( AttachType.DetectAttachType( mime == null ? "application/octet-stream" : mime, path.substring( slash + 1 ) ) );
	}
}
