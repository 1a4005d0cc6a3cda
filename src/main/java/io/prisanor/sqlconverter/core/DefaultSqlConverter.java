/*
 * Converts MySQL statements to Hive or ClickHouse text through a fixed pipeline. It trims the
 * input and removes one trailing semicolon, then rewrites known function calls by scanning the
 * text, optionally parses and re-renders the statement with Calcite, turns `LIMIT offset, rows`
 * into `LIMIT rows OFFSET offset`, and rewrites `CREATE TABLE` statements with regular
 * expressions. It puts the semicolon back when the options ask for it. The JDBC URL and DataSource
 * overloads only resolve dialects and delegate to the options-based method. The function scanners
 * share one quote-toggling rule, and the class keeps no per-instance state: only static patterns
 * and the parser config.
 */
package io.prisanor.sqlconverter.core;

import io.prisanor.sqlconverter.SqlConversionException;
import io.prisanor.sqlconverter.SqlConvertOptions;
import io.prisanor.sqlconverter.SqlConverter;
import io.prisanor.sqlconverter.SqlDialect;
import io.prisanor.sqlconverter.SqlDialectResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.calcite.config.Lex;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.ClickHouseSqlDialect;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

/**
 * 默认 SQL 转换器。
 *
 * <p>
 * 内置规则覆盖了 MySQL -> Hive 以及 MySQL -> ClickHouse 的高频通用语法场景：<br>
 * 1. 函数级别重写：
 * {@code IFNULL}、{@code NOW}、{@code CURDATE}、{@code DATE}、{@code DATE_FORMAT}、{@code GROUP_CONCAT}<br>
 * 2. 分页语法重写：MySQL {@code LIMIT offset, rows} 转成标准 {@code LIMIT rows OFFSET offset}<br>
 * 3. DDL 重写：移除 MySQL 专属列属性和表属性。
 * </p>
 *
 * <p>
 * 实现策略是“按方言递进转换”：先解析函数参数，再按目标方言输出等价表达式。
 * </p>
 */
public class DefaultSqlConverter implements SqlConverter {

    /**
     * 匹配 MySQL {@code LIMIT offset, rows} 语法。
     */
    private static final Pattern LIMIT_OFFSET_PATTERN =
            Pattern.compile("(?i)\\blimit\\s+(\\d+)\\s*,\\s*(\\d+)\\b");
    /**
     * 匹配 MySQL {@code GROUP_CONCAT(expr SEPARATOR ',')} 语法。
     */
    private static final Pattern GROUP_CONCAT_SEPARATOR_PATTERN =
            Pattern.compile("(?is)^(.+?)\\s+separator\\s+((?:'[^']*')|(?:\"[^\"]*\"))\\s*$");
    /**
     * 识别语句是否为建表语句，后续需要走 DDL 维度的方言改写。
     */
    private static final Pattern CREATE_TABLE_PATTERN =
            Pattern.compile("(?is)^\\s*create\\s+table\\b.*");
    /**
     * Shared by every Calcite parse; the MySQL lexer and MySQL 5 conformance let backtick
     * identifiers and MySQL-only syntax parse, and any parse failure falls back to the unparsed
     * text.
     */
    private static final SqlParser.Config MYSQL_PARSER_CONFIG = SqlParser.config()
            .withLex(Lex.MYSQL)
            .withConformance(SqlConformanceEnum.MYSQL_5);

    @Override
    public String convert(String sql, SqlDialect targetDialect) {
        // The builder defaults apply here: source MySQL, the semicolon kept, Calcite enabled, and
        // the MergeTree engine clause.
        return convert(sql, SqlConvertOptions.to(targetDialect).build());
    }

