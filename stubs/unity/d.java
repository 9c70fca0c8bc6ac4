// Part of a stand-in for the online SDK (package unity) and its game server, in-process,
// written from OnlineRequest's calls.
package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/** Raw request/response exchange with the server, and the reply language. */
public final class d
{
  /** A new in-memory connection to the server. */
  public static HttpConnection a()
  {
    return new Server.Link();
  }

  /** Starts a request of the given protocol version and returns the stream for its body. */
  public static DataOutputStream a(HttpConnection conn, int version) throws IOException
  {
    conn.setRequestProperty("version", String.valueOf(version));
    return conn.openDataOutputStream();
  }

  /** Sends the request body and returns the server's reply. */
  public static DataInputStream a(HttpConnection conn) throws IOException
  {
    return conn.openDataInputStream();
  }

  /** Sets the language code ("en", "fr", ...) the server is asked to answer in. */
  public static void a(MIDlet midlet, String language)
  {
    Server.setLanguage(language);
  }
}
