package io.prisanor.sqlconverter;

import io.prisanor.sqlconverter.core.DefaultSqlConverter;

/**
 * 创建内置 SQL 转换器的工厂。
 */
public final class SqlConverters {

    /**
     * Every getDefault() call returns this one instance. The converter keeps no per-call fields,
     * only static patterns and parser config.
     */
    private static final SqlConverter DEFAULT = new DefaultSqlConverter();

    private SqlConverters() {
    }

    /**
     * 获取默认 SQL 转换器。
     *
     * @return 默认转换器
     */
    public static SqlConverter getDefault() {
        return DEFAULT;
    }
}
