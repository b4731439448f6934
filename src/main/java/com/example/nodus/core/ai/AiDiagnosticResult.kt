package com.example.nodus.core.ai

/**
 * Beschreibt die Diagnose- und Erklärungs-Struktur der lokalen KI-Schicht.
 */
data class AiDiagnosticResult(
    val title: String,
    val summary: String,
    val detailedAnalysis: String,
    val recommendations: List<String>,
    val engineUsed: AiEngineType = AiEngineType.AICORE_GEMINI_NANO
)