    @Override
    public String convert(String sql, SqlConvertOptions options) {
        // A null options object fails at once, while null or blank SQL is returned untouched
        // before any dialect check is made.
        Objects.requireNonNull(options, "options");
        if (sql == null || sql.trim().isEmpty()) {
            return sql;
        }
        // When source equals target, the original text comes back untrimmed, even for a non-MySQL
        // source such as HIVE to HIVE, so this check must stay ahead of the source check below.
        if (options.getSourceDialect() == options.getTargetDialect()) {
            return sql;
        }
        // Every remaining case has a different source and target, and only MySQL is accepted as
        // the source.
        if (options.getSourceDialect() != SqlDialect.MYSQL) {
            throw new SqlConversionException("当前仅支持 MYSQL 作为源方言");
        }

        // 先做函数级重写，再做 Calcite 渲染、分页和 DDL 调整。
        boolean hasTrailingSemicolon = sql.trim().endsWith(";");
        // Only one semicolon is removed, so "SELECT 1 ;" becomes "SELECT 1", while "a;;" keeps one
        // semicolon in the text that is converted.
        String converted = stripTrailingSemicolon(sql.trim());

        // Function rewriting runs first, so Calcite parses text that already holds target-dialect
        // calls; if that text does not parse, it passes on unchanged to the LIMIT and DDL steps.
        converted = rewriteFunctions(converted, options.getTargetDialect());
        converted = rewriteByCalcite(converted, options);
        converted = rewriteLimit(converted);
        converted = rewriteDdl(converted, options);

        // 原 SQL 以分号结尾且选项要求保留时，补回末尾分号。
        if (options.isKeepTrailingSemicolon() && hasTrailingSemicolon) {
            // The semicolon is appended directly with no space, so "SELECT 1 ;" comes back ending
            // in "...;".
            return converted + ";";
        }
        return converted;
    }

    @Override
    public String convert(String sql, String targetJdbcUrl) {
        // An unrecognised URL throws SqlConversionException from the resolver, so no conversion is
        // attempted.
        return convert(sql, SqlDialectResolver.requireJdbcUrl(targetJdbcUrl));
    }

    @Override
    public String convert(String sql, String sourceJdbcUrl, String targetJdbcUrl) {
        // Both URLs must resolve; when they resolve to the same dialect, the options method
        // returns the SQL unchanged.
        SqlDialect sourceDialect = SqlDialectResolver.requireJdbcUrl(sourceJdbcUrl);
        SqlDialect targetDialect = SqlDialectResolver.requireJdbcUrl(targetJdbcUrl);
        return convert(sql, SqlConvertOptions.to(targetDialect).sourceDialect(sourceDialect).build());
    }

    @Override
    public String convert(String sql, DataSource targetDataSource) {
        // Detection opens a connection through the resolver to read JDBC metadata, and metadata
        // errors surface as SqlConversionException.
        return convert(sql, SqlDialectResolver.requireDataSource(targetDataSource));
    }

    @Override
    public String convert(String sql, DataSource sourceDataSource, DataSource targetDataSource) {
        // One connection is opened per data source, and a failure on the source stops before the
        // target is queried.
        SqlDialect sourceDialect = SqlDialectResolver.requireDataSource(sourceDataSource);
        SqlDialect targetDialect = SqlDialectResolver.requireDataSource(targetDataSource);
        return convert(sql, SqlConvertOptions.to(targetDialect).sourceDialect(sourceDialect).build());
    }

    /**
     * 执行函数级替换。
     *
     * @param sql          原始 SQL
     * @param targetDialect 目标 SQL 方言
     * @return 转换后的 SQL
     */
    private String rewriteFunctions(String sql, SqlDialect targetDialect) {
        // 每一层只处理一种函数。
        String result = sql;
        // Each pass scans the whole string, so nested calls of different functions are all
        // reached; a mapper returning null, here for any argument count other than two, leaves
        // that call's text as it was.
        result = rewriteFunction(result, "IFNULL", args -> args.size() == 2
                ? "coalesce(" + args.get(0) + ", " + args.get(1) + ")" : null);
        // NOW() maps only with zero arguments; Hive gets current_timestamp and any other target
        // gets now().
        result = rewriteFunction(result, "NOW", args -> args.isEmpty()
                ? (targetDialect == SqlDialect.HIVE ? "current_timestamp" : "now()") : null);
        result = rewriteFunction(result, "CURDATE", args -> args.isEmpty()
                ? (targetDialect == SqlDialect.HIVE ? "current_date" : "today()") : null);
        // Runs before DATE_FORMAT, so DATE_FORMAT(DATE(x), '%Y') first becomes
        // DATE_FORMAT(to_date(x), '%Y') for Hive; the DATE_FORMAT name itself is not matched here
        // because "_" rather than "(" follows "date".
        result = rewriteFunction(result, "DATE", args -> args.size() == 1
                ? (targetDialect == SqlDialect.HIVE ? "to_date(" + args.get(0) + ")" : "toDate(" + args.get(0) + ")") : null);
        // Returns null, and so keeps the call, unless there are two arguments and the pattern is a
        // quoted literal.
        result = rewriteFunction(result, "DATE_FORMAT", args -> rewriteDateFormat(args, targetDialect));
        // Accepts one or two value arguments, with an optional SEPARATOR at the end of the last
        // one.
        result = rewriteFunction(result, "GROUP_CONCAT", args -> rewriteGroupConcat(args, targetDialect));
        return result;
    }

