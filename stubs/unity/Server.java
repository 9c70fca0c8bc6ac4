// Part of a stand-in for the online SDK (package unity) and its game server, in-process,
// written from OnlineRequest's calls.
package unity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.HttpConnection;

/**
 * The game's server, kept in memory: players and their PINs, the logged-in player, every posted
 * score, uploaded content by id, table requests and the games it recommends, which it reads when
 * it starts. Everything it answers comes from these.
 */
final class Server
{
  private static final int MAX_UPLOAD = 65536;

  private static String user;
  private static String language = "en";
  private static final Map<String, String> pins = new Hashtable<String, String>();
  private static final List<Post> posts = new ArrayList<Post>();
  private static final Map<String, byte[]> contents = new Hashtable<String, byte[]>();
  private static final List<String> tableRequests = new ArrayList<String>();
  /** Games the server recommends, read at start from recommended.txt beside this class. */
  private static final List<String> recommended = readGames("recommended.txt");

  private static final class Post
  {
    String board, name, extra;
    long score, time;
  }

  /** One game a line, blank lines skipped; none when the file is missing. */
  private static List<String> readGames(String file)
  {
    List<String> games = new ArrayList<String>();
    InputStream in = Server.class.getResourceAsStream(file);
    if (in == null) {
      return games;
    }
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      for (String line; (line = reader.readLine()) != null; )
      {
        if (line.trim().length() > 0) {
          games.add(line.trim());
        }
      }
      reader.close();
    }
    catch (IOException e) {}
    return games;
  }

  static synchronized void setLanguage(String code)
  {
    language = code;
  }

  /** The first login of a name registers its PIN (none for null); later logins must match. */
  static synchronized int login(String name, String pin, StringBuffer reply)
  {
    if (name == null || name.trim().length() == 0)
    {
      reply.append("Please enter a nickname.");
      return -1;
    }
    String given = pin == null ? "" : pin;
    String known = pins.get(name);
    if (known != null && !known.equals(given))
    {
      reply.append("Wrong PIN for " + name + ".");
      return -2;
    }
    if (known == null) {
      pins.put(name, given);
    }
    user = name;
    reply.append((known == null ? "Welcome, " : "Welcome back, ") + name + "!");
    return 1;
  }

  static synchronized int property(String key, StringBuffer value)
  {
    if ("nickname".equals(key) && user != null)
    {
      value.append(user);
      return 1;
    }
    return -40;
  }

  static synchronized int post(int score, String board, String extra, StringBuffer reply)
  {
    if (user == null)
    {
      reply.append("Log in to post scores.");
      return -1;
    }
    Post p = new Post();
    p.board = board == null ? "" : board;
    p.name = user;
    p.extra = extra;
    p.score = score;
    p.time = System.currentTimeMillis();
    posts.add(p);
    List<Post> list = standings(p.board);
    int rank = rankOf(list, user);
    reply.append("Score " + score + " posted. Your rank: " + rank + " of " + list.size() + ".");
    return rank;
  }

  static synchronized int requestTable(int table, String player)
  {
    String name = player != null ? player : user;
    if (name == null || table < 1) {
      return -1;
    }
    tableRequests.add(name + ":" + table);
    return table;
  }

  static synchronized DataInputStream board(int start, int count, String board) throws IOException
  {
    if (start < 0 || count < 1) {
      return null;
    }
    List<Post> list = standings(board == null ? "" : board);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(rankOf(list, user));
    int rows = Math.max(0, Math.min(count, list.size() - start));
    out.writeInt(rows);
    for (int i = 0; i < rows; i++)
    {
      Post p = list.get(start + i);
      out.writeInt(start + i + 1);
      out.writeUTF(p.name);
      out.writeLong(p.score);
      out.writeBoolean(p.extra != null);
      if (p.extra != null) {
        out.writeUTF(p.extra);
      }
    }
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  static synchronized int upload(String category, String title, String description, int kind, Hashtable metadata, byte[] data, StringBuffer url)
  {
    if (user == null) {
      return -52;
    }
    if (category == null || category.length() == 0) {
      return -53;
    }
    if (metadata == null) {
      return -54;
    }
    if (data == null) {
      return -50;
    }
    if (data.length > MAX_UPLOAD) {
      return -51;
    }
    String address = String.valueOf(contents.size() + 1);
    contents.put(address, data.clone());
    url.append(address);
    return 1;
  }

  static synchronized DataInputStream download(String url) throws IOException
  {
    byte[] data = url == null ? null : contents.get(url);
    if (data == null) {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(data.length);
    out.write(data);
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   * Answers a raw request: a UTF command and its arguments. Every reply starts with an int
   * status, -1 for an unknown command, a malformed body or a version other than 1.
   */
  static synchronized byte[] exchange(String version, byte[] request)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
      String command = "1".equals(version) ? in.readUTF() : "";
      if (command.equals("M7RecommendGame"))
      {
        out.writeInt(1);
        out.writeInt(recommended.size());
        for (String game : recommended) {
          out.writeUTF(game);
        }
      }
      else if (command.equals("M7GetUserStats"))
      {
        String player = in.readUTF();
        writeStats(player.length() == 0 ? user : player, out);
      }
      else
      {
        out.writeInt(-1);
      }
    }
    catch (IOException e)
    {
      return new byte[] { -1, -1, -1, -1 };
    }
    return bytes.toByteArray();
  }

  /** Status 1, a pair count and key/value pairs from the player's posts on the main board. */
  private static void writeStats(String player, DataOutputStream out) throws IOException
  {
    int played = 0;
    long sum = 0, best = 0, last = 0;
    for (Post p : posts)
    {
      if (p.board.equals("") && p.name.equals(player))
      {
        best = (played == 0 || better("", p.score, best)) ? p.score : best;
        played++;
        sum += p.score;
        last = p.time;
      }
    }
    out.writeInt(1);
    if (played == 0)
    {
      out.writeInt(0);
      return;
    }
    out.writeInt(5);
    out.writeUTF("gamesPlayed");
    out.writeUTF(String.valueOf(played));
    out.writeUTF("avgScore");
    out.writeUTF(String.valueOf(sum / played));
    out.writeUTF("highScore");
    out.writeUTF(String.valueOf(best));
    out.writeUTF("bestRank");
    out.writeUTF(String.valueOf(rankOf(standings(""), player)));
    out.writeUTF("lastPlay");
    out.writeUTF(String.valueOf(last));
  }

  /** Boards named LEADERBOARDS* hold race times (lower is better); others hold scores. */
  private static boolean better(String board, long s, long t)
  {
    return board.startsWith("LEADERBOARDS") ? s < t : s > t;
  }

  /** Each player's best post on the board, best first. */
  private static List<Post> standings(final String board)
  {
    Map<String, Post> best = new LinkedHashMap<String, Post>();
    for (Post p : posts)
    {
      Post b = best.get(p.name);
      if (p.board.equals(board) && (b == null || better(board, p.score, b.score))) {
        best.put(p.name, p);
      }
    }
    List<Post> list = new ArrayList<Post>(best.values());
    list.sort((x, y) -> x.score == y.score ? 0 : better(board, x.score, y.score) ? -1 : 1);
    return list;
  }

  /** 1-based rank of the player, 0 when not on the list. */
  private static int rankOf(List<Post> list, String player)
  {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).name.equals(player)) {
        return i + 1;
      }
    }
    return 0;
  }

  /** An in-memory HTTP exchange: the body written is the request, the reply is read back. */
  static final class Link implements HttpConnection
  {
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private byte[] reply;

    public DataOutputStream openDataOutputStream() { return new DataOutputStream(body); }
    public OutputStream openOutputStream() { return body; }

    public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }

    public InputStream openInputStream()
    {
      if (reply == null) {
        reply = exchange(properties.get("version"), body.toByteArray());
      }
      return new ByteArrayInputStream(reply);
    }

    /**
     * Properties are still accepted after the reply has been fetched; an MIDP HttpConnection
     * throws IOException when a request property is set outside its setup state.
     */
    public void setRequestProperty(String key, String value) { properties.put(key, value); }
    public String getRequestProperty(String key) { return properties.get(key); }
    /**
     * The method given here is ignored and getRequestMethod always answers POST, whereas an MIDP
     * HttpConnection records GET, HEAD or POST and starts out as GET.
     */
    public void setRequestMethod(String method) {}
    public String getRequestMethod() { return POST; }
    public int getResponseCode() { return reply == null ? -1 : HTTP_OK; }
    public String getResponseMessage() { return reply == null ? null : "OK"; }
    public long getLength() { return reply == null ? -1 : reply.length; }
    public String getURL() { return "unity:rpc"; }
    public String getProtocol() { return "unity"; }
    public String getHost() { return null; }
    public String getFile() { return "rpc"; }
    public String getRef() { return null; }
    public String getQuery() { return null; }
    public int getPort() { return 0; }
    public String getType() { return null; }
    public String getEncoding() { return null; }
    public long getExpiration() { return 0; }
    public long getDate() { return 0; }
    public long getLastModified() { return 0; }
    /**
     * Every header lookup gives null (or the default in the typed forms) in this stub, unlike an
     * MIDP HttpConnection, which returns the fields of the server's response.
     */
    public String getHeaderField(String name) { return null; }
    public String getHeaderField(int n) { return null; }
    public String getHeaderFieldKey(int n) { return null; }
    public int getHeaderFieldInt(String name, int def) { return def; }
    public long getHeaderFieldDate(String name, long def) { return def; }
    /**
     * Closing does nothing here, so the connection still answers calls afterwards; an MIDP
     * HttpConnection throws IOException on most calls once it is closed.
     */
    public void close() {}
  }
}
