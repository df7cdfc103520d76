/*
 * Parses a multipart/form-data request body line by line from the servlet input stream, storing
 * plain form fields in parameters and writing file parts to disk under a given directory. The
 * setters configure encoding, overwriting, renaming and allowed extensions, and must be called
 * before save. save checks size limits, derives the boundary, reads any Content-Range header, then
 * hands each Content-Disposition line to processRequestPayload. That method routes the part to
 * parseParameters or parseUploadFiles, and the latter writes either a whole file through
 * saveFileData or one byte range through saveSliceData. Results are read afterwards through the
 * getters and isUploadCompleted.
 */
package cn.dradaria.framework.mvc.upload;

import cn.dradaria.framework.entity.Encoding;
import cn.dradaria.framework.entity.Uuid;
import cn.dradaria.framework.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * 文件上传类
 */
public class Upload implements Uploader {
    /**
     * Content-Disposition
     */
    private static final String CONTENT_DISPOSITION = "content-disposition: form-data; name=\"";

    /**
     * 上传文件名
     */
    private static final String FILENAME = "filename=\"";

    /**
     * RandomAccessFile 读写模式(rw)
     */
    private static final String READ_WRITE = "rw";

    /**
     * HttpServletRequest
     */
    private HttpServletRequest request;

    /**
     * 请求参数（例如 key=value）
     */
    private Map<String, String> parameters = new HashMap<>();

    /**
     * 上传文件列表
     */
    private Map<String, UploadFile> uploadFiles = new HashMap<>();

    /**
     * 片段开始位置
     */
    private int rangeBegin;

    /**
     * 片段结束位置
     */
    private int rangeEnd;

    /**
     * 文件总大小
     */
    private int rangeFileSize;

    /**
     * 边界
     */
    private String boundary;

    /**
     * 编码
     */
    private Encoding encoding = Encoding.UTF_8;

    /**
     * 文件是否为分段上传
     */
    private boolean sliceable = false;

    /**
     * 是否自动重命名文件
     */
    private boolean autoRenameFile = false;

    /**
     * 是否覆盖原文件
     */
    private boolean isOverwriteFile = false;

    /**
     * 是否上传完成
     */
    private boolean isUploadCompleted = false;

    /**
     * 允许上传的文件大小（KB）
     */
    private int allowFileSize;

    /**
     * 支持上传的文件类型
     */
    List<String> supportFileTypesList;

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public UploadFile getUploadFile(String name) {
        return uploadFiles.get(name);
    }

    @Override
    public Map<String, UploadFile> getUploadFiles() {
        return uploadFiles;
    }

    @Override
    public void setAutoRenameFile(boolean autoRenameFile) {
        this.autoRenameFile = autoRenameFile;
    }

    @Override
    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    @Override
    public void setOverwriteFile(boolean isOverwriteFile) {
        this.isOverwriteFile = isOverwriteFile;
    }

    /**
     * Arrays.asList keeps the strings exactly as given, while getFileExtensionName lower-cases
     * extensions, so entries must be lower-case to match; while this list stays null, every type
     * is accepted.
     */
    @Override
    public void setSupportFileTypes(String[] supportFileTypes) {
        supportFileTypesList = Arrays.asList(supportFileTypes);
    }

    /**
     * Reflects only the most recent file part: true after any whole upload, and after a slice only
     * when that slice ended at the file's last byte.
     */
    @Override
    public boolean isUploadCompleted() {
        return isUploadCompleted;
    }

