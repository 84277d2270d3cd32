/*
 * Holds at most one decoder at a time and forwards playback calls to it, returning neutral values
 * such as null, 0 or -1 when there is none. prepare and prepareUrl choose a decoder name from a
 * cached entry, the stored preference or the automatic selector. selectDecoder then reuses or
 * replaces the decoder before the item is handed to it. Volume is a float where values above 1
 * become extra gain on HwDecoder. A preference decides whether volume goes to the system music
 * stream or to the decoder. Video size and crop settings feed a crop rectangle and a Path of the
 * frame area outside it. The constructor requests focus and restores the saved volume and mute,
 * which release stores again.
 */
package com.valsano.perfectplayer.decoder;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.series.UrlFilter;

import java.util.ArrayList;

public class PlaybackController
{
    /**
     * Index 0 of each name array is "default"; the arrays' position is their only link to values.
     */
    public static final String[] tristateNames = new String[] {
        "default",
        "off",
        "on",
    };
    public static final String[] aspectRatioNames = new String[] {
        "default",
        "original",
        "4:3",
        "16:9",
        "16:10",
        "14:9",
        "221:100",
        "5:4",
    };
    public static final String[] scaleModeNames = new String[] {
        "default",
        "normal",
        "fitWidth",
        "stretch",
    };

    /**
     * Replaced in selectDecoder and set to null by stop and release, so every forwarder checks it
     * for null first.
     */
    private Decoder decoder = null;
    private SurfaceView surfaceView = null;
    /**
     * Kept here so a freshly built decoder can be given the same renderer.
     */
    protected PlayerEventListener subtitleRenderer = null;
    /**
     * Landscape size of the video area; updateViewSize swaps the surface's sides so that width is
     * never below height.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Crop window in frame pixels, written only by updateCropRect and left unchanged when that
     * method returns early.
     */
    public int cropWidth = 0;
    public int cropHeight = 0;
    public int cropX = 0;
    public int cropY = 0;
    private float sampleAspect = 0;
    private float displayAspect = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private float zoomFactor = 0;
    /**
     * Built on first use and rewound on later calls instead of being reallocated.
     */
    private Path cropPath = null;
    private boolean overlayActive = false;
    /**
     * Range 0 to 2 after clampVolume; the part up to 1 maps to the system stream or the decoder,
     * and the part above 1 becomes HwDecoder gain.
     */
    protected float volume = 0.5f;
    protected boolean muted = false;
    /**
     * Set after a failed attempt to write stream level 0, so the next applyVolume writes level 1
     * instead.
     */
    private boolean restoreVolume = false;
    protected AudioManager audioManager = null;
    private boolean hasAudioFocus = false;
    protected AudioManager.OnAudioFocusChangeListener focusListener = null;

    /**
     * When true, applyVolume ignores calls not made by the user, and relative changes first sync
     * with the system level.
     */
    private final boolean volumeFixed;

    /**
     * Each filter's output feeds the next in getItemKey, and a null from any filter ends the
     * chain.
     */
    private static ArrayList<UrlFilter> urlFilters;

    @SuppressWarnings("deprecation")
    public PlaybackController()
    {
        // Fixed volume applies only on a television UI mode that is neither Fire TV nor a BRAVIA
        // model below Android M.
        boolean volumeFixed = false;
        String model = Build.MODEL;
        boolean oldBravia = model != null
            && model.toUpperCase().contains("BRAVIA")
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        UiModeManager uiModeManager = null;
        // A failure to get the service leaves the manager null, which keeps volume adjustable.
        try {uiModeManager = (UiModeManager)MainActivity.instance.getSystemService(Context.UI_MODE_SERVICE);}
        catch (Exception ex) {}
        if (!oldBravia && !MainActivity.isFireTv && uiModeManager != null
            && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            volumeFixed = true;
        }
        this.volumeFixed = volumeFixed;
        // Runs before any volume call and, with focus not yet held, always creates audioManager,
        // which applyVolume and release use without a null check.
        requestAudioFocus();
        volume = MainActivity.preferences.getFloat("pref_key_volume", 0.5f);
        muted = MainActivity.preferences.getBoolean("pref_key_mute", false);
        MediaInfoCache.load();
    }

