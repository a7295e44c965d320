/*
 * Plays alarm sounds chosen by key: setAudibleList maps each key to a sound path, and play hands
 * the path to a background thread whose run method drives the shared SoundPlayer. In grade mode
 * each request replaces the queue and starts a fresh worker, so the newest alarm wins. In code
 * mode requests are appended and a single worker plays them in order, sleeping until each sound
 * ends. The queue is shared between callers and workers, and its clear and remove steps lock on
 * this object. main builds a small Swing panel for trying both modes.
 */
package com.samsung.nms.sound;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SoundController implements Runnable {
	// play policy
	public static int REPRESENTATIVE_ALARM = 1;
	/**
	 * Only LATEST_ALARM is tested, in isValidKey(int, String), where it turns on the inhibit-code
	 * check.
	 */
	public static int LATEST_ALARM = 2;

	/**
	 * Singleton made by getInstance; close sets it back to null, so the next getInstance builds
	 * and opens a new controller.
	 */
	static SoundController controller = null;

	SoundPlayer player = null;

	/**
	 * Prefix is joined to each file name inside setAudibleList, so changing it later leaves stored
	 * entries unchanged.
	 */
	String prefix = "";
	/**
	 * Keys are the String tokens from setAudibleList; the int overloads convert with "" + key so
	 * they match.
	 */
	Map audibleList = null;
	List inhibitCodes = null;
	Vector playList = null;
	/**
	 * Most recently started worker; runByGrade compares against it so that only the newest worker
	 * plays.
	 */
	Thread thread = null;

	boolean isMute = false;

	/**
	 * Selects the mode in both play and run; run reads it when the worker starts.
	 */
	boolean isGrade = true;

	int policy = 0;

	int repeat = 0;

	/**
	 * When true, a grade-mode worker waits for the current sound to finish before replacing it.
	 */
	boolean isNoInterception = true;

	/**
	 * The player is not opened here; getInstance calls open afterwards.
	 */
	SoundController() {
		player = SoundPlayer.getInstance();
		audibleList = new Hashtable();
		inhibitCodes = new Vector();
		playList = new Vector();
	}

	public static SoundController getInstance() {
		if (controller == null) {
			controller = new SoundController();
			controller.open();
		}
		return controller;
	}

	public void close() {
		player.close();
		controller = null;
	}

	public boolean isValidKey(int key) {
		return this.isValidKey("" + key);
	}

	/**
	 * Under LATEST_ALARM a listed code rejects the alarm even if its key is mapped, e.g. codes [A,
	 * B] with code "B" gives false.
	 */
	public boolean isValidKey(int key, String code) {
		if (this.policy == LATEST_ALARM) {
			// check inhibit code
			for (int i = 0; i < inhibitCodes.size(); i++) {
				if (inhibitCodes.get(i).equals(code))
					return false;
			}
		}
		return this.isValidKey("" + key);
	}

	public boolean isValidKey(Object key) {
		return audibleList.containsKey(key);
	}

	public void open() {
		player.open();
	}

	public void play(int key) {
		this.play("" + key);
	}

	/**
	 * Unmapped keys are ignored silently; a null key passes the check, and code mode turns it into
	 * an empty entry that the worker treats as a stop marker.
	 */
	public void play(Object key) {
		if (isMute)
			return;
		if (key == null || audibleList.containsKey(key)) {
			if (isGrade)
				playByGrade(key);
			else
				playByCode(key);
		}
	}

	/**
	 * Dispatches on isGrade as it is when the thread runs, not when play was called.
	 */
	public void run() {
		Thread myThread = Thread.currentThread();
		if (isGrade)
			runByGrade(myThread);
		else
			runByCode(myThread);
	}

	/**
	 * Pairs tokens by position: ids "0,1" with files ",/a.wav" map "0" to the prefix alone and "1"
	 * to prefix + "/a.wav".
	 */
	public void setAudibleList(String idList, String fileList) {
		player.stop();
		audibleList.clear();
		String tokenId[] = idList.split(",");
		String tokenFile[] = fileList.split(",");
		for (int i = 0; i < tokenId.length; i++) {
			audibleList.put(tokenId[i], prefix + tokenFile[i]);
		}
	}

	public void setInhibitCodes(String codeList) {
		player.stop();
		inhibitCodes.clear();
		String tokenCode[] = codeList.split(",");
		for (int i = 0; i < tokenCode.length; i++) {
			inhibitCodes.add(tokenCode[i]);
		}
	}

	/**
	 * The queue is cleared under the lock before stopping the player, so a code-mode worker finds
	 * nothing left and its loop ends.
	 */
	public void stop() {
		synchronized (this) {
			playList.clear();
		}
		player.stop();
	}

	/*
	  Functions for play by code
	 */

	void playByCode(Object key) {
		// A null key becomes an empty string, the marker runByCode uses to stop playback.
		if (key == null)
			playList.add("");
		else
			playList.add(audibleList.get(key));
		// A worker is started only when none is alive, so one thread drains the queue in order.
		if (thread == null || (!thread.isAlive())) {
			thread = new Thread(this);
			thread.setName("SoundController");
			thread.start();
		}
	}

	/**
	 * The queue is reduced to the single newest file; interrupting the old worker breaks its sleep
	 * so it returns.
	 */
	void playByGrade(Object key) {
		synchronized (this) {
			playList.clear();
			playList.add(audibleList.get(key));
		}
		if (thread != null && thread.isAlive())
			thread.interrupt();
		thread = new Thread(this);
		thread.setName("SoundController");
		thread.start();
	}

	void runByCode(Thread myThread) {
		// Remaining time is in microseconds; dividing by 1000 gives milliseconds, plus a 1000 ms
		// margin, e.g. 2,500,000 µs sleeps 3500 ms.
		if (player.getRemainedMicroSeconds() > 0) {
			try {
				Thread.sleep(player.getRemainedMicroSeconds() / 1000 + 1000);
			} catch (Exception e) {
				return;
			}
		}
		while (playList.size() > 0) {
			String playFile = "";
			synchronized (this) {
				playFile = (String) playList.remove(0);
			}
			// An empty entry is skipped if more entries follow; otherwise stop() clears the queue
			// and silences the player.
			if (playFile.length() > 0)
				player.play(playFile);
			else if (playList.size() != 0)
				continue;
			else
				stop();

			// Waits one second, then for the remaining sound plus a second; an interrupt ends the
			// worker.
			try {
				Thread.sleep(1000);
				Thread.sleep(player.getRemainedMicroSeconds() / 1000 + 1000);
			} catch (Exception e) {
				return;
			}
		}
	}

	/*
	  Functions for play by grade group
	 */

	void runByGrade(Thread myThread) {
		// An interrupt during this wait means a newer request arrived, so this worker returns
		// without playing.
		if (isNoInterception) {
			if (player.getRemainedMicroSeconds() > 0) {
				try {
					Thread.sleep(player.getRemainedMicroSeconds() / 1000 + 1000);
				} catch (Exception e) {
					return;
				}
			}
		}
		// A worker that has been superseded does nothing; the newest one stops the player and
		// plays the head of the queue, and an empty queue (after stop) is caught and ignored.
		if (thread == myThread) {
			player.stop();
			String playFile = "";
			try {
				synchronized (this) {
					playFile = (String) playList.remove(0);
				}
				player.play(playFile);
			} catch (Exception e) {
			}
		}
	}

	public static void main(String[] args) {
		final SoundController controller = new SoundController();
		controller.setPrefix(args.length > 0 ? args[0] : "http://203.0.113.10/platform");
		controller.open();
		controller.setMute(false);
		controller.setGrade(true);
		// The first file token is empty, so key "0" maps to the prefix alone.
		controller.setAudibleList("0,1,2,3", ",/sound/common/critical_ko.wav,/sound/common/major_ko.wav,/sound/common/minor_ko.wav");
		controller.setRepeat(0);
		controller.setNoInterception(false);

		final JFrame f = new JFrame("SoundPlayer Box");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

			// Minimising the window closes this local controller's player and resets the static
			// singleton to null.
			public void windowIconified(WindowEvent e) {
				controller.close();
			}
		});

		final JComboBox comboBox = new JComboBox();
		comboBox.addItem("0");
		comboBox.addItem("1");
		// The chosen value becomes the repeat count through setRepeat.
		comboBox.addItem("5");
		comboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					controller.setRepeat(Integer.parseInt((String) e.getItem()));
				}
			}
		});

		final JButton criticalButton = new JButton("critical");
		criticalButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Grade mode uses keys 1–3 and code mode uses keys 2001–2003, matching the list
				// loaded for each mode.
				if (controller.isGrade())
					controller.play(1);
				else
					controller.play(2001);
			}
		});

		final JButton majorButton = new JButton("major");
		majorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller.isGrade())
					controller.play(2);
				else
					controller.play(2002);
			}
		});

		final JButton minorButton = new JButton("minor");
		minorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller.isGrade())
					controller.play(3);
				else
					controller.play(2003);
			}
		});

		final JButton stopButton = new JButton("stop");
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.stop();
			}
		});

		final JButton soundByButton = new JButton("By code");
		soundByButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each toggle stops playback before switching mode and loading the key list that
				// goes with that mode.
				if (((JButton) e.getSource()).getText().equals("By code")) {
					((JButton) e.getSource()).setText("By grade");
					controller.stop();
					controller.setGrade(false);
					controller.setAudibleList("2000,2001,2002,2003", ",/sound/common/critical.wav,/sound/common/major.wav,/sound/common/minor.wav");
				} else if (((JButton) e.getSource()).getText().equals("By grade")) {
					((JButton) e.getSource()).setText("By code");
					controller.stop();
					controller.setGrade(true);
					controller.setAudibleList("0,1,2,3", ",/sound/common/critical_ko.wav,/sound/common/major_ko.wav,/sound/common/minor_ko.wav");
				}
			}
		});

		final JButton noInterceptionButton = new JButton("noInterception");
		noInterceptionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JButton) e.getSource()).getText().equals("noInterception")) {
					((JButton) e.getSource()).setText("interception");
					controller.setNoInterception(true);
				} else if (((JButton) e.getSource()).getText().equals("interception")) {
					((JButton) e.getSource()).setText("noInterception");
					controller.setNoInterception(false);
				}
			}
		});

		final JButton muteButton = new JButton("mute");
		muteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JButton) e.getSource()).getText().equals("mute")) {
					((JButton) e.getSource()).setText("speak");
					controller.setMute(true);
				} else if (((JButton) e.getSource()).getText().equals("speak")) {
					((JButton) e.getSource()).setText("mute");
					controller.setMute(false);
				}
			}
		});

		JPanel panel = new JPanel();
		panel.add(comboBox);
		panel.add(criticalButton);
		panel.add(majorButton);
		panel.add(minorButton);
		panel.add(stopButton);
		panel.add(soundByButton);
		panel.add(noInterceptionButton);
		panel.add(muteButton);
		f.getContentPane().add("Center", panel);
		f.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int w = 750;
		int h = 340;
		// Centres a 750 by 340 window on the screen.
		f.setLocation(screenSize.width / 2 - w / 2, screenSize.height / 2 - h / 2);
		f.setSize(w, h);
		f.setVisible(true);
	}

	/**
	 * @return Returns the isMute.
	 */
	public boolean isMute() {
		return isMute;
	}

	/**
	 * @param isMute
	 *            The isMute to set.
	 */
	public void setMute(boolean isMute) {
		// Muting also stops playback and clears the queue; play then returns early until unmuted.
		this.isMute = isMute;
		if (isMute)
			stop();
	}

	/**
	 * @return Returns the isNoInterception.
	 */
	public boolean isNoInterception() {
		return isNoInterception;
	}

	/**
	 * @param isNoInterception
	 *            The isNoInterception to set.
	 */
	public void setNoInterception(boolean isNoInterception) {
		this.isNoInterception = isNoInterception;
	}

	/**
	 * @return Returns the repeat.
	 */
	public int getRepeat() {
		return repeat;
	}

	/**
	 * @param repeat
	 *            The repeat to set.
	 */
	public void setRepeat(int repeat) {
		this.repeat = repeat;
		// The count goes to the player at once.
		player.setPlayCount(repeat);
	}

	/**
	 * @return Returns the prefix.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            The prefix to set.
	 */
	public void setPrefix(String prefix) {
		// Takes effect only for the next setAudibleList call.
		this.prefix = prefix;
	}

	/**
	 * @return Returns the isGrade.
	 */
	public boolean isGrade() {
		return isGrade;
	}

	/**
	 * @param isGrade
	 *            The isGrade to set.
	 */
	public void setGrade(boolean isGrade) {
		// Playback that is already running is not stopped; the demo calls stop first.
		this.isGrade = isGrade;
	}

	/**
	 * @return Returns the policy.
	 */
	public int getPolicy() {
		return policy;
	}

	/**
	 * @param policy
	 *            The policy to set.
	 */
	public void setPolicy(int policy) {
		this.policy = policy;
	}

	/**
	 * @return Returns the inhibitCodes.
	 */
	public List getInhibitCodes() {
		// Returns the live list, so changes made through it affect isValidKey directly.
		return inhibitCodes;
	}
}
