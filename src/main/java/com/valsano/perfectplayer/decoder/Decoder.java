package com.valsano.perfectplayer.decoder;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.valsano.perfectplayer.channel.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player PlaybackController drives. Each subclass is one of the decoder choices; all of them
 * play through the platform's android.media.MediaPlayer held here.
 */
public abstract class Decoder
{
    protected final PlaybackController controller;
    // First of the two states PlaybackController saves while the player resets (+1 while it is
    // released); 0 saves none.
    private final int resetState;
    protected MediaPlayer player = new MediaPlayer();
    private SurfaceView surfaceView = null;
    protected PlayerEventListener subtitleRenderer = null;
    private Channel item = null;
    private String url = null;
    private boolean playing = false;
    private boolean prepared = false;
    private boolean paused = false;
    private boolean ended = false;
    private int bufferPercent = 0;
    private float volume = 1;

    protected Decoder(PlaybackController controller, int resetState)
    {
        this.controller = controller;
        this.resetState = resetState;
        player.setOnPreparedListener(mp -> {
            // A pause asked for while preparing is kept: the item is then ready but not started.
            prepared = true;
            if (!paused)
                player.start();
            controller.applyVolume(false);
        });
        // Returning true marks the error as handled, so the completion listener is not called and
        // ended stays false.
        player.setOnErrorListener((mp, what, extra) -> {
            playing = prepared = false;
            return true;
        });
        // The end of the item leaves playing true, so the item stays open.
        player.setOnCompletionListener(mp -> ended = true);
        player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
    }

    public void prepare(Channel channel)
    {
        open(channel, channel.streamUrl != null ? channel.streamUrl : channel.url);
    }

    /** The platform player finds the stream's type and protocol itself. */
    public void prepareUrl(String url, String mimeType, int protocol, int queueDelay)
    {
        open(null, url);
    }

    /** Plays the item again from its stream URL, which the caller has just set to another time. */
    public void queueMedia(Channel channel)
    {
        prepare(channel);
    }

    private void open(Channel item, String url)
    {
        // This must run before the fields change. It saves the previous item under its own key,
        // with its position read while prepared is still true.
        saveProgress();
        this.item = item;
        this.url = url;
        prepared = paused = ended = false;
        bufferPercent = 0;
        // MediaPlayer takes setDataSource only after a reset, so the reset comes first. The volume
        // is set again after it.
        resetPlayer(false);
        player.setVolume(volume, volume);
        try
        {
            player.setDataSource(url);
            player.setDisplay(surfaceView != null ? surfaceView.getHolder() : null);
            player.prepareAsync();
            playing = true;
        }
        catch (IOException | RuntimeException ex)
        {
            // A URL that cannot be opened leaves both playing and prepared false.
            playing = false;
        }
    }

    private void resetPlayer(boolean release)
    {
        // The state is saved just before the reset or release and cleared to 0 once it returns. A
        // nonzero state at the next start means the app ended inside the call.
        if (resetState != 0)
            PlaybackController.saveDecoderResetState(release ? resetState + 1 : resetState, true);
        if (release)
            player.release();
        else
            player.reset();
        if (resetState != 0)
            PlaybackController.saveDecoderResetState(0, false);
    }

    private String itemKey()
    {
        // Items opened by prepareUrl have no Channel, so their URL is the key.
        return item != null ? PlaybackController.getItemKey(item) : url;
    }

    /** Keeps where an item with a length was left, for getDelay and getProgress. */
    private void saveProgress()
    {
        String key = itemKey();
        long duration = getDuration();
        // Live streams (length 0 or less) and items not yet prepared leave no saved position.
        if (key == null || duration <= 0)
            return;
        // An existing entry is updated in place, which keeps its decoder field.
        MediaInfoCache.CacheEntry entry = MediaInfoCache.get(key);
        if (entry == null)
            entry = new MediaInfoCache.CacheEntry();
        entry.position = getPosition();
        entry.duration = duration;
        entry.timestamp = System.currentTimeMillis();
        MediaInfoCache.put(key, entry);
        MediaInfoCache.cleanup();
    }

    public void close()
    {
        saveProgress();
        resetPlayer(true);
        playing = prepared = false;
    }

    public Channel getMediaItem()
    {
        return item;
    }

    /** The platform player takes a new item at any time: a reset cancels a prepare. */
    public boolean isBusy()
    {
        return false;
    }

