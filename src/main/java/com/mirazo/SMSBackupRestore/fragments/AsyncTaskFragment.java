/*
 * Runs a subclass's doInBackground work on an AsyncTask that starts as soon as the fragment is
 * created. It forwards pre-execute, progress, completion and cancellation events to a callback
 * object, each tagged with the fragment's tag. The fragment is retained across configuration
 * changes, so the task keeps running while the host is recreated. onAttach takes the callback from
 * the parent fragment first and then from the context, and onDetach clears it, so events fired
 * while detached are dropped. Subclasses call reportProgress from their background work to publish
 * progress.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public abstract class AsyncTaskFragment
	extends Fragment {

	private BackgroundTask mTask;
	private IAsyncTaskCallBacks mCallbacks;

	protected abstract Object doInBackground(Object... params);

	public void cancelTask(boolean interrupt) {
		// Tasks that are already cancelled or finished are skipped, so repeated calls do nothing.
		if (mTask != null && !mTask.isCancelled() && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(interrupt);
		}
	}

	public void cancelTask() {
		cancelTask(false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Fragment parent = getParentFragment();
		if (parent instanceof IAsyncTaskCallBacks) {
			mCallbacks = (IAsyncTaskCallBacks) parent;
		} else if (context instanceof IAsyncTaskCallBacks) {
			mCallbacks = (IAsyncTaskCallBacks) context;
		} else {
			LogHelper.logWarn("Context passed in does not implement AsyncTaskCallBacks. Won't receive updates");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);

		// Because the instance is retained, onCreate runs once per fragment instance, so a single
		// task is created and started.
		mTask = new BackgroundTask(this);
		mTask.execute();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	protected void reportProgress(Integer... args) {
		// Progress reported after cancellation is dropped.
		if (mTask != null && !mTask.isCancelled()) {
			mTask.reportProgress(args);
		}
	}

	public interface IAsyncTaskCallBacks {

		void onAsyncTaskPostExecute(String tag, Object result);
		void onAsyncTaskCancelled(String tag, Object result);
		void onAsyncTaskPreExecute(String tag);
		void onAsyncTaskProgressUpdate(String tag, Integer... args);
	}

	private class BackgroundTask
		extends AsyncTask<Object, Integer, Object> {

		private final AsyncTaskFragment mFragment;

		BackgroundTask(AsyncTaskFragment activity) {
			mFragment = activity;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return mFragment.doInBackground(params);
		}

		@Override
		protected void onCancelled(Object result) {
			super.onCancelled(result);

			// The callback is null while detached, and the event is then lost rather than queued.
			if (mCallbacks != null) {
				mCallbacks.onAsyncTaskCancelled(getTag(), result);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mCallbacks != null) {
				mCallbacks.onAsyncTaskPostExecute(getTag(), result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mCallbacks != null) {
				mCallbacks.onAsyncTaskPreExecute(getTag());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (mCallbacks != null) {
				mCallbacks.onAsyncTaskProgressUpdate(getTag(), values);
			}
		}

		void reportProgress(Integer... args) {
			publishProgress(args);
		}
	}
}
