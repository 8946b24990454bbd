/*
 * Builds a list of app processes by scanning the numeric directories under /proc. For each one it
 * finds the cgroup line naming the pid, then drops the system UI process and any process whose uid
 * falls outside the accepted range. It then fills a ProcessInfo from the command line and the
 * space-separated stat fields. Entries that fail to parse are skipped one by one; a failure of the
 * scan as a whole is reported, and whatever was collected is returned.
 */
package com.mivavan.rambooster.process;

import android.content.Context;
import android.text.TextUtils;

import com.mivavan.rambooster.util.FabricHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ProcessManager {

    public static ArrayList<ProcessInfo> getRunningProcess(Context context) {
        ArrayList<ProcessInfo> processInfos = new ArrayList<>();
        try {
            File[] dirs = new File("/proc").listFiles();
            for (File dir : dirs) {
                if (!dir.isDirectory()) {
                    continue;
                }
                String cgroup,cpuSubsystem,tmp[];
                try {
                    int pid = Integer.parseInt(dir.getName());
                    cgroup = read(String.format(Locale.US, "/proc/%d/cgroup", pid));
                    String[] lines = cgroup.split("\n");

                    // The first cgroup line is kept as-is for cpuSubsystem, whether or not it is
                    // the line that matches the pid.
                    cpuSubsystem = lines[0];
                    String spid = Integer.toString(pid);
                    cgroup = "";
                    // Only a cgroup line ending in the pid string is used; if none does, cgroup
                    // stays empty and the process is skipped just below.
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i] != null && lines[i].endsWith(spid)) {
                            cgroup = lines[i];
                            break;
                        }
                    }
                    if (!cgroup.endsWith(spid)) {
                        continue;
                    }
                    String linux_args = readFirstLine(String.format(Locale.US, "/proc/%d/cmdline", pid));
                    if(linux_args.contains("com.android.systemui")) {
                        continue;
                    }
                    tmp = cgroup.split(":");
                    // The third colon field is a path such as "/uid_10123/pid_4567"; splitting it
                    // on '/' gives ["", "uid_10123", "pid_4567"], so index 1 with its prefix
                    // removed yields 10123.
                    int uid = Integer.parseInt(tmp[2].split("/")[1].replace("uid_",""));
                    // uids 1000 through 1038 are skipped. Others have 10000 subtracted and then
                    // 100000 removed while they stay above 100000, so 10123 becomes 123 and
                    // 1110050 becomes 50, while anything below 10000 goes negative and is skipped.
                    if (uid < 1000 || uid > 1038) {
                        uid -= 10000;
                        while(uid > 100000) {
                            uid -= 100000;
                        }

                        if(uid < 0) {
                            continue;
                        }
                    }else{
                        continue;
                    }

                    ProcessInfo info = new ProcessInfo();
                    // cmdline separates arguments with NUL bytes; removing every character outside
                    // printable ASCII joins them, so "com.foo:remote" followed by a NUL becomes
                    // "com.foo:remote".
                    info.package_name = linux_args.replaceAll("[^\\x20-\\x7e]", "");
                    info.cpuSubsystem = cpuSubsystem;

                    File statFile = new File(String.format(Locale.US, "/proc/%d/stat", pid));
                    if (!statFile.canRead())
                        continue;

                        String statText = read(statFile.getAbsolutePath());
                    if (TextUtils.isEmpty(statText)) {
                        continue;
                    }
                        // Indices are zero-based: 2 is the state, 13 utime, 17 priority, 21
                        // starttime and 23 rss, matching fields 3, 14, 18, 22 and 24 of the stat
                        // line; a line with fewer than 25 fields is skipped.
                        tmp = statText.split(" +");
                    if (tmp.length < 25) {
                        continue;
                    }

                    info.pid = Integer.parseInt(tmp[0]);
                    info.state = tmp[2];
                    info.utime = Long.parseLong(tmp[13]);
                    info.priority = Integer.parseInt(tmp[17]);
                    info.starttime = Long.parseLong(tmp[21]);
                    info.rss = Long.parseLong(tmp[23]) * 1000;
                    processInfos.add(info);
                } catch (Throwable e) {
                    // skip entries that are not processes or can't be read
                }
            }
        } catch (Throwable e) {
            FabricHelper.report("processv21",e);
        }
        return processInfos;
    }

    /**
     * Returns the whole file with its lines joined by '\n' and no trailing newline, which is the
     * form the split on "\n" above expects.
     */
    private static String read(String file) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader reader;
        reader = new BufferedReader(new FileReader(file));
        line = reader.readLine();
        stringBuilder.append(line);

        while ((line = reader.readLine()) != null) {
            stringBuilder.append('\n');
            stringBuilder.append(line);
        }

        reader.close();
        return stringBuilder.toString();
    }

    /**
     * Returns the text up to the first line break, with any NUL separators left in; the reader is
     * closed even if reading throws.
     */
    private static String readFirstLine(String file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));

        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }
}
