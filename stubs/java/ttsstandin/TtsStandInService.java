package ttsstandin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.tts.ipc.VerbosityService;

/**
 * Stand-in for the core app's TTS service (component com.tallavia.iris.tts.ProdigiTtsService,
 * action com.tallavia.iris.tts.service.TtsService.VERBOSITY_CLIENT), whose speech engine cannot be
 * had here. It serves the VerbosityService binder: each text it is asked to speak is logged, kept
 * in spokenTexts and queued until the next main-looper turn, when it counts as said. isSpeaking()
 * answers whether a voice is loaded (TtsServiceClient reads it as its readiness gate) and isReady()
 * whether nothing is queued. A run or a test binds it
 * for the core app's component (Robolectric: ShadowApplication
 * .setComponentNameAndServiceForBindServiceForIntent).
 */
public class TtsStandInService extends Service {
    public static final String TAG = "TtsStandInService";

    public final List<String> spokenTexts = new ArrayList<>();
    public final LinkedList<String> queue = new LinkedList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean voiceLoaded;

    public final VerbosityService.Stub binder = new VerbosityService.Stub() {
        @Override
        public void speak(final String text, boolean clearQueue, int interruptibility) {
            Log.i(TAG, "speak: " + text);
            if (clearQueue) {
                queue.clear();
            }
            spokenTexts.add(text);
            queue.add(text);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    queue.remove(text);
                }
            });
        }

        @Override
        public void stop() {
            Log.i(TAG, "stop");
            queue.clear();
        }

        @Override
        public boolean isSpeaking() {
            return voiceLoaded;
        }

        @Override
        public boolean isReady() {
            return queue.isEmpty();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        voiceLoaded = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