    /**
     * 构造器
     * @param request HttpServletRequest
     */
    public Upload(HttpServletRequest request) {
        this.request = request;
        // 将请求参数键值对存放在parameters变量中
        Enumeration<String> paramNames = request.getParameterNames();
        // Only one value per parameter name is kept, since getParameter returns a single value;
        // multipart fields parsed later by save overwrite entries with the same name.
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            parameters.put(paramName, request.getParameter(paramName));
        }
    }

    @Override
    public void save(String uploadFilePath, int allowFileSize)
            throws FileTooLargeException, IllegalRequestException,
            FileTypeNotSupportedException, FileAlreadyExistsException,
            FileSliceException, UploadException {
        // The limit is in KB and is kept in a field so saveFileData and fileTooLarge can use it
        // later.
        this.allowFileSize = allowFileSize;
        // getContentLength gives -1 when the length is unknown, which divides to 0 and passes this
        // check; saveFileData then limits by bytes written instead. For example, 3145728 bytes is
        // 3072 KB and is rejected when allowFileSize is 2048.
        long totalLength = request.getContentLength();
        if (totalLength / 1024 > allowFileSize) {
            throw fileTooLarge();
        }
        // A trailing separator is needed because file paths are later built by plain string
        // concatenation.
        if (!uploadFilePath.endsWith("\\") && !uploadFilePath.endsWith("/")) {
            uploadFilePath = uploadFilePath + '/';
        }

        // mkdir creates only the last directory level and its result is ignored, so a missing
        // parent surfaces later as an IOException when the file is created.
        File dir = new File(uploadFilePath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        String contentType = getContentType();
        // 分析边界（---------xxxxxxxx）
        boundary = parseBoundary(contentType);
        // 判断是否启用分段上传（格式为：Content-Range: bytes start-end/fileSize）
        String contentRange = request.getHeader("Content-Range");
        if (contentRange != null && contentRange.length() > 0) {
            try {
                sliceable = true;
                // bytes 0-2359296/27669705
                String[] array = contentRange.split("[ -/]");
                // "bytes 0-2359296/27669705" splits on space, dash or slash into bytes, 0, 2359296
                // and 27669705, so indexes 1 to 3 are begin, end and total size; too few parts or
                // non-numbers become an IllegalRequestException.
                rangeBegin = Integer.parseInt(array[1]);
                rangeEnd = Integer.parseInt(array[2]);
                rangeFileSize = Integer.parseInt(array[3]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new IllegalRequestException("Content range protocol header is illegal, parse failed.");
            }
            if (rangeEnd < rangeBegin) {
                throw new IllegalRequestException("Content range protocol header is illegal, the end is before the start.");
            }
            // The range is inclusive, hence the +1, and the long literal keeps the sum from
            // overflowing int; 0-2359296 is 2359297 bytes, which is 2304 KB.
            if ((rangeEnd - rangeBegin + 1L) / 1024 > allowFileSize) {
                throw fileTooLarge();
            }
        }

        try {
            ServletInputStream sis = request.getInputStream();
            String line = null;
            // readLine returns null only once the stream yields no more bytes; lines that are
            // neither delimiters nor part headers are skipped.
            while ((line = readLine(sis)) != null) {
                if (line.startsWith("--" + boundary)) {
                    continue;
                }

                // Lower-casing lets a header sent as "Content-Disposition" match the lower-case
                // prefix; processRequestPayload then consumes the rest of that part from the same
                // stream.
                if (line.toLowerCase().startsWith(CONTENT_DISPOSITION)) {
                    processRequestPayload(sis, line, uploadFilePath);
                }
            }
        } catch (IOException e) {
            throw new UploadException(e);
        }
    }

    /**
     * 文件过大异常（超过allowFileSize）
     * @return FileTooLargeException
     */
    private FileTooLargeException fileTooLarge() {
        return new FileTooLargeException("The file is too large to upload, the maximum "
                + "allowed file length " + (allowFileSize / 1024) + "M.");
    }

    /**
     * 读取一行数据
     * @param sis InputStream
     * @return String
     * @throws IOException 文件IO异常
     */
    private String readLine(ServletInputStream sis) throws IOException {
        int readBytes = -1;
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // ServletInputStream.readLine stops at a newline or when the buffer is full, so looping
        // while a read filled the buffer joins lines longer than 8192 bytes into one.
        do {
            readBytes = sis.readLine(buffer, 0, buffer.length);
            if (readBytes != -1) {
                os.write(buffer, 0, readBytes);
            }
        } while (readBytes == buffer.length);
        os.flush();

        byte[] content = os.toByteArray();
        // A read that produced no bytes means end of stream; otherwise the last two bytes are
        // dropped as the CRLF terminator.
        if (content.length == 0) {
            return null;
        }

        // Decodes with the configured encoding name, or with the platform default when no encoding
        // is set.
        if (encoding != null && encoding.name().length() > 0) {
            return new String(content, 0, content.length - 2, encoding.name());
        } else {
            return new String(content, 0, content.length - 2);
        }
    }

    /**
     * 获取Content-Type头信息（截取第一个逗号之前的部分）
     * @return String
     */
    private String getContentType() {
        // Keeps only the text before the first comma, so "multipart/form-data; boundary=abc, x"
        // gives "multipart/form-data; boundary=abc"; a null header passes through as null.
        String contentType = request.getContentType();
        int pos = contentType != null ? contentType.indexOf(',') : -1;
        if (contentType != null && pos != -1) {
            return contentType.substring(0, pos);
        } else {
            return contentType;
        }
    }

    /**
     * 解析边界（--------)
     * encoding multipart/form-data
     * @param contentType Content-Type
     * @return String
     */
    private String parseBoundary(String contentType) {
        // Returns the boundary with "--" prefixed, the form in which it starts delimiter lines in
        // the body, so saveFileData can compare lines to it directly; any other content type, or a
        // missing boundary parameter, gives null.
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            int pos = contentType.indexOf("boundary=");
            if (pos == -1) {
                return null;
            }

            return "--" + contentType.substring(pos + "boundary=".length());
        } else {
            return null;
        }
    }

    /**
     * 忽略一行
     * @param sis InputStream
     * @throws IOException 文件IO异常
     */
    private void ignoreLine(ServletInputStream sis) throws IOException {
        // Discards the blank line that separates a part's headers from its content.
        readLine(sis);
    }

    /**
     * 解析表单参数
     * @param sis InputStream
     * @param line 一行
     * @throws IOException 文件IO异常
     */
    private void parseParameters(ServletInputStream sis, String line) throws IOException {
        // For a header ending name="age", the text after the prefix is age" and dropping the last
        // character gives age. The value is read as one line, so a multi-line field keeps only its
        // first line.
        String parameterName = line.substring(CONTENT_DISPOSITION.length(),
                line.length() - 1);
        String parameterValue = readLine(sis);
        parameters.put(parameterName, parameterValue);
    }

    /**
     * 获取文件扩展名
     * @param fileName 文件名称
     * @return String
     */
    private String getFileExtensionName(String fileName) {
        // "Photo.JPG" gives "jpg"; a name without a dot gives null, which checkSupportFileType
        // rejects whenever a type list has been set.
        int i = fileName.lastIndexOf('.');
        return (i > -1) ? fileName.substring(i + 1).toLowerCase() : null;
    }

    /**
     * 保存分段文件数据
     * @param sis InputStream
     * @param file 文件
     * @return boolean
     * @throws FileSliceException 文件分段异常
     */
    private boolean saveSliceData(ServletInputStream sis, File file) throws FileSliceException {
        // The whole slice is held in memory; read may return fewer bytes than asked for, so the
        // loop advances byteCount until the slice is full or the stream ends.
        int sliceSize = (rangeEnd - rangeBegin + 1);
        byte[] buffer = new byte[sliceSize];
        int byteCount = 0;
        int bytesRead = -1;
        try {
            while ((bytesRead = sis.read(buffer, byteCount, sliceSize - byteCount)) != -1) {
                byteCount += bytesRead;
                if (byteCount >= sliceSize) {
                    break;
                }
            }
            // A stream that ends early surfaces to the caller as a FileSliceException wrapping
            // this EOFException.
            if (byteCount < sliceSize) {
                throw new EOFException("The slice ended after " + byteCount + " of " + sliceSize + " bytes.");
            }

            try (RandomAccessFile rcf = new RandomAccessFile(file, READ_WRITE)) {
                // Writing at the slice's own offset lets slices arrive in any order into the same
                // file, which is opened per call and closed by try-with-resources.
                rcf.seek(rangeBegin);
                rcf.write(buffer, 0, sliceSize);
            }
        } catch (IOException e) {
            throw new FileSliceException(e);
        }

        // Only the slice ending at the last byte marks completion, e.g. end 27669704 with total
        // size 27669705.
        boolean uploadCompleted = (rangeEnd == rangeFileSize - 1);

        return uploadCompleted;
    }

    /**
     * 保存文件数据
     * @param sis InputStream
     * @param file 文件
     * @return boolean
     * @throws IOException 文件IO异常
     * @throws FileTooLargeException 文件过大异常
     */
    private boolean saveFileData(ServletInputStream sis, File file) throws IOException, FileTooLargeException {
        RandomAccessFile rcf = new RandomAccessFile(file, READ_WRITE);
        byte[] buffer = new byte[8192];
        try {
            // Each line's trailing CRLF is held back and written only when another content line
            // follows, because the CRLF before the delimiter belongs to the multipart framing;
            // content "a\r\nb\r\n" followed by the boundary writes "a\r\nb".
            boolean isEnter = false;
            // 获取已存在文件的长度，定位在最后
            long fileLength = rcf.length();
            // Appends after any existing bytes; parseUploadFiles recreates overwritten files
            // empty, so a new upload starts at offset 0.
            rcf.seek(fileLength);

            String line = null;
            do {
                // 读取一行内容到buffer
                int i = sis.readLine(buffer, 0, buffer.length);
                // A read of zero or fewer bytes means the stream ended without a closing
                // delimiter, which ends the file where it stands.
                if (i <= 0) {
                    break;
                }

                // 行末尾 \r\n = 13 10
                line = new String(buffer, 0, i);
                // Because boundary already carries the leading "--", both the next part's
                // delimiter and the closing delimiter end the file here.
                if (line.startsWith(boundary)) {
                    break;
                }

                // 写上一行的末尾换行符
                if (isEnter) {
                    // 写行末尾 \r\n = 13 10
                    rcf.write(13);
                    rcf.write(10);
                    isEnter = false;
                }

                // 如果读的内容最后两个字符为'\r'和'\n'，则暂时不写，直到出现非\r\n字符
                if (i >= 2 && buffer[i - 2] == 13 && buffer[i - 1] == 10) {
                    isEnter = true;
                    rcf.write(buffer, 0, i - 2);
                } else {
                    rcf.write(buffer, 0, i);
                }
                // 请求长度未知时（如chunked），按已写入的文件长度限制大小
                if (rcf.length() / 1024 > allowFileSize) {
                    throw fileTooLarge();
                }
            } while (line != null && !line.startsWith(boundary));
        } finally {
            rcf.close();
        }

        // Returns true whenever no exception was thrown.
        return true;
    }

    /**
     * 是否为支持的上传文件类型
     * @param fileExtensionName 文件扩展名
     * @return boolean
     */
    private boolean checkSupportFileType(String fileExtensionName) {
        if (supportFileTypesList != null) {
            return supportFileTypesList.contains(fileExtensionName);
        }
        return true;
    }

    /**
     * 文件是否位于指定目录之下
     * @param dir 目录
     * @param file 文件
     * @return boolean
     * @throws IOException 文件IO异常
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and links, so a name like "../x.txt" lands outside;
        // appending the separator stops a sibling such as "/data/upload2" from matching the base
        // "/data/upload".
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 解析上传文件
     * @param sis InputStream
     * @param line 一行内容
     * @param uploadFilePath 上传路径
     * @throws IOException 文件IO异常
     * @throws FileTypeNotSupportedException 文件类型不支持异常
     * @throws FileAlreadyExistsException 重名文件异常
     * @throws FileSliceException 文件分段异常
     * @throws FileTooLargeException 文件过大异常
     */
    private void parseUploadFiles(ServletInputStream sis, String line, String uploadFilePath)
            throws IOException, FileTypeNotSupportedException, FileAlreadyExistsException, FileSliceException,
            FileTooLargeException {
        // For file"; filename="a.txt" after the prefix, pos - 3 drops the three characters "; and
        // leaves file, and the filename runs from after filename=" to before the final quote,
        // giving a.txt.
        String start = line.substring(CONTENT_DISPOSITION.length());
        int pos = start.indexOf(FILENAME);
        String name = start.substring(0, pos - 3);
        String filename = start.substring(pos + FILENAME.length(),
                start.length() - 1);

        // The next line is expected to be "Content-Type: type", so the label and one following
        // space are skipped.
        String contentTypeSection = readLine(sis);
        String contentType = contentTypeSection.substring("Content-Type:".length() + 1);
        UploadFile uploadFile = new UploadFile();
        uploadFile.setName(name);
        uploadFile.setContentType(contentType);

        // With an empty filename, only the field name and content type are recorded and no content
        // is read here.
        if (StringUtil.isNotEmpty(filename)) {
            // 忽略空行
            ignoreLine(sis);
            // 分段上传时重新确定文件名
            if (sliceable) {
                // In slice mode the name comes from the Filedata parameter if present, otherwise
                // from the sent name plus the total size and the value FileMimeType gives for the
                // content type, so every slice of one file maps to the same path.
                String filedata = parameters.get("Filedata");
                if (filedata != null) {
                    filename = filedata;
                } else {
                    filename = filename + '-' + rangeFileSize
                            + '.' + FileMimeType.getType(contentType);
                }
            }
            uploadFile.setOriginalFilename(filename);

            String fileExtensionName = getFileExtensionName(filename);
            if (!checkSupportFileType(fileExtensionName)) {
                throw new FileTypeNotSupportedException("Do not be supported file types, allowed to upload "
                        + "files of type: " + supportFileTypesList + ".");
            }

            File file = new File(uploadFilePath + filename);
            // Rejects names whose resolved path falls outside the upload directory before anything
            // is created.
            if (!isInsideDirectory(new File(uploadFilePath), file)) {
                throw new IOException("Illegal upload file name: " + filename);
            }
            // In slice mode an existing file is kept so later slices can fill it; otherwise it is
            // replaced only when overwriting is enabled.
            if (file.exists()) {
                if (!sliceable) {
                    if (isOverwriteFile) {
                        file.delete();
                        file.createNewFile();
                    } else {
                        throw new FileAlreadyExistsException("Upload file '" + filename + "' already exists");
                    }
                }
            } else {
                file.createNewFile();
            }

            if (sliceable) {
                isUploadCompleted = saveSliceData(sis, file);
            } else {
                isUploadCompleted = saveFileData(sis, file);
            }

            // Renaming happens only after a whole upload or the final slice, to a Uuid-based name
            // that keeps the extension.
            if (isUploadCompleted && autoRenameFile) {
                String destFilename = Uuid.next() + '.' + fileExtensionName;
                File dest = new File(uploadFilePath + destFilename);
                if (!isInsideDirectory(new File(uploadFilePath), dest)) {
                    throw new IOException("Illegal upload file name: " + destFilename);
                }
                file.renameTo(dest);
                uploadFile.setFilename(destFilename);
                uploadFile.setFile(dest);
            } else {
                uploadFile.setFilename(filename);
                uploadFile.setFile(file);
            }
        }

        // Parts are keyed by field name, so a later part with the same name replaces an earlier
        // one.
        uploadFiles.put(name, uploadFile);
    }

    /**
     * 处理请求表单（过滤非表单残余内容）
     * Content-disposition: form-data; name="xxx"; filename="xxx.txt"
     * Content-Type: application/..
     * @param sis InputStream
     * @param line 一行内容
     * @param uploadPath 上传路径
     * @throws IOException 文件IO异常
     * @throws FileTypeNotSupportedException 文件类型不支持异常
     * @throws FileAlreadyExistsException 重名文件异常
     * @throws FileSliceException 文件分段异常
     * @throws FileTooLargeException 文件过大异常
     */
    private void processRequestPayload(ServletInputStream sis, String line, String uploadPath)
            throws IOException, FileTypeNotSupportedException,
            FileAlreadyExistsException, FileSliceException, FileTooLargeException {
        // A header containing filename=" marks a file part; any other part is a field, whose blank
        // separator line is skipped before its value is read.
        if (line.indexOf(FILENAME) != -1) {
            // 取得上传的文件
            parseUploadFiles(sis, line, uploadPath);
        } else {
            // 略过空行
            ignoreLine(sis);
            // 取得表单域
            parseParameters(sis, line);
        }
    }

}
