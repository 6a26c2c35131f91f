/*
 * Handles the result of a Facebook Graph request for the current user. On success it builds
 * account properties from the returned email and id plus the current access token, then passes
 * them to LifecycleEventManager for a background login. On error it only prints a message.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager

import java.util.Properties

import org.json.JSONObject

/** Logs in in the background with the Facebook user's email, id and access token. */
class FacebookMeCallback internal constructor() : GraphRequest.GraphJSONObjectCallback {
    /**
     * The token is read once, when the callback is constructed, so the login uses the token that
     * was current then, not at completion.
     */
    private val accessToken = AccessToken.getCurrentAccessToken().token

    override fun onCompleted(userObject: JSONObject, response: GraphResponse) {
        if (response.error != null) {
            // handle error
            println("facebook login get result failed")
        } else {
            // get email and id of the user
            val email = userObject.optString("email")
            val id = userObject.optString("id")
            val properties = Properties()
            properties.setProperty(
                "account.type",
                "com.facebook"
            )
            properties.setProperty("account.emailOptIn", "0")
            properties.setProperty("account.identifier", id)
            properties.setProperty("account.coordinates.username", email)
            properties.setProperty("account.coordinates.password", accessToken)
            properties.setProperty("kwilt.theme.color", "pink")
            LifecycleEventManager.getInstance().doBackgroundLogin(properties)
        }
    }
}
