package com.evrimex.sayler.mediacenter.util;

import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

/**
 * The demo list LibIMC.getDemos returns: when it starts (type 3 on boot or media mount, type 5
 * when the network connects) and the items DemoPlayback plays.
 */
public class Demo {
    public int type;
    public ArrayList<FileItem> items;
}