    private void updateViewSize()
    {
        // Only measure the surface while no size is known yet
        if (surfaceView == null || !hasNoVideoSize())
            return;
        videoWidth = surfaceView.getWidth();
        videoHeight = surfaceView.getHeight();
        // A portrait surface, such as 1080x1920, is stored as 1920x1080.
        if (videoWidth < videoHeight)
        {
            int tmp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tmp;
        }
        updateCropRect();
    }

    private void updateCropRect()
    {
        if (videoWidth == 0
            || videoHeight == 0
            || sampleAspect == 0
            || displayAspect == 0)
        {
            return;
        }
        // Compares the crop source's shape against a fixed 16:9 target, with each side scaled by
        // its aspect factor. Example: 1440x1080 with both factors 1 gives 1.33, so the else branch
        // trims height.
        float cropRectAspect = videoWidth * sampleAspect / (videoHeight * displayAspect);
        float displayAspectReal = 16f / 9;
        float ofsX, ofsY;
        if (cropRectAspect > displayAspectReal)
        {
            // Wider than 16:9: the zoom trims height, and width is cut to match 16:9. Example:
            // 2560x1080, zoom 0 gives ofsX 2560 - 1920 = 640, crop width 1920 at x 320.
            ofsY = videoHeight * 2 * zoomFactor;
            ofsX = videoWidth * sampleAspect - (videoHeight * displayAspect - ofsY)
                * 16 / 9;
        }
        else
        {
            // Narrower than or equal to 16:9: the zoom trims width, and height is cut to match.
            // Example: 1440x1080, zoom 0 gives ofsY 1080 - 810 = 270, crop 1440x810 at y 135.
            ofsX = videoWidth * 2 * zoomFactor;
            ofsY = videoHeight * displayAspect - (videoWidth * sampleAspect - ofsX)
                * 9 / 16;
        }
        cropWidth = Math.round(videoWidth * sampleAspect - ofsX);
        cropHeight = Math.round(videoHeight * displayAspect - ofsY);
        // Offsets are fractions of the frame size added to half the trimmed amount, so zero
        // offsets centre the crop window.
        cropX = Math.round(videoWidth * offsetX + ofsX / 2);
        cropY = Math.round(videoHeight * offsetY + ofsY / 2);
        if (cropPath == null)
            cropPath = new Path();
        cropPath.rewind();
        // The full frame plus the crop rectangle under EVEN_ODD fill leaves only the area outside
        // the crop window filled.
        cropPath.addRect(0, 0, videoWidth, videoHeight, Path.Direction.CW);
        cropPath.addRect(cropX, cropY, cropX + cropWidth, cropY + cropHeight,
            Path.Direction.CW);
        cropPath.setFillType(Path.FillType.EVEN_ODD);
    }

    private void clampVolume()
    {
        // The ceiling is 1 while a non-HwDecoder decoder is playing, and 2 otherwise, including
        // when nothing plays.
        float volPref = isPlaying() && !(decoder instanceof HwDecoder) ? 1f : 2f;
        if (volume > volPref)
            volume = volPref;
        if (volume < 0)
            volume = 0;
    }

    @SuppressLint("ApplySharedPref")
    static void saveDecoderResetState(int state, boolean blocking)
    {
        // Any state other than 1 to 4 stores null, which SharedPreferences treats as removing the
        // key.
        String stateStr = null;
        switch (state)
        {
            case 1:
                stateStr = "native_resetting";
                break;
            case 2:
                stateStr = "native_releasing";
                break;
            case 3:
                stateStr = "hw_sw_resetting";
                break;
            case 4:
                stateStr = "hw_sw_releasing";
                break;
        }
        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putString("pref_key_decoder_reset_state", stateStr);
        // commit writes synchronously before returning, while apply writes in the background.
        if (blocking)
            editor.commit();
        else
            editor.apply();
    }

    /**
     * Reverses saveDecoderResetState: a missing key or an unknown string gives 0.
     */
    static int getDecoderResetState()
    {
        String stateStr = MainActivity.preferences.getString(
            "pref_key_decoder_reset_state", null);
        if (stateStr == null)
            return 0;
        int state = 0;
        switch (stateStr)
        {
            case "native_resetting":
                state = 1;
                break;
            case "native_releasing":
                state = 2;
                break;
            case "hw_sw_resetting":
                state = 3;
                break;
            case "hw_sw_releasing":
                state = 4;
                break;
        }
        return state;
    }

