/*
 * A settings entry drawn with a custom layout, whose button opens the system wireless settings
 * screen.
 */
package galriro.net

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AttributeSet
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import galriro.net.ais_tna.R

class ButtonPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    init {
        // Every instance inflates this layout, so the layout must contain a Button with id
        // button_preference.
        layoutResource = R.layout.preference_button
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The cast throws if that view is missing or is not a Button.
        val button: Button = holder.findViewById(R.id.button_preference) as Button
        // The listener is set again on each bind and replaces any listener left on a recycled
        // view.
        button.setOnClickListener {
            // Open wireless settings
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            context.startActivity(intent)
        }
    }
}
