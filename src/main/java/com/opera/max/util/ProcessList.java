/*
 * Lists running processes whose package has a launcher entry by scanning the numeric directories
 * under /proc and reading each pid's cmdline and cgroup files. Parsed entries are cached by pid
 * across calls. The stale field works as a seen mark: it is cleared on all cached entries at the
 * start and set for each pid found, and unmarked entries are removed afterwards. Entries are
 * rebuilt when the cgroup file recorded by the newest entry has a changed modification time.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProcessList {
	private static final SparseArray processCache = new SparseArray();

	public static List listProcesses(Context context) {
		List result;
		// On the main thread the result is null and the cache is left as is.
		if (ThreadUtil.isMainThread()) {
			result = null;
		} else {
			int i;
			for (i = 0; i < processCache.size(); i++) {
				((ProcessList.ProcessEntry) processCache.valueAt(i)).stale = false;
			}
			result = new ArrayList();
			File[] files = (new File("/proc")).listFiles();
			PackageManager pm = context.getPackageManager();
			int pid = 0;

			for (File file : files) {
				if (file.isDirectory()) {
					try {
						// Non-numeric names such as self throw NumberFormatException and are
						// skipped.
						pid = Integer.parseInt(file.getName());
						ProcessList.ProcessEntry entry = (ProcessList.ProcessEntry) processCache
								.get(pid);
						// A rebuilt entry records its own cgroup file as the new reference, so
						// later isStale checks compare against that file.
						if (entry == null || entry.isStale()) {
							entry = new ProcessList.ProcessEntry(pm, pid);
							processCache.put(pid, entry);
							if (entry.launchable) {
								result.add(entry);
							}
						} else if (entry.launchable) {
							result.add(entry);
						}

						// Pids whose files cannot be read throw before this mark and are neither
						// listed nor cached.
						entry.stale = true;
					} catch (IOException e) {
						;
					} catch (NumberFormatException e) {
						;
					}
				}
			}

			for (i = 0; i < processCache.size(); i++) {
				if (!((ProcessList.ProcessEntry) processCache
						.valueAt(i)).stale) {
					// Removing shifts later entries down one index, so i steps back to visit the
					// entry moved into this slot.
					processCache.removeAt(i);
					--i;
				}
			}
		}

		return result;
	}

	/**
	 * Joins lines with a newline and drops the final line break, so lines a and b with a trailing
	 * newline give two lines with no break at the end; the reader is closed even when reading
	 * fails.
	 */
	private static String readFile(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		String separator = "";
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(path));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				sb.append(separator).append(line);
				separator = "\n";
			}

			String content = sb.toString();
			return content;
		} finally {
			if (reader != null) {
				reader.close();
			}

		}
	}

	private static final class CgroupFile {
		public final String content;
		public final ArrayList entries;

		/**
		 * Each line is hierarchy:controllers:path; lines that do not parse, such as ones with
		 * fewer than three fields, are dropped.
		 */
		public CgroupFile(String path) throws IOException {
			this.content = readFile(path);
			String[] lines = this.content.split("\n");
			this.entries = new ArrayList();

			for (String line : lines) {
				try {
					this.entries.add(new ProcessList.CgroupEntry(line));
				} catch (Exception e) {
					;
				}
			}

		}

		public ProcessList.CgroupEntry findEntry(String controller) {
			for (ProcessList.CgroupEntry entry : (ArrayList<ProcessList.CgroupEntry>) this.entries) {
				String[] controllers = entry.controllers.split(",");
				for (String cg : controllers) {
					if (cg.equals(controller)) {
						return entry;
					}
				}
			}
			return null;
		}
	}

	private static final class CgroupEntry {
		public final int hierarchyId;
		public final String controllers;
		public final String path;

		protected CgroupEntry(String line) {
			String[] lines = line.split(":");
			this.hierarchyId = Integer.parseInt(lines[0]);
			this.controllers = lines[1];
			this.path = lines[2];
		}
	}

	public static final class ProcessEntry {
		/**
		 * Shared by all entries: the cgroup path and its modification time from the most recently
		 * built entry.
		 */
		private static String lastCgroupPath = null;
		private static long lastCgroupModified = 0L;

		private boolean stale;
		public final int pid;
		public final String processName;
		private boolean launchable;

		/**
		 * Falls back to the name in /proc/pid/stat when cmdline is unreadable or empty after
		 * trimming.
		 */
		String readCmdline(int pid) throws IOException {

			String cmdline = null;
			try {
				cmdline = readFile(
						String.format(Locale.getDefault(), "/proc/%d/cmdline", pid))
								.trim();

			} catch (IOException e) {
				// Unable to read cmdline

			}
			if (TextUtils.isEmpty(cmdline)) {
				ProcStat stat = new ProcStat(pid);
				cmdline = stat.getProcessName();
			}
			return cmdline;

		}

		private boolean isStale() {
			return lastCgroupPath != null
					&& lastCgroupModified != (new File(lastCgroupPath))
							.lastModified();
		}

		private boolean checkLaunchable(PackageManager pm, String cmdline,
				int uid) {
			// Accepts uids below 1000 or above 9999, names without a colon, and packages with a
			// launch intent; it reads processName, so the constructor sets that first.
			return (uid < 1000 || uid > 9999) && !cmdline.contains(":")
					&& pm.getLaunchIntentForPackage(processName) != null;
		}

		public ProcessEntry(PackageManager pm, int pid) throws IOException {
			this.pid = pid;
			String cmdline = readCmdline(pid);
			File cgroupFile;
			String cgroupPath;
			CgroupFile cgFile;

			// Text before the first colon: com.app:remote gives com.app.
			processName = cmdline.split(":")[0];

			cgroupPath = String.format(Locale.getDefault(), "/proc/%d/cgroup", new Object[] { Integer.valueOf(pid) });
			cgFile = new CgroupFile(cgroupPath);

			lastCgroupPath = cgroupPath;
			cgroupFile = new File(lastCgroupPath);
			lastCgroupModified = cgroupFile.lastModified();

			CgroupEntry cgCpuAcctEntry = cgFile.findEntry("cpuacct");

			// Without both cpu and cpuacct controllers and a pid_ component in the cpuacct path,
			// the process is not launchable.
			if (cgFile.findEntry("cpu") == null || cgCpuAcctEntry == null
					|| !cgCpuAcctEntry.path.contains("pid_")) {
				launchable = false;

			} else {
				int uid;
				try {
					// For /uid_10057/pid_1234 the split gives an empty string, uid_10057 and
					// pid_1234, so the uid is 10057; any parse failure falls back to
					// /proc/pid/status.
					uid = Integer.parseInt(cgCpuAcctEntry.path.split("/")[1]
							.replace("uid_", ""));
				} catch (Exception ex) {
					ProcStatus procStatus = new ProcStatus(pid);
					uid = procStatus.getUid();
				}

				launchable = checkLaunchable(pm, cmdline, uid);

			}
		}

		private String readProcFile(String file) throws IOException {
			return ProcessList
					.readFile(String.format(Locale.getDefault(), "/proc/%d/%s",
							new Object[] { Integer.valueOf(this.pid), file }));
		}

		/**
		 * Reads the current value on every call; readFile leaves no trailing newline for parseInt.
		 */
		public int getOomScore() throws IOException {
			return Integer.parseInt(this.readProcFile("oom_score"));
		}

		public int getOomScoreAdj() throws IOException {
			return Integer.parseInt(this.readProcFile("oom_score_adj"));
		}

		public String getProcessName() {
			return processName;
		}
	}

	private final static class ProcStat {
		public final String content;
		private final String[] fields;

		public ProcStat(int pid) throws IOException {
			content = ProcessList.readFile(String.format(Locale.getDefault(),
					"/proc/%d/stat", new Object[] { pid }));
			// Fields split on whitespace; the second holds the process name in parentheses.
			fields = content.split("\\s+");
		}

		/**
		 * @return process name from /proc/... /stat strips any parentheses (
		 *         ... )
		 */
		public String getProcessName() {
			return fields[1].replace("(", "").replace(")", "");
		}
	}

	private final static class ProcStatus {
		public final String content;

		public ProcStatus(int pid) throws IOException {
			content = ProcessList.readFile(String.format(Locale.getDefault(),
					"/proc/%d/status", new Object[] { pid }));
		}

		/**
		 * @return returns the (trimmed) status field or null if not found
		 */
		public String getField(String fieldName) {
			for (String line : content.split("\n")) {
				if (line.startsWith(fieldName + ":")) {
					return line.split(fieldName + ":")[1].trim();
				}
			}
			return null;
		}

		/**
		 * @return returns the first value following the "Uid:" label from
		 *         /proc/... /status
		 */
		public int getUid() {
			int uid = -1;
			try {
				// Takes the first of the ids after the Uid label.
				uid = Integer.parseInt(getField("Uid").split("\\s+")[0]);
			} catch (Exception e) {
				// ignore; uid is already set to -1
			}
			return uid;
		}
	}
}
