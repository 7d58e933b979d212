package com.qm.browser.navigation;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

/**
 * <p>
 * PageMeta is the meta data of a page, such as the identifier and the path
 * to the local file.
 * </p>
 */
public class PageMeta {
    private String path;
    private String pageId;
    private String pageVersion;
    private boolean contentPage;

    public PageMeta(Context context, String path) throws IOException, DataFormatException {
        this.path = path;

        // Runs during construction, so a PageMeta that exists has already been read, and every
        // failure surfaces from the constructor.
        loadFromPath(context, path);
    }

    private void loadFromPath(Context context, String path) throws IOException, DataFormatException {
        if (path == null || "".equals(path)) {
            throw new FileNotFoundException();
        }

        InputStream is;
        if (path.startsWith("file:///android_asset/")) {
            is = context.getResources().getAssets().open(
                    path.substring(path.indexOf("android_asset") + "android_asset/".length()));
        } else {
            File f = new File(path);
            if (f.exists()) {
                is = new FileInputStream(f);
            }else {
                throw new FileNotFoundException();
            }
        }

        parseHeader(is);
    }

    private void parseHeader(InputStream inputStream) throws IOException, DataFormatException {
        if (inputStream == null) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        // Closing this reader also closes the stream opened in loadFromPath.
        BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));

        String str;
        // The length is checked before each append, so the header can exceed 200 characters: three
        // 90-character lines give 90, 180, then 270 before the loop stops. Lines are joined
        // without separators.
        while ((str = buffer.readLine()) != null && sb.length() < 200) {
            sb.append(str);
        }
        buffer.close();

        str = sb.toString();

        Pattern p1 = Pattern.compile( "<(S*meta\\s\\bpage)[^>]*>" ,Pattern.DOTALL );
        Matcher m1 = p1.matcher(str);
        String metaFull = "";
        // Keeps the last matching tag when several appear in the header.
        while( m1.find() ) {
            metaFull = m1.group();
        }

        if (!isBlank(metaFull)){
            Pattern p = Pattern.compile("pageid=\\\"(.*?)\\\"", Pattern.DOTALL);
            Matcher m = p.matcher(metaFull);

            // Attribute values are matched between double quotes; if an attribute repeats, the
            // last value wins.
            while (m.find()) {
                pageId = m.group(1);
            }

            if (isBlank(pageId)) {
                throw new DataFormatException();
            }

            p = Pattern.compile("pageversion=\\\"(.*?)\\\"", Pattern.DOTALL);
            m = p.matcher(metaFull);
            while (m.find()) {
                pageVersion = m.group(1);
            }

            if (isBlank(pageVersion)) {
                throw new DataFormatException();
            }

            p = Pattern.compile("pagecontent=\\\"(.*?)\\\"", Pattern.DOTALL);
            m = p.matcher(metaFull);
            String cv = "";
            while (m.find()) {
                cv = m.group(1);
            }

            // Only the exact value "1" marks a content page; a missing attribute, "0" or "true"
            // leave it false.
            if ("1".equals(cv)) {
                contentPage = true;
            } else {
                contentPage = false;
            }
        }
    }

    /**
     * Whitespace-only strings count as not blank.
     */
    private boolean isBlank(String string) {
        if (string == null) {
            return true;
        }

        if (string.equals("")) {
            return true;
        }

        return false;
    }

    /** ===== ===== ===== Properties ===== ===== ===== */
    public String getPath() {
        return path;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageVersion() {
        return pageVersion;
    }

    public boolean isContentPage() {
        return contentPage;
    }
}
