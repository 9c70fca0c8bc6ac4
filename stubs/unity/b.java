// Part of a stand-in for the online SDK (package unity) and its game server, in-process,
// written from OnlineRequest's calls.
package unity;

import java.io.DataInputStream;
import java.io.IOException;

/** Reads a download reply: an int length, then that many content bytes. */
public final class b
{
  /** Content length in bytes. */
  public int a;

  /** Reads the length and returns the stream positioned at the content, or null if unreadable. */
  public DataInputStream a(DataInputStream in)
  {
    try
    {
      a = in.readInt();
      return in;
    }
    catch (IOException x)
    {
      a = 0;
      return null;
    }
  }
}
