/*
 * Exercises DbObj against the SQLite database that DbTestBase rebuilds before each test. Statement
 * definitions are inserted into sys_sql with addSql and then run by id, or raw SQL is passed
 * directly. The tests cover queries, paging, updates, batches, transactions, procedures, error
 * tracing and caches, checking the returned RsVO cells and strings. Tests that change the static
 * DsObj.DbType restore it in finally; ConstObj.VERSION is reset by the base class.
 */
package obvilix.pub;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class DbObjTest extends DbTestBase {

	private void users() throws Exception {
		// Three users share a name with an embedded quote, doubled inside the SQL literal, so that
		// placeholder quoting is tested against real data.
		exec("insert into sys_user values('a1','O''Neil'),('a2','O''Neil'),('b1','O''Neil'),('c1','Bob')");
	}

	@Test
	public void queryByIdWithStaticAndDynamicParameters() throws Exception {
		users();
		// Two static and two dynamic parameters. The text in def2 is appended, giving descending
		// user_id order. The expected rows show that an empty #1 outside quotes lets
		// coalesce(#1,'none')='none' hold.
		addSql("T01", "select user_id,user_name from sys_user where user_name='#0' and coalesce(#1,'none')='none'",
				"order by user_id desc", 2, 2, 0, null);
		exec("insert into sys_sql_where values('T01','user_id like ''#p%''',1),('T01','user_id=''#p''',2)");
		// Cells are read by row and column index, and by column name in either upper or lower
		// case.
		RsVO rvo = dbo.getRset("T01", para("O'Neil", "", "a", "0"));
		assertEquals(2, rvo.rowCount);
		assertEquals("a2", rvo.getItem(0, 0));
		assertEquals("a1", rvo.getRow(1).getItem("USER_ID"));
		assertEquals("O'Neil", rvo.getRow(1).getItem(1));
		assertEquals("O'Neil", rvo.getItem(0, "user_name"));
		// 引号内的占位符（'%#0%'）转义，空值不变null；引号外的动态条件值作为字符串常量
		addSql("T13", "select group_concat(user_id) from sys_user where user_name like '%#0%'", null, 1, 1, 0, null);
		exec("insert into sys_sql_where values('T13','user_id<>#p',1)");
		// With O'N the quoted pattern matches the three O'Neil users, and the dynamic condition
		// drops a2, giving a1,b1. With an empty value the pattern '%%' matches all four, giving
		// a1,b1,c1.
		assertEquals("a1,b1", dbo.getString("T13", para("O'N", "a2")));
		assertEquals("a1,b1,c1", dbo.getString("T13", para("", "a2")));
	}

	@Test
	public void rawSqlAndShortId() throws Exception {
		users();
		addSql("T02", "select user_name from sys_user where user_id='c1'", null, 0, 0, 0, null);
		// Text that is not an id runs as raw SQL. Row index 2 is the third id in order a1, a2, b1.
		assertEquals("b1", dbo.getRset("select user_id from sys_user order by user_id").getItem(2, 0));
		assertEquals("Bob", dbo.getString("T02"));
		assertEquals("3", dbo.getString("select count(*) from sys_user where user_name like 'O%'"));
		assertEquals(4, dbo.getRecordCount("select user_id,user_name from sys_user"));
		// The subquery returns c1 once per user, but the outer query matches a single row, so the
		// count must be 1 and not 4.
		assertEquals(1, dbo.getRecordCount("select user_id from sys_user where user_id in (select 'c1' from sys_user)"));
	}

	@Test
	public void pagingOnSqlite() throws Exception {
		users();
		addSql("T03", "select user_id from sys_user order by user_id", null, 0, 0, 0, null);
		// Page 2 with 3 rows per page covers rows 4 to 6. Only four users exist, so the page holds
		// c1 alone.
		RsVO rvo = dbo.getRset("T03", new ParaVO(), 2, 3);
		assertEquals(1, rvo.rowCount);
		assertEquals("c1", rvo.getItem(0, 0));
		// Without a page size the RECORD_COUNT of 2 applies: page 2 covers rows 3 and 4, which are
		// b1 and c1.
		rvo = dbo.getRset("T03", new ParaVO(), 2); // RECORD_COUNT=2
		assertEquals(2, rvo.rowCount);
		assertEquals("b1", rvo.getItem(0, 0));
	}

	@Test
	public void pagingSqlOfOtherDatabases() throws Exception {
		// getSql(sql, 2, 10) wraps the query to keep rows 11 to 20. For sqlsvr the order by moves
		// into row_number() over(), and any other type throws.
		String sql = "select a from t order by a";
		try {
			DsObj.DbType = "oracle";
			assertEquals("select * from ( select a.*,rownum rowno from (" + sql + ") a) where rowno >=11 and   rowno <=20",
					dbo.getSql(sql, 2, 10));
			DsObj.DbType = "db2";
			assertEquals("select * from ( select a.*,rownumber() over() as rowno from (" + sql
					+ ") as a) as b where rowno >=11 and   rowno <=20", dbo.getSql(sql, 2, 10));
			DsObj.DbType = "sqlsvr";
			assertEquals("select * from ( select a.*,row_number() over(order by a) as rowno from (select a from t  ) as a) as b"
					+ " where rowno >=11 and   rowno <=20", dbo.getSql(sql, 2, 10));
			DsObj.DbType = "mysql";
			try {
				dbo.getSql(sql, 2, 10);
				fail();
			} catch (Exception ex) {
				assertEquals("此种数据库不支持分页查询", ex.getMessage());
			}
		} finally {
			// DbType is a static shared by every test, so it goes back to sqlite even when an
			// assertion fails.
			DsObj.DbType = "sqlite";
		}
	}

	@Test
	public void updatesPreparedAndBatch() throws Exception {
		exec("create table t_para(s varchar(10), i integer, t date, f float, d double)");
		// The last argument gives one type code per ? placeholder, separated by colons.
		addSql("T04", "insert into t_para values(?,?,?,?,?)", null, 0, 0, 0, "s:i:t:f:d");
		addSql("T05", "insert into t_para(s,i) values(?,?)", null, 0, 0, 0, "s:i");
		addSql("T06", "update t_para set s='#0' where i=#1", null, 2, 0, 0, null);
		ParaVO pvo = new ParaVO();
		// The empty integer is stored as 0, and the date column reads back as the millisecond
		// value of Date.valueOf.
		pvo.strArray2 = new String[] { "x", "", "2026-01-02", "1.5", "2.25" };
		assertEquals(1, dbo.execSqlPara("T04", pvo));
		RsVO rvo = dbo.getRset("select s,i,t,f,d from t_para");
		assertEquals("0", rvo.getItem(0, "i"));
		assertEquals(String.valueOf(Date.valueOf("2026-01-02").getTime()), rvo.getItem(0, "t"));
		assertEquals("1.5", rvo.getItem(0, "f"));
		assertEquals("2.25", rvo.getItem(0, "d"));
		// Batch parameters hold one inner array per row. Row b has an empty i, which becomes 0
		// just as it did in T04.
		pvo.strArray3 = new String[][] { { "a", "7" }, { "b", "" } };
		assertArrayEquals(new int[] { 1, 1 }, dbo.execBatchSql("T05", pvo));
		// The update matches the T04 row and the batch row b, both with i=0, giving 2. Ordering by
		// s then yields a:7,zero:0,zero:0.
		assertEquals(2, dbo.execSql("T06", para("zero", "0")));
		assertEquals("a:7,zero:0,zero:0", dbo.getString("select group_concat(s||':'||i) from (select s,i from t_para order by s)"));
		assertEquals(1, dbo.execSql("delete from t_para where s='a'"));
	}

	@Test
	public void transactionCommitsAndRollsBack() throws Exception {
		addSql("T07", "select count(*) from sys_user", null, 0, 0, 0, null);
		// The trans methods share one uncommitted connection, so they see t1 before commit. After
		// rollback, t2 is gone and the count stays 1.
		dbo.beginTrans();
		dbo.execTransSql("insert into sys_user values('t1','T')");
		assertEquals("1", dbo.getTransString("T07"));
		assertEquals("t1", dbo.getTransRset("select user_id from sys_user").getItem(0, 0));
		dbo.commit();
		dbo.beginTrans();
		dbo.execTransSql("insert into sys_user values('t2','T')");
		assertEquals(2, dbo.getTransRecordCount("select user_id from sys_user"));
		dbo.rollback();
		assertEquals("1", dbo.getString("T07"));
	}

	/**
	 * These public static methods are bound as H2 aliases below, so execProc and getStringByProc
	 * can call real procedures.
	 */
	public static void addItem(Connection conn, String strName) throws Exception {
		Statement st = conn.createStatement();
		st.executeUpdate("insert into t_item values('" + strName + "')");
		st.close();
	}

	public static String greet(String strName, int intTimes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < intTimes; i++) sb.append(strName);
		return sb.toString();
	}

	@Test
	public void proceduresOnH2() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the connections that DbObj
		// opens and closes.
		String url = "jdbc:h2:mem:proc;DB_CLOSE_DELAY=-1";
		Connection conn = DriverManager.getConnection(url, "sa", "");
		conn.createStatement().execute("create table t_item(name varchar(20));"
				+ "create alias add_item for 'obvilix.pub.DbObjTest.addItem';"
				+ "create alias greet for 'obvilix.pub.DbObjTest.greet'");
		DbObj h2 = new DbObj("org.h2.Driver", url, "sa", "");
		h2.execProc("{call add_item(?)}", para("pen"));
		assertEquals("pen", h2.getString("select name from t_item"));
		// The first ? receives the return value; "s:i" types the two inputs, so ab repeated 2
		// times gives abab.
		assertEquals("abab", h2.getStringByProc("{? = call greet(?,?)}", para("ab", "2"), "s:i"));
		conn.close();
	}

	@Test
	public void debugTracesFailedSqlAndSqlType2() throws Exception {
		addSql("T08", "select col from no_table", null, 0, 0, 0, null);
		addSql("T09", "select user_id from sys_user where user_id='#0'", null, 1, 0, 2, null);
		ConstObj.VERSION = "Debug";
		try {
			dbo.getRset("T08");
			fail();
		} catch (Exception ex) {
		}
		dbo.getRset("T09", para("u1"));
		RsVO rvo = dbo.getRset("select sql_id,sql_desc,err_desc,err_time from sys_errsql order by errsql_id");
		assertEquals(2, rvo.rowCount);
		assertEquals("T08", rvo.getItem(0, "sql_id"));
		assertTrue(rvo.getItem(0, "err_desc").contains("no_table"));
		assertEquals("select user_id from sys_user where user_id='u1'", rvo.getItem(1, "sql_desc"));
		assertEquals("T09", rvo.getItem(1, "sql_id"));
		assertFalse(rvo.getItem(1, "err_time").isEmpty());
	}

	@Test
	public void cachesFollowVersion() throws Exception {
		exec("insert into sys_user values('u1','One'),('u2','Two')");
		addSql("T10", "select user_name from sys_user where user_id='u1'", null, 0, 0, 0, null);
		addSql("T11", "select user_id,user_name from sys_user", null, 0, 0, 0, null);
		addSql("T12", "select user_name from sys_user where user_id='#0'", null, 1, 0, 0, null);
		assertEquals("One", dbo.getString("T10"));
		assertEquals("Two", dbo.getRowCache("T11", "u2").getItem("user_name"));
		assertEquals("One", dbo.getRsetCache("T12", "u1").getItem(0, 0));
		exec("update sys_sql set sql_def=replace(sql_def,'u1','u2') where sql_id='T10'");
		assertEquals("One", dbo.getString("T10"));
		exec("update sys_user set user_name='Changed'");
		assertEquals("Two", dbo.getRowCache("T11", "u2").getItem("user_name"));
		assertEquals("One", dbo.getRsetCache("T12", "u1").getItem(0, 0));
		ConstObj.VERSION = "Debug";
		assertEquals("Changed", dbo.getRowCache("T11", "u2").getItem("user_name"));
		assertEquals("Changed", dbo.getRsetCache("T12", "u1").getItem(0, 0));
		exec("update sys_user set user_name='Two' where user_id='u2'");
		assertEquals("Two", dbo.getString("T10"));
	}
}