    /**
     * 先使用 Calcite 的默认 MySQL 解析与 Hive/ClickHouse 方言渲染，再交由后续语法重写规则补齐内置实现未覆盖的差异。
     *
     * @param sql      原始 SQL
     * @param options  转换选项
     * @return Calcite 默认转换结果；解析失败时原样返回
     */
    private String rewriteByCalcite(String sql, SqlConvertOptions options) {
        // DDL skips Calcite because rewriteDdl handles it with regular expressions on the raw
        // text.
        if (!options.isCalciteEnabled() || CREATE_TABLE_PATTERN.matcher(sql).matches()) {
            return sql;
        }

        try {
            SqlParser parser = SqlParser.create(sql, MYSQL_PARSER_CONFIG);
            // parseStmt reads a single statement, so input holding several statements raises
            // SqlParseException and takes the fallback below.
            SqlNode sqlNode = parser.parseStmt();
            return sqlNode.toSqlString(toCalciteDialect(options.getTargetDialect())).getSql();
        } catch (SqlParseException e) {
            // Only parse errors are absorbed; the input is returned so that the later regex steps
            // still run on it.
            return sql;
        }
    }

    /**
     * Convert returns early when source and target are both MySQL, so the MySQL branch is only a
     * default mapping.
     */
    private org.apache.calcite.sql.SqlDialect toCalciteDialect(SqlDialect dialect) {
        if (dialect == SqlDialect.HIVE) {
            return HiveSqlDialect.DEFAULT;
        }
        if (dialect == SqlDialect.CLICKHOUSE) {
            return ClickHouseSqlDialect.DEFAULT;
        }
        return org.apache.calcite.sql.SqlDialect.DatabaseProduct.MYSQL.getDialect();
    }

    /**
     * 重写 {@code DATE_FORMAT} 函数。
     *
     * @param args          参数列表
     * @param targetDialect 目标方言
     * @return 重写后的表达式
     */
    private String rewriteDateFormat(List<String> args, SqlDialect targetDialect) {
        // Any other argument count keeps the original DATE_FORMAT call.
        if (args.size() != 2) {
            return null;
        }
        String expression = args.get(0);
        // MySQL 常见格式化参数在目标方言中是不同的 pattern 规则，这里进行映射。
        String pattern = args.get(1).trim();
        // A non-literal pattern, such as a column, yields null and keeps the call; a double-quoted
        // pattern comes out single-quoted.
        String unquoted = unquote(pattern);
        if (unquoted == null) {
            return null;
        }
        if (targetDialect == SqlDialect.HIVE) {
            // Example: DATE_FORMAT(d, '%Y-%m-%d') becomes date_format(d, 'yyyy-MM-dd').
            return "date_format(" + expression + ", '" + mysqlDateFormatToHive(unquoted) + "')";
        }
        // Every non-Hive target gets formatDateTime, e.g. '%H:%i' becomes '%H:%M'.
        return "formatDateTime(" + expression + ", '" + mysqlDateFormatToClickHouse(unquoted) + "')";
    }

