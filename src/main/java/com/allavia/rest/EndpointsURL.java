/*
 * Builds the absolute URL of every server call once, when the class is loaded. SERVER is chosen
 * from the debug setting and the system properties, and each call's field is SERVER with the call
 * name appended. Nothing here changes afterwards, so a change to the debug setting or to the
 * properties takes effect only in a new process. The fields are package-private and are read by
 * the other classes of this package.
 */
package com.allavia.rest;

import com.allavia.Allavia;
import com.allavia.auth.AllaviaSession;

/**
 * Server call URLs, one for each call in Endpoints: SERVER followed by the call's name. Every call
 * is a POST to that URL.
 */
public class EndpointsURL {

	/**
	 * The server on this machine; the system property allavia.server points elsewhere. While the
	 * administrator's debug server setting is on at start, the debug server: allavia.debugServer.
	 */
	static String SERVER = AllaviaSession.getCurUserServerIsDebug(Allavia.getAppContext())
			? System.getProperty("allavia.debugServer", "http://127.0.0.1:8048/")
			: System.getProperty("allavia.server", "http://127.0.0.1:8047/");

	static String AddComment = SERVER + "AddComment";
	static String AutoFollow = SERVER + "AutoFollow";
	static String ChangePassword = SERVER + "ChangePassword";
	static String DeleteComment = SERVER + "DeleteComment";
	static String DeleteImage = SERVER + "DeleteImage";
	static String DisconnectGoogle = SERVER + "DisconnectGoogle";
	static String DownloadFeed = SERVER + "DownloadFeed";
	static String DownloadOffers = SERVER + "DownloadOffers";
	static String EmailLogin = SERVER + "EmailLogin";
	static String EmailSignup = SERVER + "EmailSignup";
	static String FBLogin = SERVER + "FBLogin";
	static String FBUploadToken = SERVER + "FBUploadToken";
	static String FindFriends = SERVER + "FindFriends";
	static String FollowPerson = SERVER + "FollowPerson";
	static String GetAutoFollow = SERVER + "GetAutoFollow";
	static String GetBrands = SERVER + "GetBrands";
	static String GetFBFriends = SERVER + "GetFBFriends";
	static String GetFollowData = SERVER + "GetFollowData";
	static String GetFoursquareStores = SERVER + "GetFoursquareStores";
	static String GetInviteText = SERVER + "GetInviteText";
	static String GetMailbox = SERVER + "GetMailbox";
	static String GetStoreData = SERVER + "GetStoreData";
	static String GetStoreProducts = SERVER + "GetStoreProducts";
	static String GetStores = SERVER + "GetStores";
	static String GetSuggested = SERVER + "GetSuggested";
	static String GoogleLogin = SERVER + "GoogleLogin";
	static String HomeFeed = SERVER + "HomeFeed";
	static String ImageDetails = SERVER + "ImageDetails";
	static String InviteSent = SERVER + "InviteSent";
	static String InvitedFBFriend = SERVER + "InvitedFBFriend";
	static String Like = SERVER + "Like";
	static String LoadProfile = SERVER + "LoadProfile";
	static String PasswordReset = SERVER + "PasswordReset";
	static String RadarOffers = SERVER + "RadarOffers";
	static String ReportError = SERVER + "ReportError";
	static String ReportUser = SERVER + "ReportUser";
	static String Search = SERVER + "Search";
	static String SearchNearbyStores = SERVER + "SearchNearbyStores";
	static String ShareFBImage = SERVER + "ShareFBImage";
	static String ShareTwitterImage = SERVER + "ShareTwitterImage";
	static String TwitterUploadToken = SERVER + "TwitterUploadToken";
	static String UnLike = SERVER + "UnLike";
	static String UnfollowPerson = SERVER + "UnfollowPerson";
	static String UpdateUserProfile = SERVER + "UpdateUserProfile";
	static String UploadImage = SERVER + "UploadImage";
	static String UploadImageDetails = SERVER + "UploadImageDetails";
	static String UploadImagePrepare = SERVER + "UploadImagePrepare";
	static String UploadToken = SERVER + "UploadToken";
	static String UploadTwitter = SERVER + "UploadTwitter";
	static String UploadUserProfileImage = SERVER + "UploadUserProfileImage";
	static String UserCheck = SERVER + "UserCheck";
	static String UserProfile = SERVER + "UserProfile";
	/**
	 * The path after SERVER is always the field's own name, so a new call is added as one more
	 * line of this same form, with the spelling and case of the path given by the name.
	 */
	static String VersionCheck = SERVER + "VersionCheck";
}
