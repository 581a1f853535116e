package it.app3.android.blowfish;

import android.os.Handler;

import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.blowfish.exception.ConsumeInputStreamError;
import it.app3.android.blowfish.exception.ConsumeRawResponseError;
import it.app3.android.blowfish.exception.ConsumeResponseError;
import it.app3.android.blowfish.exception.MaxResponseSizeReachedError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Base of every request. Subclasses decide how raw bytes become T. All listener callbacks are
 * posted through mHandler.
 */
public abstract class Request<T> {

	public static final Method DEFAULT_METHOD = Method.Get;
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes. A body of exactly that size passes, and one byte more
	 * fails.
	 */
	public static final int DEFAULT_RESPONSE_MAX_BYTES_SIZE = 3 * 1024 * 1024; // 3 MB
	protected static final String TAG = Request.class.getSimpleName();

	/** Configurazione di rete */
	protected NetworkConfig mConfiguration;

	/** Percorso della richiesta */
	protected String mPath;
	/** Metodo con cui effettuare la chiamata */
	protected Method mMethod = DEFAULT_METHOD;
	/** Dimensione massima, in bytes, per la corporatura della risposta */
	protected int mResponseMaxBytesSize = DEFAULT_RESPONSE_MAX_BYTES_SIZE;
	/** Indica se la Request è mandatoria o meno */
	protected boolean mMandatory;
	/** Handler da usare per la notifica asincrona alla UI della risposta */
	protected Handler mHandler;

	/** Indica se riportare al chiamante l'esito della Request in maniera sincrona */
	protected boolean mListenerSync;
	/**
	 * Applies to the finish and error listeners only; stop and progress listeners are never
	 * wrapped.
	 */
	protected boolean mCatchCrashOnListeners;

	/** Body della richiesta da inviare qualora il metodo HTTP sia di update POST PUT.
	 * Deve essere il body concreto della richiesta e non il raw data come una serializzazione di oggetto */
	protected String mRequestBody;
	/**
	 * Abilita o meno il parse del body del messaggio quando arriva un errore.
	 */
	protected boolean mParseBodyOnError = false;

	/** Parametri stringa  della richiesta */
	protected final Map<String, String> mStringParameters = new HashMap<String, String>();
	/** Parametri byte  della richiesta */
	protected final List<ByteParameter> mByteParams = new ArrayList<ByteParameter>();
	/** Parametri File della richiesta */
	protected final List<FileParameter> mFileParams = new ArrayList<FileParameter>();
	/** Parametri FormData della richiesta */
	protected final Map<String, String> mFormDataParams = new HashMap<String, String>();
	/** Parametri UrlEncoded della richiesta */
	protected final Map<String, String> mUrlEncodedParams = new HashMap<String, String>();
	/** Listener da notificare al termine della richiesta */
	protected OnFinishListener<T> mOnFinishListener;
	/** Listener per informare dell'errore di una Request */
	protected OnErrorListener mOnErrorListener;
	/** Listener per informare di un'interruzione della Request */
	protected OnStopListener mOnStopListener;
	/** Listener per informare dell'avanzamento della richiesta */
	protected OnProgressListener mOnProgressListener;

	/**
	 * Binds to the creating thread's Looper, and listeners run on that thread. On a thread without
	 * a Looper, Android's Handler constructor throws.
	 */
	public Request() {
		mHandler = new Handler();
	}

	public Request(Handler handler) {
		mHandler = handler;
	}

	public NetworkConfig getConfiguration() {
		return mConfiguration;
	}

	public void setConfiguration(NetworkConfig config) {
		this.mConfiguration = config;
	}

	public Method getMethod() {
		return mMethod;
	}

	public void setMethod(Method method) {
		this.mMethod = method;
	}

	public String getPath() {
		return mPath;
	}

	public void setResponseMaxBytesSize(int responseMaxBytesSize) {
		this.mResponseMaxBytesSize = responseMaxBytesSize;
	}

	public int getResponseMaxBytesSize() {
		return mResponseMaxBytesSize;
	}

	public void setRequestBody(String body) {
		mRequestBody = body;
	}

