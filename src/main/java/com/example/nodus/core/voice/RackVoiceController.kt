/*
 * Turns spoken German commands into VoiceIntent values and reports progress through one StateFlow.
 * startListening checks the microphone permission and whether feedback is being spoken, then
 * starts the platform recognizer. The listener from createListener updates state as speech ends,
 * fails or yields results. Final text is parsed in a coroutine, its feedback written back on the
 * main thread, and known intents get a chime and spoken feedback. Every parsed intent is passed to
 * onIntentResolved. Both engines are built in init and released by destroy.
 */
package com.example.nodus.core.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.core.content.ContextCompat
import com.example.nodus.core.ai.VoiceIntent
import com.example.nodus.core.ai.VoiceIntentParser
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Parsing and the onIntentResolved call run in coroutines launched on scope, so a cancelled scope
 * drops them.
 */
class RackVoiceController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onIntentResolved: (VoiceIntent) -> Unit
) {
    private val intentParser = VoiceIntentParser(context)
    /**
     * Each update replaces the whole VoiceControlState through copy and keeps the fields that step
     * leaves alone.
     */
    private val _state = MutableStateFlow(VoiceControlState())
    val state: StateFlow<VoiceControlState> = _state

    private var speechRecognizer: SpeechRecognizer? = null
    private var textToSpeech: TextToSpeech? = null

    init {
        // Puts the current permission into state at once, so observers see it before the first
        // startListening call.
        checkPermission()
        initSpeechEngine()
        initTtsEngine()
    }

    /**
     * RECORD_AUDIO is read on each call rather than cached, so a grant made after construction
     * counts at the next startListening.
     */
    fun checkPermission(): Boolean {
        val hasPerm = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        _state.value = _state.value.copy(hasPermission = hasPerm)
        return hasPerm
    }

    private fun initSpeechEngine() {
        // On devices without recognition the recognizer stays null: later calls through it do
        // nothing, and startListening reports a start error.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(createListener())
            }
        }
    }

    private fun initTtsEngine() {
        // The callback runs after the constructor returns, so textToSpeech is already assigned
        // when it reads the field; on a failed status the engine keeps its default language, pitch
        // and rate.
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Prefer the German (Germany) voice
                val result = textToSpeech?.setLanguage(Locale.GERMANY)
                // Only these two results count as failure; any other result keeps the Germany
                // locale.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // fall back to generic German
                    textToSpeech?.setLanguage(Locale.GERMAN)
                }
                // Both values are multipliers on 1.0, so speech is about 5 % higher and 2 % faster
                // than normal.
                textToSpeech?.setPitch(1.05f)
                textToSpeech?.setSpeechRate(1.02f)
            }
        }
    }

    /**
     * Plays a short acknowledgement tone.
     */
    fun playSuccessChime() {
        try {
            // Volume 80 is on ToneGenerator's 0 to 100 scale.
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            // The tone lasts 150 ms, 50 ms less than the release delay below.
            toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 150) // ACK system alert sound
            // Released once the tone has played, so the native audio resources don't pile up.
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 200)
        } catch (e: Exception) {
            // ignore audio issues
        }
    }

    fun startListening() {
        if (!checkPermission()) {
            _state.value = _state.value.copy(
                isListening = false,
                hasPermission = false,
                errorMessage = "Mikrofon-Berechtigung erforderlich."
            )
            return
        }

        // Returning here leaves state unchanged, so no listening flag or error is shown.
        if (textToSpeech?.isSpeaking == true) {
            return // do not listen while speaking
        }

        // isOnDeviceRecognitionAvailable exists only from API 31; older versions count as ready.
        // The result only fills isModelReady and does not pick the recognizer.
        val isOnDeviceReady = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        } else {
            true
        }

        // Tries again to create the recognizer; if recognition is still unavailable the field
        // stays null.
        if (speechRecognizer == null) {
            initSpeechEngine()
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            // Offline is a preference. Partial results feed onPartialResults.
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }

        // State shows listening before the recognizer starts, so the catch below has to undo it
        // when starting throws.
        _state.value = _state.value.copy(
            isListening = true,
            hasPermission = true,
            isModelReady = isOnDeviceReady,
            executedAction = "Höre zu... Sprich deinen Befehl.",
            errorMessage = null
        )

        try {
            // Without recognition on the device the catch below ends the listening state.
            checkNotNull(speechRecognizer) { "Spracherkennung nicht verfügbar." }.startListening(intent)
        } catch (e: Exception) {
            _state.value = _state.value.copy(
                isListening = false,
                errorMessage = "Start-Fehler: ${e.localizedMessage}"
            )
        }
    }

    fun stopListening() {
        try {
            // isListening is cleared below even when these calls throw.
            speechRecognizer?.stopListening()
            speechRecognizer?.cancel()
        } catch (e: Exception) {
            // ignore
        }
        _state.value = _state.value.copy(isListening = false)
    }

    fun speakFeedback(text: String) {
        // QUEUE_FLUSH drops any feedback still being spoken, so only the latest message is heard;
        // every call uses the same utterance id.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nodus_voice_feedback")
    }

    private fun createListener(): RecognitionListener {
        return object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            /**
             * Only clears isListening; the text arrives later in onResults, or onError reports the
             * failure.
             */
            override fun onEndOfSpeech() {
                _state.value = _state.value.copy(isListening = false)
            }

            override fun onError(error: Int) {
                // Codes not listed map to null, which also clears an earlier message; network
                // errors read as offline mode.
                val errorText = when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> "Audio-Aufnahme-Fehler."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mikrofon-Berechtigung fehlt."
                    SpeechRecognizer.ERROR_NO_MATCH -> "Kein Befehl erkannt."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Keine Spracheingabe erkannt."
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Offline-Modus aktiv."
                    else -> null
                }
                _state.value = _state.value.copy(
                    isListening = false,
                    errorMessage = errorText
                )
            }

            override fun onResults(results: Bundle?) {
                val resultsList = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // Only the first hypothesis is used; a missing or empty list returns without
                // touching state.
                val rawText = resultsList?.firstOrNull() ?: return

                _state.value = _state.value.copy(
                    isListening = false,
                    lastSpokenText = rawText
                )

                // Listener callbacks come on the main thread; parsing moves to
                // Dispatchers.Default, so onIntentResolved is also called from that background
                // context.
                scope.launch(Dispatchers.Default) {
                    // Parse the utterance into an intent
                    val intent = intentParser.parseUtterance(rawText)
                    // Unknown is the only case that skips chime and speech; it still reaches
                    // onIntentResolved.
                    val isKnown = intent !is VoiceIntent.Unknown

                    // Prepare action feedback description
                    val feedback = when (val i = intent) {
                        VoiceIntent.RunAutoTest -> "AutoTest & LLDP Scan wird ausgeführt"
                        is VoiceIntent.StartIPerfTest -> "iPerf3 Durchsatz-Test gestartet auf ${i.targetIp}"
                        VoiceIntent.ExportPdfReport -> "KI Messbericht wird als PDF exportiert"
                        is VoiceIntent.StartPortBlinker -> "Port-Blinker gestartet (Dauer-Blinken)"
                        VoiceIntent.ShowVlanChart -> "VLAN-Verteilungsdiagramm wird angezeigt"
                        VoiceIntent.RunPingTest -> "Ping & Latenz-Diagnose wird ausgeführt"
                        VoiceIntent.RunDhcpTest -> "DHCP-Lease Diagnose gestartet"
                        VoiceIntent.RunTcpPortTest -> "TCP Port Tracker wird gestartet"
                        is VoiceIntent.StartPcapRecord -> "PCAP Aufzeichnung gestartet (${i.durationSeconds} Sekunden)"
                        VoiceIntent.ShowCliCheatSheet -> "Hersteller CLI-Spickzettel geladen"
                        VoiceIntent.ExplainCapabilities -> "Ich kann Port-Blinker starten, iPerf3 Speedtests machen, PCAPs aufzeichnen, Scans ausführen, PDF-Messberichte erstellen, VLANs & Ping prüfen und CLI-Spickzettel generieren."
                        is VoiceIntent.Unknown -> "Befehl nicht erkannt: $rawText"
                    }

                    // On the main thread, as every other state change, so no update is lost.
                    withContext(Dispatchers.Main) { _state.value = _state.value.copy(executedAction = feedback) }

                    if (isKnown) {
                        // Acknowledge with a chime before speaking
                        playSuccessChime()
                        // 250 ms leaves room for the 150 ms chime before speech starts.
                        delay(250)
                        
                        // Voice response feedback
                        speakFeedback(feedback)

                        // Execute domain actions
                        onIntentResolved(intent)
                    } else {
                        onIntentResolved(intent)
                    }
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val partialList = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val partialText = partialList?.firstOrNull() ?: return
                // Partial text overwrites lastSpokenText as recognition goes on; onResults then
                // sets the final text.
                _state.value = _state.value.copy(lastSpokenText = partialText)
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
    }

    /**
     * One try block covers all three steps, so if an early one throws, the later ones do not run.
     */
    fun destroy() {
        try {
            speechRecognizer?.destroy()
            textToSpeech?.stop()
            textToSpeech?.shutdown()
        } catch (e: Exception) {
            // ignore
        }
    }
}
