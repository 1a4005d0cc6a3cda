/*
 * Checks that the converter identifies a dialect from a DataSource's connection metadata. A
 * recognised JDBC URL decides it first, and the database product name is the fallback. The
 * DataSources reach no server and report only the URL and product name they are given. A source
 * that cannot be identified, or cannot be reached, ends in SqlConversionException.
 */
package io.prisanor.sqlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

class DataSourceConvertTest {

    private final SqlConverter converter = SqlConverters.getDefault();
    private final DataSource clickHouse = StubDataSource.of("jdbc:clickhouse://localhost:8123/default", "ClickHouse");
    /**
     * The URL scheme matches no dialect, so only the product name "Apache Hive" can identify this
     * source.
     */
    private final DataSource hive = StubDataSource.of("jdbc:unknown://localhost:10000/default", "Apache Hive");

    @Test
    void convertByDataSource() {
        // ClickHouse output backquotes identifiers and function names and lowers NOW() to now().
        assertEquals("SELECT `now`()\nFROM `t`", converter.convert("SELECT NOW() FROM t", clickHouse));
    }

    @Test
    void productNameFallback() {
        // The product name resolves this to Hive, so NOW() becomes CURRENT_TIMESTAMP, as it does
        // in mysqlToHive.
        assertEquals("SELECT CURRENT_TIMESTAMP\nFROM `t`", converter.convert("SELECT NOW() FROM t", hive));
        // With Hive as the source and ClickHouse as the target the pair is rejected, matching
        // dialectChecks.
        assertThrows(SqlConversionException.class, () -> converter.convert("SELECT 1", hive, clickHouse));
    }

    @Test
    void unknownDataSource() {
        DataSource unknown = StubDataSource.of("jdbc:unknown://localhost/db", "Unknown DB");
        assertThrows(SqlConversionException.class, () -> converter.convert("SELECT 1", unknown));
    }

    @Test
    void unreachableDataSource() throws SQLException {
        MariaDbDataSource mariaDb = new MariaDbDataSource();
        // Port 1 with a short connect timeout makes the metadata lookup fail quickly.
        mariaDb.setUrl("jdbc:mariadb://localhost:1/db?connectTimeout=2000");
        SqlConversionException e = assertThrows(SqlConversionException.class,
                () -> converter.convert("SELECT 1", mariaDb, clickHouse));
        // The driver's SQLException is kept as the cause of the wrapping exception.
        assertInstanceOf(SQLException.class, e.getCause());
    }
}
