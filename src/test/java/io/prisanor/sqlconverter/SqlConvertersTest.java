/*
 * Pins the exact text the default converter produces from MySQL-style SQL for Hive and ClickHouse.
 * The default path reprints queries with one clause per line and backquoted names. The
 * calciteEnabled(false) path keeps the input layout and applies only text rewrites. It also covers
 * DDL type mapping, the ClickHouse engine clause, source and target dialect checks, and JDBC URL
 * prefix resolution.
 */
package io.prisanor.sqlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class SqlConvertersTest {

    private final SqlConverter converter = SqlConverters.getDefault();

    /**
     * Disables Calcite, so untouched tokens keep their spacing and case and only the function
     * rewrites show.
     */
    private String raw(String sql, SqlDialect target) {
        return converter.convert(sql, SqlConvertOptions.to(target).calciteEnabled(false).build());
    }

    /**
     * Converts a fixed one-column table so that only the engine clause varies; int(11) becomes
     * Int32.
     */
    private String engine(String clause) {
        return converter.convert("CREATE TABLE t (id int(11))",
                SqlConvertOptions.to(SqlDialect.CLICKHOUSE).clickHouseEngineClause(clause).build());
    }

    @Test
    void mysqlToHive() {
        // MySQL LIMIT 10, 20 means offset 10 and count 20, so it becomes LIMIT 20 OFFSET 10; the
        // trailing semicolon is kept by default.
        assertEquals("SELECT COALESCE(`name`, 'x'), CURRENT_TIMESTAMP\nFROM `users`\nLIMIT 20\nOFFSET 10;",
                converter.convert("SELECT IFNULL(name, 'x'), NOW() FROM users LIMIT 10, 20;", SqlDialect.HIVE));
    }

    @Test
    void mysqlToClickHouse() {
        // unsigned, AUTO_INCREMENT, ENGINE=InnoDB and the charset are dropped, and the default
        // ENGINE = MergeTree ORDER BY tuple() is appended.
        assertEquals("CREATE TABLE t (id Int32 NOT NULL, name String, PRIMARY KEY (id)) ENGINE = MergeTree ORDER BY tuple()",
                converter.convert("CREATE TABLE t (id int(11) unsigned NOT NULL AUTO_INCREMENT, name varchar(64), "
                        + "PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4", SqlDialect.CLICKHOUSE));
        // Unlike the Hive output, ClickHouse keeps LIMIT and OFFSET on one line.
        assertEquals("SELECT `today`()\nFROM `t`\nLIMIT 20 OFFSET 10",
                converter.convert("SELECT CURDATE() FROM t LIMIT 10, 20", SqlDialect.CLICKHOUSE));
    }

    @Test
    void convertWithOptions() {
        SqlConvertOptions options = SqlConvertOptions.to(SqlDialect.CLICKHOUSE)
                .sourceDialect(SqlDialect.MYSQL)
                .keepTrailingSemicolon(false)
                .clickHouseEngineClause("Log")
                .calciteEnabled(false)
                .build();
        // The semicolon is dropped and Log replaces the InnoDB engine.
        assertEquals("CREATE TABLE t (d DateTime) ENGINE = Log",
                converter.convert("CREATE TABLE t (d datetime) ENGINE=InnoDB;", options));
        // Without Calcite, NOW() is only lowered to now().
        assertEquals("SELECT now() FROM t LIMIT 2 OFFSET 1", converter.convert("SELECT NOW() FROM t LIMIT 1, 2;", options));
    }

    @Test
    void convertByJdbcUrl() {
        assertEquals("SELECT `toDate`(`d`)\nFROM `t`",
                converter.convert("SELECT DATE(d) FROM t", "jdbc:clickhouse://localhost:8123/default"));
        // The first URL gives the source and the second the target, so MySQL CURDATE() becomes
        // Hive CURRENT_DATE.
        assertEquals("SELECT CURRENT_DATE\nFROM `t`",
                converter.convert("SELECT CURDATE() FROM t", "jdbc:mysql://localhost:3306/db",
                        "jdbc:hive2://localhost:10000/default"));
    }

    @Test
    void functionRewrites() {
        // Calls the rules do not fit stay as written: one-argument IFNULL, NOW(3), 'now()' inside
        // a string, names that merely contain now, DATE_FORMAT with a column pattern, and
        // three-argument GROUP_CONCAT.
        assertEquals("SELECT coalesce(a, b), current_timestamp, current_date, to_date(d), 'now()', my_now(), nowx(), "
                        + "IFNULL(a), NOW(3), DATE_FORMAT(d, fmt), GROUP_CONCAT(a, b, c)",
                raw("SELECT IFNULL(a, b), NOW(), CURDATE(), DATE(d), 'now()', my_now(), nowx(), "
                        + "IFNULL(a), NOW(3), DATE_FORMAT(d, fmt), GROUP_CONCAT(a, b, c)", SqlDialect.HIVE));
        // A space before the parentheses and lowercase names still match.
        assertEquals("SELECT now(), today(), toDate(d)", raw("SELECT now (), CURDATE(), date(d)", SqlDialect.CLICKHOUSE));
    }

    @Test
    void groupConcatSeparators() {
        // Without SEPARATOR the separator defaults to ',', and two arguments are joined with
        // concat.
        assertEquals("SELECT concat_ws('|', collect_list(name)), concat_ws(',', collect_list(concat(a, '-'))), concat_ws(',', collect_list(b))",
                raw("SELECT GROUP_CONCAT(name SEPARATOR '|'), GROUP_CONCAT(a, '-'), GROUP_CONCAT(b)", SqlDialect.HIVE));
        // ClickHouse wraps each argument, and the concat result, in toString.
        assertEquals("SELECT arrayStringConcat(groupArray(toString(id)), ';'), "
                        + "arrayStringConcat(groupArray(toString(concat(toString(a), toString(b)))), ';')",
                raw("SELECT GROUP_CONCAT(id separator ';'), GROUP_CONCAT(a, b SEPARATOR ';')", SqlDialect.CLICKHOUSE));
    }

    @Test
    void dateFormatPatterns() {
        // %i becomes mm, %s ss, %c M, %e d, %h hh and %p a, and the double-quoted pattern comes
        // out single-quoted.
        assertEquals("SELECT date_format(d, 'yyyy-MM-dd HH:mm:ss'), date_format(d, 'yy/M/d hh a')",
                raw("SELECT DATE_FORMAT(d, '%Y-%m-%d %H:%i:%s'), DATE_FORMAT(d, \"%y/%c/%e %h %p\")", SqlDialect.HIVE));
        // For ClickHouse only %i becomes %M and %s becomes %S.
        assertEquals("SELECT formatDateTime(d, '%Y-%m-%d %H:%M:%S')",
                raw("SELECT DATE_FORMAT(d, '%Y-%m-%d %H:%i:%s')", SqlDialect.CLICKHOUSE));
    }

    @Test
    void ddlTypesAndTableOptions() {
        String ddl = "CREATE TABLE t (a tinyint(1), b bigint(20) unsigned, c int, n varchar(10) CHARACTER SET utf8 COLLATE utf8_bin, "
                + "x longtext, d datetime, e date, f double, g float, ts timestamp, bl blob) DEFAULT CHARSET=utf8 COMMENT='t'";
        // Hive drops display widths, unsigned and table options, maps varchar and longtext to
        // string, datetime to timestamp and blob to binary.
        assertEquals("CREATE TABLE t (a tinyint, b bigint, c int, n string, x string, d timestamp, e date, f double, g float, "
                + "ts timestamp, bl binary)", converter.convert(ddl, SqlDialect.HIVE));
        // A bare int stays int, while tinyint(1) and bigint(20) map to Int8 and Int64.
        assertEquals("CREATE TABLE t (a Int8, b Int64, c int, n String, x String, d DateTime, e Date, f Float64, g Float32, "
                + "ts DateTime, bl String) ENGINE = MergeTree ORDER BY tuple()", converter.convert(ddl, SqlDialect.CLICKHOUSE));
    }

    @Test
    void clickHouseEngineClause() {
        // The given clause is trimmed before ENGINE = is prefixed.
        assertEquals("CREATE TABLE t (id Int32) ENGINE = ReplacingMergeTree ORDER BY id", engine(" ReplacingMergeTree ORDER BY id "));
        // A blank clause, like null, omits the engine altogether.
        assertEquals("CREATE TABLE t (id Int32)", engine("  "));
        assertEquals("CREATE TABLE t (id Int32)", engine(null));
        // An ENGINE already present after COMMENT is kept as written rather than replaced.
        assertEquals("CREATE TABLE t (id Int32) COMMENT='x' ENGINE=Memory",
                converter.convert("CREATE TABLE t (id int(11)) COMMENT='x' ENGINE=Memory", SqlDialect.CLICKHOUSE));
    }

    @Test
    void dialectChecks() {
        // With the same source and target the input comes back unchanged, semicolon included, even
        // though keepTrailingSemicolon is false.
        assertEquals("SELECT IFNULL(a, b);", converter.convert("SELECT IFNULL(a, b);", SqlConvertOptions.to(SqlDialect.HIVE)
                .sourceDialect(SqlDialect.HIVE).keepTrailingSemicolon(false).build()));
        // Hive as a source is rejected.
        assertThrows(SqlConversionException.class, () -> converter.convert("SELECT 1",
                SqlConvertOptions.to(SqlDialect.CLICKHOUSE).sourceDialect(SqlDialect.HIVE).build()));
        // A null target raises NullPointerException, not SqlConversionException.
        assertThrows(NullPointerException.class, () -> converter.convert("SELECT 1", (SqlDialect) null));
    }

    @Test
    void jdbcUrlPrefixes() {
        assertEquals(Optional.of(SqlDialect.MYSQL), SqlDialectResolver.resolveJdbcUrl("jdbc:mariadb://h/db"));
        assertEquals(Optional.of(SqlDialect.HIVE), SqlDialectResolver.resolveJdbcUrl("jdbc:hive://h/db"));
        // Matching ignores case and surrounding spaces.
        assertEquals(Optional.of(SqlDialect.CLICKHOUSE), SqlDialectResolver.resolveJdbcUrl(" JDBC:CH://h/db"));
        // hivex does not count as hive, so a prefix alone does not match.
        assertEquals(Optional.empty(), SqlDialectResolver.resolveJdbcUrl("jdbc:hivex://h/db"));
        assertEquals(Optional.empty(), SqlDialectResolver.resolveJdbcUrl(null));
        // A URL that resolves to no dialect makes convert throw rather than guess.
        assertThrows(SqlConversionException.class, () -> converter.convert("SELECT 1", "jdbc:postgresql://localhost/db"));
    }
}