    /**
     * 重写 {@code GROUP_CONCAT} 函数。
     *
     * @param args          参数列表
     * @param targetDialect 目标方言
     * @return 重写后的表达式
     */
    private String rewriteGroupConcat(List<String> args, SqlDialect targetDialect) {
        // Zero or more than two arguments keep the original call text.
        if (args.isEmpty() || args.size() > 2) {
            return null;
        }

        // 将 MySQL 的 GROUP_CONCAT 主流语法落地为目标方言可识别的组合函数。
        String expression = args.get(args.size() - 1).trim();
        // The default separator is a quoted literal, so it can be pasted into the output the same
        // way as a matched one.
        String separator = "','";
        // A SEPARATOR follows the last value expression. Example:
        // GROUP_CONCAT(name SEPARATOR ';') becomes concat_ws(';', collect_list(name)) for Hive.
        Matcher separatorMatcher = GROUP_CONCAT_SEPARATOR_PATTERN.matcher(expression);
        if (separatorMatcher.matches()) {
            expression = separatorMatcher.group(1).trim();
            // The separator keeps its own quotes, e.g. ';' or "|", and is copied as written.
            separator = separatorMatcher.group(2).trim();
        }
        // Example: GROUP_CONCAT(a, b) for Hive becomes concat_ws(',', collect_list(concat(a, b))).
        if (args.size() == 2) {
            // MySQL concatenates both value expressions per row; neither is a separator.
            expression = targetDialect == SqlDialect.HIVE
                    ? "concat(" + args.get(0).trim() + ", " + expression + ")"
                    : "concat(toString(" + args.get(0).trim() + "), toString(" + expression + "))";
        }
        if (targetDialect == SqlDialect.HIVE) {
            return "concat_ws(" + separator + ", collect_list(" + expression + "))";
        }
        // Example: GROUP_CONCAT(name SEPARATOR ';') for ClickHouse becomes
        // arrayStringConcat(groupArray(toString(name)), ';').
        return "arrayStringConcat(groupArray(toString(" + expression + ")), " + separator + ")";
    }

    /**
     * 重写 MySQL 分页语法为标准 SQL 语法。
     *
     * @param sql 原始 SQL
     * @return 重写后的 SQL
     */
    private String rewriteLimit(String sql) {
        // Group 1 is the offset and group 2 the row count, so "limit 10, 20" becomes "LIMIT 20
        // OFFSET 10"; the replacement holds only digits and keywords, so appendReplacement's
        // dollar and backslash handling never comes into play.
        Matcher matcher = LIMIT_OFFSET_PATTERN.matcher(sql);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, "LIMIT " + matcher.group(2)
                    + " OFFSET " + matcher.group(1));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * 重写建表语句 DDL。
     *
     * @param sql     原始 SQL
     * @param options 转换选项
     * @return 重写后的 SQL
     */
    private String rewriteDdl(String sql, SqlConvertOptions options) {
        // The pattern is anchored with DOTALL, so a multi-line CREATE TABLE matches while text
        // that only contains it later does not.
        if (!CREATE_TABLE_PATTERN.matcher(sql).matches()) {
            return sql;
        }
        // Every non-Hive target, which means ClickHouse here, takes the ClickHouse path.
        if (options.getTargetDialect() == SqlDialect.HIVE) {
            return rewriteHiveDdl(sql);
        }
        return rewriteClickHouseDdl(sql, options.getClickHouseEngineClause());
    }

    /**
     * 将建表语句重写为 Hive 兼容 DDL。
     *
     * @param sql 原始 SQL
     * @return 重写后的 DDL
     */
    private String rewriteHiveDdl(String sql) {
        // Example: "id int(11) unsigned auto_increment" loses its attributes to become "id
        // int(11)", and the type step then makes it "id int".
        String result = stripMysqlColumnAttributes(sql);
        result = replaceMysqlTypesForHive(result);
        result = stripMysqlTableOptions(result);
        return result;
    }

