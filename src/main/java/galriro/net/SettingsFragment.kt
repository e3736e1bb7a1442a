/*
 * Settings screen that backs its preferences with the app's EncryptedPreferenceDataStore and keeps
 * related options consistent with each other. onCreatePreferences installs the store and inflates
 * the XML. Every time the screen resumes, onResume looks preferences up by their resource keys,
 * enables or disables dependent options according to the manual-login, user in/out, work-mode and
 * update toggles, and attaches change listeners that reject bad text input by writing a default
 * back. It then rebuilds the summaries. The fragment registers for store changes in onResume and
 * unregisters in onPause, so while the screen is visible onSharedPreferenceChanged refreshes the
 * summary of each changed key.
 */
package galriro.net

import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import galriro.net.ais_tna.ImeiFactory
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.utility.Utils

/**
 * These are the defaults for the settings below. The fragment repeats them as string literals
 * ("0", "3", "1440", "15", "30", "3000") in its validators and summaries, so a change here must be
 * mirrored in those literals.
 */
const val DEFAULT_SCREEN_SAVER_TIME_IN_SECONDS = 0

/**
 * Default device model. Its deviceType string is both the stored value and the fallback used when
 * no model has been saved.
 */
val DEFAULT_DEVICE_TYPE = DeviceType.HF_X05
/**
 * Shown in the summary as seconds.
 */
const val DEFAULT_TIME_FOR_SHOWING_LAST_EVENT_DATA = 3
/**
 * A value in minutes: 24 * 60 = 1440, which is one day. The sync validator rejects anything below
 * 15.
 */
const val DEFAULT_DATA_SYNC_TIME_INTERVAL = 24 * 60
/**
 * Minutes; this is the same 15 that MainViewModel falls back to for its report loop.
 */
const val DEFAULT_DEVICE_STATUS_REPORT_TIME_INTERVAL = 15
/**
 * The location summary labels this value in seconds.
 */
const val DEFAULT_LOCATION_UPDATE_INTERVAL = 30L
/**
 * 3000 ms, which is three seconds.
 */
const val DEFAULT_GATE_OPEN_TIME_MS = 3000

