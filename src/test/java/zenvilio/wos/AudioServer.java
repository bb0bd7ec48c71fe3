package zenvilio.wos;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Serves audio on 127.0.0.1 for the cache tests: /song.mp3 at once, /slow.mp3 a thousand bytes
 * every 50 ms, and /missing.mp3 answering 404.
 */
final class AudioServer
{
	final byte[] audio = new byte[ 100000 ];
	private final HttpServer server;

	AudioServer() throws IOException
	{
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
			exchange.sendResponseHeaders( 404, -1 );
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
