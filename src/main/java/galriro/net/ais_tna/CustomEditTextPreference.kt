/*
 * A text-entry preference that adds a two-argument and a one-argument constructor, the latter
 * passing null attributes, while binding defers entirely to EditTextPreference.
 */
package galriro.net.ais_tna

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder

class CustomEditTextPreference : EditTextPreference {
    private var mBuilder: AlertDialog.Builder? = null
    private var newTextValue: String? = null
    private val context: Context

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
    }

    constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
    }
}
