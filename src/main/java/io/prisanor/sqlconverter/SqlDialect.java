package io.prisanor.sqlconverter;

/**
 * 支持转换的数据库 SQL 方言。
 *
 * <p>
 * 当前自动探测覆盖 MySQL、Hive、ClickHouse。
 * </p>
 */
public enum SqlDialect {

    /**
     * MySQL / MariaDB。
     */
    MYSQL,

    /**
     * Hive。
     */
    HIVE,

    /**
     * ClickHouse。
     */
    CLICKHOUSE;
}