    /**
     * 将建表语句重写为 ClickHouse 兼容 DDL。
     *
     * @param sql           原始 SQL
     * @param engineClause  ClickHouse ENGINE 子句
     * @return 重写后的 DDL
     */
    private String rewriteClickHouseDdl(String sql, String engineClause) {
        String result = stripMysqlColumnAttributes(sql);
        result = replaceMysqlTypesForClickHouse(result);
        result = stripMysqlTableOptions(result);
        // The MySQL ENGINE=... tail has already been stripped, so it does not block appending;
        // "CREATE TABLE t (id int(11)) ENGINE=InnoDB" becomes "CREATE TABLE t (id Int32) ENGINE =
        // MergeTree ORDER BY tuple()" with the default clause.
        if (engineClause != null // 传入了ENGINE子句
                && !engineClause.trim().isEmpty() // ENGINE子句不为空
                && !Pattern.compile("(?i)\\bengine\\s*=").matcher(result).find()) {// SQL也没有设置ENGINE子句
            result = result + " ENGINE = " + engineClause.trim();
        }
        return result;
    }

    /**
     * 移除 MySQL 列属性。
     */
    private String stripMysqlColumnAttributes(String sql) {
        // Each pattern also consumes the whitespace before the attribute, so removal leaves no
        // double spaces; "CHARACTER SET utf8mb4" and "COLLATE utf8_bin" are dropped with their
        // single-word names.
        return sql
                .replaceAll("(?i)\\s+unsigned\\b", "")
                .replaceAll("(?i)\\s+auto_increment\\b", "")
                .replaceAll("(?i)\\s+character\\s+set\\s+\\w+", "")
                .replaceAll("(?i)\\s+collate\\s+\\w+", "");
    }

    /**
     * 移除 MySQL 建表选项。
     */
    private String stripMysqlTableOptions(String sql) {
        // Everything from the ")" before ENGINE= or DEFAULT CHARSET= to the end of the text is
        // cut, keeping only that ")", and DOTALL lets the cut cross line breaks.
        return sql
                .replaceAll("(?is)\\)\\s*engine\\s*=\\s*\\w+.*$", ")")
                .replaceAll("(?is)\\)\\s*default\\s+charset\\s*=\\s*\\w+.*$", ")");
    }

    /**
     * 替换 MySQL 类型名/精度（Hive 版本）。
     */
    private String replaceMysqlTypesForHive(String sql) {
        // Integer types change only when written with a display width, so a bare "int" stays;
        // "\bint" cannot match inside "tinyint" because "y" precedes it, and "varchar(255)" and
        // "char(10)" both become "string".
        return sql
                .replaceAll("(?i)\\btinyint\\s*\\(\\s*\\d+\\s*\\)", "tinyint")
                .replaceAll("(?i)\\bsmallint\\s*\\(\\s*\\d+\\s*\\)", "smallint")
                .replaceAll("(?i)\\bint\\s*\\(\\s*\\d+\\s*\\)", "int")
                .replaceAll("(?i)\\bbigint\\s*\\(\\s*\\d+\\s*\\)", "bigint")
                .replaceAll("(?i)\\b(var)?char\\s*\\(\\s*\\d+\\s*\\)", "string")
                .replaceAll("(?i)\\b(tiny|medium|long)?text\\b", "string")
                .replaceAll("(?i)\\bdatetime\\b", "timestamp")
                .replaceAll("(?i)\\b(blob|longblob|mediumblob|tinyblob)\\b", "binary");
    }

    /**
     * 替换 MySQL 类型名/精度（ClickHouse 版本）。
     */
    private String replaceMysqlTypesForClickHouse(String sql) {
        // "\bdate\b" misses "datetime" and the "DateTime" just produced, because a letter follows
        // "date" in both; example: "created datetime, price double" becomes "created DateTime,
        // price Float64".
        return sql
                .replaceAll("(?i)\\btinyint\\s*\\(\\s*\\d+\\s*\\)", "Int8")
                .replaceAll("(?i)\\bsmallint\\s*\\(\\s*\\d+\\s*\\)", "Int16")
                .replaceAll("(?i)\\bint\\s*\\(\\s*\\d+\\s*\\)", "Int32")
                .replaceAll("(?i)\\bbigint\\s*\\(\\s*\\d+\\s*\\)", "Int64")
                .replaceAll("(?i)\\b(var)?char\\s*\\(\\s*\\d+\\s*\\)", "String")
                .replaceAll("(?i)\\b(tiny|medium|long)?text\\b", "String")
                .replaceAll("(?i)\\bdatetime\\b", "DateTime")
                .replaceAll("(?i)\\btimestamp\\b", "DateTime")
                .replaceAll("(?i)\\bdate\\b", "Date")
                .replaceAll("(?i)\\bdouble\\b", "Float64")
                .replaceAll("(?i)\\bfloat\\b", "Float32")
                .replaceAll("(?i)\\b(blob|longblob|mediumblob|tinyblob)\\b", "String");
    }

