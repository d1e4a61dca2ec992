/*
 * Chooses icons and numeric type codes for files. setFileIcon shows a folder icon, a server
 * thumbnail for images, videos and albums, or a static icon from getFileIcon. getFileIcon tries
 * the model class first, then the MIME prefix, then the extension table in sIconMap.
 * getFileTypeFromMime produces the codes 1000 to 1004 that the download code turns into folders,
 * using DOCUMENT_TYPE for exact document MIME matches.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.Track;

import java.io.File;
import java.util.HashMap;

public class FileUtil {
    /**
     * Maps a lower-case extension to a drawable id and is filled once in the static block. Lookups
     * are case-sensitive, so "JPG" falls back to the generic icon.
     */
    private static HashMap<String, Integer> sIconMap = new HashMap<String, Integer>();
    /**
     * Exact MIME strings that isDocument counts as documents; a value carrying parameters such as
     * "; charset=utf-8" would not match.
     */
    private static final String[] DOCUMENT_TYPE =  {"application/msword", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                                                    "application/rtf", "application/vnd.oasis.opendocument.text", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                                    "application/pdf", "application/postscript", "text/plain", "application/vnd.ms-htmlhelp"};


    static {
        sIconMap.put("doc", R.drawable.ic_file_word);
        sIconMap.put("docx", R.drawable.ic_file_word);
        sIconMap.put("wps", R.drawable.ic_file_word);

        sIconMap.put("log", R.drawable.ic_file_txt);
        sIconMap.put("odt", R.drawable.ic_file_txt);
        sIconMap.put("rtf", R.drawable.ic_file_txt);
        sIconMap.put("txt", R.drawable.ic_file_txt);

        sIconMap.put("csv", R.drawable.ic_file_txt);
        sIconMap.put("sdf", R.drawable.ic_file_txt);
        sIconMap.put("xml", R.drawable.ic_file_txt);

        sIconMap.put("ppt", R.drawable.ic_file_ppt);
        sIconMap.put("pptx", R.drawable.ic_file_ppt);
        sIconMap.put("pps", R.drawable.ic_file_ppt);

        sIconMap.put("mp3", R.drawable.ic_file_audio);
        sIconMap.put("wav", R.drawable.ic_file_audio);
        sIconMap.put("ogg", R.drawable.ic_file_audio);
        sIconMap.put("mid", R.drawable.ic_file_audio);
        sIconMap.put("xmf", R.drawable.ic_file_audio);
        sIconMap.put("mxmf", R.drawable.ic_file_audio);
        sIconMap.put("rttl", R.drawable.ic_file_audio);
        sIconMap.put("rtx", R.drawable.ic_file_audio);
        sIconMap.put("ota", R.drawable.ic_file_audio);
        sIconMap.put("imy", R.drawable.ic_file_audio);
        sIconMap.put("m4a", R.drawable.ic_file_audio);

        sIconMap.put("jpg", R.drawable.ic_file_image);
        sIconMap.put("gif", R.drawable.ic_file_image);
        sIconMap.put("png", R.drawable.ic_file_image);
        sIconMap.put("bmp", R.drawable.ic_file_image);

        sIconMap.put("avi", R.drawable.ic_file_video);
        sIconMap.put("mp4", R.drawable.ic_file_video);
        sIconMap.put("mpg", R.drawable.ic_file_video);
        sIconMap.put("rm", R.drawable.ic_file_video);
        sIconMap.put("swf", R.drawable.ic_file_video);
        sIconMap.put("wmv", R.drawable.ic_file_video);

        sIconMap.put("xlr", R.drawable.ic_file_xls);
        sIconMap.put("xls", R.drawable.ic_file_xls);
        sIconMap.put("xlsx", R.drawable.ic_file_xls);

        sIconMap.put("7z", R.drawable.ic_file_zip);
        sIconMap.put("gz", R.drawable.ic_file_zip);
        sIconMap.put("rar", R.drawable.ic_file_zip);
        sIconMap.put("rpm", R.drawable.ic_file_zip);
        sIconMap.put("zip", R.drawable.ic_file_zip);
        sIconMap.put("zipx", R.drawable.ic_file_zip);
        
        //pdf
        sIconMap.put("pdf", R.drawable.ic_file_pdf);

    }

    /**
     * Returns the text from the last "/" to the end, slash included, e.g. "/a/b/c.txt" gives
     * "/c.txt". A path with no "/" makes substring(-1) throw.
     */
    public static String getParentPath(String filePath) {
        int pos = filePath.lastIndexOf("/");
        String parentPath = filePath.substring(pos, filePath.length());
        return parentPath;
    }

    public static void setFileIcon(Context context, ImageView iv, FileMetaData file) {
        String mime = file.mMime;
        // mType 1 marks a folder; a sync type of "fake" picks the mirrored-folder icon.
        if (file.mType == 1) {
            if (file.mSyncType != null && file.mSyncType.equals("fake")) {
                iv.setImageResource(R.drawable.ic_mirrored_folder);
            } else {
                iv.setImageResource(R.drawable.ic_file_folder);
            }
        } else if ((mime != null && (mime.startsWith("image") || mime.startsWith("video"))) ||
                file instanceof Album) {
            // Thumbnail size comes from dimension resources, cut to whole pixels.
            int width = (int) context.getResources().getDimension(R.dimen.file_icon_width);
            int height = (int) context.getResources().getDimension(R.dimen.file_icon_height);
            ApplicationPreferences appPref = new ApplicationPreferences(context);
            // id() also sets the request defaults, which this AQuery version leaves null until a
            // view is chosen, so image() on a bare new AQuery(iv) throws.
            AQuery aq = new AQuery(context).id(iv);
            String url = LorladorRESTApi.getThumbnailUrl(file, appPref.getAccessToken(), width, height);            
            // Loads the thumbnail with memory and file caching enabled, and shows the static icon
            // from getFileIcon if loading fails.
            aq.image(url, true, true, 0, FileUtil.getFileIcon(file));
        } else {
            iv.setImageResource(FileUtil.getFileIcon(file));
        }
    }
    
    public static void setMusicIcon(Context context, ImageView iv, FileMetaData file) {
        
    }

    /**
     * Album and Track are tested before the MIME type, so those objects get their music icons
     * whatever their MIME. The image, audio and video prefixes come next, and everything else,
     * including a null MIME, goes to the extension table.
     */
    public static int getFileIcon(FileMetaData file) {
        String mimeType = file.mMime;
        int iconId;
        if (file instanceof Album) {
            iconId = R.drawable.ic_list_music_album_default;
        } else if (file instanceof Track) {
            iconId = R.drawable.ic_list_track_default;
        } else if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                iconId = R.drawable.ic_file_image;
            } else if (mimeType.startsWith("audio")) {
                iconId = R.drawable.ic_file_audio;
            } else if (mimeType.startsWith("video")) {
                iconId = R.drawable.ic_file_video;
            } else {
                iconId = getFileIconByExtension(file);
            }
        } else {
            iconId = getFileIconByExtension(file);
        }

        return iconId;
    }

    /**
     * Falls back to ic_file_generic when the extension is not in sIconMap; mName must be non-null.
     */
    public static int getFileIconByExtension(FileMetaData file) {
        int iconId = R.drawable.ic_file_generic;
        int pos = file.mName.lastIndexOf(".");
        // Takes the text after the last dot. With no dot, pos is -1 and the whole name is looked
        // up, e.g. "README" finds nothing and gives the generic icon.
        String ext = file.mName.substring(pos + 1, file.mName.length());

        Integer id = sIconMap.get(ext);
        if (id != null) {
            iconId = id.intValue();
        }
        return iconId;
    }

    public static int getFileIconByExtension(File file) {
        int iconId = R.drawable.ic_file_generic;
        // Any name ending in "apk" keeps the generic icon without a table lookup.
        if (!file.getName().endsWith("apk")) {
            int pos = file.getName().lastIndexOf(".");
            String ext = file.getName().substring(pos + 1, file.getName().length());

            Integer id = sIconMap.get(ext);
            if (id != null) {
                iconId = id.intValue();
            }
        }
        return iconId;
    }

    /**
     * Returns everything before the last hyphen, e.g. "com.example.app-2.apk" gives
     * "com.example.app", or null when the name has no hyphen.
     */
    public static String extractPackageName(String filename) {
        // Return the extracted package name of the APK
        String packageName = null;
        int pos = filename.lastIndexOf("-");
        if (pos > -1) {
            packageName = filename.substring(0, pos);
        }
        return packageName;
    }

    /**
     * Returns 1000 for audio, 1001 image, 1002 document, 1003 video, or 1004 for null or anything
     * else. The prefixes are checked before the document list, e.g. "application/pdf" yields 1002
     * and "application/zip" yields 1004.
     */
    public static int getFileTypeFromMime(String mime) {
        int type = 1004;
        if (mime != null) {
            if (mime.startsWith("audio")) {
                type = 1000;
            } else if (mime.startsWith("video")) {
                type = 1003;
            } else if (mime.startsWith("image")) {
                type = 1001;
            } else if (isDocument(mime)) {
                type = 1002;
            }
        }

        return type;
    }

    /**
     * Returns true on the first exact, case-sensitive match in DOCUMENT_TYPE.
     */
    private static boolean isDocument(String mime) {
        int length = DOCUMENT_TYPE.length;
        boolean found = false;
        for (int i=0; i<length; i++) {
            if (mime.equals(DOCUMENT_TYPE[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

}
