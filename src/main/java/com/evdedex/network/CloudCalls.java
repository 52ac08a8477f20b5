/*
 * Static helpers that call the app's Parse Cloud Code functions and read profile fields of
 * ParseUser objects. Each request method builds a HashMap of parameters and passes it to
 * ParseCloud.callFunctionInBackground. Posts and hubs are referenced by nested {"id": objectId}
 * maps, locations by a latitude/longitude/accuracy map, and several calls add the referer from
 * OmnioApplication. Methods taking a CallbackWrapper send a null ParseException to onResult,
 * either with null or with the returned object wrapped in a data class, and any exception to
 * onError; the rest report nothing back. uploadImageToParse produces the saved ParseFile that the
 * image parameters of the post, reply, space and profile calls take.
 */
package com.evdedex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioHubDetails;
import com.evdedex.data.OmnioPost;
import com.evdedex.data.OmnioUser;
import com.evdedex.data.OmnioUserDetails;
import com.evdedex.data.UnsavedReply;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioApplication;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.agora.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds only constants, static methods and the nested callback type, so no state is shared between
 * calls.
 */
public class CloudCalls {
    /**
     * Name that getUserName returns when the user or its alias cannot be read.
     */
    public static final String DEFAULT_USERNAME = "Anonymous";
    /**
     * Avatar drawable that both current-user image setters install as the view's error image and
     * default image.
     */
    public static final int DEFAULT_PROFILE_IMAGE_RESID_DARK = R.drawable.ic_action_person_inv_50;
    public static final int DEFAULT_PROFILE_IMAGE_RESID_LIGHT = R.drawable.ic_action_person;

    /**
     * Shows the current user's 48px profile image in the view, or the dark placeholder when no URL
     * can be read.
     */
    public static void setCurrentUserImage(NetworkImageView avatarImage, Context context) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        String profileImageUrl = null;
        try {
            // A single catch covers both failure paths: no logged-in user makes currentUser null,
            // and a missing "profile48px" file makes getParseFile return null, so getUrl throws in
            // either case and the URL stays null.
            profileImageUrl = currentUser.getParseFile("profile48px").getUrl();
        } catch (Exception e) {
            // no profile image set
        }

        // These ids are set before setImageUrl, because the load that setImageUrl starts reads
        // them to decide what to draw while loading and after a failure.
        avatarImage.setErrorImageResId(DEFAULT_PROFILE_IMAGE_RESID_DARK);
        avatarImage.setDefaultImageResId(DEFAULT_PROFILE_IMAGE_RESID_DARK);

