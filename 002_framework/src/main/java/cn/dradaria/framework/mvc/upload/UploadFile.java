/*
 * A mutable bean with getters and setters for five upload details: a name, a content type, an
 * original filename, a filename and a File. It has no logic and checks nothing. Every field starts
 * null and holds whatever a caller last set, so nothing here keeps the filename and the File in
 * agreement.
 */
package cn.dradaria.framework.mvc.upload;

import java.io.File;

/**
 * 上传文件信息
 */
public class UploadFile {

    private String name;

    private String contentType;

    private String originalFilename;

    private String filename;

    private File file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
