package cn.dradaria.framework.mvc.upload;

import cn.dradaria.framework.entity.Encoding;

import java.util.Map;

/**
 * 文件上传接口
 */
public interface Uploader {
    /**
     * 保存上传文件
     * @param uploadFilePath 上传路径
     * @param allowFileSize 文件限制大小
     * @throws FileTooLargeException 文件过大异常
     * @throws IllegalRequestException 非法请求异常
     * @throws FileAlreadyExistsException 重名文件异常
     * @throws FileTypeNotSupportedException 文件类型不支持异常
     * @throws FileSliceException 文件分段异常
     * @throws UploadException 上传异常
     */
    void save(String uploadFilePath, int allowFileSize) throws FileTooLargeException,
            IllegalRequestException, FileTypeNotSupportedException,
            FileAlreadyExistsException, FileSliceException, UploadException;

    /**
     * 获取参数值
     * @param name 参数名称
     * @return String
     */
    String getParameter(String name);

    /**
     * 获取参数
     * @return Map
     */
    Map<String, String> getParameters();

    /**
     * 获取上传文件
     * @param name 上传文件key
     * @return UploadFile
     */
    UploadFile getUploadFile(String name);

    /**
     * 获取上传文件
     * @return Map
     */
    Map<String, UploadFile> getUploadFiles();

    /**
     * 文件是否自动重命名
     * @param autoRenameFile 是否重命名文件
     */
    void setAutoRenameFile(boolean autoRenameFile);

    /**
     * 是否覆盖同名文件
     * @param isOverwriteFile 是否覆盖文件
     */
    void setOverwriteFile(boolean isOverwriteFile);

    /**
     * 设置编码
     * @param encoding 编码（UTF-8、GBK等）
     */
    void setEncoding(Encoding encoding);

    /**
     * 设置支持的文件类型
     * @param supportFileTypes 文件类型（例如：txt、png、jpg）
     */
    void setSupportFileTypes(String[] supportFileTypes);

    /**
     * 是否完整上传
     * @return 文件上传是否已经完成
     */
    boolean isUploadCompleted();
}
