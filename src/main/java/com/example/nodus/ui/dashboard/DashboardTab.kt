/*
 * Lists the three dashboard tabs, in order DASHBOARD, TOPOLOGY, TOOLS.
 */
package com.example.nodus.ui.dashboard

enum class DashboardTab { DASHBOARD, TOPOLOGY, TOOLS }
