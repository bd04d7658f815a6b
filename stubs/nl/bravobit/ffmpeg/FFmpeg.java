// Stand-in for the unserved nl.bravobit android-ffmpeg library: it runs this machine's ffmpeg
// (Debian's package) with the given arguments on a thread of its own and hands its output to the
// handler on the main thread.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FFmpeg {
    private static FFmpeg instance;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** True when an ffmpeg binary is on this machine's PATH. */
    public boolean isSupported() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                return true;
            }
        }
        return false;
    }

    public FFtask execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        FFtask task = new FFtask();
        String[] command = new String[cmd.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(cmd, 0, command, 1, cmd.length);
        handler.onStart();
        new Thread(() -> run(task, command, handler)).start();
        return task;
    }

    private void run(FFtask task, String[] command, ExecuteBinaryResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        int exit;
        try {
            task.process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (task.killed) {
                task.process.destroy();
            }
            task.process.getOutputStream().close();
            // ffmpeg ends its progress lines with a carriage return and the others with a newline.
            InputStream in = task.process.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        String text = line.toString();
                        output.append(text).append('\n');
                        post(task, () -> handler.onProgress(text));
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            exit = task.process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage());
            exit = -1;
        }
        boolean success = exit == 0;
        String result = output.toString();
        post(task, () -> {
            if (success) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            task.done = true;
            handler.onFinish();
        });
    }

    /** A killed task hands over nothing more. */
    private void post(FFtask task, Runnable callback) {
        main.post(() -> {
            if (!task.killed) {
                callback.run();
            }
        });
    }

    public boolean isCommandRunning(FFtask task) {
        return task != null && !task.done;
    }

    public boolean killRunningProcesses(FFtask task) {
        if (task == null || task.done) {
            return false;
        }
        task.killed = true;
        task.done = true;
        if (task.process != null) {
            task.process.destroy();
        }
        return true;
    }
}
