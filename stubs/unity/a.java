// Part of a stand-in for the online SDK (package unity) and its game server, in-process,
// written from OnlineRequest's calls.
package unity;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/** The SDK calls. Each one is answered by the in-process Server. */
public final class a
{
  /** Login. Positive on success; the buffer gets the text shown to the player either way. */
  public static int a(String name, String pin, StringBuffer reply)
  {
    return Server.login(name, pin, reply);
  }

  /** A player property such as "nickname". Positive with the value, -40 when not set. */
  public static int a(String key, StringBuffer value)
  {
    return Server.property(key, value);
  }

  /** Posts a score to a board (null = main board). The player's rank, or negative on failure. */
  public static int a(int score, String board, String extra, StringBuffer reply)
  {
    return Server.post(score, board, extra, reply);
  }

  /** Requests table number `table` for a player (null = the logged-in one). Returns `table` once recorded. */
  public static int a(int table, String player)
  {
    return Server.requestTable(table, player);
  }

  /** Board rows from `start`, at most `count`, for parsing by c. Null for bad arguments. */
  public static DataInputStream a(int start, int count, String board) throws IOException
  {
    return Server.board(start, count, board);
  }

  /** Uploads content. Positive with its numeric content id in the buffer, or -50..-54. */
  public static int a(String category, String title, String description, int kind, Hashtable metadata, byte[] data, StringBuffer url)
  {
    return Server.upload(category, title, description, kind, metadata, data, url);
  }

  /** Downloads content by the id upload gave, for parsing by b. Null when unknown. */
  public static DataInputStream a(String url) throws IOException
  {
    return Server.download(url);
  }
}
