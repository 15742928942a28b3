/*
 * Wraps a SharedPreferences key name and keeps one shared instance per key: every constructor call
 * records the new setting in a static map, and fromKey looks keys up there first. The constants
 * are built and registered when the class initializes, and keys first seen through fromKey are
 * registered on that call. SettingsManager reads only getKey, so a setting's key is the whole link
 * to the stored value.
 */
package net.parentlink.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A named preference key, stored through SettingsManager. The constants are the app's known
 * settings; fromKey gives the constant whose key matches, or a plain setting for any other key
 * (such as "news_entries" or "facebook_multiple").
 */
public final class Setting
{
	/**
	 * Must stay above the constants: static fields initialize in textual order and each constant's
	 * constructor writes here, so declaring it later would leave it null and class initialization
	 * would fail with a NullPointerException. It also keeps every setting built through fromKey.
	 */
	private static final Map<String, Setting> KEYS = new HashMap<String, Setting>();

	/**
	 * Each string is the exact preference name the value is stored under; renaming one leaves the
	 * old value unread, so reads return their defaults.
	 */
	public static final Setting AlertTriggersNeedUpdating = new Setting( "alertTriggersNeedUpdating" );
	public static final Setting AuthToken = new Setting( "authToken" );
	/**
	 * With SettingsManager's V forms the extra value is appended to this key directly, with no
	 * separator: extra 7 gives the key "buttonTitle7".
	 */
	public static final Setting ButtonTitleV = new Setting( "buttonTitle" );
	public static final Setting CafeteriaMenusSelected = new Setting( "cafeteriaMenusSelected" );
	public static final Setting CalendarDefaultViewNativeV = new Setting( "calendarDefaultViewNative" );
	public static final Setting CalendarEventLabelsAccounts = new Setting( "calendarEventLabelsAccounts" );
	public static final Setting CalendarEventLabelsDocuments = new Setting( "calendarEventLabelsDocuments" );
	public static final Setting CalendarTracks = new Setting( "calendarTracks" );
	public static final Setting CalendarsWebSelectedV = new Setting( "calendarsWebSelected" );
	public static final Setting CanConfigureAlerts = new Setting( "canConfigureAlerts" );
	public static final Setting CustomTopStoryFeeds = new Setting( "customTopStoryFeeds" );
	public static final Setting DirectoryInfo = new Setting( "directoryInfo" );
	public static final Setting FacebookLogin = new Setting( "facebookLogin" );
	public static final Setting FacebookRecent = new Setting( "facebook_recent" );
	public static final Setting FacebookSelected = new Setting( "facebook_selected" );
	public static final Setting FlyerOrgIDs = new Setting( "flyerOrgIDs" );
	public static final Setting GoogleLogin = new Setting( "googleLogin" );
	public static final Setting GroupEventsByTime = new Setting( "groupEventsByTime" );
	public static final Setting HasEula = new Setting( "hasEula" );
	public static final Setting InboxFollowing = new Setting( "inboxFollowing" );
	public static final Setting LastHomeInfoRequestDateTime = new Setting( "lastHomeInfoRequestDateTime" );
	public static final Setting LastResourcesOrgID = new Setting( "lastResourcesOrgID" );
	public static final Setting LoginForced = new Setting( "loginForced" );
	public static final Setting LoginHelpText = new Setting( "loginHelpText" );
	public static final Setting LoginOrganization = new Setting( "loginOrganization" );
	public static final Setting MarketplaceOrgIDs = new Setting( "marketplaceOrgIDs" );
	public static final Setting MarketplaceSource = new Setting( "marketplaceSource" );
	public static final Setting MarqueeEntryIDs = new Setting( "marqueeEntryIDs" );
	public static final Setting MediaSourcesSelected = new Setting( "mediaSourcesSelected" );
	public static final Setting MyEventsEnabled = new Setting( "myEventsEnabled" );
	public static final Setting MyOrgs = new Setting( "myOrgs" );
	public static final Setting NativeCalendarsV = new Setting( "nativeCalendars" );
	public static final Setting NewsSelected = new Setting( "news_selected" );
	public static final Setting OrgName = new Setting( "orgName" );
	public static final Setting OrgsWithResources = new Setting( "orgsWithResources" );
	public static final Setting ProtectedSourceTypes = new Setting( "protectedSourceTypes" );
	public static final Setting PublicInfoEnabled = new Setting( "publicInfoEnabled" );
	public static final Setting RequestedHomeInfoAfterLoggingIn = new Setting( "requestedHomeInfoAfterLoggingIn" );
	public static final Setting ReturnSelectedSources = new Setting( "returnSelectedSources" );
	public static final Setting RoleType = new Setting( "roleType" );
	public static final Setting SamlEnabledCommunity = new Setting( "samlEnabledCommunity" );
	public static final Setting SamlSsoLabel = new Setting( "samlSsoLabel" );
	public static final Setting SetupWizardShown = new Setting( "setupWizardShown" );
	public static final Setting SharePopupLaunchCount = new Setting( "sharePopupLaunchCount" );
	public static final Setting SharePopupShown = new Setting( "sharePopupShown" );
	public static final Setting ShowForgotPassword = new Setting( "showForgotPassword" );
	public static final Setting SingleBusinessTypeID = new Setting( "singleBusinessTypeID" );
	public static final Setting Sports = new Setting( "sports" );
	/**
	 * Keys are case-sensitive, so "SPORTSCORE" and "sports" name separate preferences.
	 */
	public static final Setting SportScore = new Setting( "SPORTSCORE" );
	public static final Setting SportScoreMultiple = new Setting( "SPORTSCORE_multiple" );
	public static final Setting SportScoreRecent = new Setting( "SPORTSCORE_recent" );
	public static final Setting SportScoreSelected = new Setting( "SPORTSCORE_selected" );
	public static final Setting SportWebsite = new Setting( "SPORTWEBSITE" );
	public static final Setting SportWebsiteMultiple = new Setting( "SPORTWEBSITE_multiple" );
	public static final Setting SportWebsiteRecent = new Setting( "SPORTWEBSITE_recent" );
	public static final Setting SportWebsiteSelected = new Setting( "SPORTWEBSITE_selected" );
	public static final Setting SportsSelected = new Setting( "sports_selected" );
	public static final Setting Super = new Setting( "super" );
	public static final Setting SuperBio = new Setting( "superBio" );
	public static final Setting SuperSelected = new Setting( "super_selected" );
	public static final Setting TipCategories = new Setting( "tipCategories" );
	public static final Setting TipLineAlertText = new Setting( "tipLineAlertText" );
	public static final Setting TipLineDefaultAnonymous = new Setting( "tipLineDefaultAnonymous" );
	public static final Setting TipLineForceIdentity = new Setting( "tipLineForceIdentity" );
	public static final Setting TipLinePlaceholder = new Setting( "tipLinePlaceholder" );
	public static final Setting TipLineShow911Alert = new Setting( "tipLineShow911Alert" );
	public static final Setting TipLineShowOrgSelection = new Setting( "tipLineShowOrgSelection" );
	public static final Setting Timezone = new Setting( "timezone" );
	public static final Setting TwitterRecent = new Setting( "twitter_recent" );
	public static final Setting TwitterSelected = new Setting( "twitter_selected" );
	public static final Setting ValidPhoneLengths = new Setting( "validPhoneLengths" );
	public static final Setting WebCalendarsMultipleV = new Setting( "webCalendarsMultiple" );
	public static final Setting WebCalendarsV = new Setting( "webCalendars" );
	public static final Setting WebRecentV = new Setting( "webRecent" );
	public static final Setting YouTubeRecent = new Setting( "youtube_recent" );
	public static final Setting YouTubeSelected = new Setting( "youtube_selected" );

	private final String key;

	/**
	 * Private, so the constants and fromKey are the only places a setting is created. Registering
	 * here lets fromKey return the constants. It also means a later setting with the same key
	 * would replace the earlier one in the map.
	 */
	private Setting( String key )
	{
		this.key = key;
		KEYS.put( key, this );
	}

	/** The constant with this key, or a setting for the key when no constant has it. */
	public static synchronized Setting fromKey( String key )
	{
		// Trace: fromKey("authToken") returns AuthToken itself. The first fromKey("virtualHost")
		// finds nothing, builds a setting and registers it, and later calls return that same
		// instance. Setting does not override equals, so a single instance per key keeps == and
		// map lookups consistent. Keeping the method synchronized stops two threads from each
		// building a setting for one new key.
		Setting setting = KEYS.get( key );
		return setting != null ? setting : new Setting( key );
	}

	/**
	 * Used by every SettingsManager read, write and delete.
	 */
	public String getKey()
	{
		return key;
	}

	@Override
	public String toString()
	{
		// Returns the bare key, so string concatenation with a setting gives the same text as
		// concatenation with getKey().
		return key;
	}
}
