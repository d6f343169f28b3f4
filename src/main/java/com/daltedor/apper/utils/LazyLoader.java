/*
 * Runs LoaderTask.load calls one at a time on a dedicated background thread. Each task's postLoad
 * is then posted to the handler given at construction, if that handler is not null. Tasks join the
 * back or the front of the queue. A page mode counts the tasks run after a start message and
 * queues an end message once pageLimit is reached. The counters and mode flag are changed only on
 * the background thread.
 */
package com.daltedor.apper.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class LazyLoader {
	private static final String BUNDLE_KEY_PAGE_LIMIT = "pageLimit";
	/**
	 * Control codes are negative. A task whose getHandlerKey returns -1 or -2 would be taken as a
	 * control message and never loaded.
	 */
	private static final int START_SHOW_IN_PAGE_ONLY = -1;
	private static final int END_SHOW_IN_PAGE_ONLY = -2;

	HandlerThread handlerThread;
	Handler mHandler, mMainHandler;

	int countShowInPage = 0;
	int pageLimit = 50;
	boolean showInPageMode = false;

	public LazyLoader(Handler handler) {
		handlerThread = new HandlerThread("LazyLoader");
		mMainHandler = handler;
		// The thread must be started before getLooper, which waits until the looper exists.
		handlerThread.start();

		mHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case START_SHOW_IN_PAGE_ONLY:
					countShowInPage = 0;
					pageLimit = msg.getData()
							.getInt(BUNDLE_KEY_PAGE_LIMIT, 50);
					// Drops an end message left over from an earlier page so it cannot cut the new
					// page short.
					removeMessages(END_SHOW_IN_PAGE_ONLY);
					showInPageMode = true;
					break;
				case END_SHOW_IN_PAGE_ONLY:
					showInPageMode = false;
					break;
				default:
					executeLoaderTask(msg);
					if (showInPageMode) {
						countShowInPage++;
						// The end message goes to the back of the queue, so tasks already queued
						// still run, and are counted, in page mode.
						if (countShowInPage >= pageLimit) {
							Message endPageMessage = Message.obtain(mHandler,
									END_SHOW_IN_PAGE_ONLY);
							endPageMessage.sendToTarget();
						}
					}
					break;
				}
			}

			void executeLoaderTask(Message msg) {
				final LoaderTask task = (LoaderTask) msg.obj;
				// load runs on the background thread. postLoad runs afterwards on mMainHandler's
				// thread, only once load has returned.
				task.load();
				if (mMainHandler != null) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							task.postLoad();
						}
					});
				}
			}
		};
	}

	public void reserveLoaderTask(LoaderTask lTask) {
		Message msg = createMessage(lTask);
		// A null task is ignored without error.
		if (msg != null) {
			mHandler.sendMessage(msg);
		}
	}

	public void reserveLoaderTaskFirst(LoaderTask lTask) {
		Message msg = createMessage(lTask);
		if (msg != null) {
			mHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	private Message createMessage(LoaderTask lTask) {
		if (lTask == null) {
			return null;
		}
		// The task's handler key becomes the message code that handleMessage switches on.
		return Message.obtain(mHandler, lTask.getHandlerKey(), lTask);
	}
}
