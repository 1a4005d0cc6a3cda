package io.prisanor.sqlconverter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * 根据 JDBC URL 或 JDBC 元数据识别 SQL 方言。
 *
 * <p>
 * 这里只负责识别方言家族，不做 MySQL 5.6 或 5.7 这类版本特性判断。
 * </p>
 */
public final class SqlDialectResolver {

    private SqlDialectResolver() {
    }

    /**
     * 从 JDBC URL 识别方言。
     *
     * @param jdbcUrl JDBC URL
     * @return 识别到的方言；无法识别时返回空
     */
    public static Optional<SqlDialect> resolveJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
            return Optional.empty();
        }
        String normalized = jdbcUrl.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("jdbc:mysql:") || normalized.startsWith("jdbc:mariadb:")) {
            return Optional.of(SqlDialect.MYSQL);
        }
        // Each prefix includes its colon, so "jdbc:hive:" and "jdbc:hive2:" are separate checks
        // and "jdbc:hivex:" matches neither.
        if (normalized.startsWith("jdbc:hive:") || normalized.startsWith("jdbc:hive2:")) {
            return Optional.of(SqlDialect.HIVE);
        }
        if (normalized.startsWith("jdbc:clickhouse:") || normalized.startsWith("jdbc:ch:")) {
            return Optional.of(SqlDialect.CLICKHOUSE);
        }
        return Optional.empty();
    }

    /**
     * 从 JDBC URL 识别方言，无法识别时抛出异常。
     *
     * @param jdbcUrl JDBC URL
     * @return SQL 方言
     */
    public static SqlDialect requireJdbcUrl(String jdbcUrl) {
        return resolveJdbcUrl(jdbcUrl)
                .orElseThrow(() -> new SqlConversionException("无法从 JDBC URL 识别数据源方言：" + jdbcUrl));
    }

    /**
     * 从 DataSource 识别方言。
     *
     * <p>
     * 优先根据 JDBC metadata 中的 URL 识别；如果 URL 无法识别，则回退到数据库产品名。
     * </p>
     *
     * @param dataSource 数据源
     * @return 识别到的方言；无法识别时返回空
     */
    public static Optional<SqlDialect> resolveDataSource(DataSource dataSource) {
        if (dataSource == null) {
            return Optional.empty();
        }
        // Opens a real connection just to read metadata. Try-with-resources closes it on every
        // path, including an empty result or a thrown exception.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Optional<SqlDialect> dialect = resolveJdbcUrl(metaData.getURL());
            if (dialect.isPresent()) {
                return dialect;
            }
            // Product name is used only when the metadata URL matched no known prefix.
            return resolveProductName(metaData.getDatabaseProductName());
        } catch (SQLException e) {
            // SQLException is wrapped so callers see only SqlConversionException. An unrecognised
            // dialect is not an error here and yields empty.
            throw new SqlConversionException("无法读取 DataSource 元数据", e);
        }
    }

    /**
     * 从 DataSource 识别方言，无法识别时抛出异常。
     *
     * @param dataSource 数据源
     * @return SQL 方言
     */
    public static SqlDialect requireDataSource(DataSource dataSource) {
        return resolveDataSource(dataSource)
                .orElseThrow(() -> new SqlConversionException("无法从 DataSource 识别数据源方言"));
    }

    /**
     * Substring match checked in a fixed order: a name containing both "mysql" and "hive" resolves
     * to MYSQL.
     */
    public static Optional<SqlDialect> resolveProductName(String productName) {
        if (productName == null || productName.trim().isEmpty()) {
            return Optional.empty();
        }
        String normalized = productName.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("mysql") || normalized.contains("mariadb")) {
            return Optional.of(SqlDialect.MYSQL);
        }
        if (normalized.contains("hive")) {
            return Optional.of(SqlDialect.HIVE);
        }
        if (normalized.contains("clickhouse")) {
            return Optional.of(SqlDialect.CLICKHOUSE);
        }
        return Optional.empty();
    }
}
