package io.prisanor.sqlconverter;

/**
 * SQL 转换失败时抛出的异常。
 *
 * <p>
 * 包括无法识别数据源方言、无法读取 DataSource 元数据以及不支持的源方言。
 * </p>
 */
public class SqlConversionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 创建转换异常。
     *
     * @param message 异常信息
     */
    public SqlConversionException(String message) {
        super(message);
    }

    /**
     * 创建带原因的转换异常。
     *
     * @param message 异常信息
     * @param cause   原始异常
     */
    public SqlConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
