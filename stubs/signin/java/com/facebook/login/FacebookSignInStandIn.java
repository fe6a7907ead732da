/*
 * Stand-in for Facebook's sign-in service and Graph API (not rebuilt here), for the tests. The served
 * Facebook SDK runs as it is: its LoginButton starts FacebookActivity for a result, and this stand-in
 * answers that start as the service would, with an access token "fb-<facebook id>" (what the
 * replacement back end's FacebookLogin2 accepts) for the permissions asked, handed to the app through
 * its own onActivityResult and CallbackManager. Graph "me" requests (ShadowGraphRequest) are answered
 * from the profiles the service holds (PROFILES, by Facebook id). Branch's link service is not rebuilt
 * either: ShadowBranch answers initSession with the link parameters a test opened the app with.
 */
package com.facebook.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class FacebookSignInStandIn {

    /** Facebook profiles by Facebook id, as the Graph API answers "me". */
    public static final Map<String, JSONObject> PROFILES = new HashMap<>();

    /** The parameters of the link the app was opened with (Branch), or null for none. */
    public static JSONObject linkParameters;

    private FacebookSignInStandIn() {
    }

    /** Lets the SDK's login start its FacebookActivity (the SDK's own manifest part declares it). */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.facebook.FacebookActivity"));
    }

    /**
     * The user signs in at Facebook as the given profile: answers the login the activity started with a
     * token for the permissions it asked.
     */
    public static void signIn(Activity from, JSONObject profile) throws Exception {
        String id = profile.getString("id");
        PROFILES.put(id, profile);
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        Intent head = shadowOf(from).peekNextStartedActivity();
        if (head != null && head.filterEquals(started)) {
            shadowOf(from).getNextStartedActivity();
        }
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-" + id, request.getApplicationId(), id, request.getPermissions(),
                Collections.<String>emptySet(), Collections.<String>emptySet(), AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), new Date(System.currentTimeMillis() + 3600_000L));
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, result);
    }

    /** Graph requests answered by the stand-in service: "me" from PROFILES; anything else is not found. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @RealObject
        private GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            AccessToken token = real.getAccessToken();
            JSONObject me = token == null || !"me".equals(real.getGraphPath()) ? null : PROFILES.get(token.getUserId());
            final GraphResponse response = me != null ? new GraphResponse(real, null, me.toString(), me)
                    : new GraphResponse(real, null, new FacebookRequestError(803, "OAuthException", "not found"));
            if (real.getCallback() != null) {
                new Handler(Looper.getMainLooper()).post(() -> real.getCallback().onCompleted(response));
            }
            return null;
        }
    }

    /** Branch sessions answered with the parameters of the link the app was opened with. */
    @Implements(Branch.class)
    public static class ShadowBranch {
        @Implementation
        protected boolean initSession(final Branch.BranchReferralInitListener listener, Uri data, Activity activity) {
            final JSONObject parameters = linkParameters != null ? linkParameters : new JSONObject();
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(parameters, null));
            }
            return true;
        }
    }
}
