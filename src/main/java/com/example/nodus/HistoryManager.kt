/*
 * Keeps a newest-first history of scan records as one JSON array string under the "scans" key in a
 * private SharedPreferences file. saveScan reads the whole list through getScans, puts the new
 * record first, trims the list and rewrites it through saveScans, so each save is a full
 * read-modify-write. getScans fills missing fields with defaults, and parseObservedVlans rebuilds
 * the nested VLAN count map. After clearHistory removes the key, getScans falls back to an empty
 * array.
 */
package com.example.nodus

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class HistoryManager(context: Context) {
    private val prefs = context.getSharedPreferences("nodus_history", Context.MODE_PRIVATE)

    fun saveScan(switchName: String, portDesc: String, vlan: String, rawJson: String, observedVlans: Map<String, Int>) {
        val scans = getScans().toMutableList()
        val timestamp = System.currentTimeMillis()
        // The id and the timestamp take the same millisecond value, so two saves within one
        // millisecond get equal ids.
        val newScan = SavedScan(timestamp, timestamp, switchName, portDesc, vlan, rawJson, observedVlans)
        // Inserting at index 0 keeps the list newest first, so the trim below drops the oldest
        // record.
        scans.add(0, newScan)
        
        // Keep last 50 entries
        if (scans.size > 50) scans.removeAt(scans.size - 1)
        
        saveScans(scans)
    }

    fun getScans(): List<SavedScan> {
        // A missing key yields "[]", so this returns an empty list after clearHistory or before
        // the first save.
        val jsonStr = prefs.getString("scans", "[]") ?: "[]"
        val array = JSONArray(jsonStr)
        val list = mutableListOf<SavedScan>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            
            // optJSONObject gives null when the field is absent or is not an object, and
            // parseObservedVlans turns that into an empty map.
            val obsObj = obj.optJSONObject("observedVlans")
            val observedMap = parseObservedVlans(obsObj)

            list.add(
                SavedScan(
                    id = obj.optLong("id", 0L),
                    timestamp = obj.optLong("timestamp", 0L),
                    switchName = obj.optString("switchName", "Unbekannt"),
                    portDesc = obj.optString("portDesc", "Unbekannt"),
                    vlan = obj.optString("vlan", "Unbekannt"),
                    rawJson = obj.optString("rawJson", "{}"),
                    observedVlans = observedMap
                )
            )
        }
        return list
    }

    private fun parseObservedVlans(jsonObj: JSONObject?): Map<String, Int> {
        if (jsonObj == null) return emptyMap()
        val map = mutableMapOf<String, Int>()
        val keys = jsonObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // optInt coerces numeric strings and returns 0 for values it cannot read as a number,
            // so an unreadable count is stored as 0.
            map[key] = jsonObj.optInt(key, 0)
        }
        return map
    }

    fun clearHistory() {
        prefs.edit().remove("scans").apply()
    }

    private fun saveScans(scans: List<SavedScan>) {
        val array = JSONArray()
        scans.forEach { scan ->
            val obj = JSONObject()
            obj.put("id", scan.id)
            obj.put("timestamp", scan.timestamp)
            obj.put("switchName", scan.switchName)
            obj.put("portDesc", scan.portDesc)
            obj.put("vlan", scan.vlan)
            obj.put("rawJson", scan.rawJson)
            val obsObj = JSONObject()
            scan.observedVlans.forEach { (k, v) -> obsObj.put(k, v) }
            obj.put("observedVlans", obsObj)
            array.put(obj)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getScans call right after a save already sees the new list.
        prefs.edit().putString("scans", array.toString()).apply()
    }
}
