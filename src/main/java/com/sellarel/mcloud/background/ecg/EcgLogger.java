/*
 * Writes timestamped, tab-separated ECG diagnostic lines into per-category text files in a
 * time-named folder on external storage. The instance is created on first use and opens its
 * writers in its constructor; logConnect and logCommand then append lines. While enabled is false,
 * file creation and both log methods return at once, so nothing touches storage.
 */
package com.sellarel.mcloud.background.ecg;

import android.os.Environment;

import com.sellarel.mcloud.background.util.LogWriter;
import com.sellarel.mcloud.background.codec.TimeCodec;

import java.io.File;

public class EcgLogger {

	private LogWriter reportLog = new LogWriter();
	private LogWriter startLog = new LogWriter();
	private LogWriter listLog = new LogWriter();
	private LogWriter connectLog = new LogWriter();
	private LogWriter isLog = new LogWriter();

	private LogWriter commandLog = new LogWriter();

	static EcgLogger instance;

	private boolean enabled = false;

	private EcgLogger() {
		createLogFiles();
	}

	/**
	 * Builds external storage plus /ecg_log/<formatted date>/ and opens one writer per category
	 * there; mkdirs runs first so each open has its directory in place.
	 */
	private void createLogFiles() {
		if (!enabled) {
			return;
		}

		String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String timeString = TimeCodec.formatDate(System.currentTimeMillis());
		directoryPath += "/ecg_log/" + timeString + "/";

		String reportFile = directoryPath + "report.txt";
		String connectFile = directoryPath + "connect.txt";
		String listFile = directoryPath + "list.txt";
		String startFile = directoryPath + "start.txt";
		String commandFile = directoryPath + "command.txt";
		String isFile = directoryPath + "is.txt";

		File dir = new File(directoryPath);
		dir.mkdirs();
		reportLog.open(reportFile);
		connectLog.open(connectFile);
		startLog.open(startFile);
		listLog.open(listFile);
		commandLog.open(commandFile);
		isLog.open(isFile);

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static EcgLogger getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new EcgLogger();
		return instance;
	}

	public void logConnect(String text) {
		if (!enabled) {
			return;
		}
		String timestamp = TimeCodec.formatTime(System.currentTimeMillis());
		// A connect line is the formatted current time, a tab, then the text.
		String line = timestamp + "\t" + text;
		connectLog.write(line);
	}

	public void logCommand(String text, int length) {
		if (!enabled) {
			return;
		}

		String timestamp = TimeCodec.formatTime(System.currentTimeMillis());
		// Command lines carry the length as an extra column between time and text.
		String line = timestamp + "\t" + length + "\t" + text;
		commandLog.write(line);
	}

}
