package app.platform

import java.time.Instant
import base.BasePlatform
import clock.Moment
import clock.WallClock
import conversions.toMoment
import platformsources.PlatformSource

open class VersionedPlatform : BasePlatform() {
	/**
	 * SDK 34 and above, or an unreadable SDK level, uses PlatformSource; older levels keep the
	 * base source.
	 */
	override fun createPlatformSource() = if (BuildVersion.SDK_INT.isOrHigher(34)) {
		PlatformSource()
	} else {
		super.createPlatformSource()
	}

	/**
	 * java.time.Instant is available only from API 26, so older levels use epoch milliseconds.
	 */
	override fun createClock() = if (BuildVersion.SDK_INT.isOrHigher(26)) {
		InstantClock()
	} else {
		EpochClock()
	}

	// An unknown SDK level counts as new enough.
	private fun Int?.isOrHigher(level: Int) = (this == null || this >= level)

	// Reads the Android SDK level by reflection; null when not running on Android.
	private object BuildVersion {
		// A failed lookup, or a level of zero or below, becomes null and so counts as new enough.
		val SDK_INT = try {
			Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
		} catch (_: Throwable) {
			null
		}
		?.takeIf { it > 0 }
	}

	private class InstantClock : WallClock {
		override fun currentTime() = Instant.now().toMoment()
	}

	private class EpochClock : WallClock {
		override fun currentTime() = Moment.fromEpochMillis(System.currentTimeMillis())
	}
}