    public static void putDecoderForChannel(Channel channelInfo, String decoder)
    {
        String key = getItemKey(channelInfo);
        putDecoderForUrl(key, decoder);
    }

    public static void putDecoderForUrl(String url, String decoder)
    {
        // Null or empty keys are never cached.
        if (TextUtils.isEmpty(url))
            return;
        MediaInfoCache.CacheEntry cacheEntry = MediaInfoCache.get(url);
        if (cacheEntry == null)
            cacheEntry = new MediaInfoCache.CacheEntry();
        cacheEntry.decoder = decoder;
        // Creates the entry when none exists, keeps its other fields when one does, and stamps the
        // write time before cleanup runs.
        cacheEntry.timestamp = System.currentTimeMillis();
        MediaInfoCache.put(url, cacheEntry);
        MediaInfoCache.cleanup();
    }

    public static String getItemKey(Channel channelInfo)
    {
        if (channelInfo == null)
            return null;
        if (channelInfo.url == null)
            return null;
        String key = channelInfo.url;
        if (urlFilters != null)
        {
            for (UrlFilter filter : urlFilters)
                key = filter.apply(key);
        }
        if (key == null)
            return null;
        int udpIndex = key.toUpperCase().indexOf("UDP");
        if (udpIndex != -1)
            key = key.substring(udpIndex);
        // The suffix is added after filtering and UDP trimming.
        return channelInfo.urlSuffix != null ? key + channelInfo.urlSuffix : key;
    }

    public Channel getMediaItem()
    {
        return decoder != null ? decoder.getMediaItem() : null;
    }

    public String[] getTrackNames()
    {
        if (decoder != null)
            return decoder.getTrackNames();
        return null;
    }

    public boolean isHwDecodingActive()
    {
        // Unlike isHardwarePlaying, this also reports false once the stream has ended.
        return decoder instanceof HwDecoder
            && decoder.isPlaying()
            && !decoder.isEndOfStream();
    }

    public int getSourceWidth()
    {
        return decoder != null ? decoder.getSourceWidth() : 0;
    }

    public int getSourceHeight()
    {
        return decoder != null ? decoder.getSourceHeight() : 0;
    }

    public int getVideoRotation() {return decoder != null ? decoder.getVideoRotation() : 0;}

    public boolean isOverlayActive()
    {
        return overlayActive;
    }

    public Path getCropPath()
    {
        return cropPath;
    }

    public Bitmap getFrameBitmap()
    {
        return decoder != null ? decoder.getFrameBitmap() : null;
    }

    public boolean isEndOfStream()
    {
        return decoder != null && decoder.isEndOfStream();
    }

    public long getDelay(String url)
    {
        // Without a decoder, the cached delay for the url is returned.
        return decoder != null ? decoder.getDelay(url) : MediaInfoCache.getDelay(url);
    }

