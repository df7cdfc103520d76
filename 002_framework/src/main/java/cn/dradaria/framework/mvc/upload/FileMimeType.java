/*
 * Maps a MIME content type to a file extension. Case is lowered and any parameters after ';' are
 * dropped, then a fixed table of eleven types is consulted, and for a type it lacks the text after
 * the '/' is used.
 */
package cn.dradaria.framework.mvc.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件MIME类型与扩展名
 */
public class FileMimeType {

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("image/png", "png");
        TYPES.put("image/jpeg", "jpg");
        TYPES.put("image/gif", "gif");
        TYPES.put("image/bmp", "bmp");
        TYPES.put("text/plain", "txt");
        TYPES.put("text/html", "html");
        TYPES.put("application/pdf", "pdf");
        TYPES.put("application/zip", "zip");
        TYPES.put("application/json", "json");
        TYPES.put("audio/mpeg", "mp3");
        TYPES.put("video/mp4", "mp4");
    }

    /**
     * 获取MIME类型对应的扩展名，未知类型取子类型（例如 image/webp 得 webp）
     * @param contentType MIME类型
     * @return String
     */
    public static String getType(String contentType) {
        // A null contentType fails here with a NullPointerException.
        String type = contentType.trim().toLowerCase();
        int pos = type.indexOf(';');
        if (pos != -1) {
            // Example: "Text/HTML; charset=UTF-8" becomes "text/html", which the table maps to
            // "html".
            type = type.substring(0, pos).trim();
        }
        String extension = TYPES.get(type);
        if (extension == null) {
            // With no '/' in the type, indexOf gives -1, so the whole type is returned as the
            // extension.
            extension = type.substring(type.indexOf('/') + 1);
        }
        return extension;
    }
}
