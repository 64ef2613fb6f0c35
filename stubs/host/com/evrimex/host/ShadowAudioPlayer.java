/*
 * Stands in for the native audio player behind media/AudioPlayer's native methods (part of the native library
 * mediacenter_evrimex, not in the repository and not to be had). It cannot play sound here: it opens the URL, tells
 * the format from the first bytes (MP3, AAC, WAV, FLAC, Ogg, MP4/M4A, AIFF, WMA, ...; anything else is
 * ERROR_FORMAT_UNSUPPORTED), reads the duration from the file's own headers (unknown, 0, for streams and where the
 * headers do not tell it) and the tags (ID3, FLAC comments) for getInfo, and then runs its position on the clock
 * (SystemClock, which Robolectric drives) as a player would: play, pause, seek, and EVENT_COMPLETE at the end.
 * Events reach the listener on the main looper, as widget/AudioView expects them (it posts them on).
 */
package com.evrimex.host;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.media.AudioPlayer;
import com.evrimex.sayler.mediacenter.media.Info;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@Implements(AudioPlayer.class)
public class ShadowAudioPlayer {

    private static final int HEAD = 256 * 1024;
    private static final int TAIL = 64 * 1024;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();

    private volatile AudioPlayer.OnAudioPlayerListener mListener;
    /** Raised by every open and stop, so that a load still under way for an older URL reports nothing. */
    private int mGeneration;
    private boolean mOpened;
    private int mState = AudioPlayer.STATE_IDLE;
    private int mDuration;
    private int mBase;
    private long mStartedAt;
    private String mStreamTitle;
    private Info mInfo;

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                if (mState != AudioPlayer.STATE_STARTED) return;
                mState = AudioPlayer.STATE_COMPLETED;
                mBase = mDuration;
            }
            send(AudioPlayer.EVENT_COMPLETE, 0, 0);
        }
    };

    @Implementation
    public void native_init() {
    }

    @Implementation
    public void native_finalize() {
        stop();
    }

    @Implementation
    public void setOnAudioPlayerListener(AudioPlayer.OnAudioPlayerListener listener) {
        mListener = listener;
    }

    private void send(final int event, final int arg1, final int arg2) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioPlayer.OnAudioPlayerListener listener = mListener;
                if (listener != null) listener.onAudioPlayerEvent(event, arg1, arg2);
            }
        });
    }

    /** The callers pass offset and size 0: the whole URL. Local files are read at once, network ones on a thread. */
    @Implementation
    public void open(final String url, int offset, int size) {
        final int generation;
        synchronized (mLock) {
            mHandler.removeCallbacks(mComplete);
            generation = ++mGeneration;
            mOpened = false;
            mState = AudioPlayer.STATE_IDLE;
            mDuration = 0;
            mBase = 0;
            mStreamTitle = null;
            mInfo = null;
        }
        send(AudioPlayer.EVENT_PREPARE, 0, 0);
        if (TextUtils.isEmpty(url)) {
            failed(generation, AudioPlayer.ERROR_LOADING);
        } else if ("file".equals(NativeTypes.scheme(url))) {
            load(generation, url);
        } else {
            new Thread("AudioPlayer") {
                @Override
                public void run() {
                    load(generation, url);
                }
            }.start();
        }
    }

    private void failed(int generation, int error) {
        synchronized (mLock) {
            if (generation != mGeneration) return;
            mState = AudioPlayer.STATE_ERROR;
        }
        send(AudioPlayer.EVENT_ERROR, error, 0);
    }

    private void load(int generation, String url) {
        Probe probe;
        try {
            probe = "file".equals(NativeTypes.scheme(url)) ? Probe.file(NativeListing.localPath(url)) : Probe.remote(url);
        } catch (IOException | RuntimeException e) {
            failed(generation, AudioPlayer.ERROR_LOADING);
            return;
        }
        if (probe.codec == null) {
            failed(generation, AudioPlayer.ERROR_FORMAT_UNSUPPORTED);
            return;
        }
        synchronized (mLock) {
            if (generation != mGeneration) return;
            mOpened = true;
            mDuration = probe.duration;
            mStreamTitle = probe.streamTitle;
            mInfo = probe.info;
        }
        send(AudioPlayer.EVENT_PREPARED, 0, 0);
        if (probe.streamTitle != null) send(AudioPlayer.EVENT_INFO, 0, 0);
    }

    private int position() {
        if (mState != AudioPlayer.STATE_STARTED) return mBase;
        long position = mBase + SystemClock.uptimeMillis() - mStartedAt;
        return (int) (mDuration > 0 ? Math.min(position, mDuration) : Math.min(position, Integer.MAX_VALUE));
    }

    private void schedule() {
        mHandler.removeCallbacks(mComplete);
        if (mState == AudioPlayer.STATE_STARTED && mDuration > 0)
            mHandler.postDelayed(mComplete, Math.max(0, mDuration - position()));
    }

    @Implementation
    public void play() {
        synchronized (mLock) {
            if (!mOpened || mState == AudioPlayer.STATE_STARTED) return;
            if (mState == AudioPlayer.STATE_COMPLETED) mBase = 0;
            mState = AudioPlayer.STATE_STARTED;
            mStartedAt = SystemClock.uptimeMillis();
            schedule();
        }
    }

    @Implementation
    public void pause() {
        synchronized (mLock) {
            if (mState != AudioPlayer.STATE_STARTED) return;
            mBase = position();
            mState = AudioPlayer.STATE_PAUSED;
            mHandler.removeCallbacks(mComplete);
        }
    }

    @Implementation
    public void stop() {
        synchronized (mLock) {
            mHandler.removeCallbacks(mComplete);
            mGeneration++;
            mOpened = false;
            mState = AudioPlayer.STATE_IDLE;
            mBase = 0;
            mDuration = 0;
            mStreamTitle = null;
            mInfo = null;
        }
    }

    @Implementation
    public void seekTo(int msec) {
        synchronized (mLock) {
            if (!mOpened) return;
            mBase = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
            mStartedAt = SystemClock.uptimeMillis();
            if (mState == AudioPlayer.STATE_COMPLETED) mState = AudioPlayer.STATE_PAUSED;
            schedule();
        }
    }

    @Implementation
    public int getState() {
        synchronized (mLock) {
            return mState;
        }
    }

    @Implementation
    public int getDuration() {
        synchronized (mLock) {
            return mDuration;
        }
    }

    @Implementation
    public int getCurrentPosition() {
        synchronized (mLock) {
            return position();
        }
    }

    @Implementation
    public String getStreamTitle() {
        synchronized (mLock) {
            return mStreamTitle;
        }
    }

    @Implementation
    public Info getInfo() {
        synchronized (mLock) {
            return mInfo;
        }
    }

    /** What the first and last bytes of a file (or the first bytes of a network answer) tell. */
    static final class Probe {
        String codec;
        int duration;
        String streamTitle;
        Info info = new Info();

        private byte[] head;
        private byte[] tail;
        private long length = -1;

        static Probe file(String path) throws IOException {
            Probe probe = new Probe();
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                probe.length = file.length();
                probe.head = new byte[(int) Math.min(HEAD, probe.length)];
                file.readFully(probe.head);
                probe.tail = new byte[(int) Math.min(TAIL, probe.length)];
                file.seek(probe.length - probe.tail.length);
                file.readFully(probe.tail);
            }
            probe.analyse(null);
            return probe;
        }

        /** An answer without a length, or with Icecast headers, is a stream: no duration. */
        static Probe remote(String url) throws IOException {
            Probe probe = new Probe();
            URLConnection connection = NativeListing.open(url);
            String contentType;
            try {
                if (connection instanceof HttpURLConnection) connection.setRequestProperty("Icy-MetaData", "0");
                try (InputStream in = connection.getInputStream()) {
                    probe.head = NativeListing.read(in, 16 * 1024);
                }
                contentType = connection.getContentType();
                String icy = connection.getHeaderField("icy-name");
                if (icy != null || connection.getHeaderField("icy-br") != null) {
                    probe.streamTitle = TextUtils.isEmpty(icy) ? null : icy;
                } else {
                    probe.length = connection.getContentLengthLong();
                }
            } finally {
                NativeListing.close(connection);
            }
            probe.tail = new byte[0];
            probe.analyse(contentType);
            if (probe.length < 0) probe.duration = 0;
            return probe;
        }

        private void analyse(String contentType) {
            int start = 0;
            if (match(head, 0, "ID3") && head.length >= 10) {
                start = 10 + syncsafe(head, 6);
                id3v2(Math.min(start, head.length));
            }
            if (match(head, start, "RIFF") && match(head, start + 8, "WAVE")) wav(start);
            else if (match(head, start, "fLaC")) flac(start);
            else if (match(head, start, "OggS")) ogg();
            else if (match(head, start + 4, "ftyp")) mp4();
            else if (match(head, start, "FORM") && (match(head, start + 8, "AIFF") || match(head, start + 8, "AIFC")))
                codec = "AIFF";
            else if (match(head, start, "MThd")) codec = "MIDI";
            else if (match(head, start, "#!AMR")) codec = "AMR";
            else if (match(head, start, "MAC ")) codec = "Monkey's Audio";
            else if (match(head, start, "wvpk")) codec = "WavPack";
            else if (head.length > start + 4 && (head[start] & 0xff) == 0x30 && (head[start + 1] & 0xff) == 0x26
                    && (head[start + 2] & 0xff) == 0xb2 && (head[start + 3] & 0xff) == 0x75) codec = "WMA";
            else if (head.length > start + 4 && (head[start] & 0xff) == 0x1a && (head[start + 1] & 0xff) == 0x45
                    && (head[start + 2] & 0xff) == 0xdf && (head[start + 3] & 0xff) == 0xa3) codec = "Matroska audio";
            else mpeg(start);
            if (codec == null && contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("audio/"))
                codec = contentType;
            if (info.title == null) id3v1();
            info.codec = codec;
        }

        // --- MPEG audio (MP3) and ADTS AAC ---

        private static final int[][] BITRATES = {
                {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // V1 L1
                {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // V1 L2
                {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // V1 L3
                {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // V2 L1
                {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};          // V2 L2, L3
        private static final int[] RATES = {44100, 48000, 32000};
        private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                11025, 8000, 7350};

        private void mpeg(int from) {
            for (int i = from; i + 4 <= head.length && i < from + 65536; i++) {
                if ((head[i] & 0xff) != 0xff || (head[i + 1] & 0xe0) != 0xe0) continue;
                int version = (head[i + 1] >> 3) & 3;   // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
                int layer = (head[i + 1] >> 1) & 3;     // 1: layer III, 2: II, 3: I
                if (layer == 0 && version != 1) {
                    int rate = (head[i + 2] >> 2) & 15;
                    if ((head[i + 1] & 0xf6) == 0xf0 && rate < AAC_RATES.length) {
                        codec = "AAC " + AAC_RATES[rate] + " Hz";
                        return;
                    }
                    continue;
                }
                int bitrateIndex = (head[i + 2] >> 4) & 15;
                int rateIndex = (head[i + 2] >> 2) & 3;
                if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) continue;
                int row = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
                int bitrate = BITRATES[row][bitrateIndex - 1] * 1000;
                int rate = RATES[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
                boolean mono = ((head[i + 3] >> 6) & 3) == 3;
                int samples = layer == 3 ? 384 : layer == 2 || version == 3 ? 1152 : 576;
                // A frame header is taken only when the next frame starts where this one ends.
                int padding = (head[i + 2] >> 1) & 1;
                int frame = layer == 3 ? (12 * bitrate / rate + padding) * 4 : samples / 8 * bitrate / rate + padding;
                if (frame < 4 || i + frame + 2 <= head.length
                        && ((head[i + frame] & 0xff) != 0xff || (head[i + frame + 1] & 0xe0) != 0xe0)) continue;
                codec = "MP" + (4 - layer) + " " + bitrate / 1000 + " kbps " + rate + " Hz " + (mono ? "mono" : "stereo");
                // A Xing/Info or VBRI header in the first frame counts the frames of a VBR file.
                int side = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
                int xing = i + 4 + side;
                long frames = -1;
                if ((match(head, xing, "Xing") || match(head, xing, "Info")) && xing + 12 <= head.length) {
                    if ((head[xing + 7] & 1) != 0) frames = int32(head, xing + 8);
                } else if (match(head, i + 36, "VBRI")) {
                    frames = int32(head, i + 36 + 14);
                }
                if (frames > 0) {
                    duration = (int) (frames * samples * 1000L / rate);
                } else if (length > 0) {
                    long audio = length - i - (tail.length >= 128 && match(tail, tail.length - 128, "TAG") ? 128 : 0);
                    duration = (int) (audio * 8000L / bitrate);
                }
                return;
            }
        }

        // --- WAV, FLAC, Ogg, MP4 ---

        private void wav(int start) {
            int channels = 0;
            int rate = 0;
            int bits = 0;
            long byteRate = 0;
            for (int i = start + 12; i + 8 <= head.length; ) {
                long size = int32le(head, i + 4);
                if (size < 0 || (long) i + 8 + size > Integer.MAX_VALUE) break;
                if (match(head, i, "fmt ") && i + 24 <= head.length) {
                    channels = int16le(head, i + 10);
                    rate = (int) int32le(head, i + 12);
                    byteRate = int32le(head, i + 16);
                    bits = int16le(head, i + 22);
                } else if (match(head, i, "data")) {
                    if (byteRate > 0) duration = (int) (Math.min(size, length > 0 ? length - i - 8 : size) * 1000L / byteRate);
                    break;
                }
                i += 8 + size + (size & 1);
            }
            codec = "WAV " + bits + " bit " + rate + " Hz " + channels + " ch";
        }

        private void flac(int start) {
            codec = "FLAC";
            for (int i = start + 4; i + 4 <= head.length; ) {
                int type = head[i] & 0x7f;
                boolean last = (head[i] & 0x80) != 0;
                int size = ((head[i + 1] & 0xff) << 16) | ((head[i + 2] & 0xff) << 8) | (head[i + 3] & 0xff);
                int data = i + 4;
                if (type == 0 && data + 18 <= head.length) {
                    int rate = ((head[data + 10] & 0xff) << 12) | ((head[data + 11] & 0xff) << 4) | ((head[data + 12] & 0xf0) >> 4);
                    int channels = ((head[data + 12] >> 1) & 7) + 1;
                    int bits = (((head[data + 12] & 1) << 4) | ((head[data + 13] & 0xf0) >> 4)) + 1;
                    long total = ((long) (head[data + 13] & 0x0f) << 32) | int32(head, data + 14);
                    if (rate > 0) duration = (int) (total * 1000L / rate);
                    codec = "FLAC " + bits + " bit " + rate + " Hz " + channels + " ch";
                } else if (type == 4 && data + size <= head.length) {
                    vorbisComments(data, data + size);
                }
                if (last) break;
                i = data + size;
            }
        }

        private void vorbisComments(int from, int end) {
            int i = from;
            long vendor = int32le(head, i);
            i += 4 + (int) vendor;
            if (i + 4 > end) return;
            long count = int32le(head, i);
            i += 4;
            for (long n = 0; n < count && i + 4 <= end; n++) {
                int size = (int) int32le(head, i);
                i += 4;
                if (size < 0 || i + size > end) return;
                String comment = new String(head, i, size, StandardCharsets.UTF_8);
                i += size;
                int eq = comment.indexOf('=');
                if (eq <= 0) continue;
                String value = comment.substring(eq + 1);
                switch (comment.substring(0, eq).toUpperCase(Locale.ENGLISH)) {
                    case "TITLE": info.title = value; break;
                    case "ARTIST": info.artist = value; break;
                    case "ALBUM": info.album = value; break;
                    case "DATE": info.date = value; break;
                    case "GENRE": info.genre = value; break;
                    case "TRACKNUMBER": info.track = value; break;
                    case "COMMENT": info.comment = value; break;
                }
            }
        }

        private void ogg() {
            // The first page holds the codec's identification header; the last page's granule position counts samples.
            int packet = 27 + (head.length > 26 ? head[26] & 0xff : 0);
            int rate = 0;
            long skip = 0;
            if (match(head, packet + 1, "vorbis")) {
                rate = (int) int32le(head, packet + 12);
                codec = "Ogg Vorbis " + rate + " Hz";
            } else if (match(head, packet, "OpusHead")) {
                rate = 48000;
                skip = int16le(head, packet + 10);
                codec = "Opus";
            } else if (match(head, packet, "\u007fFLAC")) {
                codec = "Ogg FLAC";
            } else {
                codec = "Ogg";
            }
            if (rate > 0) {
                for (int i = tail.length - 14; i >= 0; i--) {
                    if (match(tail, i, "OggS")) {
                        long granule = int32le(tail, i + 6) | (int32le(tail, i + 10) << 32);
                        if (granule > skip) duration = (int) ((granule - skip) * 1000L / rate);
                        break;
                    }
                }
            }
        }

        private void mp4() {
            codec = "MPEG-4 audio";
            long moov = atom(head, 0, head.length, "moov");
            if (moov < 0 && tail.length > 0) {
                // moov often comes last: look for its mvhd in the tail.
                for (int i = 4; i + 4 <= tail.length; i++) {
                    if (match(tail, i, "mvhd")) {
                        mvhd(tail, i + 4);
                        return;
                    }
                }
                return;
            }
            if (moov >= 0) {
                int size = (int) int32(head, (int) moov);
                long mvhd = atom(head, (int) moov + 8, (int) Math.min(head.length, moov + size), "mvhd");
                if (mvhd >= 0) mvhd(head, (int) mvhd + 8);
            }
        }

        private static long atom(byte[] data, int from, int end, String type) {
            for (int i = from; i + 8 <= end; ) {
                long size = int32(data, i);
                if (match(data, i + 4, type)) return i;
                if (size < 8) return -1;
                i += size;
            }
            return -1;
        }

        private void mvhd(byte[] data, int i) {
            if (i + 32 > data.length) return;
            int version = data[i] & 0xff;
            long scale = version == 1 ? int32(data, i + 20) : int32(data, i + 12);
            long total = version == 1 ? (int32(data, i + 24) << 32) | int32(data, i + 28) : int32(data, i + 16);
            if (scale > 0) duration = (int) (total * 1000L / scale);
        }

        // --- tags ---

        private void id3v2(int end) {
            int major = head[3] & 0xff;
            int i = 10;
            if ((head[5] & 0x40) != 0 && major >= 3) i += major == 4 ? syncsafe(head, 10) : 4 + (int) int32(head, 10);
            int idSize = major == 2 ? 3 : 4;
            int headerSize = major == 2 ? 6 : 10;
            while (i + headerSize <= end) {
                String id = new String(head, i, idSize, StandardCharsets.ISO_8859_1);
                if (id.charAt(0) == 0) break;
                int size = major == 2 ? ((head[i + 3] & 0xff) << 16) | ((head[i + 4] & 0xff) << 8) | (head[i + 5] & 0xff)
                        : major == 4 ? syncsafe(head, i + 4) : (int) int32(head, i + 4);
                int data = i + headerSize;
                if (size <= 0 || data + size > end) break;
                String value = id.startsWith("T") || id.startsWith("COM") ? text(head, data, size, id.startsWith("COM")) : null;
                switch (id) {
                    case "TIT2": case "TT2": info.title = value; break;
                    case "TPE1": case "TP1": info.artist = value; break;
                    case "TALB": case "TAL": info.album = value; break;
                    case "TYER": case "TYE": case "TDRC":
                        info.date = value != null && value.length() > 4 ? value.substring(0, 4) : value;
                        break;
                    case "TCON": case "TCO": info.genre = value; break;
                    case "TRCK": case "TRK": info.track = value; break;
                    case "COMM": case "COM": info.comment = value; break;
                }
                i = data + size;
            }
        }

        /** An ID3v2 text (or comment: language and description first) in the encoding its first byte names. */
        private static String text(byte[] data, int from, int size, boolean comment) {
            int encoding = data[from] & 0xff;
            Charset charset = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
                    : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
            String text = new String(data, from + 1 + (comment ? 3 : 0), size - 1 - (comment ? 3 : 0), charset);
            if (comment) {
                int nul = text.indexOf('\0');
                text = nul >= 0 ? text.substring(nul + 1) : text;
            }
            int nul = text.indexOf('\0');
            if (nul >= 0) text = text.substring(0, nul);
            text = text.replace("\ufeff", "").trim();
            return text.isEmpty() ? null : text;
        }

        private void id3v1() {
            if (tail.length < 128 || !match(tail, tail.length - 128, "TAG")) return;
            int i = tail.length - 128;
            info.title = field(tail, i + 3, 30);
            info.artist = field(tail, i + 33, 30);
            info.album = field(tail, i + 63, 30);
            info.date = field(tail, i + 93, 4);
            info.comment = field(tail, i + 97, 28);
        }

        private static String field(byte[] data, int from, int size) {
            String text = new String(data, from, size, StandardCharsets.ISO_8859_1);
            int nul = text.indexOf('\0');
            if (nul >= 0) text = text.substring(0, nul);
            text = text.trim();
            return text.isEmpty() ? null : text;
        }

        // --- bytes ---

        private static boolean match(byte[] data, int at, String text) {
            if (at < 0 || at + text.length() > data.length) return false;
            for (int i = 0; i < text.length(); i++) {
                if ((data[at + i] & 0xff) != text.charAt(i)) return false;
            }
            return true;
        }

        private static int syncsafe(byte[] data, int at) {
            return ((data[at] & 0x7f) << 21) | ((data[at + 1] & 0x7f) << 14) | ((data[at + 2] & 0x7f) << 7) | (data[at + 3] & 0x7f);
        }

        private static long int32(byte[] data, int at) {
            if (at < 0 || at + 4 > data.length) return 0;
            return ((long) (data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16) | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
        }

        private static long int32le(byte[] data, int at) {
            if (at < 0 || at + 4 > data.length) return 0;
            return ((long) (data[at + 3] & 0xff) << 24) | ((data[at + 2] & 0xff) << 16) | ((data[at + 1] & 0xff) << 8) | (data[at] & 0xff);
        }

        private static int int16le(byte[] data, int at) {
            if (at < 0 || at + 2 > data.length) return 0;
            return ((data[at + 1] & 0xff) << 8) | (data[at] & 0xff);
        }
    }
}
