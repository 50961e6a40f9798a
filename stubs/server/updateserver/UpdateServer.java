/*
 * Stand-in for the update server that com.selsaria.ctl.VersionControlProcess posts to, which can't be
 * had here: a small HTTPS server on loopback. The app's URL stays; the JVM's proxy setting
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT) sends its request here through a tunnel, in TLS
 * with the key in javax.net.ssl.keyStore. The server reads the request's bn and v and answers the
 * announcement for that bn from its file, read anew for each request: a line an announcement,
 * "bn type|||msg|||url|||time|||package|||changes". With none for that bn it answers "0", no announcement.
 * The README starts it.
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

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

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
      } catch (Exception e)
      {
        if (!serverSocket.isClosed())
          e.printStackTrace();
      }
    }
  }

  private void answer(Socket client) throws Exception
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
    String[] request = in.readLine().split(" ");
    while (!in.readLine().isEmpty())
    {
      // headers: the app's request carries all in its URL
    }
    if (request[0].equals("CONNECT"))
    {
      // the tunnel: TLS with the stand-in's certificate for the app's host, the request inside
      client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
      SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(client, null, client.getPort(), false);
      tls.setUseClientMode(false);
      answer(tls);
      return;
    }

    Map<String, String> params = new HashMap<>();
    for (String pair : URI.create(request[1]).getQuery().split("&"))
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
