/*
 * Stands in for the applications listing of the native library behind LibIMC (mediacenter_evrimex, not in the
 * repository and not to be had): package:// lists the launchable apps, which the native code asked the app for through
 * its callback Mediacenter.getApplications (items package://<package>/<activity>, which MainActivity launches). The
 * listing names the action "package", so MainActivity reloads it when a package is added or removed.
 */
package com.evrimex.host;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;

import java.util.ArrayList;

final class NativeApplications {

    private NativeApplications() {
    }

    static void prepare(File file) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (FileItem app : Mediacenter.getInstance().getApplications()) {
            FileItem item = NativeListing.item(app.getTitle(), app.getPath(), FileItem.TYPE_APPLICATION);
            item.setAlbum(app.getAlbum());
            items.add(item);
        }
        if (file.getTitle() == null) file.setTitle(NativeTypes.text(R.string.type_application));
        NativeListing.setType(file, FileItem.TYPE_COLLECTION);
        NativeListing.setItems(file, NativeListing.list(file, FileItemList.VIEW_GRID, "package://", false, items,
                items.isEmpty() ? "No applications" : null, "package"));
    }
}