    /**
     * 重写单个目标函数，统一处理大小写、括号和参数解析。
     *
     * @param sql          原始 SQL
     * @param functionName 目标函数
     * @param mapper       函数参数到表达式的映射函数
     * @return 处理后的 SQL
     */
    private String rewriteFunction(String sql, String functionName, Function<List<String>, String> mapper) {
        // Text between matches is copied as is; after each call the scan resumes past its closing
        // parenthesis, so replacement text is not rescanned in the same pass.
        StringBuilder result = new StringBuilder(sql.length());
        int index = 0;
        while (index < sql.length()) {
            // 查找函数名时只匹配词边界，避免替换到普通标识符或字符串中的同名文本。
            int functionStart = findFunctionStart(sql, functionName, index);
            if (functionStart < 0) {
                result.append(sql, index, sql.length());
                break;
            }
            result.append(sql, index, functionStart);
            // findFunctionStart has already checked that "(" sits here after optional whitespace.
            int openParen = skipWhitespace(sql, functionStart + functionName.length());
            int closeParen = findClosingParen(sql, openParen);
            // With no balancing parenthesis, the rest of the text is copied verbatim and scanning
            // stops.
            if (closeParen < 0) {
                result.append(sql, functionStart, sql.length());
                break;
            }
            String arguments = sql.substring(openParen + 1, closeParen);
            // Empty parentheses, including "NOW( )", split to an empty list, which is what the
            // zero-argument mappers test for.
            String replacement = mapper.apply(splitArguments(arguments));
            if (replacement == null) {
                result.append(sql, functionStart, closeParen + 1);
            } else {
                result.append(replacement);
            }
            index = closeParen + 1;
        }
        return result.toString();
    }

    /**
     * 根据函数名在指定范围查找其出现位置。
     *
     * @param sql          待搜索的 SQL。
     * @param functionName 目标函数。
     * @param start        起始扫描位置。
     * @return 函数起始位置；未找到时返回 -1。
     */
    private int findFunctionStart(String sql, String functionName, int start) {
        // Matching is case-insensitive by comparing lowercased copies, so IfNull, IFNULL and
        // ifnull are all found.
        String lowerSql = sql.toLowerCase(Locale.ROOT);
        String lowerFunction = functionName.toLowerCase(Locale.ROOT);
        int index = start;
        while (index < sql.length()) {
            int candidate = lowerSql.indexOf(lowerFunction, index);
            if (candidate < 0) {
                return -1;
            }
            // 找到函数名后还要确认其后紧跟括号，以及不在引号字符串中。
            int afterName = skipWhitespace(sql, candidate + functionName.length());
            // "MY_NOW()" fails the boundary test because of "_", "NOWX(" fails because "x" rather
            // than "(" follows, and "'now()'" fails the quote test.
            if (isWordBoundary(sql, candidate - 1) && afterName < sql.length()
                    && sql.charAt(afterName) == '(' && !isInsideQuotedText(sql, candidate)) {
                return candidate;
            }
            // Skipping past a rejected candidate keeps the loop moving forward, so each occurrence
            // is checked once.
            index = candidate + functionName.length();
        }
        return -1;
    }

