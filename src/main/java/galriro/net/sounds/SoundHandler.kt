/*
 * Wraps the platform SoundPool so a caller loads a resource once, keeps the returned sound id, and
 * later plays it at full stereo volume, priority 1 and normal rate.
 */
package galriro.net.sounds

import android.content.Context
import android.media.SoundPool

class SoundHandler (maxStreams: Int, streamType: Int, srcQuality: Int): SoundPool(maxStreams, streamType, srcQuality) {

    override fun load(context: Context, resId: Int, priority: Int): Int {
        return super.load(context, resId, priority)
    }
    /**
     * SoundPool loads asynchronously, so playing right after load may be silent; loop is a repeat
     * count, so NO_LOOP plays once and LOOP plays twice.
     */
    fun play(soundId: Int, loop: Int) {
        super.play(soundId, LEFT_VOLUME_MAX, RIGHT_VOLUME_MAX, PRIORITY_LEVEL_HIGH, loop, RATE_1F)
    }

    companion object {
        const val LEFT_VOLUME_MAX: Float = 1.0f
        const val RIGHT_VOLUME_MAX: Float = 1.0f
        const val NO_LOOP: Int = 0
        const val LOOP: Int = 1
        const val PRIORITY_LEVEL_HIGH: Int = 1
        const val RATE_1F: Float = 1.0f

        const val MAX_QUALITY: Int = 100

        const val ONE_STREAM: Int = 1
        const val TWO_STREAMS: Int = 2
        const val THREE_STREAMS: Int = 3
        const val FOUR_STREAMS: Int = 4

        const val EVENT_EXIT_SOUND_PRIORITY_HIGH: Int = 1
    }
}