/**
 * Implements the SharedPreferences listener so that the encrypted store can report writes.
 * Registration and unregistration happen in onResume and onPause.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These handles are nullable because findPreference returns null when the XML has no entry for
     * a key. They are looked up in onResume, and every use goes through ?., so a missing entry is
     * simply skipped.
     */
    private var deviceModelPreference: ListPreference? = null
    private var deviceIDPreference: EditTextPreference? = null
    private var deviceStatusReportPreference: EditTextPreference? = null
    private var gateOpenIntervalPreference: EditTextPreference? = null
    private var screenSaverTimePreference: EditTextPreference? = null
    private var dataSyncIntervalPreference: EditTextPreference? = null
    private var timeForShowingLastEventDataPreference: EditTextPreference? = null
    private var serverUrlPreference: EditTextPreference? = null
    private var locationUpdateIntervalPreference: EditTextPreference? = null
    private var pinCheckInPreferences: CheckBoxPreference? = null
    private var manualLoginPref: CheckBoxPreference? = null
    private var workModePreferences: ListPreference? = null
    private var externalReaderTypePreference: ListPreference? = null
    private var userModeInOutPreferences: CheckBoxPreference? = null
    /**
     * firstEventInDay and restartEventType are enabled or disabled by updatePrefsBasedOnWorkMode.
     */
    private var firstEventInDay: ListPreference? = null
    private var restartEventType: CheckBoxPreference? = null
    private var enableUpdatesPref: CheckBoxPreference? = null
    private var websocketServerUrlPreference: EditTextPreference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The store must be set before inflation so that the inflated preferences load and save
        // their values through it. The casts elsewhere in this class rely on it being an
        // EncryptedPreferenceDataStore.
        preferenceManager.preferenceDataStore = TnaApplication.encryptedSharedPreferences
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // This registration is paired with the unregister call in onPause. The cast throws if
        // onCreatePreferences installed a different kind of store.
        val encryptedSharedPreferences: EncryptedPreferenceDataStore = preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
        encryptedSharedPreferences.registerOnPrefChangeListener(this)

        // Lookups and listeners are redone on every resume. setOnPreferenceChangeListener replaces
        // any earlier listener, so the listeners do not pile up.
        enableUpdatesPref = findPreference(getString(R.string.PREF_KEY_ENABLE_UPDATES))
        locationUpdateIntervalPreference = findPreference(getString(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL))

        // Editing the location interval follows the update toggle, and it is disabled when the
        // toggle is missing.
        locationUpdateIntervalPreference?.isEnabled = enableUpdatesPref?.isChecked ?: false
        // Returning true accepts the change, so the toggle saves its new value.
        enableUpdatesPref?.setOnPreferenceChangeListener { _, newValue ->
            val isChecked = newValue as? Boolean ?: false
            locationUpdateIntervalPreference?.isEnabled = isChecked
            true
        }

        manualLoginPref = findPreference(getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT))
        userModeInOutPreferences = findPreference(getString(R.string.PREF_KEY_USER_MODE_IN_OUT))
        workModePreferences = findPreference(getString(R.string.PREF_KEY_DEVICE_WORK_MODE))
        externalReaderTypePreference = findPreference(getString(R.string.PREF_KEY_EXTERNAL_READER_TYPE))
        pinCheckInPreferences = findPreference(getString(R.string.PREF_KEY_PIN_CHECK_IN_OUT))
        firstEventInDay = findPreference(getString(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY))
        restartEventType = findPreference(getString(R.string.PREF_KEY_RESTART_EVENT_TYPE))

        // These calls run before the listeners are attached, and in this order, so a checked user
        // in/out option wins. With both options stored as checked, the first call sets work mode
        // "0" and turns PIN off. The second re-reads "0" from the store, disables the work mode
        // and unchecks manual login. A missing work mode is treated as "0".
        updatePrefsBasedOnManualLoginPref(manualLoginPref?.isChecked ?: false)
        updatePrefsBasedOnUserModeInOutPref(userModeInOutPreferences?.isChecked ?: false)
        updatePrefsBasedOnWorkMode(workModePreferences?.value ?: "0")

        // Values set in code (setValue, setChecked) do not call change listeners; only user edits
        // do. Each cascade below therefore runs one step per user action.
        manualLoginPref?.setOnPreferenceChangeListener { _, newValue ->
            val manualLoginChecked = newValue as? Boolean ?: false
            updatePrefsBasedOnManualLoginPref(manualLoginChecked)
            true
        }

        userModeInOutPreferences?.setOnPreferenceChangeListener { _, newValue ->
            val userModeInOutChecked = newValue as? Boolean ?: false
            updatePrefsBasedOnUserModeInOutPref(userModeInOutChecked)
            true
        }

        // A missing or non-string value counts as "0", meaning no external reader.
        externalReaderTypePreference?.setOnPreferenceChangeListener { _, newValue ->
            val externalReaderType = newValue as? String ?: "0"
            updatePrefsBasedOnExternalReaderPreferences(externalReaderType)
            true
        }

        // Choosing a work mode re-derives the external reader type and the first-event options.
        workModePreferences?.setOnPreferenceChangeListener { _, newValue ->
            val wmType = newValue as? String ?: "0"
            updatePrefsBasedOnWorkMode(wmType)
            true
        }

        // device model preference
        deviceModelPreference = findPreference(getString(R.string.PREF_KEY_DEVICE_MODEL))
        // Entries and entry values are built from the same DeviceType.entries list in the same
        // order, so position i pairs a display text with its stored deviceType.
        deviceModelPreference?.let { pref ->
            val entries: Array<CharSequence> = DeviceType.entries.map { it.textForDisplay }.toTypedArray()
            val entryValues: Array<CharSequence> = DeviceType.entries.map { it.deviceType }.toTypedArray()
            pref.entries = entries
            pref.entryValues = entryValues
            // setDefaultValue does not write anything to the store. The assignment on the next
            // line persists the model that is shown.
            pref.setDefaultValue(DEFAULT_DEVICE_TYPE.deviceType)
            pref.value = encryptedSharedPreferences.getString(pref.key, DEFAULT_DEVICE_TYPE.deviceType)
        }

        // device id pref settings
        deviceIDPreference = findPreference(getString(R.string.PREF_KEY_DEVICE_ID))

        // Blank input, or input that Utils.isAlphanumeric rejects, is refused. The field is set to
        // the ImeiFactory ID, which setText persists, and returning false drops the typed value.
        // For example, "   " is blank, so the generated ID is stored instead.
        deviceIDPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
            ) {
                deviceIDPreference?.text = ImeiFactory(TnaApplication.appContext).getDeviceID()
                return@setOnPreferenceChangeListener false
            }
            true
        }

        // Read from the wrapped SharedPreferences directly. On the first visit no ID exists yet,
        // so the generated ID is written and the device has one stored from then on.
        val deviceID = encryptedSharedPreferences.encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_DEVICE_ID),
            ""
        )

        if (deviceID.isNullOrEmpty()) {
            deviceIDPreference?.text = ImeiFactory(TnaApplication.appContext).getDeviceID()
        }
        // device status report preference settings
        deviceStatusReportPreference = findPreference(getString(R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL))

        // Same rule as for the device ID, but a refused value resets to "15" minutes, the interval
        // that MainViewModel's report loop reads on each cycle.
        deviceStatusReportPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
            ) {
                deviceStatusReportPreference?.text = "15"
                return@setOnPreferenceChangeListener false
            }
            true
        }

        // Assigning text persists it, so a missing key is written back here as "15". The same
        // applies to every field set this way below, which is why updateAllSummaries finds their
        // keys at the end.
        deviceStatusReportPreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL),
            "15"
        )

        // gate open interval settings
        gateOpenIntervalPreference = findPreference(getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME))

        // A refused gate time resets to "3000" ms.
        gateOpenIntervalPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
            ) {
                gateOpenIntervalPreference?.text = "3000"
                return@setOnPreferenceChangeListener false
            }
            true
        }

        gateOpenIntervalPreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME),
                "3000"
            )

        // data_sync time interval
        dataSyncIntervalPreference = findPreference(getString(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL))

        // Also refuses values below 15. Non-numeric text parses to null, counts as 0 and is
        // refused. For example, "10" resets to "1440", while "60" is kept.
        dataSyncIntervalPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
                || (newValue.toString().toIntOrNull() ?: 0) < 15
            ) {
                dataSyncIntervalPreference?.text = "1440"
                return@setOnPreferenceChangeListener false
            }
            true
        }

        dataSyncIntervalPreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL),
                "1440"
            )

        // Refused input resets to "30". The field stays disabled while the update toggle is off.
        locationUpdateIntervalPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
            ) {
                locationUpdateIntervalPreference?.text = "30"
                return@setOnPreferenceChangeListener false
            }
            true
        }

        locationUpdateIntervalPreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL),
                "30"
            )

        timeForShowingLastEventDataPreference = findPreference(getString(R.string.PREF_KEY_TIME_FOR_SHOWING_LAST_EVENT_DATA))

        // Refused input resets to "3" seconds.
        timeForShowingLastEventDataPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
            ) {
                timeForShowingLastEventDataPreference?.text = "3"
                return@setOnPreferenceChangeListener false
            }
            true
        }

        timeForShowingLastEventDataPreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_TIME_FOR_SHOWING_LAST_EVENT_DATA),
                "3"
            )
        screenSaverTimePreference = findPreference(getString(R.string.PREF_KEY_SCREEN_SAVER_TIME))

        // Refused input resets to "0", the screen saver default.
        screenSaverTimePreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()
                || !Utils.isAlphanumeric(newValue.toString())
            ) {
                screenSaverTimePreference?.text = "0"
                return@setOnPreferenceChangeListener false
            }
            true
        }

        screenSaverTimePreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_SCREEN_SAVER_TIME),
                "0"
            )

        // server settings
        serverUrlPreference = findPreference(getString(R.string.PREF_KEY_SERVER_URL))

        // Only blank input is refused here, and it resets to the ApiConfig default. Any other text
        // is saved as the server URL.
        serverUrlPreference?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isBlank()) {
                serverUrlPreference?.text = ApiConfig.TNA_API_DEFAULT_SERVER_URL
                return@setOnPreferenceChangeListener false
            }
            true
        }

        serverUrlPreference?.text = encryptedSharedPreferences.encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_SERVER_URL),
                ApiConfig.TNA_API_DEFAULT_SERVER_URL
            )

        // This field has no change listener. The pattern below only drives a live error hint in
        // the edit dialog and does not block saving.
        websocketServerUrlPreference = findPreference(getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL))
        val pattern = Regex("^(ws|wss)://[\\w.-]+(?:\\.[\\w.-]+)*(:\\d+)?(/.*)?\$")
        // Runs whenever the dialog binds its EditText. It sets a URI keyboard and attaches the
        // watcher.
        websocketServerUrlPreference?.setOnBindEditTextListener { editText ->
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Empty or blank text clears the error instead of flagging it.
                    if (!s.isNullOrBlank()) {
                        if (!pattern.matches(s)) {
                            editText.error = "„URL format: 'ws://example.com[:port][/putanja]'"
                        } else {
                            editText.error = null
                        }
                    } else {
                        editText.error = null
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        // Runs last so that the defaults written above are already in the store.
        updateAllSummaries()
    }

    /**
     * Turning manual login on forces work mode "0" and PIN check-in off, and locks both. Turning
     * it off only unlocks them and leaves their values as they are.
     */
    private fun updatePrefsBasedOnManualLoginPref(isManualLoginChecked: Boolean) {
        if (isManualLoginChecked) {
            workModePreferences?.value = "0"
            workModePreferences?.isEnabled = false

            pinCheckInPreferences?.isChecked = false
            pinCheckInPreferences?.isEnabled = false
        } else {
            workModePreferences?.isEnabled = true
            pinCheckInPreferences?.isEnabled = true
        }
    }

    /**
     * When user in/out mode is on, the work-mode list is reset to its stored value ("0" if none)
     * and locked, and manual login is unchecked and locked. Turning it off unlocks both but does
     * not restore manual login.
     */
    private fun updatePrefsBasedOnUserModeInOutPref(isUserModeInOutChecked: Boolean) {
        if (isUserModeInOutChecked) {
            workModePreferences?.value =
                preferenceManager.preferenceDataStore?.getString(
                    getString(R.string.PREF_KEY_DEVICE_WORK_MODE),
                    "0"
                )
            workModePreferences?.isEnabled = false

            manualLoginPref?.isEnabled = false
            manualLoginPref?.isChecked = false
        } else {
            workModePreferences?.isEnabled = true
            manualLoginPref?.isEnabled = true
        }
    }

    /**
     * "0" resets the work mode to "0". Any value other than "0", "1" or "2" changes nothing.
     */
    private fun updatePrefsBasedOnExternalReaderPreferences(externalReaderType: String) {
        if (externalReaderType == "0") {
            workModePreferences?.value = "0"
            return
        }
        // a Wiegand or RS-485 reader switches the work mode to the external reader mode
        if (externalReaderType == "1" || externalReaderType == "2") {
            workModePreferences?.value = "3"
        }
    }

    /**
     * Work-mode codes match the summaries in updateSummary: "0" is in/out, "1" is in, "2" is out
     * and "3" is external reader. Codes "1" to "3" lock the first-event and restart options, and
     * only "3" sets a reader type, "1"; an unknown code changes nothing. For example, choosing "3"
     * when the reader type is "2" sets it back to "1".
     */
    private fun updatePrefsBasedOnWorkMode(workMode: String) {
        when (workMode) {
            "0" -> {
                externalReaderTypePreference?.value = "0"
                firstEventInDay?.let {
                    it.isEnabled = true
                }
                restartEventType?.let {
                    it.isEnabled = true
                }
            }
            "1", "2" -> {
                externalReaderTypePreference?.value = "0"
                firstEventInDay?.let {
                    it.isEnabled = false
                }
                restartEventType?.let {
                    it.isEnabled = false
                }
            }
            "3" -> {
                externalReaderTypePreference?.value = "1"
                firstEventInDay?.let {
                    it.isEnabled = false
                }
                restartEventType?.let {
                    it.isEnabled = false
                }
            }
        }
    }

    /**
     * Unregisters before super.onPause, mirroring onResume, so no summary updates arrive while the
     * screen is paused.
     */
    override fun onPause() {
        val encryptedSharedPreferences: EncryptedPreferenceDataStore = preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
        encryptedSharedPreferences.unregisterOnPrefChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, which SharedPreferences can send when all preferences are cleared, is
        // ignored. A key with no matching preference yields null, which updateSummary ignores.
        if (key != null) {
            val preference = findPreference<Preference>(key)
            updateSummary(preference)
        }
    }

    /**
     * Walks the keys stored in the wrapped SharedPreferences, so a preference whose key has never
     * been written gets no summary here.
     */
    private fun updateAllSummaries() {
        val encryptedSharedPreferences: SharedPreferences? = (preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore).encryptedSharedPreferences
        val sharedPreferences: Map<String, *>? = encryptedSharedPreferences?.all
        if (sharedPreferences != null) {
            for (key in sharedPreferences.keys) {
                val preference = findPreference<Preference>(key)
                updateSummary(preference)
            }
        }
    }

    private fun updateSummary(preference: Preference?) {
        // Matches the key against each resource string in turn, and keys not listed are left
        // unchanged. Numeric entries append ": value unit" to a base text: a gate time of "3000"
        // gives the base text, ": 3000" and the miliseconds string, while an empty value leaves
        // just the base text. Each branch casts the store, which must be an
        // EncryptedPreferenceDataStore.
        when (preference?.key) {
            getString(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL) -> {
                var newSummaryValue: String = getString(R.string.updates_interval_summary)
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val value: String? = encryptedSharedPreferences.getString(preference.key, "30")
                if (!value.isNullOrEmpty()) {
                    newSummaryValue += ": $value ${getString(R.string.seconds)}"
                }
                preference.summary = newSummaryValue
            }

            getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME) -> {
                var newSummaryValue: String = getString(R.string.gate_open_time_summary)
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val value: String? = encryptedSharedPreferences.getString(preference.key, "3000")
                if (!value.isNullOrEmpty()) {
                    newSummaryValue += ": $value ${getString(R.string.miliseconds)}"
                }
                preference.summary = newSummaryValue
            }

            getString(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL) -> {
                var newSummaryValue: String = getString(R.string.data_sync_interval_summary)
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val value: String? =
                    encryptedSharedPreferences.getString(preference.key, "1440")
                if (!value.isNullOrEmpty()) {
                    newSummaryValue += ": $value ${getString(R.string.minutes)}"
                }
                preference.summary = newSummaryValue
            }

            getString(R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL) -> {
                var newSummaryValue: String = getString(R.string.report_device_status_interval_summary)
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val value: String? = encryptedSharedPreferences.getString(preference.key, "15")
                if (!value.isNullOrEmpty()) {
                    newSummaryValue += ": $value ${getString(R.string.minutes)}"
                }
                preference.summary = newSummaryValue
            }

            getString(R.string.PREF_KEY_DEVICE_WORK_MODE) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                // Unknown codes leave the summary as it was.
                val workMode: String? = encryptedSharedPreferences.getString(preference.key, "0")
                when (workMode) {
                    "0" -> preference.summary =
                        getString(R.string.work_mode_in_out)

                    "1" -> preference.summary = getString(R.string.work_mode_in)
                    "2" -> preference.summary = getString(R.string.work_mode_out)
                    "3" -> preference.summary = getString(R.string.work_mode_with_external_reader)
                }
            }

            getString(R.string.PREF_KEY_SERVER_URL) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val serverUrl: String? =
                    encryptedSharedPreferences.getString(
                        preference.key,
                        ApiConfig.TNA_API_DEFAULT_SERVER_URL
                    )
                // Text fields show the stored value as it is, and a null value clears the summary.
                preference.summary = serverUrl
            }

            getString(R.string.PREF_KEY_USERNAME) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val username: String? = encryptedSharedPreferences.getString(preference.key, "")
                preference.summary = username
            }

            getString(R.string.PREF_KEY_PASSWORD) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val password: String? = encryptedSharedPreferences.getString(preference.key, "")
                // Masked as one asterisk per character: a 6-character password shows "******", and
                // a null or empty one shows nothing.
                preference.summary = "*".repeat(password?.length ?: 0)
            }

            getString(R.string.PREF_KEY_ORGANIZATION) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val organisation: String? = encryptedSharedPreferences.getString(preference.key, "")
                preference.summary = organisation
            }

            getString(R.string.PREF_KEY_SERVER_LAZARUS_URL) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val serverLazarusUrl: String? =
                    encryptedSharedPreferences.getString(preference.key, "")
                preference.summary = serverLazarusUrl
            }

            getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val websocketServerUrl: String? =
                    encryptedSharedPreferences.getString(preference.key, "")
                preference.summary = websocketServerUrl
            }

            getString(R.string.PREF_KEY_DEVICE_ID) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                var deviceID: String? = encryptedSharedPreferences.getString(preference.key, "")
                // An empty stored ID displays the generated ImeiFactory ID without storing it.
                if (deviceID.isNullOrEmpty()) {
                    deviceID = ImeiFactory(TnaApplication.appContext).getDeviceID()
                }
                preference.summary = deviceID
            }

            getString(R.string.PREF_KEY_SETTINGS_PASSWORD) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val password: String? = encryptedSharedPreferences.getString(preference.key, "")
                // Same masking as the account password.
                preference.summary = "*".repeat(password?.length ?: 0)
            }

            getString(R.string.PREF_KEY_TIME_FOR_SHOWING_LAST_EVENT_DATA) -> {
                var newSummaryValue: String =
                    getString(R.string.time_showing_last_event_data_summary)
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val value: String? = encryptedSharedPreferences.getString(preference.key, "3")
                if (!value.isNullOrEmpty()) {
                    newSummaryValue += ": $value ${getString(R.string.seconds)}"
                }
                preference.summary = newSummaryValue
            }

            getString(R.string.PREF_KEY_EXTERNAL_READER_TYPE) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val workMode: String? = encryptedSharedPreferences.getString(preference.key, "0")
                // Codes "1" and "2" are the reader types that
                // updatePrefsBasedOnExternalReaderPreferences maps to work mode "3".
                when (workMode) {
                    "0" -> preference.summary = getString(R.string.no_external_reader)
                    "1" -> preference.summary = getString(R.string.wiegand_external_reader)
                    "2" -> preference.summary = getString(R.string.rs_485_external_reader)
                }
            }

            getString(R.string.PREF_KEY_SCREEN_SAVER_TIME) -> {
                var newSummaryValue: String =
                    getString(R.string.time_before_screen_saver_activation_summary)
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val value: String? = encryptedSharedPreferences.getString(preference.key, "0")
                if (!value.isNullOrEmpty()) {
                    newSummaryValue += ": $value ${getString(R.string.seconds)}"
                }
                preference.summary = newSummaryValue
            }

            getString(R.string.PREF_KEY_DEVICE_MODEL) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val deviceType: String? = encryptedSharedPreferences.getString(
                    preference.key,
                    DEFAULT_DEVICE_TYPE.deviceType
                )
                // Maps the stored deviceType back to its display text through DeviceType.entries.
                val deviceModel: String? = DeviceType.entries.firstOrNull {
                    it.deviceType == deviceType
                }?.textForDisplay
                preference.summary =
                    "${getString(R.string.selected_device_model)}: $deviceModel"
            }

            getString(R.string.PREF_KEY_SETTINGS_MAIL_RECEIVER_VALUE) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val mailSenderValue: String? = encryptedSharedPreferences.getString(preference.key, "")
                preference.summary = mailSenderValue
            }

            getString(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY) -> {
                val encryptedSharedPreferences: EncryptedPreferenceDataStore =
                    preferenceManager.preferenceDataStore as EncryptedPreferenceDataStore
                val firstEventInDay: String? = encryptedSharedPreferences.getString(preference.key, "0")
                // Only "U" and "I" set a summary; the default "0" and any other value leave it
                // unchanged.
                if (firstEventInDay == "U") {
                    preference.summary = getString(R.string.check_in)
                }
                else if (firstEventInDay == "I") {
                    preference.summary = getString(R.string.check_out)
                }
            }
        }
    }
}