    /**
     * 判断某个位置是否位于引号内容中。
     *
     * @param sql       待检查的SQL。
     * @param endExclusive 检查结束位置（不包含）。
     * @return true 表示位于单引号、双引号或反引号中。
     */
    private boolean isInsideQuotedText(String sql, int endExclusive) {
        // 逐字符扫描单引号、双引号、反引号状态，避免匹配到字符串中的函数名。
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        boolean backtickQuoted = false;
        // Scans from the start of the string up to the candidate, so quote state reflects
        // everything before it.
        for (int i = 0; i < endExclusive; i++) {
            char current = sql.charAt(i);
            char previous = i > 0 ? sql.charAt(i - 1) : '\0';
            // A quote preceded by a backslash does not toggle, and a doubled quote '' toggles
            // twice and cancels out; backticks are never treated as escaped.
            if (current == '\'' && !doubleQuoted && !backtickQuoted && previous != '\\') {
                singleQuoted = !singleQuoted;
            } else if (current == '"' && !singleQuoted && !backtickQuoted && previous != '\\') {
                doubleQuoted = !doubleQuoted;
            } else if (current == '`' && !singleQuoted && !doubleQuoted) {
                backtickQuoted = !backtickQuoted;
            }
        }
        return singleQuoted || doubleQuoted || backtickQuoted;
    }

