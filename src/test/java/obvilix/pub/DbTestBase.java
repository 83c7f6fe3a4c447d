/*
 * Before each test, deletes target/test.db and rebuilds it by feeding obvilix.sql to the sqlite3
 * command-line tool, which must be on the PATH. It then resets VERSION to Release, clears all four
 * ConstObj caches so earlier tests cannot leak state, and creates a fresh DbObj. The helpers open
 * a separate connection for each call.
 */
package obvilix.pub;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Before;

/* 每个测试前按README的命令由obvilix.sql新建target/test.db，并清空缓存 */
public abstract class DbTestBase {
	protected DbObj dbo;

	@Before
	public void newDb() throws Exception {
		File db = new File("target/test.db");
		db.delete();
		Process p = new ProcessBuilder("sqlite3", db.getPath())
				.inheritIO().redirectInput(new File("src/main/resources/obvilix.sql")).start();
		// A nonzero exit from sqlite3 fails setup instead of letting tests run on a partial
		// schema.
		assertEquals(0, p.waitFor());
		ConstObj.VERSION = "Release";
		ConstObj.HMSQL.clear();
		ConstObj.HMDIC.clear();
		ConstObj.HMROWCACHE.clear();
		ConstObj.HMRSCACHE.clear();
		dbo = new DbObj();
	}

	/* 直接执行一条带参数的SQL */
	protected static void exec(String sql, Object... args) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite:target/test.db");
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	protected static void addSql(String id, String def, String def2, int stNum, int dyNum, int type, String psTypes) throws Exception {
		// The argument order must match the column order of sys_sql, because the insert lists no
		// columns.
		exec("insert into sys_sql values(?,?,?,?,?,?,?)", id, def, def2, stNum, dyNum, type, psTypes);
	}

	protected static ParaVO para(String... values) {
		ParaVO pvo = new ParaVO();
		pvo.strArray = values;
		return pvo;
	}
}
