/*
 * Exercises TcpConnect's control channel in two ways: live, against a Gateway on port 2443, and
 * through its frame readers fed with built byte streams. The Gateway serves a copy of
 * stubs/data/gateway in a TemporaryFolder, and the first test edits that copy's accounts.txt to
 * delete the user mid-session. addRows fills the gateway and rdpuser tables of the sslvpnsql
 * database. A user delete must remove only the current user's rows for its gateway address.
 * Blocking reads run on another thread with a time limit, so a hang fails the test instead of
 * stalling it.
 */
package lanrira.android;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Gateway;

/** The TCP access control channel, against the gateway stand-in over a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public class TcpConnectTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File accounts;
	static Gateway gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		File dir = tmp.newFolder("gateway");
		for (File f : new File("stubs/data/gateway").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		accounts = new File(dir, "accounts.txt");
		// The root is given because the gateway's files sit in its gateway subfolder.
		gateway = Gateway.start(2443, tmp.getRoot());
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	static SQLiteDatabase db() {
		// Each helper opens its own database through DatabaseHelper and closes it before
		// returning.
		return new DatabaseHelper(RuntimeEnvironment.getApplication(), "sslvpnsql").getWritableDatabase();
	}

	static void addRows() {
		SQLiteDatabase db = db();
		// The rows are this user at this gateway, another user at the same gateway, and this user
		// at another gateway. Only the first should ever be deleted.
		for (String[] r : new String[][] { { "127.0.0.1", "demo_user" }, { "127.0.0.1", "other" }, { "10.0.0.1", "demo_user" } }) {
			db.execSQL("insert into gateway values(?, ?, '1')", r);
			db.execSQL("insert into rdpuser values(?, ?)", r);
		}
		db.close();
	}

	static String rows(String table) {
		SQLiteDatabase db = db();
		// Ordering by the first two columns keeps the returned string stable for comparison.
		Cursor c = db.rawQuery("select * from " + table + " order by 1, 2", null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext())
			b.append(c.getString(0)).append(' ').append(c.getString(1)).append(';');
		c.close();
		db.close();
		return b.toString();
	}

	/** A frame: version 1, status 0, msg_type, flags, num 0, msg_len 11, then a ping body. */
	static byte[] frame(int type, int flags, int interval, int threshold) {
		// The header is 1+1+2+1+1+2 = 8 bytes and the body 1+2*5 = 11 bytes, matching msg_len, for
		// 19 bytes in all.
		return ByteBuffer.allocate(19).put((byte) 1).put((byte) 0).putShort((short) type).put((byte) flags)
				.put((byte) 0).putShort((short) 11).put((byte) 1).putShort((short) 8).putShort((short) interval)
				.putShort((short) threshold).putShort((short) 300).putShort((short) 30).array();
	}

	@Test
	public void channelKeepsPingingUntilTheGatewayDeletesTheUserThenClearsTheirRows() throws Exception {
		UserLogin login = new UserLogin("https://127.0.0.1:2443/", "demo_user", "YOUR_PASSWORD");
		assertTrue(login.login());
		addRows();
		final TcpConnect tc = new TcpConnect(RuntimeEnvironment.getApplication(), "demo_user", "127.0.0.1");
		final String sid = login.getSessionid();
		// lanrira_create_ctrl_channel blocks while the channel is open, so it runs on its own
		// thread.
		Thread channel = new Thread(() -> tc.lanrira_create_ctrl_channel("127.0.0.1", "2443", sid));
		channel.start();
		// Waits up to 100 × 50 ms = 5 s for the first server ping to set Interval.
		for (int i = 0; i < 100 && tc.Interval == 0; i++)
			Thread.sleep(50);
		assertEquals("server ping read", 1, tc.Interval);
		assertEquals(3, tc.Threshold);
		assertTrue(tc.clientPing(tc.socket));
		assertFalse(tc.socket.isClosed());

		String text = new String(Files.readAllBytes(accounts.toPath()), "UTF-8");
		// Removing demo_user's line makes the gateway delete the user, which should end the
		// channel thread.
		Files.write(accounts.toPath(), text.replaceAll("(?m)^demo_user.*$", "").getBytes("UTF-8"));
		channel.join(10000);
		assertFalse(channel.isAlive());
		assertEquals(tc.Error_info, tc.getErrorret());
		assertEquals("10.0.0.1 demo_user;127.0.0.1 other;", rows("gateway"));
		assertEquals("10.0.0.1 demo_user;127.0.0.1 other;", rows("rdpuser"));
	}

	@Test
	public void receivePingJoinsSplitFramesSkipsOtherTypesAndStopsAtServerClose() throws Exception {
		addRows();
		TcpConnect tc = new TcpConnect(RuntimeEnvironment.getApplication(), "demo_user", "127.0.0.1");
		byte[] ping = frame(tc.server_ping, 0, 2, 4);
		// The ping is split 5 + 6 + 8. The first part stops inside the 8-byte header, and the
		// second finishes it and gives 3 body bytes. SequenceInputStream does not read across
		// parts in a single call, so the reader must keep reading until the frame is full.
		InputStream[] parts = { new ByteArrayInputStream(ping, 0, 5), // short header
				new ByteArrayInputStream(ping, 5, 6), // header done, body short
				new ByteArrayInputStream(ping, 11, 8),
				new ByteArrayInputStream(frame(0x0202, tc.user_delete, 7, 7)), // not a ping: skipped
				new ByteArrayInputStream(frame(tc.server_ping, tc.server_close, 9, 9)) };
		DataInputStream in = new DataInputStream(new SequenceInputStream(Collections.enumeration(Arrays.asList(parts))));

		// Returns false at the frame flagged server_close.
		assertFalse(tc.receivePing(in, new Socket()));
		// Interval and Threshold keep the first ping's 2 and 4: the skipped frame's 7,7 and the
		// closing frame's 9,9 are never taken.
		assertEquals(2, tc.Interval);
		assertEquals(4, tc.Threshold);
		assertFalse(tc.isRead);
		assertEquals(tc.Error_info, tc.getErrorret());
		// All three rdpuser rows remain, so a server close, unlike a user delete, clears no rows.
		assertEquals("10.0.0.1 demo_user;127.0.0.1 demo_user;127.0.0.1 other;", rows("rdpuser"));
	}

	/** A resource list longer than the 4096-byte buffer is read to its end. */
	@Test
	public void receiveReslistReadsAListLongerThanItsBuffer() throws Exception {
		TcpConnect tc = new TcpConnect(RuntimeEnvironment.getApplication(), "demo_user", "127.0.0.1");
		// A 19-byte HTTP status and blank line, an 8-byte frame header, then a 5000-byte body.
		// Only its first 4 bytes are set (the int 7); the rest are zeros.
		ByteBuffer list = ByteBuffer.allocate(19 + 8 + 5000).put("HTTP/1.0 200 OK\r\n\r\n".getBytes("US-ASCII"));
		list.put((byte) 1).put((byte) 0).putShort((short) 0x0202).put((byte) 0).put((byte) 1).putShort((short) 5000).putInt(7);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(list.array()));
		// Runs with a 5 s limit, so a reader stuck after its 4096-byte buffer fills fails the
		// test.
		FutureTask<Boolean> read = new FutureTask<Boolean>(() -> tc.receiveReslist(in, null));
		new Thread(read).start();
		assertTrue(read.get(5, TimeUnit.SECONDS));
		assertEquals(5000, tc.msg_len);
		// Nothing is left unread, so the whole 5000-byte body was consumed.
		assertEquals(0, in.available());
	}

	/** The gateway ends the stream after a ping: receivePing returns at once. */
	@Test
	public void receivePingReturnsWhenTheStreamEnds() throws Exception {
		TcpConnect tc = new TcpConnect(RuntimeEnvironment.getApplication(), "demo_user", "127.0.0.1");
		// A single ping, then end of stream. receivePing must return false instead of looping on
		// the ended stream.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame(tc.server_ping, 0, 2, 30)));
		FutureTask<Boolean> read = new FutureTask<Boolean>(() -> tc.receivePing(in, new Socket()));
		new Thread(read).start();
		try {
			assertFalse(read.get(5, TimeUnit.SECONDS));
			assertEquals(2, tc.Interval);
		} finally {
			// tcp_exit runs even when an assertion fails.
			tc.tcp_exit();
		}
	}
}
