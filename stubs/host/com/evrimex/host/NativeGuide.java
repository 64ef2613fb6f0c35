/*
 * Stands in for the TV guide and catch-up part of the native library behind LibIMC (mediacenter_evrimex, not in the
 * repository and not to be had): LibIMC.meta for a channel ("&type=EPG": its programmes, "&type=annotation": what is
 * on now and the channel's icon), read from the XMLTV file that the guide source setting ("source", shown as "TV guide
 * source") names, and LibIMC.replace, which fills a channel's catch-up source template in for a past programme.
 * The guide is read from a local file (a path or file:// URL, plain or gzip) or from this machine over HTTP (a
 * loopback address); another address is not called, so the guide is then empty. Once it has loaded a guide, it
 * calls Mediacenter.refreshAll, as the native library did, so the screens showing what is on now read it again.
 */
package com.evrimex.host;

import android.net.Uri;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.Preferences;
import com.evrimex.sayler.mediacenter.file.FileItem;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

final class NativeGuide {

    /** What a channel's meta starts with; "#" makes the lists fetch what is on now (FileItem.isExtracted). */
    private static final String META = "#epg?";

    private NativeGuide() {
    }

    /** The meta a stream entry of a playlist gets: its tvg-id and its name, to find it in the guide. */
    static void tag(FileItem item, Map<String, String> attributes) {
        if (item.getType() != FileItem.TYPE_STREAM && item.getType() != FileItem.TYPE_VIDEO) return;
        String name = attributes.get("tvg-name");
        if (TextUtils.isEmpty(name)) name = item.getTitle();
        String id = attributes.get("tvg-id");
        item.setMeta(META + "id=" + Uri.encode(id != null ? id : "") + "&name=" + Uri.encode(name != null ? name : ""));
    }

    // --- meta ---

    static Object meta(String url) {
        if (url == null || !url.startsWith(META) || !NativeSettings.isOn(Preferences.TV)) return null;
        Map<String, String> query = NativeListing.query(url);
        Guide guide = guide();
        if (guide == null) return null;
        Channel channel = guide.find(query.get("id"), query.get("name"));
        if (channel == null) return null;
        String type = query.get("type");
        if ("EPG".equals(type)) {
            ArrayList<FileItem> list = new ArrayList<>();
            for (Programme programme : channel.programmes) list.add(programme.item());
            return list;
        }
        if ("annotation".equals(type)) {
            FileItem item = NativeListing.item(null, null, FileItem.TYPE_STREAM);
            item.setIcon(channel.icon);
            int now = (int) (System.currentTimeMillis() / 1000);
            for (Programme programme : channel.programmes) {
                if (now >= programme.start && now < programme.stop) {
                    item.setAnnotation(programme.title);
                    item.setTimeStart(programme.start);
                    item.setTimeEnd(programme.stop);
                }
            }
            return item;
        }
        return null;
    }