    /**
     * 从左括号开始查找其对应的右括号。
     *
     * <p>
     * 扫描过程中需要忽略括号嵌套和引号内容，避免把 {@code ')'} 这类参数误判为函数闭合位置。
     * </p>
     *
     * @param sql       原始 SQL。
     * @param openParen 目标左括号。
     * @return 匹配的右括号位置；不存在则返回 -1。
     */
    private int findClosingParen(String sql, int openParen) {
        // The "(" at openParen raises depth to 1, and the parenthesis that brings it back to 0 is
        // the match.
        int depth = 0;
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        boolean backtickQuoted = false;
        for (int i = openParen; i < sql.length(); i++) {
            char current = sql.charAt(i);
            char previous = i > 0 ? sql.charAt(i - 1) : '\0';
            // Same toggling rule as isInsideQuotedText, so "f(a, ')')" closes at the final
            // parenthesis, not at the quoted one.
            if (current == '\'' && !doubleQuoted && !backtickQuoted && previous != '\\') {
                singleQuoted = !singleQuoted;
                continue;
            }
            if (current == '"' && !singleQuoted && !backtickQuoted && previous != '\\') {
                doubleQuoted = !doubleQuoted;
                continue;
            }
            if (current == '`' && !singleQuoted && !doubleQuoted) {
                backtickQuoted = !backtickQuoted;
                continue;
            }
            if (singleQuoted || doubleQuoted || backtickQuoted) {
                continue;
            }
            if (current == '(') {
                depth++;
                continue;
            }
            if (current == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 将函数参数区域按顶层逗号拆分。
     *
     * <p>
     * 这里不能直接 split，因为参数内部可能包含子函数或带逗号的字符串。
     * </p>
     *
     * @param arguments 函数参数区域文本。
     * @return 去除首尾空格的参数列表。
     */
    private List<String> splitArguments(String arguments) {
        // Example: "a, concat(b, ','), 'x,y'" splits into "a", "concat(b, ',')" and "'x,y'".
        List<String> result = new ArrayList<String>();
        // 手工扫描括号层级和引号状态，只在最外层逗号处切分参数。
        int depth = 0;
        int start = 0;
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        boolean backtickQuoted = false;
        for (int i = 0; i < arguments.length(); i++) {
            char current = arguments.charAt(i);
            char previous = i > 0 ? arguments.charAt(i - 1) : '\0';
            if (current == '\'' && !doubleQuoted && !backtickQuoted && previous != '\\') {
                singleQuoted = !singleQuoted;
                continue;
            }
            if (current == '"' && !singleQuoted && !backtickQuoted && previous != '\\') {
                doubleQuoted = !doubleQuoted;
                continue;
            }
            if (current == '`' && !singleQuoted && !doubleQuoted) {
                backtickQuoted = !backtickQuoted;
                continue;
            }
            if (singleQuoted || doubleQuoted || backtickQuoted) {
                continue;
            }
            if (current == '(') {
                depth++;
                continue;
            }
            if (current == ')') {
                depth--;
                continue;
            }
            // Only commas outside quotes and nested parentheses split, and empty middle pieces
            // such as "a,,b" are kept as "".
            if (current == ',' && depth == 0) {
                result.add(arguments.substring(start, i).trim());
                start = i + 1;
            }
        }
        // A trailing empty piece is dropped, so "" gives an empty list and "a," gives just "a".
        String last = arguments.substring(start).trim();
        if (!last.isEmpty()) {
            result.add(last);
        }
        return result;
    }

    /**
     * 将 MySQL {@code DATE_FORMAT} 的占位符转换为 Hive 识别的 pattern。
     * <p>
     * 部分 pattern 在 MySQL 与 Hive 中并不等价，这里只映射常见的日期格式占位符。
     * </p>
     *
     * @param pattern MySQL 格式字符串。
     * @return Hive 格式字符串。
     */
    private String mysqlDateFormatToHive(String pattern) {
        // No output token contains "%", so later replacements cannot touch earlier output;
        // "%Y-%m-%d %H:%i:%s" becomes "yyyy-MM-dd HH:mm:ss", and unmapped placeholders such as
        // "%W" stay as written.
        return pattern
                .replace("%Y", "yyyy")
                .replace("%y", "yy")
                .replace("%m", "MM")
                .replace("%c", "M")
                .replace("%d", "dd")
                .replace("%e", "d")
                .replace("%H", "HH")
                .replace("%h", "hh")
                .replace("%i", "mm")
                .replace("%s", "ss")
                .replace("%p", "a");
    }

    /**
     * 将 MySQL {@code DATE_FORMAT} pattern 转为 ClickHouse {@code formatDateTime} 可识别 pattern。
     *
     * @param pattern MySQL 格式字符串。
     * @return ClickHouse 格式字符串。
     */
    private String mysqlDateFormatToClickHouse(String pattern) {
        // 只映射分钟/秒占位符，其余占位符原样保留。
        // Example: "%Y-%m-%d %H:%i:%s" becomes "%Y-%m-%d %H:%M:%S".
        return pattern
                .replace("%i", "%M")
                .replace("%s", "%S");
    }

    /**
     * 去掉单引号/双引号包裹的字面量。
     *
     * @param value 带引号或普通内容
     * @return 去除外层引号后的内容；无法识别时返回 null
     */
    private String unquote(String value) {
        // A lone quote character or an empty value cannot hold a pair of quotes, so null is
        // returned.
        if (value.length() < 2) {
            return null;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        // Both ends must be the same quote kind; "'abc\"" returns null.
        if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
            return value.substring(1, value.length() - 1);
        }
        return null;
    }

    /**
     * 去掉 SQL 末尾分号。
     *
     * @param sql 原始 SQL
     * @return 不包含尾分号的 SQL
     */
    private String stripTrailingSemicolon(String sql) {
        // The text is trimmed again after the cut, so whitespace before the semicolon does not
        // survive.
        if (sql.endsWith(";")) {
            return sql.substring(0, sql.length() - 1).trim();
        }
        return sql;
    }

    /**
     * 跳过指定偏移处的连续空白字符。
     *
     * @param sql   原始 SQL
     * @param index 起始偏移
     * @return 跳过空白后的位置
     */
    private int skipWhitespace(String sql, int index) {
        int current = index;
        // Returns the string length when only whitespace remains, which callers treat as "no
        // parenthesis found".
        while (current < sql.length() && Character.isWhitespace(sql.charAt(current))) {
            current++;
        }
        return current;
    }

    /**
     * 判断指定偏移位置是否是词边界。
     *
     * <p>
     * 词边界用于防止把更长标识符中的相同子串错误识别成函数名。
     * </p>
     *
     * @param sql   原始 SQL。
     * @param index 待检测位置。
     * @return true 表示该位置不属于普通标识符字符，可作为词边界。
     */
    private boolean isWordBoundary(String sql, int index) {
        // A negative index means the name starts the string, which counts as a boundary; dots and
        // backticks also count, so "x.now()" matches.
        return index < 0 || (!Character.isLetterOrDigit(sql.charAt(index))
                && sql.charAt(index) != '_');
    }
}
