// Stand-in for the unserved nl.bravobit android-ffmpeg library: one running ffmpeg command.
package nl.bravobit.ffmpeg;

public class FFtask {
    Process process;
    /** Set on the main thread once the last callback is handed over, or when killed. */
    volatile boolean done;
    volatile boolean killed;
}
