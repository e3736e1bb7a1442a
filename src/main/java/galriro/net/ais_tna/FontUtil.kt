/*
 * Applies a regular and a bold typeface loaded from app assets to every text view under a root
 * view, walking the hierarchy recursively. setRobotoFont stores the list of bold ids in shared
 * object state and then calls setFont, which reads that list for each TextView it meets. Each
 * typeface is loaded only on the first call that finds it null, so font names passed on later
 * calls are ignored for the life of the process.
 */
package galriro.net.ais_tna

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

object FontUtil {
    private var boldedViews: IntArray? = null
    private var robotoTypeFace: Typeface? = null
    private var robotoBoldTypeFace: Typeface? = null

    fun setRobotoFont(context: Context, view: View, fontName: String?, boldFontName: String?, boldViews: IntArray?) {
        // Replaced on every call, so bolding follows only the ids of the latest call, and null
        // means no view is bold.
        boldedViews = boldViews
        if (robotoTypeFace == null) {
            robotoTypeFace = Typeface.createFromAsset(context.assets, fontName)
        }
        if (robotoBoldTypeFace == null) {
            robotoBoldTypeFace = Typeface.createFromAsset(context.assets, boldFontName)
        }
        setFont(view)
    }

    private fun setFont(rootView: View) {
        if (rootView is ViewGroup) {
            val childCount = rootView.childCount
            for (i in 0 until childCount) {
                setFont(rootView.getChildAt(i))
            }
        } else if (rootView is TextView) {
            var isBold = false
            boldedViews?.let { boldedViews ->
                for (viewId in boldedViews) {
                    // A TextView whose id appears in the list gets the bold face, and the loop
                    // stops at the first match.
                    if (viewId == rootView.getId()) {
                        rootView.setTypeface(robotoBoldTypeFace)
                        isBold = true
                        break
                    }
                }
            }
            if (!isBold) {
                rootView.setTypeface(robotoTypeFace)
            }
        } else if (rootView is Button) {
            rootView.setTypeface(robotoTypeFace)
        } else if (rootView is EditText) {
            rootView.setTypeface(robotoTypeFace)
        } else if (rootView is CheckBox) {
            rootView.setTypeface(robotoTypeFace)
        }
    }
}