    public void requestAudioFocus()
    {
        // A no-op while focus is held; otherwise it builds the manager and listener lazily and
        // asks again.
        if (hasAudioFocus)
            return;
        if (audioManager == null)
            audioManager = (AudioManager)MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
        if (focusListener == null)
        {
            focusListener = new AudioManager.OnAudioFocusChangeListener()
            {
                @Override
                public void onAudioFocusChange(int focusChange)
                {
                    boolean hasFocus;
                    // Gain sets focus and both full and transient loss clear it; any other change,
                    // such as ducking, leaves the flag alone.
                    switch (focusChange)
                    {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            hasFocus = true;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            hasFocus = false;
                            break;
                        default:
                            return;
                    }
                    hasAudioFocus = hasFocus;
                }
            };
        }
        // A refused request leaves hasAudioFocus false, so setMuted and adjustVolume do nothing
        // while system volume is used.
        if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            hasAudioFocus = true;
        }
    }

    public void changeVolume(float value)
    {
        // The sign is inverted: changeVolume(2) lowers volume by 2 × 0.025 = 0.05.
        adjustVolume(-value);
    }

    public void setCropParams(float sampleAspect, float displayAspect, float offsetX,
        float offsetY, float zoomFactor)
    {
        this.sampleAspect = sampleAspect;
        this.displayAspect = displayAspect;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoomFactor = zoomFactor;
        // If any of the size or aspect values is zero, the crop rectangle keeps its previous
        // values.
        updateCropRect();
    }

    /** Seeks to that percent of the length, as OsdRenderer and TimeOffsetControl use it. */
    public void seekToPercent(float percent, boolean stopAfterSync)
    {
        if (decoder != null)
            decoder.seekTo(Math.round(decoder.getDuration() * percent / 100));
    }

    public void selectAudioTrack(int track)
    {
        if (decoder != null)
            decoder.selectAudioTrack(track);
    }

    public void setVideoSize(int width, int height)
    {
        videoWidth = width;
        videoHeight = height;
        updateCropRect();
        // The size is stored even with no decoder, so a later decoder starts from it.
        if (decoder != null)
            decoder.updateViewSize();
    }

    public void setSurfaceView(SurfaceView surfaceView)
    {
        this.surfaceView = surfaceView;
        if (decoder != null)
            decoder.setSurfaceView(surfaceView);
    }

    public void setSubtitleRenderer(PlayerEventListener subtitleRenderer)
    {
        this.subtitleRenderer = subtitleRenderer;
        if (decoder != null)
            decoder.setSubtitleRenderer(subtitleRenderer);
    }

    public void prepare(Channel channelInfo)
    {
        // Ignored while the current decoder reports busy, so a new item cannot replace one still
        // being set up.
        if (decoder != null && decoder.isBusy())
            return;
        // Measures the surface only when no size is known yet.
        updateViewSize();
        String key = getItemKey(channelInfo);
        String decoderName = null;
        if (key != null)
        {
            // A decoder saved for this item's key takes priority over the global preference, which
            // defaults to native.
            MediaInfoCache.CacheEntry cacheEntry = MediaInfoCache.get(key);
            if (cacheEntry != null)
                decoderName = cacheEntry.decoder;
        }
        if (decoderName == null)
        {
            decoderName = MainActivity.preferences.getString("pref_key_decoder",
                MainActivity.appContext.getString(R.string.array_decoder_value_native));
        }
        // "auto" is resolved per item; any explicit choice resets the selector's state.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderName))
        {
            decoderName = DecoderSelector.select(channelInfo);
        }
        else
            DecoderSelector.reset();
        selectDecoder(decoderName);
        if (decoder != null)
            decoder.prepare(channelInfo);
    }

    public void prepareUrl(String url, String mimeType, int protocol, int queueDelay)
    {
        if (decoder != null && decoder.isBusy())
            return;
        updateViewSize();
        String decoderName = null;
        if (mimeType != null)
        {
            // The cache is looked up by mimeType here, not by url.
            MediaInfoCache.CacheEntry cacheEntry = MediaInfoCache.get(mimeType);
            if (cacheEntry != null)
                decoderName = cacheEntry.decoder;
        }
        if (decoderName == null)
        {
            decoderName = MainActivity.preferences.getString("pref_key_decoder",
                MainActivity.appContext.getString(R.string.array_decoder_value_native));
        }
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderName))
        {
            decoderName = DecoderSelector.select(url, mimeType, protocol, queueDelay);
        }
        else
            DecoderSelector.reset();
        selectDecoder(decoderName);
        if (decoder != null)
            decoder.prepareUrl(url, mimeType, protocol, queueDelay);
    }

    private void selectDecoder(String decoderName)
    {
        // The hw and sw names both map to HwDecoder and differ only in its hardware-mode flag.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderName)
            || MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoderName))
        {
            // A decoder of another class is closed first; one of the right class is kept and
            // reused.
            if (decoder != null && !(decoder instanceof HwDecoder))
            {
                decoder.close();
                decoder = null;
            }
            if (decoder == null)
            {
                decoder = new HwDecoder(this);
                // A new decoder receives the current surface and subtitle renderer, since earlier
                // setters reached only the previous one.
                decoder.setSurfaceView(surfaceView);
                decoder.setSubtitleRenderer(subtitleRenderer);
            }
            ((HwDecoder)decoder).setHardwareMode(
                MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderName));
        }
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoderName))
        {
            if (decoder != null && !(decoder instanceof HwPlusDecoder))
            {
                decoder.close();
                decoder = null;
            }
            if (decoder == null)
            {
                decoder = new HwPlusDecoder(this);
                decoder.setSurfaceView(surfaceView);
                decoder.setSubtitleRenderer(subtitleRenderer);
            }
        }
        else
        {
            if (decoder != null && !(decoder instanceof SwDecoder))
            {
                decoder.close();
                decoder = null;
            }
            if (decoder == null)
            {
                decoder = new SwDecoder(this);
                decoder.setSurfaceView(surfaceView);
                decoder.setSubtitleRenderer(subtitleRenderer);
            }
        }
    }

    public boolean isReady(boolean oldDecoder)
    {
        return decoder != null && decoder.isReady(oldDecoder);
    }

    public void seekTo(int position)
    {
        if (decoder != null)
            decoder.seekTo(position);
    }

    public void queueMedia(Channel channelInfo)
    {
        if (decoder != null)
            decoder.queueMedia(channelInfo);
    }

    public void setPaused(boolean state)
    {
        if (decoder != null)
            decoder.setPaused(state);
    }

    public void setDisplaySize(int width, int height)
    {
        if (decoder != null)
            decoder.setDisplaySize(width, height);
    }

    public void selectSubtitle(int index)
    {
        if (decoder != null)
            decoder.selectSubtitle(index);
    }

    public boolean hasNoVideoSize()
    {
        // Zero or negative in either dimension counts as unknown.
        return videoWidth <= 0 || videoHeight <= 0;
    }

    public void setMuted(boolean muted)
    {
        // Refused only when system volume is used and audio focus is not held.
        if (!syncSystemVolume(false))
            return;
        this.muted = muted;
        applyVolume(true);
    }

    public void setAudioSync(int delayMs)
    {
        if (decoder != null)
            decoder.setAudioSync(delayMs);
    }

    public boolean isPrepared()
    {
        return decoder != null && decoder.isPrepared();
    }

    void applyVolume(boolean byUser)
    {
        // Calls not made by the user are dropped on fixed-volume devices.
        if (!byUser && volumeFixed)
            return;
        clampVolume();
        if (MainActivity.preferences.getBoolean("pref_key_change_system_volume", true))
        {
            int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            boolean setMinVolume = false;
            // A pending restore writes level 1 once, then clears the flag.
            if (restoreVolume)
            {
                if (maxStreamVolume > 0)
                    setMinVolume = true;
                restoreVolume = false;
            }
            int streamVolume = 0;
            if (setMinVolume)
                streamVolume = 1;
            else
            {
                // Mute gives 0; otherwise volume is capped at 1 and scaled. Example: 0.5 with a
                // maximum of 15 gives round(7.5) = 8.
                streamVolume = Math.round((muted ? 0 : volume > 1 ? 1 : volume) * maxStreamVolume);
            }
            try
            {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            }
            catch (Exception ex)
            {
                // Setting volume 0 failed; retry once with the lowest non-zero level
                if (!MainActivity.instance.checkNotificationPolicy() && streamVolume == 0
                    && maxStreamVolume > 0)
                {
                    restoreVolume = true;
                    // The retry ends, because restoreVolume makes the next write level 1 rather
                    // than 0.
                    applyVolume(true);
                    return;
                }
            }
        }
        else if (decoder != null)
            decoder.setVolume(volume > 1 ? 1 : volume, muted);
        // Volume above 1 is applied as HwDecoder gain; for example, 1.5 gives gain 1.5, while 1 or
        // less gives gain 1.
        if (decoder instanceof HwDecoder)
            ((HwDecoder)decoder).setGain(volume > 1 ? volume : 1);
    }

    public void setOverlayActive(boolean state)
    {
        if (overlayActive == state)
            return;
        overlayActive = state;
        // The crop is computed on activation only if it has no size yet.
        if (state && (cropWidth == 0 || cropHeight == 0))
            updateCropRect();
        if (decoder != null)
            decoder.updateViewSize();
    }

    /** The control bar's stop button: closes the decoder. */
    public void stop()
    {
        if (decoder != null)
        {
            decoder.close();
            decoder = null;
        }
    }

    public void release()
    {
        if (decoder != null)
        {
            decoder.close();
            decoder = null;
        }
        // Persists volume and mute so the next constructor restores them.
        audioManager.abandonAudioFocus(focusListener);
        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putFloat("pref_key_volume", volume);
        editor.putBoolean("pref_key_mute", muted);
        editor.apply();
    }

    private void adjustVolume(float increment)
    {
        if (!syncSystemVolume(true))
            return;
        float maxVolume = 1;
        // Snaps values within 0.005 of 1 to exactly 1, so float drift cannot skip the stop at 1.
        if (volume > 0.995f && volume < 1.005f)
            volume = maxVolume;
        float oldVolume = volume;
        volume += increment * 0.025f;
        // A step that crosses 1 in either direction stops at 1. Example: 0.99 up gives 1.015,
        // which becomes 1, and the next step up gives 1.025.
        if (oldVolume < maxVolume && volume > maxVolume || oldVolume > maxVolume && volume < maxVolume)
            volume = maxVolume;
        // Any volume step unmutes.
        muted = false;
        applyVolume(true);
    }

    public boolean isPlaying()
    {
        return decoder != null && decoder.isPlaying();
    }

    public boolean isPaused()
    {
        return decoder != null && decoder.isPaused();
    }

    // The item's length and the time played, in ms
    public long getLength()
    {
        return decoder != null ? decoder.getDuration() : -1;
    }

    public long getTimePlayed()
    {
        return decoder != null ? decoder.getPosition() : 0;
    }

    // An item with a length can be sought; the part of it played is 0 to 1, -2 being a stream
    // with no end.
    public boolean isSeekable()
    {
        // Seekable only when the decoder reports a frame count of 0.
        return decoder != null && decoder.getFrameCount() == 0;
    }

    public float getPlayedFraction()
    {
        if (decoder == null)
            return -1;
        // A frame count of 1 yields -2; otherwise this is position divided by duration.
        return decoder.getFrameCount() == 1 ? -2 : (float)decoder.getPosition() / decoder.getDuration();
    }

    public int getBufferPercent()
    {
        return decoder != null ? decoder.getBufferPercent() : 0;
    }

    public String getCodecName()
    {
        return decoder != null ? decoder.getCodecName() : null;
    }

    public float getVolume()
    {
        return volume;
    }

    public void volumeUp()
    {
        adjustVolume(1);
    }

    public void volumeDown()
    {
        adjustVolume(-1);
    }

    public boolean isMuted()
    {
        return muted;
    }

    private boolean syncSystemVolume(boolean relative)
    {
        if (MainActivity.preferences.getBoolean("pref_key_change_system_volume", true))
        {
            // Without audio focus, user volume changes are refused while the system stream is
            // used.
            if (!hasAudioFocus)
                return false;
            if (relative && volumeFixed)
            {
                int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (maxStreamVolume <= 0)
                    return true;
                // Adopts the system level when it differs from the capped volume by more than a
                // third. Example: a stream at 12 of 15 gives 0.8, replacing a volume of 0.3.
                float sysVolumeEquiv = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / (float)maxStreamVolume;
                if (sysVolumeEquiv < 0 || sysVolumeEquiv > 1)
                    return true;
                float volumePref = volume > 1 ? 1 : volume;
                if (Math.abs(sysVolumeEquiv - volumePref) > 1f / 3f)
                    volume = sysVolumeEquiv;
            }
        }
        return true;
    }

    public int getAudioTrackId()
    {
        return decoder != null ? decoder.getAudioTrackId() : 0;
    }

    public boolean isHardwarePlaying()
    {
        // Unlike isHwDecodingActive, this ignores end of stream.
        return decoder instanceof HwDecoder && decoder.isPlaying();
    }

    public ArrayList<String> getAudioTrackNames()
    {
        return decoder != null ? decoder.getAudioTrackNames() : null;
    }

    public ArrayList<String> getSubtitleTrackNames()
    {
        return decoder != null ? decoder.getSubtitleTrackNames() : null;
    }

    public int getSelectedSubtitle()
    {
        return decoder != null ? decoder.getSelectedSubtitle() : -1;
    }

    public ArrayList<String> getChapterNames()
    {
        return decoder != null ? decoder.getChapterNames() : null;
    }

    public int getChapterIndex()
    {
        return decoder != null ? decoder.getChapterIndex() : -1;
    }

    public int getFrameCount()
    {
        // -1 means there is no decoder, which isSeekable and getPlayedFraction treat separately
        // from 0 and 1.
        return decoder != null ? decoder.getFrameCount() : -1;
    }

}
