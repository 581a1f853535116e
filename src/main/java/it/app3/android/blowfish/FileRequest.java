package it.app3.android.blowfish;

import it.app3.android.blowfish.exception.ConsumeInputStreamError;
import it.app3.android.blowfish.exception.ConsumeRawResponseError;
import it.app3.android.blowfish.exception.MaxResponseSizeReachedError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Saves the response body straight into mFile instead of keeping it in memory. parseRawResponse
 * then hands back the same File.
 */
public abstract class FileRequest extends Request<File> {

	/** File da scaricare */
	protected File mFile;
	/** Indica se il Download deve supportare la ripresa */
	protected boolean mCanResume;

	/**
	 * Permette di scaricare un file
	 * 
	 * Se il Server supporta la ripresa e il file esiste già, il Download riprende dalla dimensione attuale
	 * del file.
	 * 
	 * @param path L'URL del File da scaricare
	 * @param file Il file in cui salvare il file scaricato
	 * @param canresume Indica se riprendere il Download quando possibile
	 * @param config La Configuration di rete di cui necessita la Request
	 */
	public FileRequest(String path, File file, boolean canresume, NetworkConfig config) {
		mFile = file;
		mCanResume = canresume;

		// An existing file of 1000 bytes sends "Bytes=1000-". The header goes into a copy of the
		// passed config, so later requests that share that config don't send it.
		if (mCanResume && mFile.exists()) {
			NetworkConfig own = NetworkConfig.get(config.getScheme(), config.getHost(), config.getBaseUrl(),
					config.getPort(), config.getConnectionTimeout(), config.getReadTimeout());
			own.setHandleRedirects(config.isHandleRedirects());
			own.setMaxRedirects(config.getMaxRedirects());
			own.setEnableGzipCompression(config.isEnableGzipCompression());
			own.setAuthenticator(config.getAuthenticator());
			own.setCache(config.getCache());
			own.getHeaders().addAll(config.getHeaders());
			own.addHeader(new Header("Range", "Bytes=" + mFile.length() + "-"));
			config = own;
		}

		setConfiguration(config);
		setPath(path);

		// 50 * 1024 * 1024 = 52,428,800 bytes, counted over the bytes of this response only.
		setResponseMaxBytesSize(50 * 1024 * 1024); // 50 MB
	}

	@Override
	protected byte[] consumeInputStream(InputStream is, HttpURLConnection connection) throws MaxResponseSizeReachedError,
			ConsumeInputStreamError {

		OutputStream stream = null;
		try {

			// Append only when resuming and the server accepts byte ranges
			boolean resume = (mCanResume && mFile.exists() && "bytes".equals(connection.getHeaderField("Accept-Ranges")));

			// Open output stream
			stream = new FileOutputStream(mFile, resume);

			// Counts only bytes received now, not bytes already in a resumed file. onProgress and
			// the size limit both use this count.
			int nReaded = 0;
			byte[] buffer = new byte[4096];

			while (true) {
				int nRead = is.read(buffer, 0, buffer.length);
				if (nRead == -1)
					break;

				stream.write(buffer, 0, nRead);
				nReaded += nRead;
				if (nReaded > mResponseMaxBytesSize) {
					stream.close();
					// Deletes the whole file, including any part kept from an earlier download.
					mFile.delete();
					throw new MaxResponseSizeReachedError();
				}
				onProgress(nReaded);
			}

			stream.close();

		} catch (MaxResponseSizeReachedError e) {
			throw e;
		} catch (Exception e) {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception closeError) {
			}
			throw new ConsumeInputStreamError();
		}

		// The data is already in mFile, so the returned array carries no content.
		return new byte[1];

	}

	@Override
	public File parseRawResponse(byte[] rawResponse, boolean fromCache) throws ConsumeRawResponseError {
		return mFile;
	}

}
