/*
 * Runs as an InfoFetchTask: doInBackground resolves and downloads the status page and parses it,
 * then onPostExecute hands the result to the ResultCallback. Failures never throw out of the task.
 * fail records the url and the error code in fields and returns the empty info, and onPostExecute
 * reports that error before passing the info on.
 */
package zenvilio.wos;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a live stream's Shoutcast server ("/7.html" on the stream's host) and
 * yields its ShoutcastInfo. The page's body is one line:
 * currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */
public class RemoteInfoTask extends InfoFetchTask<String, ShoutcastInfo>
{
	/** The status page could not be fetched. */
	public static final int ERROR_FETCH = -1;
	/** The server answered with a page that is not a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	/**
	 * The lazy group takes the text of the first body only; DOTALL lets it span lines.
	 */
	private static final Pattern BODY = Pattern.compile( "<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private final ResultCallback callback;
	private String failedUrl;
	/**
	 * Stays 0 unless fail ran, so 0 means success.
	 */
	private int errorCode;

	public RemoteInfoTask( ResultCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground( String... urls )
	{
		String url = urls[ 0 ];
		String page;
		try
		{
			page = fetch( new URL( new URL( url ), "/7.html" ) );
		} catch (IOException e)
		{
			return fail( url, ERROR_FETCH );
		}

		ShoutcastInfo info = parse( page );
		// A page that was fetched but won't parse gets the other code.
		return info != null ? info : fail( url, ERROR_NOT_STATUS_PAGE );
	}

	@Override
	protected void onPostExecute( ShoutcastInfo info )
	{
		// The error goes out first, so the receiver knows the following empty info stands for a
		// failure.
		if (errorCode != 0)
			callback.onPathResult( failedUrl, errorCode );
		callback.onTrackInfo( info );
	}

	private ShoutcastInfo fail( String url, int code )
	{
		failedUrl = url;
		errorCode = code;
		return ShoutcastInfo.empty();
	}

	private static String fetch( URL url ) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try
		{
			// Each wait is capped at 15 s. The read timeout applies to every blocking read, not to
			// the whole download.
			connection.setConnectTimeout( 15000 );
			connection.setReadTimeout( 15000 );
			// A Shoutcast server sends the status page only to browsers; others get the stream.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			// HttpURLConnection throws IOException here for an error status such as 404, which
			// reaches ERROR_FETCH.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 4096 ];
			int count;
			// All bytes are gathered before decoding as UTF-8, so a multi-byte character split
			// across two buffers stays intact.
			while ((count = in.read( buffer )) != -1)
				out.write( buffer, 0, count );
			in.close();
			return out.toString( "UTF-8" );
		} finally
		{
			connection.disconnect();
		}
	}

	/** The info on a status page, or null if the page is not one. */
	private static ShoutcastInfo parse( String page )
	{
		Matcher body = BODY.matcher( page );
		if (!body.find())
			return null;

		// The limit of 7 keeps commas inside the title. For "3,1,10,100,5,128,A, B" the fields are
		// six numbers and "A, B".
		String[] fields = body.group( 1 ).trim().split( ",", 7 );
		// Six numbers are required; the seventh field, the title, is optional.
		if (fields.length < 6)
			return null;

		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt( fields[ 0 ].trim() );
			info.online = Integer.parseInt( fields[ 1 ].trim() );
			info.peakListeners = Integer.parseInt( fields[ 2 ].trim() );
			info.maxListeners = Integer.parseInt( fields[ 3 ].trim() );
			info.uniqueListeners = Integer.parseInt( fields[ 4 ].trim() );
			info.bitrate = Integer.parseInt( fields[ 5 ].trim() );
		} catch (NumberFormatException e)
		{
			// Any field that is not an integer means the page is not a status page.
			return null;
		}
		// The song title is HTML text
		if (fields.length > 6)
			info.description = Html.fromHtml( fields[ 6 ] ).toString().trim();
		return info;
	}
}
