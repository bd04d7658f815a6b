// Stand-in for the unserved nl.bravobit android-ffmpeg library: the callbacks of one command.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of ffmpeg's output, as it comes. */
    public void onProgress(String message) {
    }

    /** The whole output of a command that exited with 0. */
    public void onSuccess(String message) {
    }

    /** The whole output of a command that could not start or exited otherwise. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
