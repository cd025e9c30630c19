package ui

import android.content.Context
import android.speech.tts.UtteranceProgressListener

// Told by MainActivity's TextToSpeech when an utterance starts, ends or fails; the screen speaks none yet.
class SoundCompletionListener(context: Context) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) {}
    /**
     * The one-argument onError is abstract in UtteranceProgressListener, so it must be overridden.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {}
}
