package io.prisanor.sqlconverter;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.function.Function;

import javax.sql.DataSource;

/**
 * 测试用替身：代替无法在每台机器上获得的 ClickHouse、Hive 等数据库服务器。
 *
 * <p>
 * 返回的 DataSource 不连接任何服务器，其连接的元数据只报告给定的 JDBC URL 和数据库产品名。
 * 仅实现 {@link SqlDialectResolver} 调用的成员，其余方法抛出 {@link UnsupportedOperationException}。
 * </p>
 */
public final class StubDataSource {

    private StubDataSource() {
    }

    /**
     * 创建替身数据源。
     *
     * @param url         元数据报告的 JDBC URL
     * @param productName 元数据报告的数据库产品名
     * @return 数据源
     */
    public static DataSource of(String url, String productName) {
        DatabaseMetaData metaData = proxy(DatabaseMetaData.class, name ->
                "getURL".equals(name) ? url : "getDatabaseProductName".equals(name) ? productName : unsupported(name));
        Connection connection = proxy(Connection.class, name ->
                "getMetaData".equals(name) ? metaData : "close".equals(name) ? null : unsupported(name));
        return proxy(DataSource.class, name -> "getConnection".equals(name) ? connection : unsupported(name));
    }

    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.apply(method.getName())));
    }

    private static Object unsupported(String name) {
        throw new UnsupportedOperationException(name);
    }
}
