/*
 * Single callback that delivers a finished result as a JSONObject.
 */
package galriro.net.ais_tna

import org.json.JSONObject

interface Listener {
    fun onFinish(obj: JSONObject)
}
