package io.prisanor.sqlconverter;

import javax.sql.DataSource;

/**
 * SQL 方言转换入口。
 *
 * <p>
 * 用于转换 MySQL、Hive 和 ClickHouse 之间的常见差异。
 * </p>
 */
public interface SqlConverter {

    /**
     * 按目标方言转换 SQL，源方言默认为 MySQL。
     *
     * @param sql          原始 SQL
     * @param targetDialect 目标方言
     * @return 转换后的 SQL
     */
    String convert(String sql, SqlDialect targetDialect);

    /**
     * 按完整选项转换 SQL。
     *
     * @param sql     原始 SQL
     * @param options 转换选项
     * @return 转换后的 SQL
     */
    String convert(String sql, SqlConvertOptions options);

    /**
     * 按目标 JDBC URL 转换 SQL。
     *
     * <p>
     * 源方言仍默认为 MySQL，目标方言从 JDBC URL 自动识别。
     * </p>
     *
     * @param sql           原始 SQL
     * @param targetJdbcUrl 目标 JDBC URL
     * @return 转换后的 SQL
     */
    String convert(String sql, String targetJdbcUrl);

    /**
     * 按源和目标 JDBC URL 转换 SQL。
     *
     * @param sql           原始 SQL
     * @param sourceJdbcUrl 源 JDBC URL
     * @param targetJdbcUrl 目标 JDBC URL
     * @return 转换后的 SQL
     */
    String convert(String sql, String sourceJdbcUrl, String targetJdbcUrl);

    /**
     * 按目标 DataSource 转换 SQL。
     *
     * <p>
     * 源方言仍默认为 MySQL，目标方言从 DataSource 元数据自动探测。
     * </p>
     *
     * @param sql              原始 SQL
     * @param targetDataSource 目标数据源
     * @return 转换后的 SQL
     */
    String convert(String sql, DataSource targetDataSource);

    /**
     * 按源和目标 DataSource 转换 SQL。
     *
     * @param sql              原始 SQL
     * @param sourceDataSource 源数据源
     * @param targetDataSource 目标数据源
     * @return 转换后的 SQL
     */
    String convert(String sql, DataSource sourceDataSource, DataSource targetDataSource);
}
