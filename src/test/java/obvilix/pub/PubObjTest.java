/*
 * Tests PubObj on the rebuilt database: dropdown and checkbox HTML from dictionaries or stored
 * queries, cached dictionary names, sequence numbering with and without a caller's transaction,
 * static encoding, date and charset helpers, and attachment deletion. Most tests build their data
 * with city().
 */
package obvilix.pub;

import static org.junit.Assert.*;

import java.io.File;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PubObjTest extends DbTestBase {
	/**
	 * Prompt option that qry mode puts before the generated options; edit mode omits it.
	 */
	private static final String QRY = "<option value='0'>-------请选择-------</option >";

	private PubObj city() throws Exception {
		// Names hold a quote and angle brackets to check HTML escaping. Rows are inserted out of
		// order to check sorting by value_id, and item x must never appear.
		exec("insert into sys_dic values('city','02','O''Hare'),('city','01','Bei<jing>'),('city','03','Shanghai'),('x','01','X')");
		addSql("T20", "select value_id,value_name from sys_dic where item_id='city' order by value_id", null, 0, 0, 0, null);
		addSql("T21", "select value_id,value_name name from sys_dic where item_id='#0' order by value_id", null, 1, 0, 0, null);
		return new PubObj();
	}

	@Test
	public void dropDownLists() throws Exception {
		PubObj pbo = city();
		String opts = "<option  value='01'>Bei&lt;jing&gt;</option ><option selected value='02'>O&#39;Hare</option >"
				+ "<option  value='03'>Shanghai</option >";
		// qry mode uses the bare id as value and marks 02 selected. Edit mode uses id:name as
		// value, and the extra condition removes 03.
		assertEquals(QRY + opts, pbo.getDdlByDic("city", "qry", "02"));
		assertEquals("<option selected value='01:Bei&lt;jing&gt;'>Bei&lt;jing&gt;</option ><option  value='02:O&#39;Hare'>O&#39;Hare</option >",
				pbo.getDdlByDic("city", "edit", "01", "value_id<>'03'"));
		assertEquals(QRY + opts, pbo.getDdlByCode("T20", "qry", "02"));
		assertEquals(QRY + opts, pbo.getDdlByCode("T21", "qry", para("city"), "02"));
		RsVO rvo = new DbObj().getRset("T20");
		assertEquals("<option  value='01:Bei&lt;jing&gt;'>Bei&lt;jing&gt;</option ><option  value='02:O&#39;Hare'>O&#39;Hare</option >"
				+ "<option selected value='03:Shanghai'>Shanghai</option >", pbo.getDdlByRvo(rvo, "edit", "03"));
		assertEquals(pbo.getDdlByCode("T21", "edit", para("city"), "03"), pbo.getDdlByRvo(rvo, "edit", "03"));
		// id returns the text before the first colon, and text returns only the segment up to the
		// second colon.
		assertEquals("03", pbo.getDdlValue("03:Shang:hai", "id"));
		assertEquals("Shang", pbo.getDdlValue("03:Shang:hai", "text"));
	}

	@Test
	public void checkBoxLists() throws Exception {
		PubObj pbo = city();
		String sp = "&nbsp;&nbsp;&nbsp;";
		// A box is checked when its id appears between colons in ":01:03:". The name is chk
		// followed by the dictionary item or SQL id.
		assertEquals("<input type='checkbox' name='chkcity' value='01' checked>Bei&lt;jing&gt;" + sp
				+ "<input type='checkbox' name='chkcity' value='02' >O&#39;Hare" + sp, pbo.getCblByDic("city", ":01:03:", "value_id<'03'"));
		assertEquals("<input type='checkbox' name='chkT21' value='01' checked>Bei&lt;jing&gt;" + sp
				+ "<input type='checkbox' name='chkT21' value='02' >O&#39;Hare" + sp
				+ "<input type='checkbox' name='chkT21' value='03' checked>Shanghai" + sp, pbo.getCblByCode("T21", para("city"), ":01:03:"));
		// First-column values are joined with colons; an empty result still yields "::".
		assertEquals(":01:02:03::", pbo.getRsetValues("T21", para("city")));
		assertEquals("::", pbo.getRsetValues("T21", para("none")));
	}

	@Test
	public void dictionaryNames() throws Exception {
		PubObj pbo = city();
		// Names come back unescaped, and getDllName returns id:name. The Release cache hides the
		// later update until Debug is set.
		assertEquals("O'Hare", pbo.getDicName("city", "02"));
		assertEquals("02:O'Hare", pbo.getDllName("T20", "02"));
		exec("update sys_dic set value_name='Ohare' where value_id='02'");
		assertEquals("O'Hare", pbo.getDicName("city", "02"));
		ConstObj.VERSION = "Debug";
		assertEquals("Ohare", pbo.getDicName("city", "02"));
		assertEquals("02:Ohare", pbo.getDllName("T20", "02"));
	}

	@Test
	public void sequences() throws Exception {
		PubObj pbo = new PubObj();
		// Each sequence name, and each name plus group key, counts independently from 1.
		assertEquals("1", pbo.getSeqValue("s1"));
		assertEquals("2", pbo.getSeqValue("s1"));
		assertEquals("3", pbo.getSeqValue("s1"));
		assertEquals("1", pbo.getSeqValue("s2", "A"));
		assertEquals("1", pbo.getSeqValue("s2", "B"));
		assertEquals("2", pbo.getSeqValue("s2", "A"));
		DbObj pdbo = new DbObj();
		pdbo.beginTrans();
		assertEquals("1", pbo.getTransSeqValue("s3", "X", pdbo));
		assertEquals("2", pbo.getTransSeqValue("s3", "X", pdbo));
		// getMulSeqValue returns 3, finishMulSeqValue reserves 5 numbers, so the next start is 8.
		assertEquals("3", pbo.getMulSeqValue("s3", "X", pdbo));
		pbo.finishMulSeqValue("s3", "X", 5, pdbo);
		assertEquals("8", pbo.getMulSeqValue("s3", "X", pdbo));
		// After releasing 2, the int overload hands back 2 first and then 8. After commit the
		// string overload continues at 9, and sys_seq_rel is empty again.
		pbo.releaseSeq("s3", "X", 2, pdbo);
		assertEquals(2, pbo.getSeqValue("s3", "X", pdbo));
		assertEquals(8, pbo.getSeqValue("s3", "X", pdbo));
		pdbo.commit();
		assertEquals("9", pbo.getSeqValue("s3", "X"));
		assertEquals("0", dbo.getString("select count(*) from sys_seq_rel"));
	}

	/* 两个请求各用自己的PubObj同时取同一序列（一个不带事务，一个在自己的事务里）：号码不重不漏 */
	@Test
	public void twoRequestsTakeOneSequenceAtOnce() throws Exception {
		// Two warm-up calls make sure the s4 row exists before the threads race.
		new PubObj().getSeqValue("s4", "A");
		new PubObj().getSeqValue("s4", "A");
		final Set<String> nos = Collections.synchronizedSet(new HashSet<String>());
		// Holds a worker's exception so the main thread can assert there was none; a later failure
		// overwrites an earlier one.
		final Exception[] err = new Exception[1];
		Thread[] ts = new Thread[2];
		for (int k = 0; k < ts.length; k++) {
			final boolean trans = k == 1;
			ts[k] = new Thread(() -> {
				try {
					PubObj pbo = new PubObj();
					DbObj pdbo = new DbObj();
					for (int i = 0; i < 30; i++) {
						if (!trans) {
							nos.add(pbo.getSeqValue("s4", "A"));
							continue;
						}
						pdbo.beginTrans();
						nos.add(pbo.getTransSeqValue("s4", "A", pdbo));
						pdbo.commit();
					}
				} catch (Exception ex) {
					err[0] = ex;
				}
			});
			ts[k].start();
		}
		for (Thread t : ts) t.join();
		assertNull(err[0]);
		// Sixty distinct values in the set prove no number was handed out twice across the two
		// threads.
		assertEquals(60, nos.size());
		assertEquals("63", dbo.getString("select curr_value from sys_seq where seq_name='s4'"));
	}

	@Test
	public void encodingDatesAndCharsets() throws Exception {
		assertEquals("=>", PubObj.enCode("ab"));
		// Applying enCode twice returns the original text, including Chinese characters.
		assertEquals("密码abc", PubObj.enCode(PubObj.enCode("密码abc")));
		LocalDate d = LocalDate.now();
		LocalDate[] want = { d, d.withDayOfMonth(1), d.withDayOfMonth(d.lengthOfMonth()), d.withDayOfYear(1),
				d.withMonth(12).withDayOfMonth(31), d.minusMonths(1).withDayOfMonth(1), d.withDayOfMonth(1).minusDays(1), d };
		// Type codes are matched to dates relative to today: today, the first and last day of the
		// month, the first and last day of the year, the first day of last month, the last day of
		// last month, and for 9 today again.
		int[] types = { 1, 2, 3, 4, 5, 6, 7, 9 };
		for (int i = 0; i < types.length; i++) assertEquals(want[i].toString(), PubObj.getDate(types[i]));
		assertEquals("中文abc", PubObj.convertUnicodeGb(PubObj.convertGbUnicode("中文abc")));
	}

	@Test
	public void delAttachDeletesFilesThenRows() throws Exception {
		File f1 = File.createTempFile("att", ".txt"), f2 = File.createTempFile("att", ".txt");
		// The doubled separator in the first path checks that delAttach still finds the file. Rows
		// for info 7 and their files go, while the row for info 8 stays.
		exec("insert into sys_attach values('doc','7',?),('doc','7',?),('doc','8','x')",
				f1.getParent() + "//" + f1.getName(), f2.getPath());
		PubObj pbo = new PubObj();
		DbObj pdbo = new DbObj();
		pdbo.beginTrans();
		pbo.delAttach(pdbo, "doc", "7");
		assertFalse(f1.exists() || f2.exists());
		pdbo.commit();
		assertEquals("8", dbo.getString("select group_concat(info_id) from sys_attach"));
	}
}
