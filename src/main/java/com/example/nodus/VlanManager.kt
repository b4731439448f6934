/*
 * Resolves VLAN IDs to a name and description by combining a read-only default table, parsed from
 * a raw JSON resource, with editable per-profile VLAN tables that are kept in private shared
 * preferences. The constructor parses the defaults first and then the stored profiles; if nothing
 * is stored or parsing fails, it creates a single "default" profile and writes it back. Each
 * mutating method changes the in-memory list and maps and then calls saveData, which rewrites the
 * whole JSON document under one key. getVlan checks the active profile's table before falling back
 * to the defaults.
 */
package com.example.nodus

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class VlanManager(private val context: Context) {
    /**
     * All profile and VLAN state lives in this one preferences file under the single key
     * "profiles".
     */
    private val prefs = context.getSharedPreferences("vlan_custom_db_v2", Context.MODE_PRIVATE)

    // Standard mapping loaded from the raw resource (defaults)
    private val standardVlanMap = mutableMapOf<String, Pair<String, String>>()

    /**
     * profileVlans is keyed by profile ID, and each inner map is keyed by VLAN ID string, so
     * saving an existing VLAN ID replaces its entry.
     */
    private val profiles = mutableListOf<VlanProfile>()
    private val profileVlans = mutableMapOf<String, MutableMap<String, VlanEntry>>()
    /**
     * Outside code can read this but can only change it through setActiveProfile; loading and
     * deleteProfile also set it.
     */
    var activeProfileId: String = "default"
        private set

    init {
        loadStandardMapping()
        loadProfiles()
    }

    private fun loadStandardMapping() {
        try {
            // Each top-level key is a VLAN ID whose object needs "name" and "description"; a
            // missing resource, bad JSON or a missing field stops the loop, and any keys already
            // read stay in the map.
            val inputStream = context.resources.openRawResource(R.raw.vlan_mapping)
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            val jsonObj = JSONObject(jsonString)
            jsonObj.keys().forEach { key ->
                val data = jsonObj.getJSONObject(key)
                standardVlanMap[key] = Pair(data.getString("name"), data.getString("description"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadProfiles() {
        val json = prefs.getString("profiles", null)
        if (json != null) {
            try {
                val jsonObj = JSONObject(json)
                // This value is read as stored and is not checked against profilesList.
                activeProfileId = jsonObj.getString("activeProfileId")
                
                // Load Profiles
                val profilesArray = jsonObj.getJSONArray("profilesList")
                for (i in 0 until profilesArray.length()) {
                    val prof = profilesArray.getJSONObject(i)
                    profiles.add(VlanProfile(prof.getString("id"), prof.getString("name")))
                }

                // Load VLANs for each profile
                val vlansObj = jsonObj.getJSONObject("vlans")
                // Each key of "vlans" becomes a profile table, even when no entry in profilesList
                // has that ID; within one array, a repeated vlanId keeps the later entry.
                vlansObj.keys().forEach { profId ->
                    val map = mutableMapOf<String, VlanEntry>()
                    val array = vlansObj.getJSONArray(profId)
                    for (i in 0 until array.length()) {
                        val v = array.getJSONObject(i)
                        val id = v.getString("vlanId")
                        map[id] = VlanEntry(id, v.getString("name"), v.getString("description"))
                    }
                    profileVlans[profId] = map
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // setupDefaultProfile clears whatever was partly loaded before the failure and
                // then overwrites the stored document.
                setupDefaultProfile()
            }
        } else {
            setupDefaultProfile()
        }
    }

    private fun setupDefaultProfile() {
        profiles.clear()
        profileVlans.clear()
        val defaultProfile = VlanProfile("default", "Standard")
        profiles.add(defaultProfile)
        profileVlans["default"] = mutableMapOf()
        activeProfileId = "default"
        saveData()
    }

    /**
     * The output mirrors what loadProfiles reads: activeProfileId, profilesList as id/name
     * objects, and vlans as a map from profile ID to arrays of vlanId/name/description. apply()
     * writes to disk asynchronously.
     */
    private fun saveData() {
        val root = JSONObject()
        root.put("activeProfileId", activeProfileId)
        
        val pArray = JSONArray()
        profiles.forEach { 
            val o = JSONObject()
            o.put("id", it.id)
            o.put("name", it.name)
            pArray.put(o)
        }
        root.put("profilesList", pArray)

        val vRoot = JSONObject()
        profileVlans.forEach { (profId, vMap) ->
            val vArray = JSONArray()
            vMap.forEach { (_, entry) ->
                val o = JSONObject()
                o.put("vlanId", entry.vlanId)
                o.put("name", entry.name)
                o.put("description", entry.description)
                vArray.put(o)
            }
            vRoot.put(profId, vArray)
        }
        root.put("vlans", vRoot)
        prefs.edit().putString("profiles", root.toString()).apply()
    }

    // Profile Management
    fun getProfiles(): List<VlanProfile> = profiles.toList()

    /**
     * An unknown ID leaves the state unchanged and saves nothing.
     */
    fun setActiveProfile(profileId: String) {
        if (profiles.any { it.id == profileId }) {
            activeProfileId = profileId
            saveData()
        }
    }

    /**
     * The ID is a random UUID, so two profiles may share a name.
     */
    fun addProfile(name: String): String {
        val id = UUID.randomUUID().toString()
        profiles.add(VlanProfile(id, name))
        profileVlans[id] = mutableMapOf()
        saveData()
        return id
    }
    
    fun updateProfile(profileId: String, newName: String) {
         // An unknown ID does nothing and saves nothing.
         profiles.find { it.id == profileId }?.let {
             it.name = newName
             saveData()
         }
    }

    fun deleteProfile(profileId: String) {
        // "default" cannot be removed because it is the fallback target when the active profile is
        // deleted.
        if (profileId == "default") return // Don't delete default
        profiles.removeAll { it.id == profileId }
        profileVlans.remove(profileId)
        if (activeProfileId == profileId) {
            activeProfileId = "default"
        }
        saveData()
    }

    // VLAN Management
    fun getVlansForProfile(profileId: String): List<VlanEntry> {
        // An unknown profile gives an empty list; the entries come back in the map's insertion
        // order.
        return profileVlans[profileId]?.values?.toList() ?: emptyList()
    }

    fun getVlan(vlanId: String): Pair<String, String>? {
        // For example, if the active profile holds "10", its name and description are returned;
        // otherwise the result comes from the standard table, or null if neither has the ID.
        val vlan = profileVlans[activeProfileId]?.get(vlanId)
        if (vlan != null) {
            return Pair(vlan.name, vlan.description)
        }
        return standardVlanMap[vlanId]
    }

    fun saveCustomVlan(vlanId: String, name: String, description: String) {
        // If the active profile has no table, the call silently stores nothing.
        val vMap = profileVlans[activeProfileId] ?: return
        vMap[vlanId] = VlanEntry(vlanId, name, description)
        saveData()
    }
    
    /**
     * Unlike saveCustomVlan, this targets a given profile and inserts or replaces the entry.
     */
    fun updateVlan(profileId: String, vlanId: String, name: String, description: String) {
        val vMap = profileVlans[profileId] ?: return
        vMap[vlanId] = VlanEntry(vlanId, name, description)
        saveData()
    }

    fun deleteVlan(profileId: String, vlanId: String) {
         // This saves even when nothing was removed.
         profileVlans[profileId]?.remove(vlanId)
         saveData()
    }
}
