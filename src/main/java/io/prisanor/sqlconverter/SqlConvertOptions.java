package io.prisanor.sqlconverter;

import java.util.Objects;

/**
 * SQL 转换选项。
 *
 * <p>
 * 通过 {@link #to(SqlDialect)} 指定目标方言，再按需覆盖源方言、末尾分号保留、ClickHouse 建表引擎子句和 Calcite 转换开关。所有参数都有默认值，最小用法只需要指定目标方言。
 * </p>
 */
public final class SqlConvertOptions {

    private final SqlDialect sourceDialect;
    private final SqlDialect targetDialect;
    private final boolean keepTrailingSemicolon;
    private final String clickHouseEngineClause;
    private final boolean calciteEnabled;

    private SqlConvertOptions(Builder builder) {
        // A null source or target dialect fails here with a NullPointerException naming the field.
        // An unset dialect is therefore caught when the options are built, not during conversion.
        this.sourceDialect = Objects.requireNonNull(builder.sourceDialect, "sourceDialect");
        this.targetDialect = Objects.requireNonNull(builder.targetDialect, "targetDialect");
        this.keepTrailingSemicolon = builder.keepTrailingSemicolon;
        // May be null or blank. The ClickHouse DDL step then appends no ENGINE clause at all.
        this.clickHouseEngineClause = builder.clickHouseEngineClause;
        this.calciteEnabled = builder.calciteEnabled;
    }

    /**
     * 创建选项构建器。
     *
     * @param targetDialect 目标方言
     * @return 构建器
     */
    public static Builder to(SqlDialect targetDialect) {
        return new Builder(targetDialect);
    }

    /**
     * 获取源方言。
     *
     * @return 源方言
     */
    public SqlDialect getSourceDialect() {
        return sourceDialect;
    }

    /**
     * 获取目标方言。
     *
     * @return 目标方言
     */
    public SqlDialect getTargetDialect() {
        return targetDialect;
    }

    /**
     * 是否保留原 SQL 末尾分号。
     *
     * @return true 表示保留
     */
    public boolean isKeepTrailingSemicolon() {
        return keepTrailingSemicolon;
    }

    /**
     * 获取 ClickHouse 建表默认引擎子句。
     *
     * <p>
     * 当转换 {@code CREATE TABLE} 且目标方言为 ClickHouse 时，如果 SQL 未显式指定 ENGINE，则自动追加该引擎子句。
     * </p>
     *
     * @return ENGINE 子句片段
     */
    public String getClickHouseEngineClause() {
        return clickHouseEngineClause;
    }

    /**
     * 是否启用 Calcite 默认 SQL 方言转换。
     *
     * @return true 表示启用
     */
    public boolean isCalciteEnabled() {
        return calciteEnabled;
    }

    /**
     * {@link SqlConvertOptions} 构建器。
     */
    public static final class Builder {

        /**
         * Defaults to MySQL, the only source dialect DefaultSqlConverter accepts.
         */
        private SqlDialect sourceDialect = SqlDialect.MYSQL;
        private final SqlDialect targetDialect;
        private boolean keepTrailingSemicolon = true;
        /**
         * Appended as " ENGINE = " plus this text, and only when the CREATE TABLE has no ENGINE
         * setting left after MySQL table options are stripped.
         */
        private String clickHouseEngineClause = "MergeTree ORDER BY tuple()";
        private boolean calciteEnabled = true;

        private Builder(SqlDialect targetDialect) {
            // Not checked here. A null target only surfaces when build() is called.
            this.targetDialect = targetDialect;
        }

        /**
         * 指定源方言。默认：MySQL。
         */
        public Builder sourceDialect(SqlDialect sourceDialect) {
            this.sourceDialect = sourceDialect;
            return this;
        }

        /**
         * 是否保留原 SQL 末尾分号。默认：true。
         */
        public Builder keepTrailingSemicolon(boolean keepTrailingSemicolon) {
            this.keepTrailingSemicolon = keepTrailingSemicolon;
            return this;
        }

        /**
         * 指定 ClickHouse 建表默认引擎子句。默认：MergeTree ORDER BY tuple()。
         */
        public Builder clickHouseEngineClause(String clickHouseEngineClause) {
            this.clickHouseEngineClause = clickHouseEngineClause;
            return this;
        }

        /**
         * 是否启用 Calcite 默认 SQL 方言转换。默认：true。
         */
        public Builder calciteEnabled(boolean calciteEnabled) {
            this.calciteEnabled = calciteEnabled;
            return this;
        }

        /**
         * 构建转换选项。
         *
         * @return 不可变转换选项
         */
        public SqlConvertOptions build() {
            return new SqlConvertOptions(this);
        }
    }
}
