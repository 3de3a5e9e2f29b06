/*
 * Exchanges the stored refresh token for an OAuth access token by sending a POST to the configured
 * token URL, reading the client id, secret, refresh token and URL from StatsProperties, which must
 * be set first. The token is taken from the "access_token" field of the JSON reply, and any
 * exception is logged through StatsLogger and yields an empty string.
 */
package com.norvatia.cstorestats.utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public enum AuthorizationUtil
{
    INSTANCE;

    /**
     * 
     * @return
     *           AccessToken
     */
    public String getAccessToken()
    {
        String accessToken = "";
        try
        {
            String accessTokenUrl = StatsProperties.INSTANCE.getAccessTokenUrl();
            String clientId = StatsProperties.INSTANCE.getReportsClientId();
            String clientSecret = StatsProperties.INSTANCE.getReportsClientSecret();
            String clientRefreshToken = StatsProperties.INSTANCE.getReportsRefreshToken();
            // The configured token URL is used as a plain prefix, so it must already end in "?" or
            // "&" for these parameters to form a query.
            String authUrl = accessTokenUrl + "refresh_token=" + clientRefreshToken + "&client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=refresh_token";

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(authUrl);
            HttpResponse response = client.execute(post);
            String responseBody = EntityUtils.toString(response.getEntity());
            client.getConnectionManager().shutdown();
            // A non-200 status is only logged and parsing still goes on; if the body has no
            // "access_token", getString throws and the catch returns the empty string.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                StatsLogger.logError("Access Token URL failed : " + responseBody);
            }
            JSONObject responseJson = new JSONObject(responseBody);

            accessToken = responseJson.getString("access_token");
        }
        catch (Exception e)
        {
            StatsLogger.logError("Exception while getting Access Token: " + e.getMessage(), e);
        }
        return accessToken;
    }
}
