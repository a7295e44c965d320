/*
 * These tests drive SoundController through real audio playback. Each sound file is fetched from
 * stubs/platform by a loopback HTTP server that records every requested path with its arrival
 * time. Most assertions compare those times against the length of one placeholder sound. The
 * static fields prefix, length and requests are set up once for the whole class and shared by
 * every test. setUp clears requests and builds a fresh controller keyed 1 to 3 to the _ko files,
 * and tearDown silences it.
 */
package com.samsung.nms.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/*
  Plays through the real SoundPlayer, the files of stubs/platform served
  by a small server on this machine that notes what it was asked for and when.
 */
public class SoundControllerTest {
	static String prefix;
	// { path, Long millis } a request
	static Vector requests = new Vector();
	// length of a placeholder sound, ms
	static long length;

	SoundController controller;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when prefix is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// The request is recorded before the file lookup, so a path that gets a 404 still
				// counts as asked; missingFileIsReportedAndNextPlays relies on this.
				requests.add(new Object[] { path, Long.valueOf(System.currentTimeMillis()) });
				// The URL path is appended to "stubs", so /platform/sound/common/major.wav maps to
				// stubs/platform/sound/common/major.wav.
				File file = new File("stubs" + path);
				if (file.isFile()) {
					byte[] data = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().write(data);
				} else
					exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		prefix = "http://localhost:" + server.getAddress().getPort() + "/platform";
		AudioFileFormat format = AudioSystem.getAudioFileFormat(new File("stubs/platform/sound/common/critical_ko.wav"));
		// The length in milliseconds is frames × 1000 / frame rate; for example, 44100 frames at
		// 44100 Hz gives 1000 ms.
		length = (long) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate());
	}

	@Before
	public void setUp() {
		requests.clear();
		controller = new SoundController();
		controller.setPrefix(prefix);
		controller.open();
		// Key 0 maps to an empty path and keys 1 to 3 map to the grade files, pairing the two
		// comma lists by position.
		controller.setAudibleList("0,1,2,3", ",/sound/common/critical_ko.wav,/sound/common/major_ko.wav,/sound/common/minor_ko.wav");
	}

	@After
	public void tearDown() {
		// Stopping here keeps a sound that is still playing from overlapping the next test's
		// request timing.
		controller.stop();
		controller.setRepeat(0);
	}

	// when the server was first asked for the file, -1 if not within wait ms
	long asked(String file, long wait) throws InterruptedException {
		// Polls every 20 ms. The list is scanned before the deadline check, so a request that has
		// already arrived is found even once time is up, and the earliest match wins because
		// entries are kept in arrival order.
		for (long end = System.currentTimeMillis() + wait;; Thread.sleep(20)) {
			for (int i = 0; i < requests.size(); i++) {
				Object[] request = (Object[]) requests.get(i);
				// Matching "/" + file keeps "major.wav" from matching "major_ko.wav".
				if (((String) request[0]).endsWith("/" + file))
					return ((Long) request[1]).longValue();
			}
			if (System.currentTimeMillis() > end)
				return -1;
		}
	}

	long asked(String file) throws InterruptedException {
		// Waits for three sounds plus 3 s of slack, enough for a file queued behind two others.
		long time = asked(file, 3 * length + 3000);
		if (time < 0)
			fail("not asked for " + file);
		return time;
	}

	void waitPlaying() throws InterruptedException {
		// Waits up to 100 × 20 ms = 2 s for the player to report remaining time.
		for (int i = 0; i < 100 && controller.player.getRemainedMicroSeconds() == 0; i++)
			Thread.sleep(20);
		assertTrue(controller.player.getRemainedMicroSeconds() > 0);
	}

	void byCode() {
		controller.setGrade(false);
		controller.setAudibleList("2000,2001,2002,2003", ",/sound/common/critical.wav,/sound/common/major.wav,/sound/common/minor.wav");
	}

	@Test
	public void gradeWithInterceptionReplacesAtOnce() throws Exception {
		controller.setNoInterception(false);
		controller.play(1);
		waitPlaying();
		long now = System.currentTimeMillis();
		controller.play(2);
		// With interception on, the second sound must be requested within half a sound length of
		// the call.
		assertTrue(asked("major_ko.wav") - now < length / 2);
	}

	@Test
	public void gradeWithoutInterceptionWaitsForEnd() throws Exception {
		controller.play(1);
		waitPlaying();
		controller.play(2);
		// Without interception, the second request must come at least one full length after the
		// first.
		assertTrue(asked("major_ko.wav") - asked("critical_ko.wav") >= length);
	}

	@Test
	public void byCodeQueuesInOrder() throws Exception {
		byCode();
		controller.play(2001);
		controller.play(2002);
		controller.play(2003);
		long critical = asked("critical.wav");
		long major = asked("major.wav");
		assertTrue(major - critical >= length);
		assertTrue(asked("minor.wav") - major >= length);
	}

	@Test
	public void repeatDoublesLength() throws Exception {
		controller.setRepeat(1);
		controller.play(1);
		waitPlaying();
		// With repeat 1 the remaining time covers two plays, so just after starting it exceeds 1.5
		// lengths; length in ms × 1500 gives that figure in µs.
		assertTrue(controller.player.getRemainedMicroSeconds() > length * 1500);
	}

	@Test
	public void stopClearsQueueAndSilences() throws Exception {
		byCode();
		controller.play(2001);
		controller.play(2002);
		waitPlaying();
		controller.stop();
		assertEquals(0, controller.playList.size());
		assertEquals(0, controller.player.getRemainedMicroSeconds());
	}

	@Test
	public void keysAndInhibitCodes() throws Exception {
		assertTrue(controller.isValidKey(1));
		assertFalse(controller.isValidKey(7));
		controller.setInhibitCodes("501,502");
		assertTrue(controller.isValidKey(1, "502"));
		controller.setPolicy(SoundController.LATEST_ALARM);
		assertFalse(controller.isValidKey(1, "502"));
		assertTrue(controller.isValidKey(1, "503"));
		controller.play(7);
		// Key 7 has no entry, so nothing is fetched and nothing is queued.
		assertEquals(0, requests.size() + controller.playList.size());
	}

	@Test
	public void missingFileIsReportedAndNextPlays() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			controller.setNoInterception(false);
			// none.wav has no stub file and gets a 404; the test checks that the full URL is
			// printed to System.err and that key 2 still plays afterwards.
			controller.setAudibleList("1,2", "/sound/common/none.wav,/sound/common/major_ko.wav");
			controller.play(1);
			asked("none.wav");
			controller.play(2);
			asked("major_ko.wav");
			waitPlaying();
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString().contains(prefix + "/sound/common/none.wav"));
	}

	JButton button(Frame frame, String text) {
		// The window's first content component is the panel holding the buttons.
		Component[] parts = ((JPanel) ((JFrame) frame).getContentPane().getComponent(0)).getComponents();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] instanceof JButton && text.equals(((JButton) parts[i]).getText()))
				return (JButton) parts[i];
		}
		fail("no button " + text);
		return null;
	}

	@Test
	public void windowButtonsReachServer() throws Exception {
		SoundController.main(new String[] { prefix });
		Frame frame = null;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if ("SoundPlayer Box".equals(frames[i].getTitle()))
				frame = frames[i];
		}
		button(frame, "critical").doClick();
		asked("critical_ko.wav");
		button(frame, "By code").doClick();
		// This only asserts, through button's fail, that a "By grade" button exists after the
		// switch.
		button(frame, "By grade");
		button(frame, "major").doClick();
		asked("major.wav");
		button(frame, "mute").doClick();
		button(frame, "speak");
		button(frame, "minor").doClick();
		// After mute, minor.wav must not be requested within one sound length.
		assertEquals(-1, asked("minor.wav", length));
	}
}
