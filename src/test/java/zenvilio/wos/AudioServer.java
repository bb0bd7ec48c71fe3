/*
 * Runs a local HTTP server on a free port for the tests to fetch from, with one handler per path.
 * url() builds an address from the port bound at creation, and stop() shuts the server down. The
 * handlers run on the server's threads rather than the test thread, which is why page, status and
 * fetches are volatile. A test sets page and status before requesting /7.html and can read fetches
 * afterwards.
 */
package zenvilio.wos;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves on 127.0.0.1 audio for the cache tests: /song.mp3 at once, /slow.mp3 a thousand bytes
 * every 50 ms, and /missing.mp3 answering 404; and a stream's Shoutcast status page, /7.html.
 */
final class AudioServer
{
	final byte[] audio = new byte[ 100000 ];
	/** The status page /7.html answers, with its status; fetches counts the requests for it. */
	volatile String page;
	volatile int status = 200;
	volatile int fetches;
	private final HttpServer server;

	AudioServer() throws IOException
	{
		// Port 0 lets the system pick any free port, so several servers can run in one test; url()
		// reads the chosen port back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/song.mp3", exchange -> {
			exchange.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
			exchange.sendResponseHeaders( 200, audio.length );
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write( audio );
			}
		} );
		server.createContext( "/slow.mp3", exchange -> {
			exchange.sendResponseHeaders( 200, audio.length );
			try (OutputStream out = exchange.getResponseBody())
			{
				// The 100000 bytes go out in 100 writes of 1000 bytes, about 5 seconds at 50 ms
				// each. Each flush pushes its step to the client before the pause.
				for (int sent = 0; sent < audio.length; sent += 1000)
				{
					out.write( audio, sent, 1000 );
					out.flush();
					Thread.sleep( 50 );
				}
			} catch (InterruptedException e)
			{
			}
		} );
		server.createContext( "/missing.mp3", exchange -> {
			// A length of -1 sends the 404 with no body at all.
			exchange.sendResponseHeaders( 404, -1 );
			exchange.close();
		} );
		server.createContext( "/7.html", exchange -> {
			fetches++;
			byte[] body = page.getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( status, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
	}

	String url( String path )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop()
	{
		server.stop( 0 );
	}
}
