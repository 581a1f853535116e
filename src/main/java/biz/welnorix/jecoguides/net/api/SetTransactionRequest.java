/*
 * Records a purchase with an authenticated POST to "/TransazioneSicura". The guide id, product id,
 * price id, price paid, client id and purchase time go as form fields, and the id of the created
 * transaction is read back from "Transazione"."IDTransazione".
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTransactionRequest extends JecoAuthRequest<Integer>{

	protected static final String URL = "/TransazioneSicura";

	protected static final String TAG = SetTransactionRequest.class.getSimpleName();

	@Override
	public Integer parseResponse(JSONObject jsonObject) throws JSONException {
		int result = 0;
    	// A missing object or key throws JSONException rather than returning 0.
    	JSONObject item = jsonObject.getJSONObject("Transazione");
    	//ritorna la transazione creata
    	result = item.getInt("IDTransazione");
		return result;
	}

	@Override
	public void onResponse(Integer response, boolean fromCache)
			throws ConsumeResponseError {
		
	}
	
	public SetTransactionRequest(int idGuide, int idPrice, String client, Date date, double realPrice){

		setPath(URL);
		setMethod(Request.Method.Post);
		// The time is formatted in the device's default time zone and locale with a 24-hour clock
		// and no zone marker, so the field carries no offset.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());		
	
		addUrlEncodedParameter("IDPacchetto", Integer.toString(idGuide));
		// The product id is derived from the guide id, so guide 42 gives
		// "biz.welnorix.jecoguides.p42".
		addUrlEncodedParameter("ProductID", "biz.welnorix.jecoguides.p" + Integer.toString(idGuide));
		addUrlEncodedParameter("IDPrezzo", Integer.toString(idPrice));
		// Double.toString gives forms such as "4.99" or "5.0", and scientific notation for very
		// small or very large values.
		addUrlEncodedParameter("PrezzoEffettivo", Double.toString(realPrice));
		// The client value is sent exactly as given.
		addUrlEncodedParameter("ClientID", client);
		addUrlEncodedParameter("DataAcquisto", dateFormat.format(date));

	}

}
