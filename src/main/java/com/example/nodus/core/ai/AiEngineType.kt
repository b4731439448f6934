package com.example.nodus.core.ai

/**
 * Definition der Engine-Typen der lokalen KI-Schicht.
 */
enum class AiEngineType {
    /**
     * AiDiagnosticResult uses this as its default engineUsed.
     */
    AICORE_GEMINI_NANO,             // Android AiCore Gemini Nano (On-Device)
    MEDIAPIPE_LOCAL_GENAI,         // MediaPipe lokale GenAI
    RULE_AUGMENTED_OFFLINE_ENGINE  // Regelbasierte Offline-Engine
}
