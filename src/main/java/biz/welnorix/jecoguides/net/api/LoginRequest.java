/*
 * Logs a user in with an authenticated GET on "/Login". The constructor first replaces the stored
 * credentials with the given ones, so later readers of JecoApp's credentials, such as
 * FileDownloader's Basic header, see the new login. After the "Utente" object is parsed,
 * onResponse saves the user id and the linked social-account fields to the app store.
 */
package biz.welnorix.jecoguides.net.api;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.models.User;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;
import it.app3.android.ut.store.AndroidStore;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends JecoAuthRequest<User>{

	protected static final String URL = "/Login";

	protected static final String TAG = LoginRequest.class.getSimpleName();
	
	public LoginRequest(String login, String password) {

		JecoApp.clearUserCredentials();
		JecoApp.storeUserCredentials(login, password);
		
		setPath(URL);
		setMethod(Request.Method.Get);
		// The auth configuration is fetched again here, after the new credentials are stored. The
		// JecoAuthRequest constructor already set it once before this body ran.
		setConfiguration(JecoApp.getAuthConfig());
		
	}

	@Override
	public User parseResponse(JSONObject jsonObject) throws JSONException {
        User result = new User();
    	JSONObject item = jsonObject.getJSONObject("Utente");
    	result.fillFromJSON(item);
		return result;
	}

	@Override
	public void onResponse(User response, boolean fromCache)
			throws ConsumeResponseError {
		
		// Runs with the User built in parseResponse, so the id comes from the "Utente" object.
		JecoApp.storeUserId(response.getId());
    	JecoApp.getStore().storeObject("fb_session", response.getFBID(), AndroidStore.StoreType.Persistent);
    	JecoApp.getStore().storeObject("fb_name", response.getFBLogin(), AndroidStore.StoreType.Persistent);
    	JecoApp.getStore().storeObject("twitter_store_token", response.getTWToken(), AndroidStore.StoreType.Persistent);
    	JecoApp.getStore().storeObject("twitter_store_secret", response.getTWSecret(), AndroidStore.StoreType.Persistent);
    	JecoApp.getStore().storeObject("twitter_screen_name", response.getTWLogin(), AndroidStore.StoreType.Persistent);
		
	}

}
