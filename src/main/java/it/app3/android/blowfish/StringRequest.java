package it.app3.android.blowfish;

import it.app3.android.blowfish.exception.ConsumeRawResponseError;

/**
 * Crea una Request che provvede ritornare una comoda String al Listener
 * Ad esempio se il Server restituisce un Json che non si desidera trasformare...
 * In tal caso il metodo onFinish avrà come paramentro della Response:
 * la Stringa contenente il Json
 */
public abstract class StringRequest extends Request<String> {

	@Override
	public String parseRawResponse(byte[] rawResponse, boolean fromCache) throws ConsumeRawResponseError {
		try {
			return new String(rawResponse, "UTF-8");
		} catch (Exception e) {
			throw new ConsumeRawResponseError();
		}
	}

}