	public String getRequestBody() {
		return mRequestBody;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public void addParameter(String key, String value) {
		mStringParameters.put(key, value);
	}

	/**
	 * Returns the live map or list itself, as the other parameter getters do. Adding a key that
	 * already exists replaces its value.
	 */
	public Map<String, String> getStringParameters() {
		return mStringParameters;
	}

	public List<ByteParameter> getByteParameters() {
		return mByteParams;
	}

	public void addByteParameter(ByteParameter byteParam) {
		mByteParams.add(byteParam);
	}

	public List<FileParameter> getFileParams() {
		return mFileParams;
	}

	public void addFileParams(File file, String filename, String mimeType, String charset) {
		mFileParams.add(new FileParameter(file, filename, mimeType));
	}

	public Map<String, String> getFormDataParameters() {
		return mFormDataParams;
	}

	public void addUrlEncodedParameter(String name, String value) {
		mUrlEncodedParams.put(name, value);
	}

	public Map<String, String> getUrlEncodedParameters() {
		return mUrlEncodedParams;
	}

	public boolean mustParseBodyOnError() {
		return mParseBodyOnError;
	}

	public void setParseBodyOnError(boolean parseBodyOnError) {
		mParseBodyOnError = parseBodyOnError;
	}

	public void setOnFinishListener(OnFinishListener<T> listener) {
		this.mOnFinishListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		this.mOnErrorListener = listener;
	}

	public void setOnStopListener(OnStopListener listener) {
		this.mOnStopListener = listener;
	}

	public void setOnProgressListener(OnProgressListener listener) {
		this.mOnProgressListener = listener;
	}

	public boolean isListenerSync() {
		return mListenerSync;
	}

	/**
	 * Imposta se riportare il responso della richiesta in maniera sincrona (NB: la notifica si riferisce
	 * solo ai Listener impostati) utilizzando CountDownLatch.
	 */
	public void setListenerSync(boolean listenerSync) {
		this.mListenerSync = listenerSync;
	}

	public boolean isMandatory() {
		return mMandatory;
	}

	/**
	 * Indica se la Request è mandatoria o meno
	 */
	public void setMandatory(boolean mandatory) {
		this.mMandatory = mandatory;
	}

	/**
	 * Se impostato a true, le eccezioni sollevate dalle implementazioni dei Listener vengono catturate
	 */
	public void setCatchCrashOnListeners(boolean catchCrashOnListeners) {
		mCatchCrashOnListeners = catchCrashOnListeners;
	}

	public boolean isCatchCrashOnListeners() {
		return mCatchCrashOnListeners;
	}

	/**
	 * Notifica attraverso il Handler Asincrono la chiusura della richiesta
	 */
	public void onStop() {

		// Posted even if the request has already finished. No exception catching applies here.
		if (mOnStopListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mOnStopListener.onStop();

				}
			});

		}

	}

	/**
	 * Notifica il risultato, in maniera sincrona o asincrona a seconda di {@link Request#mListenerSync}
	 */
	public void onFinish(T response, boolean fromCache) {

		// Sync mode blocks the calling thread until the listener returns, as onFinishSync does.
		if (isListenerSync()) {
			onFinishSync(response, fromCache);
		} else {
			onFinishAsync(response, fromCache);
		}

	}

	/**
	 * Manda un progress al Listener collegato
	 * 
	 * @param bytesDownloaded Numero di byte scaricati fino ad ora
	 */
	public void onProgress(final int bytesDownloaded) {

		// Posts one message per read chunk. With a 4096-byte buffer, a 1 MB body posts at least
		// 256 messages, and more if reads return less.
		if (mOnProgressListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mOnProgressListener.onProgress(bytesDownloaded);

				}
			});

		}

	}

	/**
	 * Notifica attraverso il Handler Asincrono il completamento della richiesta
	 */
	protected void onFinishAsync(final T response, final boolean fromCache) {

		if (mOnFinishListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					if (mCatchCrashOnListeners) {

						try {
							mOnFinishListener.onFinish(response, fromCache);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {

						mOnFinishListener.onFinish(response, fromCache);

					}

				}
			});

		}

	}

	/**
	 * Notifica attraverso il Handler il completamento della richiesta in maniera sincrona.
	 * 
	 * @see Request#isListenerSync()
	 */
	protected void onFinishSync(final T response, final boolean fromCache) {

		// Must not be called on the Handler's own thread, because await would block the runnable
		// it waits for.
		if (mOnFinishListener != null) {

			final CountDownLatch latch = new CountDownLatch(1);

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					if (mCatchCrashOnListeners) {

						try {
							mOnFinishListener.onFinish(response, fromCache);
							// Counting down in both branches releases the waiting thread even when
							// the listener's exception is caught.
							latch.countDown();
						} catch (Exception e) {
							e.printStackTrace();
							latch.countDown();
						}

					} else {

						mOnFinishListener.onFinish(response, fromCache);
						latch.countDown();

					}

				}
			});

			// On interrupt it returns before the listener may have run, and keeps the interrupt.
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

		}

	}

	/**
	 * Notifica attraverso il Handler l'errore della richiesta
	 */
	protected void onError(final BlowFishError error) {

		// Without mCatchCrashOnListeners, an exception from the listener propagates on the
		// Handler's thread.
		if (mOnErrorListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					if (mCatchCrashOnListeners) {

						try {
							mOnErrorListener.onError(error);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {

						mOnErrorListener.onError(error);

					}

				}
			});

		}

	}

	/**
	 * Legge lo stream della risposta notificando l'avanzamento dello scaricamento
	 * 
	 * @param is A stream da consumare
	 * @param connection Connessione per ottenere eventuali informazioni sullo stream
	 * @return Risultato della consumazione estratta dall'InputStream
	 * @throws ConsumeInputStreamError
	 * @throws MaxResponseSizeReachedError
	 */
	protected byte[] consumeInputStream(InputStream is, HttpURLConnection connection) throws MaxResponseSizeReachedError,
			ConsumeInputStreamError {

		try {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];

			while (true) {
				int nRead = is.read(buffer, 0, buffer.length);
				if (nRead == -1)
					break;

				bytes.write(buffer, 0, nRead);
				// The check runs after the write, so up to max + 4095 bytes can be buffered before
				// it fails.
				if (bytes.size() > mResponseMaxBytesSize) {
					throw new MaxResponseSizeReachedError();
				}
				// Reports the running total, not the size of this chunk.
				onProgress(bytes.size());
			}

			bytes.flush();

			return bytes.toByteArray();

		} catch (MaxResponseSizeReachedError e) {
			throw e;
		} catch (Exception e) {
			throw new ConsumeInputStreamError();
		}

	}

	/**
	 * Notifica l'errore alla Request
	 * 
	 * @param errorResponse La risposta contenuta nel body del messaggio.
	 * @param httpErrorCode Il codice di errore HTTP
	 */
	public void onErrorResponse(String errorResponse, int httpErrorCode) throws ConsumeResponseError {

	}

	/**
	 * Metodi utilizzati per l'accesso al server
	 */
	public static enum Method {

		Get,
		Post,
		Delete,
		Put;

	}

	@Override
	public String toString() {

		return "Request [mParameters=" + mConfiguration + ", mPath=" + mPath + ", mMethod=" + mMethod + ", mStringParameters=" + mStringParameters
				+ ", mHandler=" + mHandler + ", mOnFinishListener=" + mOnFinishListener + ", mOnErrorListener=" + mOnErrorListener + ", mListenerSync="
				+ mListenerSync + ", mMandatory=" + mMandatory + ", mParseBodyOnError=" + mParseBodyOnError + "]";

	}

	public abstract void onResponse(T response, boolean fromCache) throws ConsumeResponseError;

	/**
	 * Trasforma il raw data scaricato in un tipo concreto Java
	 * 
	 * @param rawResponse Risposta in formato grezzo
	 * @param fromCache Indica se la risposta proviene dalla cache
	 * @return Risposta trasformata nel tipo
	 * @throws ConsumeRawResponseError
	 */
	public abstract T parseRawResponse(byte[] rawResponse, boolean fromCache) throws ConsumeRawResponseError;

}