    /** An item is open, paused or not, until it is closed or fails; its end leaves it open. */
    public boolean isPlaying()
    {
        return playing;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isReady(boolean oldDecoder)
    {
        return prepared;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isEndOfStream()
    {
        return ended;
    }

    public void setPaused(boolean state)
    {
        // Stored even before preparing, so the prepared listener will not start a paused item.
        paused = state;
        if (!prepared)
            return;
        if (state)
            player.pause();
        else
            player.start();
    }

    public void seekTo(int positionMs)
    {
        if (!prepared)
            return;
        player.seekTo(positionMs);
    }

    public long getPosition()
    {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** The length in ms; 0 or less for a live stream. */
    public long getDuration()
    {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * OsdRenderer and TimeOffsetControl read 1 as a stream without length, which moves in time
     * only by being queued again at another start.
     */
    public int getFrameCount()
    {
        return getDuration() > 0 ? 0 : 1;
    }

    public int getBufferPercent()
    {
        return bufferPercent;
    }

    /** The delay into the item where playback of the item with that key stands or was left. */
    public long getDelay(String key)
    {
        // The open item reports its live position; any other key falls back to the position saved
        // in the cache.
        return prepared && key != null && key.equals(itemKey()) ? getPosition()
            : MediaInfoCache.getDelay(key);
    }

    public int getSourceWidth()
    {
        return prepared ? player.getVideoWidth() : 0;
    }

    public int getSourceHeight()
    {
        return prepared ? player.getVideoHeight() : 0;
    }

    /** The platform player turns the picture on the surface itself. */
    public int getVideoRotation()
    {
        return 0;
    }

    public Bitmap getFrameBitmap()
    {
        if (!prepared)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A separate retriever opens the source again. getFrameAtTime takes microseconds, so
            // 2,500 ms becomes 2,500,000.
            retriever.setDataSource(url, new HashMap<String, String>());
            return retriever.getFrameAtTime(getPosition() * 1000);
        }
        finally
        {
            try {retriever.release();} catch (IOException ex) {}
        }
    }

    private MediaPlayer.TrackInfo[] getTrackInfo()
    {
        // Empty until prepared, since the player has no track list before that.
        return prepared ? player.getTrackInfo() : new MediaPlayer.TrackInfo[0];
    }

    /** Indexes into the player's tracks of one type; a negative type gives all. */
    private ArrayList<Integer> getTracks(int type)
    {
        ArrayList<Integer> tracks = new ArrayList<>();
        MediaPlayer.TrackInfo[] info = getTrackInfo();
        for (int i = 0; i < info.length; i++)
        {
            if (type < 0 || info[i].getTrackType() == type)
                tracks.add(i);
        }
        return tracks;
    }

    private ArrayList<String> getTrackNames(int type)
    {
        MediaPlayer.TrackInfo[] info = getTrackInfo();
        ArrayList<String> names = new ArrayList<>();
        for (int track : getTracks(type))
            names.add(info[track].getLanguage());
        return names;
    }

    private void selectTrack(int type, int index)
    {
        ArrayList<Integer> tracks = getTracks(type);
        // An index out of range deselects the track of that type that is selected now.
        if (index >= 0 && index < tracks.size())
            player.selectTrack(tracks.get(index));
        else if (prepared && player.getSelectedTrack(type) >= 0)
            player.deselectTrack(player.getSelectedTrack(type));
    }

    private int getSelectedTrack(int type)
    {
        // -1 when no track of the type is selected.
        return prepared ? getTracks(type).indexOf(player.getSelectedTrack(type)) : -1;
    }

    public String[] getTrackNames()
    {
        return getTrackNames(-1).toArray(new String[0]);
    }

    public ArrayList<String> getAudioTrackNames()
    {
        return getTrackNames(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    public int getAudioTrackId()
    {
        return getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    public void selectAudioTrack(int index)
    {
        selectTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, index);
    }

    public ArrayList<String> getSubtitleTrackNames()
    {
        return getTrackNames(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    public int getSelectedSubtitle()
    {
        return getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    /** A negative index turns subtitles off. */
    public void selectSubtitle(int index)
    {
        selectTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, index);
    }

    /** The platform player reports no chapters. */
    public ArrayList<String> getChapterNames()
    {
        return null;
    }

    public int getChapterIndex()
    {
        return -1;
    }

    public String getCodecName()
    {
        for (MediaPlayer.TrackInfo info : getTrackInfo())
        {
            if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO && info.getFormat() != null)
                return info.getFormat().getString(MediaFormat.KEY_MIME);
        }
        return null;
    }

    public void setVolume(float volume, boolean muted)
    {
        // Kept so that open can apply it again after a reset. A mute stores 0, so unmuting needs
        // the volume passed again.
        this.volume = muted ? 0 : volume;
        player.setVolume(this.volume, this.volume);
    }

    /** The platform player has no audio delay to set. */
    public void setAudioSync(int delayMs)
    {
    }

    public void setSurfaceView(SurfaceView surfaceView)
    {
        this.surfaceView = surfaceView;
        // Only while an item is open; otherwise open sets the display itself.
        if (playing)
            player.setDisplay(surfaceView != null ? surfaceView.getHolder() : null);
    }

    public void setSubtitleRenderer(PlayerEventListener subtitleRenderer)
    {
        this.subtitleRenderer = subtitleRenderer;
    }

    public void setDisplaySize(int width, int height)
    {
        if (surfaceView != null)
            surfaceView.getHolder().setFixedSize(width, height);
    }

    /** The platform player scales the picture to the surface itself. */
    public void updateViewSize()
    {
    }
}
