// Part of a stand-in for the online SDK (package unity) and its game server, in-process,
// written from OnlineRequest's calls.
package unity;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a board reply: int player rank (0 = none), int rows, then per row int rank, UTF name,
 * long score, boolean has-extra and, if so, UTF extra.
 */
public final class c
{
  /** Rank of the logged-in player on this board, 0 when not ranked. */
  public int a;
  /** Rows read. */
  public int c;
  /** Names per row. */
  public String[] d;
  /** Scores per row. */
  public long[] e;
  /** Ranks per row. */
  public int[] f;
  /** Extra text per row, or null. */
  public String[] g;

  /** Returns the row count, or -1 if the reply is unreadable. */
  public int a(DataInputStream in)
  {
    try
    {
      a = in.readInt();
      int rows = in.readInt();
      d = new String[rows];
      e = new long[rows];
      f = new int[rows];
      g = new String[rows];
      for (int i = 0; i < rows; i++)
      {
        f[i] = in.readInt();
        d[i] = in.readUTF();
        e[i] = in.readLong();
        g[i] = in.readBoolean() ? in.readUTF() : null;
      }
      return c = rows;
    }
    catch (IOException x)
    {
      c = 0;
      return -1;
    }
  }
}
