/*
 * Stand-in for the update server that com.selsaria.ctl.VersionControlProcess posts to, which can't be
 * had here: a small HTTP server on loopback. The app's URL stays; the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) sends its request here, so the request line
 * holds the absolute URL. The server reads the request's bn and v and answers the announcement for
 * that bn from its file, read anew for each request: a line an announcement,
 * "bn type|||msg|||url|||time|||package|||changes". With none for that bn it answers "0", no announcement.
 *
 * Start: java stubs/server/updateserver/UpdateServer.java PORT FILE
 */
package updateserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer implements Runnable, Closeable
{
  private final ServerSocket serverSocket;
  private final Path announcements;

  /** Listens on the loopback port (0: a free one) and serves the announcements in the file. */
  public UpdateServer(int port, Path announcements) throws IOException
  {
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.announcements = announcements;
    new Thread(this, "update-server").start();
  }

  public int port()
  {
    return serverSocket.getLocalPort();
  }

  @Override
  public void run()
  {
    while (!serverSocket.isClosed())
    {
      try (Socket client = serverSocket.accept())
      {
        answer(client);
      } catch (IOException | RuntimeException e)
      {
        if (!serverSocket.isClosed())
          e.printStackTrace();
      }
    }
  }

  private void answer(Socket client) throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
    String target = in.readLine().split(" ")[1];
    while (!in.readLine().isEmpty())
    {
      // headers: the app's request carries all in its URL
    }

    Map<String, String> params = new HashMap<>();
    for (String pair : URI.create(target).getQuery().split("&"))
      params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    String reply = announcementFor(params.get("bn"));
    System.out.println("update server: bn=" + params.get("bn") + " v=" + params.get("v") + " -> " + reply);

    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    OutputStream out = client.getOutputStream();
    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(body);
    out.flush();
  }

  private String announcementFor(String bn) throws IOException
  {
    for (String line : Files.readAllLines(announcements, StandardCharsets.UTF_8))
    {
      if (line.startsWith(bn + " "))
        return line.substring(bn.length() + 1);
    }
    return "0";
  }

  @Override
  public void close() throws IOException
  {
    serverSocket.close();
  }

  public static void main(String[] args) throws IOException
  {
    UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("update server on 127.0.0.1:" + server.port() + ", announcements from " + args[1]);
  }
}
