package com.samsung.nms.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class SoundPlayer {
	static SoundPlayer player = null;

	// current clip, null when closed
	Clip clip = null;

	int playCount = 0;

	// when the current sound and its repeats end, 0 when stopped
	long endTime = 0;

	public static synchronized SoundPlayer getInstance() {
		if (player == null)
			player = new SoundPlayer();
		return player;
	}

	public synchronized void open() {
		if (clip != null)
			return;
		try {
			clip = AudioSystem.getClip();
		} catch (Exception e) {
			System.err.println("SoundPlayer: no audio line: " + e);
		}
	}

	public synchronized void close() {
		stop();
		release(clip);
		clip = null;
	}

	public synchronized void play(String file) {
		// Stopping first zeroes endTime, so after a failed load the remaining time reads 0.
		stop();
		if (clip == null) {
			System.err.println("SoundPlayer: no audio line, can't play " + file);
			return;
		}
		try {
			// one request: each audio file reader tries the same buffered stream in turn
			InputStream in = new BufferedInputStream(new URL(file).openStream());
			Clip next = AudioSystem.getClip();
			try {
				next.open(AudioSystem.getAudioInputStream(in));
			} finally {
				in.close();
			}
			// The old clip is released only once the new one has opened, so a failed load keeps
			// the previous line.
			release(clip);
			clip = next;
			clip.loop(playCount);
			// loop(n) plays n extra times, so the clip runs playCount + 1 times: a 2,000,000 µs
			// clip with playCount 1 ends 4000 ms from now.
			endTime = System.currentTimeMillis() + clip.getMicrosecondLength() * (playCount + 1) / 1000;
		} catch (Exception e) {
			System.err.println("SoundPlayer: can't play " + file + ": " + e);
		}
	}

	public synchronized void stop() {
		if (clip != null)
			clip.stop();
		endTime = 0;
	}

	public void setPlayCount(int count) {
		this.playCount = count;
	}

	public synchronized long getRemainedMicroSeconds() {
		long remained = endTime - System.currentTimeMillis();
		return remained > 0 ? remained * 1000 : 0;
	}

	/*
	  Clip.close() may block for a while after a stop: close the old clip aside
	 */

	void release(final Clip old) {
		if (old == null)
			return;
		new Thread("SoundPlayer release") {
			public void run() {
				old.close();
			}
		}.start();
	}
}
