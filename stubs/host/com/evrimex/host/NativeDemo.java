/*
 * Stands in for the demo list of the native library behind LibIMC (getDemos of mediacenter_evrimex, not in the
 * repository and not to be had). StartReceiver starts a demo of type 3 on boot and when media is mounted, one of type 5
 * when the network connects; DemoPlayback plays its items one after the other and opens folders among them as the
 * process_subdirectories setting says. Here the demo is what the storages hold under the name "demo": a folder (its
 * entries, sorted by name) or a playlist demo.m3u / demo.m3u8 (its entries, relative ones against its folder), of which
 * the list keeps what DemoPlayback plays or shows (DemoPlayback stops at anything else). A demo with an entry on the
 * network is of type 5, else of type 3. Without one there is no demo (null).
 */
package com.evrimex.host;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Demo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

final class NativeDemo {

    private NativeDemo() {
    }

    static Demo demos() {
        for (File root : NativeListing.storages()) {
            ArrayList<FileItem> items = folder(new File(root, "demo"));
            for (String name : new String[]{"demo.m3u", "demo.m3u8"}) {
                if (items == null) items = playlist(new File(root, name));
            }
            if (items != null) items.removeIf(item -> !ShadowLibIMC.isPrepareable(item.getPath())
                    && (item.getType() < FileItem.TYPE_STREAM || item.getType() > FileItem.TYPE_PHOTO));
            if (items != null && !items.isEmpty()) {
                Demo demo = new Demo();
                demo.items = items;
                demo.type = 3;
                for (FileItem item : items) {
                    if (!"file".equals(NativeTypes.scheme(item.getPath()))) demo.type = 5;
                }
                return demo;
            }
        }
        return null;
    }

    private static ArrayList<FileItem> folder(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return null;
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        ArrayList<FileItem> items = new ArrayList<>();
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            boolean folder = child.isDirectory();
            items.add(NativeListing.item(child.getName(), NativeListing.fileUrl(child, folder),
                    folder ? FileItem.TYPE_FOLDER : NativeTypes.typeOfName(child.getName())));
        }
        return items;
    }

    private static ArrayList<FileItem> playlist(File file) {
        if (!file.isFile()) return null;
        try {
            String url = NativeListing.fileUrl(file, false);
            return NativeListing.parseM3u(url, NativeListing.decode(Files.readAllBytes(file.toPath()), null));
        } catch (IOException e) {
            return null;
        }
    }
}
