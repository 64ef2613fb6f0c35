/*
 * Hosts a video surface and three overlay panels (a channel list, an EPG list and a number box)
 * for playing items from a shared list. setTelevisionSource hands the list to an ItemAdapterTV for
 * the channel panel. showPanel and hidePanels keep at most one panel visible, and getPanel reports
 * which one is showing. playVideo drops any earlier MediaPlayer, builds a new one and prepares it
 * on a worker thread from the item at mPosition. The prepared callback then starts playback and
 * makes the surface clickable.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.Item;
import com.evrimex.sayler.mediacenter.ItemAdapterTV;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;

import java.io.IOException;
import java.util.ArrayList;

public class TelevisionView extends FrameLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener,
    SurfaceHolder.Callback
{
    protected static final String TAG = "TelevisionView";

    /**
     * Panel ids used by showPanel and getPanel; getPanel returns 0 when none is visible.
     */
    public static final int TELEVISION_LIST = 1;
    public static final int TELEVISION_EPG = 2;
    public static final int TELEVISION_NUMBER = 3;

    private Context mContext = null;
    private Handler mHandler = new Handler();
    private String mTitle = null;

    private MediaPlayer mPlayer = null;
    private SurfaceView mTelevisionSurface = null;
    private SurfaceHolder mTelevisionHolder = null;
    private ListView mTelevisionList = null;
    private ListView mTelevisionEPG = null;
    private TextView mTelevisionNumber = null;
    
    private ArrayList<Item> mArrayList = null;
    private ItemAdapterTV mAdapter = null;
    /**
     * Index into mArrayList of the item playVideo plays; it starts at 0 and must lie within the
     * list when playVideo runs.
     */
    private int mPosition = 0;
    
    public TelevisionView(Context context)
    {
        super(context);
        InitTelevision(context);
    }

    public TelevisionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        InitTelevision(context);
    }

    private void InitTelevision(Context context)
    {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // With no inflater the child views stay null, and the panel and playback methods that use
        // them cannot work.
        if (inflater != null)
        {
            inflater.inflate(R.layout.televisionview, this);
            
            mTelevisionSurface = (SurfaceView) findViewById(R.id.televisionSurface);
            mTelevisionSurface.setOnClickListener(this);
            // The surface stays unclickable until startVideoPlayback runs.
            mTelevisionSurface.setClickable(false);
            mTelevisionHolder = mTelevisionSurface.getHolder();
            mTelevisionHolder.addCallback(this);
            // SURFACE_TYPE_PUSH_BUFFERS is the type MediaPlayer needed on older Android releases;
            // newer releases ignore setType.
            mTelevisionHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            mTelevisionList = (ListView) findViewById(R.id.televisionList);
            mTelevisionEPG = (ListView) findViewById(R.id.televisionEPG);
            mTelevisionNumber = (TextView) findViewById(R.id.televisionNumber);
        }
    }

    public void setTelevisionSource(ArrayList<Item> array)
    {
        mArrayList = array;
        
        // A new adapter is built on every call; if the list view is missing, the array is still
        // kept for playVideo.
        if (mTelevisionList != null && mContext != null)
        {
            mAdapter = new ItemAdapterTV(mContext, mArrayList);
            mTelevisionList.setAdapter(mAdapter);
        }
    }
    
    /**
     * Requires the three views that InitTelevision looked up; they are null if inflation was
     * skipped.
     */
    public void hidePanels()
    {
        mTelevisionList.setVisibility(View.INVISIBLE);
        mTelevisionEPG.setVisibility(View.INVISIBLE);
        mTelevisionNumber.setVisibility(View.INVISIBLE);
    }
    
    public void showPanel(int id)
    {
        // Hiding everything first keeps at most one panel visible; an id other than the three
        // constants leaves all of them hidden.
        hidePanels();
        switch (id)
        {
            case TELEVISION_LIST:
                mTelevisionList.setVisibility(View.VISIBLE);
                break;
            case TELEVISION_EPG:
                mTelevisionEPG.setVisibility(View.VISIBLE);
                break;
            case TELEVISION_NUMBER:
                mTelevisionNumber.setVisibility(View.VISIBLE);
                break;
        }
    }

    public int getPanel()
    {
        // Checked in list, EPG, number order, so if several panels were made visible by other
        // means, the first in this order is reported.
        if (mTelevisionList.getVisibility() == View.VISIBLE)
            return TELEVISION_LIST;
        if (mTelevisionEPG.getVisibility() == View.VISIBLE)
            return TELEVISION_EPG;
        if (mTelevisionNumber.getVisibility() == View.VISIBLE)
            return TELEVISION_NUMBER;
        return 0;
    }
    
    public void playVideo()
    {
        // Releasing first means only the newest player holds the surface and decoder.
        releaseMediaPlayer();
        doCleanUp();
        mPlayer = new MediaPlayer();
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // FULL_WAKE_LOCK keeps the screen on during playback; setWakeMode needs the WAKE_LOCK
        // permission to take effect.
        mPlayer.setWakeMode(mContext, PowerManager.FULL_WAKE_LOCK);

        // prepare() blocks while the stream connects, so it runs off the UI thread. onPrepared
        // then starts playback. The thread keeps its own player, since a later playVideo or
        // releaseMediaPlayer replaces or clears the field; a released player throws
        // IllegalStateException.
        final MediaPlayer player = mPlayer;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
            		// mArrayList and mPosition are read on the worker thread when it runs, so
            		// setTelevisionSource must already have supplied a list that holds index
            		// mPosition.
            		String url = LibIMC.getUrlForPlaying(mArrayList.get(mPosition).location);
                    player.setDataSource(url);
                    // The surface is attached before prepare, so the video has a target by the
                    // time onPrepared starts playback.
                    player.setDisplay(mTelevisionHolder);
                    player.prepare();
                }
                catch (IllegalArgumentException e)
                {
                    Log.i(TAG, "========== IllegalArgumentException ===========");
                    e.printStackTrace();
                }
                catch (IllegalStateException e)
                {
                    Log.i(TAG, "========== IllegalStateException ===========");
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    Log.i(TAG, "========== IOException ===========");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void releaseMediaPlayer()
    {
        // Does nothing when no player exists; clearing the field keeps a second call from
        // releasing the same player again.
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void doCleanUp()
    {
    }

    private void startVideoPlayback()
    {
        Log.v(TAG, "startVideoPlayback");
        // Called only from onPrepared, after prepare on the worker thread has finished.
        mPlayer.start();
        mTelevisionSurface.setClickable(true);
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Fires once the worker thread's prepare call completes successfully.
        startVideoPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    }
}
