/*
 * Wraps a Context's asset manager; copy does the byte transfer for both copyFile and getString,
 * and getLong parses the text getString returns.
 */
package com.cyratia.share.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

//------------------------------------------------------------------------------------------------
// Reads the app's assets: copies one to a file, or reads a small text asset.
public class Assets {

    Context context;

    public Assets(Context context) {
        this.context = context;
    }

    public boolean copyFile(String asset, File dest) {
        try {
            // Any failure, such as a missing asset or an unwritable dest, returns false instead of
            // throwing.
            InputStream in = context.getAssets().open(asset);
            OutputStream out = new FileOutputStream(dest);
            copy(in, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves 4096 bytes at a time until end of stream; it closes the input but leaves the output
     * for the caller to close.
     */
    void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
    }

    // The asset's text without surrounding white space; "" when it cannot be read.
    public String getString(String asset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(context.getAssets().open(asset), out);
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The text is trimmed first, so " 42\n" gives 42; an unreadable asset gives "" and so the
     * default.
     */
    public long getLong(String asset, long default_value) {
        try {
            return Long.parseLong(getString(asset));
        } catch (NumberFormatException e) {
            return default_value;
        }
    }
}