    // --- catch-up ---

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$?\\{([A-Za-z\\-]+)(?::([^}]*))?\\}");

    /**
     * The catch-up URL of the programme from start to end (seconds) of the stream url: the template's placeholders
     * ({utc}/${start}, {utcend}/${end}, {lutc}/${now}/${timestamp}, {duration[:unit]}, {offset[:unit]}, {Y} {m} {d}
     * {H} {M} {S}, {utc:format}...) filled in; a full URL is the answer, else the template is appended to the
     * stream's address (a "?" query joins one the address has). No template, no catch-up.
     */
    static String replace(String url, String template, int start, int end) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(template) || start <= 0) return null;
        long now = System.currentTimeMillis() / 1000;
        if (end <= start) end = (int) Math.max(start, now);
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = fill(matcher.group(1), matcher.group(2), start, end, now);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        String filled = sb.toString();
        if (filled.contains("://")) return filled;
        String headers = "";
        int bar = url.indexOf('|');
        if (bar >= 0) {
            headers = url.substring(bar);
            url = url.substring(0, bar);
        }
        if (filled.startsWith("?") && url.contains("?")) filled = "&" + filled.substring(1);
        return url + filled + headers;
    }

    private static String fill(String name, String argument, long start, long end, long now) {
        switch (name) {
            case "utc":
            case "start":
                return argument != null ? format(argument, start) : String.valueOf(start);
            case "utcend":
            case "end":
                return argument != null ? format(argument, end) : String.valueOf(end);
            case "lutc":
            case "now":
            case "timestamp":
                return argument != null ? format(argument, now) : String.valueOf(now);
            case "duration":
                return String.valueOf((end - start) / unit(argument));
            case "offset":
                return String.valueOf((now - start) / unit(argument));
            case "Y":
            case "m":
            case "d":
            case "H":
            case "M":
            case "S":
                return format(name, start);
        }
        return null;
    }

    private static long unit(String argument) {
        int unit = NativeListing.parseInt(argument);
        return unit > 0 ? unit : 1;
    }

    /** A format of the letters Y m d H M S (others are kept), in UTC. */
    private static String format(String pattern, long seconds) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        time.setTimeInMillis(seconds * 1000);
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            switch (c) {
                case 'Y': sb.append(String.format(Locale.ENGLISH, "%04d", time.get(Calendar.YEAR))); break;
                case 'm': sb.append(String.format(Locale.ENGLISH, "%02d", time.get(Calendar.MONTH) + 1)); break;
                case 'd': sb.append(String.format(Locale.ENGLISH, "%02d", time.get(Calendar.DAY_OF_MONTH))); break;
                case 'H': sb.append(String.format(Locale.ENGLISH, "%02d", time.get(Calendar.HOUR_OF_DAY))); break;
                case 'M': sb.append(String.format(Locale.ENGLISH, "%02d", time.get(Calendar.MINUTE))); break;
                case 'S': sb.append(String.format(Locale.ENGLISH, "%02d", time.get(Calendar.SECOND))); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // --- the XMLTV file ---

    private static final class Programme {
        int start;
        int stop;
        String title;
        String desc;
        String category;
        String icon;

        FileItem item() {
            FileItem item = NativeListing.item(title, null, FileItem.TYPE_UNKNOWN);
            item.setTimeStart(start);
            item.setTimeEnd(stop);
            item.setAnnotation(desc);
            item.setAlbum(category);
            if (icon != null) item.setIcon(icon);
            return item;
        }
    }

    private static final class Channel {
        final String id;
        final ArrayList<String> names = new ArrayList<>();
        String icon;
        final ArrayList<Programme> programmes = new ArrayList<>();

        Channel(String id) {
            this.id = id;
        }
    }

    private static final class Guide {
        final HashMap<String, Channel> channels = new HashMap<>();

        Channel channel(String id) {
            Channel channel = channels.get(id);
            if (channel == null) channels.put(id, channel = new Channel(id));
            return channel;
        }

        /** By the tvg-id, else by a display name (or the id) equal to the channel's name. */
        Channel find(String id, String name) {
            if (!TextUtils.isEmpty(id) && channels.containsKey(id)) return channels.get(id);
            if (TextUtils.isEmpty(name)) return null;
            for (Channel channel : channels.values()) {
                if (name.equalsIgnoreCase(channel.id)) return channel;
                for (String display : channel.names) {
                    if (name.trim().equalsIgnoreCase(display.trim())) return channel;
                }
            }
            return null;
        }
    }

    private static String sSource;
    private static long sStamp;
    private static Guide sGuide;

    /** The guide of the source setting, read again when the setting or the file changes (over HTTP every 10 min). */
    private static synchronized Guide guide() {
        String source = NativeListing.local(NativeSettings.get(Preferences.TV_SOURCE));
        if (source == null) return null;
        java.io.File file = source.startsWith("file:") ? new java.io.File(NativeListing.localPath(source)) : null;
        if (file != null && !file.isFile()) return null;
        long stamp = file != null ? file.lastModified() ^ file.length() : System.currentTimeMillis() / 600000;
        if (source.equals(sSource) && stamp == sStamp && sGuide != null) return sGuide;
        try {
            sGuide = parse(NativeListing.loadLocal(source));
            Mediacenter.getInstance().refreshAll();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sGuide = null;
        }
        sSource = source;
        sStamp = stamp;
        return sGuide;
    }

    private static Guide parse(byte[] data) throws IOException {
        InputStream in = new ByteArrayInputStream(data);
        if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) in = new GZIPInputStream(in);
        final Guide guide = new Guide();
        String zone = NativeSettings.get(Preferences.TV_TIMEZONE);
        final TimeZone timeZone = TimeZone.getTimeZone(zone != null ? zone : "GMT");
        int days = NativeListing.parseInt(NativeSettings.get(Preferences.TV_STORE));
        final long kept = days > 0 ? System.currentTimeMillis() / 1000 - days * 86400L : 0;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
                private Channel channel;
                private Programme programme;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    text.setLength(0);
                    if (qName.equals("channel")) {
                        String id = attributes.getValue("id");
                        channel = id != null ? guide.channel(id) : null;
                    } else if (qName.equals("programme")) {
                        String id = attributes.getValue("channel");
                        int start = time(attributes.getValue("start"), timeZone);
                        int stop = time(attributes.getValue("stop"), timeZone);
                        programme = null;
                        if (id != null && start > 0 && (stop <= 0 || stop >= kept)) {
                            programme = new Programme();
                            programme.start = start;
                            programme.stop = stop > start ? stop : start;
                            guide.channel(id).programmes.add(programme);
                        }
                    } else if (qName.equals("icon")) {
                        String src = attributes.getValue("src");
                        if (programme != null) programme.icon = src;
                        else if (channel != null) channel.icon = src;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String value = text.toString().trim();
                    text.setLength(0);
                    switch (qName) {
                        case "channel":
                            channel = null;
                            break;
                        case "programme":
                            programme = null;
                            break;
                        case "display-name":
                            if (channel != null && programme == null && !value.isEmpty()) channel.names.add(value);
                            break;
                        case "title":
                            if (programme != null && programme.title == null) programme.title = value;
                            break;
                        case "desc":
                            if (programme != null && programme.desc == null) programme.desc = value;
                            break;
                        case "category":
                            if (programme != null && programme.category == null) programme.category = value;
                            break;
                    }
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Each channel's programmes by their start; the last one ends where the next begins when the file gives no stop.
        for (Channel channel : guide.channels.values()) {
            channel.programmes.sort((a, b) -> Integer.compare(a.start, b.start));
            for (int i = 0; i + 1 < channel.programmes.size(); i++) {
                Programme programme = channel.programmes.get(i);
                if (programme.stop <= programme.start) programme.stop = channel.programmes.get(i + 1).start;
            }
        }
        return guide;
    }

    /** "YYYYMMDDhhmmss +hhmm" (seconds or minutes may be left out) to seconds; without an offset the guide's zone. */
    private static int time(String value, TimeZone zone) {
        if (value == null) return 0;
        Matcher matcher = Pattern.compile("^\\s*(\\d{8,14})\\s*([+-]\\d{4})?").matcher(value);
        if (!matcher.find()) return 0;
        String digits = (matcher.group(1) + "000000").substring(0, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        format.setLenient(false);
        format.setTimeZone(matcher.group(2) != null ? TimeZone.getTimeZone("GMT" + matcher.group(2)) : zone);
        java.util.Date date = format.parse(digits, new ParsePosition(0));
        return date != null ? (int) (date.getTime() / 1000) : 0;
    }
}
