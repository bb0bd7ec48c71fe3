/*
 * Deletes each given path in the background and passes one combined result to the callback on the
 * main thread.
 */
package zenvilio.wos;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its Callback on the main thread whether they
 * were all deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted( boolean result );
	}

	private final Callback callback;

	public DeleteFileTask( Callback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File( path ).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute( Boolean result )
	{
		callback.onDeleted( result );
	}
}
