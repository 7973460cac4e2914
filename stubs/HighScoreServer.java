// Stand-in for the game's high-score server, which can't be had: it answers the requests of
// GameScreen.submitHighScore/uploadHighScore on the port of ProvisionX-Highscore-Url, on this
// machine only, and keeps each game's scores in memory, best first.
// Run with the JDK alone: java stubs/HighScoreServer.java [port]

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HighScoreServer
{
	static final byte[] KEY = "XOR_KEY_PLACEHOLDER".getBytes();
	static final int SUBMIT = 1, VIEW = 2, LISTED = 10;
	static final Map<String, List<String[]>> scores = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", HighScoreServer::answer);
		server.start();
		System.out.println("high-score stand-in listening on localhost:" + port);
	}

	static void answer(HttpExchange exchange) throws IOException
	{
		byte[] reply;
		int status = 200;
		try
		{
			reply = handle(exchange.getRequestBody().readAllBytes());
		} catch (IOException | RuntimeException e)
		{
			reply = ("bad request: " + e).getBytes();
			status = 400;
		}
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** Reads a request as the game writes it and writes the answer that it reads. */
	static synchronized byte[] handle(byte[] body) throws IOException
	{
		ByteArrayInputStream bytes = new ByteArrayInputStream(body);
		DataInputStream in = new DataInputStream(bytes);
		int type = in.readInt();
		in.readUTF(); // portal code
		String gameCode = in.readUTF();
		// the rest is XOR-ed with the key, byte i of the body with key[i % key length]
		int header = body.length - bytes.available();
		for ( int i = header; i < body.length; i++ )
			body[i] ^= KEY[i % KEY.length];
		in = new DataInputStream(new ByteArrayInputStream(body, header, body.length - header));
		String[] entry = new String[4];
		for ( int i = 0; i < entry.length; i++ )
			entry[i] = in.readUTF(); // "playerName", name, "score", score
		List<String[]> table = scores.computeIfAbsent(gameCode, code -> new ArrayList<>());
		int rank = -1;
		if (type == SUBMIT)
		{
			int score = Integer.parseInt(entry[3].trim());
			rank = 0;
			while (rank < table.size() && Integer.parseInt(table.get(rank)[1]) >= score)
				rank++;
			table.add(rank++, new String[] { entry[1], Integer.toString(score) });
		} else if (type != VIEW)
			throw new IllegalArgumentException("request type " + type);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(1);
		out.writeInt(rank);
		out.writeUTF(type == SUBMIT ? "score " + entry[3] + " ranked " + rank : "top scores");
		int count = Math.min(LISTED, table.size());
		out.writeInt(count);
		for ( int i = 0; i < count; i++ )
		{
			out.writeUTF(table.get(i)[0]);
			out.writeUTF(table.get(i)[1]);
		}
		return reply.toByteArray();
	}
}
