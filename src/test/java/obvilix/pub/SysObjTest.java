/*
 * Tests SysObj code generation. It registers a table's columns in sys_dw and sys_dw_dtl, builds
 * SQL definitions for each operation, and writes JSP pages from the templates into a temporary
 * copy of src/main/webapp. Generated pages are read back as GBK and searched for control names
 * derived from the columns.
 */
package obvilix.pub;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SysObjTest extends DbTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* 复制web应用根目录（模板与空的jsp/genjsp/），返回以/结尾的路径 */
	private String webRoot() throws Exception {
		// Files.walk yields each directory before its contents, so copying a directory creates it
		// before its files are copied in.
		Path src = Paths.get("src/main/webapp"), dst = tmp.newFolder().toPath();
		for (Iterator<Path> it = Files.walk(src).iterator(); it.hasNext();) {
			Path p = it.next();
			if (!p.equals(src)) Files.copy(p, dst.resolve(src.relativize(p).toString()));
		}
		return dst.toString() + "/";
	}

	private static String page(String root, String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(root, "jsp/genjsp", name)), "GBK");
	}

	@Test
	public void genDwDataRegistersColumns() throws Exception {
		exec("create table t_emp(emp_id integer, emp_name varchar(20), birth_date date, salary decimal(10,2), note text)");
		new SysObj().genDwData("t_emp");
		// The first column becomes the key column, and the new definition gets dw_id 1.
		assertEquals("1|t_emp|t_emp|emp_id|0", dbo.getString("select dw_id||'|'||dw_ename||'|'||table_name||'|'||key_col||'|'||lock_colnum from sys_dw"));
		// Control names are column names in camel case, and the list, card and database positions
		// follow column order from 0.
		assertEquals("emp_id:EmpId:4:0:0:0,emp_name:EmpName:1:1:1:1,birth_date:BirthDate:3:2:2:2,salary:Salary:2:3:3:3,note:Note:4:4:4:4",
				dbo.getString("select group_concat(col_name||':'||ctl_name||':'||col_type||':'||list_ordno||':'||card_ordno||':'||db_ordno)"
						+ " from (select * from sys_dw_dtl where dw_id=1 order by db_ordno)"));
	}

	@Test
	public void getSqlDefForEachType() throws Exception {
		exec("create table t_emp(emp_id integer, emp_name varchar(20), birth_date date)");
		SysObj so = new SysObj();
		// Only the add and update forms contain placeholders #0 to #2. Text and date columns are
		// quoted, the date goes through date(), and update and delete match on the key column.
		assertEquals("select emp_id,emp_name,birth_date\nfrom  t_emp\nwhere 1=1 ", so.getSqlDef("t_emp", "qry"));
		assertEquals("insert into t_emp(emp_id,emp_name,birth_date)\nvalues (#0,'#1',date('#2'))", so.getSqlDef("t_emp", "add"));
		assertEquals("update t_emp\nset (emp_name,birth_date) = ( select '#1',date('#2') from sysibm.sysdummy1) where\nemp_id=#0",
				so.getSqlDef("t_emp", "upd"));
		assertEquals("delete from t_emp\nwhere emp_id=#0", so.getSqlDef("t_emp", "del"));
	}

	@Test
	public void genOnePageWritesEachPage() throws Exception {
		exec("create table t_emp(emp_id integer, emp_name varchar(20))");
		SysObj so = new SysObj();
		so.genDwData("t_emp");
		String root = webRoot();
		// Each row gives the page type, the operation and the file expected in jsp/genjsp.
		String[][] pages = { { "1", "list", "t_empList.jsp" }, { "1", "qry", "t_empQry.jsp" }, { "2", "upd", "t_empEdit.jsp" },
				{ "3", "add", "t_empData.jsp" }, { "4", "", "t_empInfo.jsp" } };
		for (String[] p : pages) {
			so.genOnePage("1", p[0], p[1], root);
			String jsp = page(root, p[2]);
			assertTrue(jsp, jsp.contains("\"EmpId\"") && jsp.contains("\"EmpName\""));
		}
		// The key column is read-only on the edit page.
		assertTrue(page(root, "t_empEdit.jsp").contains("name=\"EmpId\" readonly"));
		assertTrue(page(root, "t_empQry.jsp").contains("<input type=\"text\" name=\"EmpName\">"));
		// 第二个根目录用它自己的模板
		String root2 = webRoot();
		// Replacing the list template in the second root only checks that templates are read from
		// the root passed in, not from the first root.
		Files.write(Paths.get(root2, "jsp/template/DataList.vm"), "second $DwRvo.getItem(0,\"dw_ename\")".getBytes());
		so.genOnePage("1", "1", "list", root2);
		assertEquals("second t_emp", page(root2, "t_empList.jsp").trim());
	}

	@Test
	public void genTwoPageForMasterAndDetail() throws Exception {
		exec("create table t_ord(ord_id integer, ord_date date)");
		// t_ord becomes definition 1 (master) and t_ord_dtl definition 2 (detail). lock_colnum=2
		// makes the first two detail columns read-only.
		exec("create table t_ord_dtl(ord_id integer, line_no integer, item_name varchar(20))");
		SysObj so = new SysObj();
		so.genDwData("t_ord");
		so.genDwData("t_ord_dtl");
		exec("update sys_dw set lock_colnum=2 where dw_id=2");
		String root = webRoot();
		String[][] pages = { { "1", "1", "t_ordList.jsp" }, { "2", "1", "t_ordEdit.jsp" }, { "3", "1", "t_ordData.jsp" },
				{ "4", "1", "t_ordInfo.jsp" }, { "1", "0", "t_ordDtlList.jsp" }, { "2", "0", "t_ordDtlEdit.jsp" },
				{ "3", "0", "t_ordDtlData.jsp" }, { "4", "0", "t_ordInfo.jsp" } };
		for (String[] p : pages) {
			// The last argument picks master-named files with 1 or detail-named files with 0. List
			// pages (type 1) hold no detail columns.
			so.genTwoPage("1", "2", p[0], "add", root, p[1]);
			String jsp = page(root, p[2]);
			assertTrue(jsp, jsp.contains("\"OrdId\""));
			assertEquals(jsp, !p[0].equals("1"), jsp.contains("\"ItemName\""));
		}
		String edit = page(root, "t_ordEdit.jsp");
		// LineNo is the second detail column, so it falls under lock_colnum=2, while ItemName
		// stays editable.
		assertTrue(edit.contains("name=\"LineNo\" readonly") && edit.contains("name=\"ItemName\"></td>"));
		assertTrue(page(root, "t_ordDtlEdit.jsp").contains("action=\"t_ordDtlData.jsp\""));
		assertTrue(page(root, "t_ordInfo.jsp").contains("href=\"t_ordDtlEdit.jsp\""));
	}
}
