/*
 * Stores saved accounts and the last login in Prefs as JSON strings, parsed with Gson again on
 * each read. The single instance comes from getInstance. Its account getter and saver both lock on
 * it, so a save's read-modify-write is not interleaved with another.
 */
package com.valmelor.gamesdk.plugin.base.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valmelor.gamesdk.internal.Prefs

/**
 * Accounts and the last login, kept in Prefs as JSON across restarts.
 */
class AccountRepository private constructor() {

    private val mGson = Gson()

    /** Newest first, one per username. */
    val accountRecords: List<AccountRecord>
        /**
         * Holds the same instance lock as saveAccountRecord, whose nested read re-enters it.
         */
        @Synchronized get() {
            val json = Prefs.getString(KEY_ACCOUNT_RECORDS) ?: return emptyList()
            return mGson.fromJson(json, object : TypeToken<List<AccountRecord>>() {}.type)
        }

    val lastLoginRecord: LoginRecord?
        get() = Prefs.getString(KEY_LAST_LOGIN_RECORD)?.let { mGson.fromJson(it, LoginRecord::class.java) }

    @Synchronized
    fun saveAccountRecord(record: AccountRecord) {
        // Puts the new record first and drops an older one with the same username. For example,
        // stored [b, a] with a new a saved gives [a, b], and saving c instead gives [c, b, a].
        val records = listOf(record) + accountRecords.filter { it.username != record.username }
        Prefs.putString(KEY_ACCOUNT_RECORDS, mGson.toJson(records))
    }

    fun saveLoginRecord(record: LoginRecord) {
        Prefs.putString(KEY_LAST_LOGIN_RECORD, mGson.toJson(record))
    }

    companion object {
        private const val KEY_ACCOUNT_RECORDS = "ACCOUNT_RECORDS"
        private const val KEY_LAST_LOGIN_RECORD = "LAST_LOGIN_RECORD"

        private val sInstance = AccountRepository()

        fun getInstance() = sInstance
    }
}