        // When no URL is found, the view shows the placeholder instead of what it showed before.
        if (profileImageUrl != null) {
            // The ImageLoader comes from the VolleySingleton instance for this context, so both
            // setters load through the same loader.
            ImageLoader mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            avatarImage.setImageUrl(profileImageUrl, mImageLoader);
        } else {
            avatarImage.setImageUrl(null, null);
        }
    }


    /**
     * Same flow as setCurrentUserImage but prefers the 256px file, for example a user with only
     * "profile48px" set gets the small image scaled into the large view, and a user with neither
     * gets the placeholder.
     */
    public static void setCurrentUserImageLarge(NetworkImageView avatarImage, Context context) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        String profileImageUrl = null;
        try {
            profileImageUrl = currentUser.getParseFile("profile256px").getUrl();
        } catch (Exception e) {
            // no large profile image set
        }

        // fall back to the small image
        if (profileImageUrl == null) {
            // Runs only when the large lookup left the URL null, whether because the file is
            // missing or because there is no current user.
            try {
                profileImageUrl = currentUser.getParseFile("profile48px").getUrl();
            } catch (Exception e) {
                // no profile image set
            }
        }

        avatarImage.setErrorImageResId(DEFAULT_PROFILE_IMAGE_RESID_DARK);
        avatarImage.setDefaultImageResId(DEFAULT_PROFILE_IMAGE_RESID_DARK);

        if (profileImageUrl != null) {
            ImageLoader mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            avatarImage.setImageUrl(profileImageUrl, mImageLoader);
        } else {
            avatarImage.setImageUrl(null, null);
        }
    }

    /**
     * Sends an already saved ParseFile, such as the one uploadImageToParse delivers, to the
     * changeProfilePicture function. Success is reported as onResult(null), so callers learn only
     * that the call succeeded and must re-read the user to see the new image.
     */
    public static void changeProfilePicture(ParseFile file, final CallbackWrapper<Void> callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("profilePicture", file);

        ParseCloud.callFunctionInBackground("changeProfilePicture", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Same request and callback pattern as changeProfilePicture, with the new alias as the only
     * parameter. getUserName reads this "alias" field.
     */
    public static void changeAlias(String alias, final CallbackWrapper<Void> callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("alias", alias);

        ParseCloud.callFunctionInBackground("changeAlias", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Same pattern again, sending the text under "bio" and passing null to onResult on success.
     */
    public static void changeBio(String bio, final CallbackWrapper<Void> callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bio", bio);

        ParseCloud.callFunctionInBackground("changeBio", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * The flag is sent under "ambientNotificationsEnabled", the user field that
     * userWantsAmbientUpdates later reads back.
     */
    public static void changeSettings(boolean ambientLocation, final CallbackWrapper<Void> callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ambientNotificationsEnabled", ambientLocation);

        ParseCloud.callFunctionInBackground("changeSettings", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Fires the setReferrer function with no callback. The Task that callFunctionInBackground
     * returns is discarded, so a failure is never seen here.
     */
    public static void sendReferrer(String installation_id, String type, String code) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("installationId", installation_id);
        params.put("type", type);
        params.put("code", code);

        ParseCloud.callFunctionInBackground("setReferrer", params);
    }

    /**
     * Maps a missing alias to DEFAULT_USERNAME. For example, a null user or a user without an
     * alias gives "Anonymous", and a user whose alias is "sam" gives "sam".
     */
    public static String getUserName(ParseUser user) {
        String name = getUserNameRaw(user);
        return name == null ? DEFAULT_USERNAME : name;
    }

    /**
     * Returns the "userType" string, or null when the user is null or the field is unset, so
     * callers must handle null.
     */
    public static String getUserType(ParseUser user) {
        if (user != null && user.getString("userType") != null) {
            return user.getString("userType");
        } else {
            return null;
        }
    }

    /**
     * Returns the alias or null. The catch turns a null user into null instead of letting a
     * NullPointerException escape to the caller.
     */
    public static String getUserNameRaw(ParseUser user) {
        String alias = null;
        try {
            alias = user.getString("alias");
        } catch (Exception e) {
            // no alias available
        }
        return alias;
    }

    /**
     * Asks the getProfile function for a user by id and wraps the returned ParseUser in
     * OmnioUserDetails before handing it to onResult.
     */
    public static void getFullUserInfo(String userId, final CallbackWrapper<OmnioUserDetails> callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);

        ParseCloud.callFunctionInBackground("getProfile", params, new FunctionCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    OmnioUserDetails deets = new OmnioUserDetails(user);
                    callback.onResult(deets);
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * A null user counts as not wanting ambient updates. Otherwise the answer is the
     * "ambientNotificationsEnabled" field written by changeSettings.
     */
    public static boolean userWantsAmbientUpdates(ParseUser user) {
        return user == null ? false : user.getBoolean("ambientNotificationsEnabled");
    }


    /**
     * Records a spread of the post with the given id. The referer is always sent, and the location
     * map is added only when a location is given.
     */
    public static void spread(String objectId, Location location) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String referer = OmnioApplication.getReferer();
        params.put("referer", referer);
        HashMap<String, String> oPost = new HashMap<String, String>();
        oPost.put("id", objectId);
        params.put("post", oPost);

        if (location != null) {
            HashMap<String, Object> parseLocation = new HashMap<String, Object>();
            parseLocation.put("latitude", location.getLatitude());
            parseLocation.put("longitude", location.getLongitude());
            parseLocation.put("accuracy", location.getAccuracy());
            params.put("location", parseLocation);
        }

        // With a null callback, neither the result nor an error of addSpread reaches any caller.
        ParseCloud.callFunctionInBackground("addSpread", params, null);
    }


    /**
     * Reverses spread, but sends only the post reference: no referer or location goes with the
     * removal.
     */
    public static void unSpread(String objectId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> oPost = new HashMap<String, String>();
        oPost.put("id", objectId);
        params.put("post", oPost);

        ParseCloud.callFunctionInBackground("removeSpread", params, null);
    }

    /**
     * Fetches one post and delivers it as an OmnioPost. The request is built like the one in
     * spread: referer, post reference and an optional location.
     */
    public static void fetchIndividualPostDetails(Location location, String post_objectid, final CallbackWrapper<OmnioPost> callback) {
        // When the id is null, no request is made and the callback is never invoked, so a caller
        // waiting on it gets neither onResult nor onError.
        if (post_objectid != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            String referer = OmnioApplication.getReferer();
            params.put("referer", referer);
            HashMap<String, String> oPost = new HashMap<String, String>();
            oPost.put("id", post_objectid);
            params.put("post", oPost);

            if (location != null) {
                HashMap<String, Object> parseLocation = new HashMap<String, Object>();
                parseLocation.put("latitude", location.getLatitude());
                parseLocation.put("longitude", location.getLongitude());
                parseLocation.put("accuracy", location.getAccuracy());
                params.put("location", parseLocation);
            }

            // The cloud result is typed as ParsePost and converted to OmnioPost only on success,
            // so onResult never sees the raw object.
            ParseCloud.callFunctionInBackground("getPost", params, new FunctionCallback<ParsePost>() {
                @Override
                public void done(ParsePost parsePost, ParseException e) {
                    if (e == null) {
                        OmnioPost post = new OmnioPost(parsePost);
                        callback.onResult(post);
                    } else {
                        callback.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Reports the post by id. Success is signalled as onResult(null).
     */
    public static void reportPost(String postid, final CallbackWrapper<Void> wrapper) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> oPost = new HashMap<String, String>();
        oPost.put("id", postid);
        params.put("post", oPost);

        ParseCloud.callFunctionInBackground("reportPost", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object parsePost, ParseException e) {
                if (e == null) {
                    wrapper.onResult(null);
                } else {
                    wrapper.onError(e);
                }
            }
        });
    }

    /**
     * Builds an addReply request from newReply. newReply and its text must be non-null, because
     * both are dereferenced before anything is sent.
     */
    public static void addReply(UnsavedReply newReply, final CallbackWrapper<Void> wrapper) {
        Location loc = newReply.getLocation();
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The text is converted with toString so the parameter map holds a plain String rather
        // than whatever CharSequence getText returns.
        params.put("comment", newReply.getText().toString());

        String referer = OmnioApplication.getReferer();
        params.put("referer", referer);

        if (loc != null) {
            HashMap<String, Object> parseLocation = new HashMap<String, Object>();
            parseLocation.put("latitude", loc.getLatitude());
            parseLocation.put("longitude", loc.getLongitude());
            parseLocation.put("accuracy", loc.getAccuracy());

            params.put("location", parseLocation);
        }

        // An image is attached only when the reply already holds a ParseFile, which therefore must
        // be saved beforehand.
        if (newReply.getParseFile() != null) {
            params.put("image", newReply.getParseFile());
        }

        // The parent post goes under "replyTo", not "post" as in the other post calls, using the
        // reply's stored original-post id.
        HashMap<String, String> oPost = new HashMap<String, String>();
        oPost.put("id", newReply.getOrigPost_objectId());
        params.put("replyTo", oPost);

        ParseCloud.callFunctionInBackground("addReply", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object parsePost, ParseException e) {
                if (e == null) {
                    wrapper.onResult(null);
                } else {
                    // Failures go to AnalyticsManager before the caller's onError runs, so they
                    // are recorded even when onError keeps its empty default.
                    AnalyticsManager.sendException(e);
                    wrapper.onError(e);
                }
            }
        });
    }

    /**
     * Creates a post. Unlike most calls here, currentLocation is required, while the hub, photo
     * and place details are each optional and their keys are omitted when null.
     */
    public static void addPost(final String comment, Location currentLocation,
                               OmnioHub mOmnioHub, final ParseFile photoFile, boolean isHiddenLocationEnabled, GooglePlaceDetails googlePlaceDetails, final CallbackWrapper<Void> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("comment", comment);

        final String referer = OmnioApplication.getReferer();
        params.put("referer", referer);

        // The location map is built without a null check, so a null currentLocation throws before
        // any request is sent.
        HashMap<String, Object> parseLocation = new HashMap<String, Object>();
        parseLocation.put("latitude", currentLocation.getLatitude());
        parseLocation.put("longitude", currentLocation.getLongitude());
        parseLocation.put("accuracy", currentLocation.getAccuracy());

        params.put("location", parseLocation);

        if (mOmnioHub != null) {
            // The hub is referenced by id only, taken from the OmnioHub object.
            HashMap<String, String> parseHub = new HashMap<String, String>();
            parseHub.put("id", mOmnioHub.getObjectId());
            params.put("hub", parseHub);
        }

        if (photoFile != null) {
            params.put("image", photoFile);
        }

        // The place is sent as its own nested map. Its location holds only latitude and longitude,
        // with no accuracy, and googlePlaceDetails.getLocation() must be non-null whenever details
        // are passed.
        if (googlePlaceDetails != null) {
            HashMap<String, Object> pj_location = new HashMap<String, Object>();
            pj_location.put("latitude", googlePlaceDetails.getLocation().getLatitude());
            pj_location.put("longitude", googlePlaceDetails.getLocation().getLongitude());

            HashMap<String, Object> placeJSON = new HashMap<String, Object>();
            placeJSON.put("location", pj_location);

            placeJSON.put("icon", googlePlaceDetails.getIconURL());
            placeJSON.put("name", googlePlaceDetails.getName());
            placeJSON.put("place_id", googlePlaceDetails.getGooglePlaceId());
            // The place's address is sent under the key "vicinity".
            placeJSON.put("vicinity", googlePlaceDetails.getAddress());

            params.put("placeJSON", placeJSON);
        }

        // The isHiddenLocationEnabled argument is sent under the key "isLocationBoxClickable" and
        // is always included, whether true or false.
        params.put("isLocationBoxClickable", isHiddenLocationEnabled);


        ParseCloud.callFunctionInBackground("addPost", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object parsePost, ParseException e) {
                if (e != null) {
                    // As in addReply, failures are recorded with AnalyticsManager before the
                    // caller is told.
                    AnalyticsManager.sendException(e);
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Edits a post's text, identified by a flat "postId" key rather than the nested post map used
     * elsewhere.
     */
    public static void editPost(final String objectId, final String text, boolean imageChanged, final ParseFile photo, final CallbackWrapper<Void> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("comment", text);
        params.put("postId", objectId);

        // Image keys are sent only when imageChanged is true. With false, photo is ignored even if
        // non-null. With true and a null photo, the request carries "imageChanged" but no "image"
        // key.
        if (imageChanged) {
            params.put("imageChanged", imageChanged);

            if (photo != null) {
                params.put("image", photo);
            }
        }

        ParseCloud.callFunctionInBackground("editPost", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object parsePost, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Subscribes to the post's updates without a callback, so the outcome is never reported.
     */
    public static void subscribeToPost(String postId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> oPost = new HashMap<String, String>();
        oPost.put("id", postId);
        params.put("post", oPost);

        ParseCloud.callFunctionInBackground("addSubscriber", params, null);
    }

    /**
     * Counterpart of subscribeToPost. It calls disableSubscriber, also without a callback.
     */
    public static void unSubscribeFromPost(String postId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> oPost = new HashMap<String, String>();
        oPost.put("id", postId);
        params.put("post", oPost);

        ParseCloud.callFunctionInBackground("disableSubscriber", params, null);
    }

    /**
     * Saves the hub with the given id for the current user. Referer and location go with the
     * request as in spread, and the location map is added only when a location is given.
     */
    public static void favorite(String hub, Location currentLocation) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String referer = OmnioApplication.getReferer();
        params.put("referer", referer);
        HashMap<String, String> hubParam = new HashMap<String, String>();
        hubParam.put("id", hub);
        params.put("hub", hubParam);

        if (currentLocation != null) {
            HashMap<String, Object> parseLocation = new HashMap<String, Object>();
            parseLocation.put("latitude", currentLocation.getLatitude());
            parseLocation.put("longitude", currentLocation.getLongitude());
            parseLocation.put("accuracy", currentLocation.getAccuracy());

            params.put("location", parseLocation);
        }

        ParseCloud.callFunctionInBackground("saveHub", params, null);
    }


    /**
     * Counterpart of favorite. Only the hub reference is sent, with no referer or location, and
     * the outcome is not reported.
     */
    public static void unFavorite(String hub) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> hubParam = new HashMap<String, String>();
        hubParam.put("id", hub);
        params.put("hub", hubParam);

        ParseCloud.callFunctionInBackground("unsaveHub", params, null);
    }


    /**
     * Fetches a hub's details and wraps the returned ParseHub in OmnioHubDetails on success.
     */
    public static void getFullHubInfo(String hubId, final CallbackWrapper<OmnioHubDetails> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> hubParam = new HashMap<String, String>();
        hubParam.put("id", hubId);
        params.put("hub", hubParam);

        ParseCloud.callFunctionInBackground("getHubDetails", params, new FunctionCallback<ParseHub>() {
            @Override
            public void done(ParseHub hub, ParseException e) {
                if (e == null) {
                    OmnioHubDetails deets = new OmnioHubDetails(hub);
                    callback.onResult(deets);
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Creates a hub, called a space here. currentLocation is required and dereferenced without a
     * check, and a non-null photoFile must already be saved.
     */
    public static void createSpace(String name, String description, int suggestedRadius, Location currentLocation,
                                   final ParseFile photoFile, final CallbackWrapper<OmnioHub> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        final String referer = OmnioApplication.getReferer();
        params.put("referer", referer);

        HashMap<String, Object> parseLocation = new HashMap<String, Object>();
        parseLocation.put("latitude", currentLocation.getLatitude());
        parseLocation.put("longitude", currentLocation.getLongitude());
        parseLocation.put("accuracy", currentLocation.getAccuracy());
        params.put("location", parseLocation);

        // The "hub" map carries only the name, because no id exists yet. Description and radius
        // sit at the top level of the parameters.
        HashMap<String, String> spaceInfo = new HashMap<String, String>();
        spaceInfo.put("name", name);
        params.put("hub", spaceInfo);
        params.put("description", description);
        params.put("suggestedRadius", suggestedRadius);


        if (photoFile != null) {
            params.put("image", photoFile);
        }

        ParseCloud.callFunctionInBackground("addHub", params, new FunctionCallback<ParseHub>() {
            @Override
            public void done(ParseHub parseHub, ParseException e) {
                if (e != null) {
                    AnalyticsManager.sendException(e);
                    callback.onError(e);
                } else {
                    // The ParseHub returned by addHub is wrapped as an OmnioHub, so the caller
                    // receives the created space.
                    OmnioHub newSpace = new OmnioHub(parseHub);
                    callback.onResult(newSpace);
                }
            }
        });
    }

    /**
     * Edits an existing space. hub must be non-null, because its objectId fills the "id" key of
     * the hub map next to the new name.
     */
    public static void editSpace(OmnioHub hub, String name, String description, int suggestedRadius, boolean imageChanged, ParseFile photoFile, final CallbackWrapper<OmnioHub> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        HashMap<String, String> spaceInfo = new HashMap<String, String>();
        spaceInfo.put("name", name);
        spaceInfo.put("id", hub.getObjectId());

        // Unlike editPost, "imageChanged" is sent every time, true or false.
        params.put("imageChanged", imageChanged);

        params.put("hub", spaceInfo);
        params.put("description", description);
        params.put("suggestedRadius", suggestedRadius);

        // The photo is attached whenever it is non-null, independent of the imageChanged flag.
        if (photoFile != null) {
            params.put("image", photoFile);
        }

        ParseCloud.callFunctionInBackground("editSpace", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    // Success is reported as onResult(null) even though the callback is typed for
                    // OmnioHub, so callers cannot read an edited hub from the result.
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Calls banMemberFromSpace with the hub reference and the member's id, without a callback, so
     * the outcome is not reported.
     */
    public static void banMemberFromPosting(OmnioHub hub, OmnioUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> hubParam = new HashMap<String, String>();
        hubParam.put("id", hub.getObjectId());
        params.put("hub", hubParam);
        params.put("memberId", user.getObjectId());

        ParseCloud.callFunctionInBackground("banMemberFromSpace", params);
    }
    /**
     * Mirror of banMemberFromPosting that calls unBanMemberFromSpace with the same parameter
     * layout.
     */
    public static void unBanMemberFromPosting(OmnioHub hub, OmnioUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, String> hubParam = new HashMap<String, String>();
        hubParam.put("id", hub.getObjectId());
        params.put("hub", hubParam);
        params.put("memberId", user.getObjectId());

        ParseCloud.callFunctionInBackground("unBanMemberFromSpace", params);
    }

    /**
     * Marks a pull notification as seen by its id. The parameter map is typed String to String
     * because only string values are sent.
     */
    public static void setNotificationSeen(String origin_notification_id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pullNotificationId", origin_notification_id);

        // The callback ignores both the result and any ParseException, so a failure here goes
        // unnoticed.
        ParseCloud.callFunctionInBackground("disableIndividualPullNotification", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                // result is ignored
            }
        });
    }

    /**
     * Sends a push receipt built from the notification id, its category and the action taken.
     * Errors are ignored the same way as in setNotificationSeen.
     */
    public static void pushNotificationReceipt(String notificationId, String category, String action) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pushId", notificationId);
        params.put("category", category);
        params.put("action", action);

        ParseCloud.callFunctionInBackground("notificationReceipt", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                // result is ignored
            }
        });
    }

    /**
     * Fetches home-screen metadata. The callback comes first in the parameter list and the
     * location second, the reverse of the other location-taking calls, and a null location simply
     * omits the location map.
     */
    public static void getMainScreenMeta(final CallbackWrapper<JSONObject> callback, Location currentLocation) {


        HashMap<String, Object> params = new HashMap<String, Object>();
        String referer = OmnioApplication.getReferer();
        params.put("referer", referer);
        if (currentLocation != null) {
            HashMap<String, Object> parseLocation = new HashMap<String, Object>();
            parseLocation.put("latitude", currentLocation.getLatitude());
            parseLocation.put("longitude", currentLocation.getLongitude());
            parseLocation.put("accuracy", currentLocation.getAccuracy());
            params.put("location", parseLocation);
        }

        ParseCloud.callFunctionInBackground("homeMetaInfo", params, new FunctionCallback<HashMap<String, ?>>() {
            public void done(HashMap<String, ?> hashMapResult, ParseException e) {
                if (e == null) {
                    // The map returned by homeMetaInfo is converted with the JSONObject(Map)
                    // constructor, so callers receive a JSONObject rather than the raw map.
                    JSONObject result = new JSONObject(hashMapResult);
                    callback.onResult(result);
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Sends an empty parameter map. callback must be non-null.
     */
    public static void resetNotificationCount(CallbackWrapper<Void> callback) {
        // Success is reported as onResult(null).
        ParseCloud.callFunctionInBackground("resetNotificationCount", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e == null) {
                    callback.onResult(null);
                } else {
                    callback.onError(e);
                }
            }
        });
    }


    /**
     * Compresses the bitmap to JPEG in memory, saves it as a ParseFile and hands the saved file to
     * onResult.
     */
    public static void uploadImageToParse(Bitmap bitmap, final CallbackWrapper<ParseFile> wrapper) {
        // Compress the image as JPEG and upload it to Parse
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 70 on the 0 to 100 JPEG scale trades image quality for upload size. The whole
        // compressed image is held in bos before upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] scaledData = bos.toByteArray();
        // Every upload uses the same file name, "uploaded_photo.jpg".
        final ParseFile photoFile = new ParseFile("uploaded_photo.jpg", scaledData);

        photoFile.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    wrapper.onError(e);
                    AnalyticsManager.sendException(e);
                } else {
                    // The same ParseFile object is passed on once saved, so it can go straight
                    // into the "image" parameter of addPost, addReply, editPost, createSpace or
                    // editSpace.
                    wrapper.onResult(photoFile);
                }
            }
        });
    }

    /**
     * Callback used by the request methods. Subclasses must implement onResult, which several
     * methods call with null as a success signal, and may override onError.
     */
    public abstract static class CallbackWrapper<T> {
        public abstract void onResult(T result);

        /**
         * Unless overridden, errors are dropped silently, so a caller that needs to know about
         * failures must supply this method.
         */
        public void onError(Exception e) {
            // by default do nothing
        }
    }

    /**
     * Sends free-text feedback to addFeedback. Success is onResult(null), and errors go to onError
     * without being sent to analytics.
     */
    public static void sendFeedback(String feedback, final CallbackWrapper<Void> callback) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("feedback", feedback);
        ParseCloud.callFunctionInBackground("addFeedback", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onResult(null);
                }
            }
        });

    }

}
