/*
 * Groups Request objects in a list that a worker drains, together with a NetworkConfig, a Sync or
 * Async type and a QueueListener. Requests are appended with addRequest and taken from the front
 * with pop, or with getFirst followed by remove. The CopyOnWriteArrayList lets stop walk the list
 * while another thread removes entries. stop raises the stopped flag and asks each queued request
 * to post its own stop callback, while the queue-level onStop, onFinish, onBlockingFinish and
 * onError post to the listener through the Handler.
 */
package it.app3.android.blowfish;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Una Queue serve per aggregare più richieste
 */
public class Queue {

	public static final Type DEFAULT_TYPE = Type.Sync;

	// stop iterates while the worker removes the request it has run
	protected final List<Request<?>> mRequests = new CopyOnWriteArrayList<Request<?>>();
	protected NetworkConfig mConfiguration;
	protected Type mType = DEFAULT_TYPE;
	protected Handler mHandler;
	protected QueueListener mListener;
	/**
	 * Set to true by stop and never reset in this class; read through isStopped.
	 */
	protected final AtomicBoolean stopped = new AtomicBoolean(false);

	private Queue(Handler handler) {
		this.mHandler = handler;
	}

	public NetworkConfig getConfiguration() {
		return mConfiguration;
	}

	public void setConfiguration(NetworkConfig config) {
		this.mConfiguration = config;
	}

	public synchronized void addRequest(Request<?> request) {

		mRequests.add(request);

	}

	public synchronized boolean isEmpty() {

		return mRequests.isEmpty();

	}

	public synchronized int size() {

		return mRequests.size();

	}

	public void setType(Type type) {

		mType = type;

	}

	public Type getType() {
		return mType;
	}

	/**
	 * Segna la Queue come fermata e notifica lo stop a ogni Request contenuta
	 */
	public void stop() {

		stopped.set(true);

		// Walks a snapshot of the list, so removals during the loop cause no error, and only
		// requests present when the loop starts are notified.
		for (Request<?> request : mRequests) {
			request.onStop();
		}

	}

	public synchronized boolean isStopped() {
		return stopped.get();
	}

	public Request<?> getFirst() {

		return mRequests.isEmpty() ? null : mRequests.get(0);

	}

	public void remove(Request<?> request) {
		mRequests.remove(request);
	}

	public Request<?> pop() {

		// Returns null on an empty queue instead of throwing.
		return mRequests.isEmpty() ? null : mRequests.remove(0);

	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setListener(QueueListener listener) {
		mListener = listener;
	}

	protected void onStop() {

		// Nothing is posted when no listener is set; when one is, mHandler must be non-null.
		if (mListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mListener.onStop();

				}
			});

		}

	}

	protected void onFinish() {

		if (mListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mListener.onFinish();

				}
			});

		}

	}

	protected void onBlockingFinish() {

		if (mListener != null) {

			// Blocks the calling thread until the listener's onFinish has run on the Handler's
			// thread; called on that same thread it would wait forever, since the posted runnable
			// could never run.
			final CountDownLatch latch = new CountDownLatch(1);

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mListener.onFinish();
					latch.countDown();

				}
			});

			try {
				// On interrupt it prints the trace and returns, possibly before the listener has
				// run.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	protected void onError() {

		if (mListener != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mListener.onError();

				}
			});

		}

	}

	public static enum Type {

		Sync,
		Async;

	}

	/**
	 * new Handler() binds to the calling thread's Looper, so callbacks run there; type stays Sync
	 * and the config stays null.
	 */
	public static Queue createSyncQueue() {

		return new Queue(new Handler());

	}

	public static Queue createSyncQueue(Handler handler) {

		return new Queue(handler);

	}

	/**
	 * Async type with the given config; the Handler binds to the calling thread's Looper.
	 */
	public static Queue createAsyncQueue(NetworkConfig parameters) {

		Queue queue = new Queue(new Handler());
		queue.setType(Type.Async);
		queue.setConfiguration(parameters);

		return queue;

	}

	public static Queue createAsyncQueue(NetworkConfig parameters, Handler handler) {

		Queue queue = new Queue(handler);
		queue.setType(Type.Async);
		queue.setConfiguration(parameters);

		return queue;

	}

	@Override
	public String toString() {

		return "Queue [mRequests=" + mRequests + ", mType=" + mType + ", mHandler=" + mHandler
				+ ", mListener=" + mListener + ", stopped=" + stopped + "]";

	}

}
