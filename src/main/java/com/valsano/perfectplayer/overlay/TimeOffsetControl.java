/*
 * Accumulates a seek offset from repeated forward or back presses, shows it as a signed mm:ss
 * label, and later applies it to a PlaybackController. Presses in one direction climb a step table
 * so repeated presses speed up, a reversal keeps the current step, and the total is clamped to
 * ±3600 s. applyOffset either seeks by percent within the playing item or requeues a catch-up
 * stream at a shifted start. consumePending reports once that a new value was set.
 */
package com.valsano.perfectplayer.overlay;

import com.valsano.perfectplayer.catchup.StreamResolver;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.draw.TextLabel;

import java.util.Locale;

public class TimeOffsetControl extends TextLabel {
	/**
	 * Seconds moved per press, indexed by stepIndex. Presses 1 to 4 in one direction give +10,
	 * +20, +30 and +60.
	 */
	public static final int[] normalSteps =  {10, 10, 10,   30, 30, 30,    60, 60, 60,  300, 600, 600, 600, 600, 600};

	/**
	 * fast raises stepIndex to at least 6, so the leading zeros are never used, and a first fast
	 * press moves 120 s.
	 */
	public static final int[] fastSteps   =  {0,  0,  0,    0,  0,  0,   120, 180, 300, 600, 600, 600, 600, 600, 600};

	private Channel target = null;
	private int stepIndex = -1;
	private int offsetSeconds = 0;
	private int lastDirection = 0;
	public long lastChangeTime = 0L;
	private boolean pending = false;

	private void reset() {
		target = null;
		stepIndex = -1;
		offsetSeconds = 0;
		lastDirection = 0;
		lastChangeTime = 0L;
	}

	public void seek(Channel channel, int direction, boolean fast) {
		if ((direction != 1) && (direction != 2)) {
			return;
		}

		if ((channel != null) && (target != null) && !target.isSameChannel(channel)) {
			reset();
		}
		else if ((channel == null) && (target != null)) {
			reset();
		}

		target = channel;
		if ((lastDirection == 0) || (lastDirection == direction)) {
			// A reversal keeps stepIndex, so the first step back is as large as the last step
			// forward.
			stepIndex++;
		}
		if (stepIndex > (normalSteps.length - 1)) {
			stepIndex = normalSteps.length - 1;
		}
		if (fast && (stepIndex < 6)) {
			stepIndex = 6;
		}

		lastDirection = direction;
		switch (direction) {
			case 1:
				offsetSeconds += fast ? fastSteps[stepIndex] : normalSteps[stepIndex];
				break;
			case 2:
				offsetSeconds -= fast ? fastSteps[stepIndex] : normalSteps[stepIndex];
				break;
		}

		if (offsetSeconds > 3600) {
			offsetSeconds = 3600;
		}
		else if (offsetSeconds < -3600) {
			offsetSeconds = -3600;
		}

		int minutes = Math.abs(offsetSeconds) / 60;
		int seconds = Math.abs(offsetSeconds) % 60;
		// Locale.US keeps the digits ASCII. 3600 s shows as "+60:00", and zero shows as "00:00"
		// with no sign.
		String text = String.format(Locale.US, "%02d:%02d", minutes, seconds);
		if (offsetSeconds > 0) {
			text = "+" + text;
		}
		else if (offsetSeconds < 0) {
			text = "-" + text;
		}

		setText(text, -1);

		// reset leaves pending set; only consumePending clears it.
		pending = true;
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Returns true only when the offset was applied as a seek within the item.
	 */
	public boolean applyOffset(PlaybackController player) {
		if (offsetSeconds == 0) {
			return false;
		}

		if ((player != null) && player.isPlaying()) {
			if (target == null) {
				Channel currentChannel = player.getMediaItem();
				if ((currentChannel != null) && (currentChannel.catchupStart != 0L)) {
					target = currentChannel;
				}
			}

			if (target != null) {
				// This applies when the player is prepared, reports a frame count of 1, and plays
				// the target, which has a catchupStart. The stream is then requeued at catchupStart +
				// duration + offset in ms instead of being sought.
				if ((player.getFrameCount() == 1) && (target.catchupStart != 0L) && target.isSameChannel(player.getMediaItem())) {
					long duration = player.getTimePlayed();
					if (player.isPrepared()) {
						// Because offsetSeconds is clamped to ±3600, offsetSeconds * 1000 stays
						// within int range. If setStreamUrl fails the URL is reset, and the item
						// is queued either way.
						if (!StreamResolver.setStreamUrl(target, 0, target.catchupStart + duration + offsetSeconds * 1000, target.catchupEnd)) {
							StreamResolver.resetStreamUrl(target);
						}

						player.queueMedia(target);
						return false;
					}
				}

				// A catch-up target that is not requeued here is never sought by percent either.
				return false;
			}

			long duration = player.getLength();
			if (duration != 0L) {
				// Seek percent = (time played + offset ms) * 100 / length. For example, 10000 ms
				// played, +5 s and a length of 20000 give 75.
				player.seekToPercent((float)((player.getTimePlayed() + offsetSeconds * 1000) * 100.0 / duration), true);
				return true;
			}
		}

		return false;
	}

	public boolean consumePending() {
		if (pending) {
			pending = false;
			return true;
		}

		return false;
	}
}
