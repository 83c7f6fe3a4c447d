/*
 * Builds HTML option lists and checkbox groups from dictionary rows, from numbered SQL ids or from
 * a ready RsVO. It also hands out sequence numbers, either from a database sequence or from a
 * sequence table, and holds static helpers for dates, character-set conversion and a reversible
 * character transform. Reads mostly go through the instance's own DbObj. The sequence methods that
 * take a DbObj, and the final statement of delAttach, run inside the caller's transaction on it.
 * Non-"qry" option values have the form "id:name", which getDdlValue splits and getDllName builds;
 * checkbox selections are colon-wrapped id lists like the ones getRsetValues returns.
 */
package obvilix.pub;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/* 
 * rzframe框架 公共类
 */
public class PubObj {
	/**
	 * Runs the reads of the list builders, getDicName, getDllName, delAttach and the one-argument
	 * getSeqValue, as well as the transaction that getSeqValue(String, String) opens on itself.
	 */
	private DbObj dbo = null;
	private ParaVO pvo = null;

	/**
	 * Each instance has its own dbo and pvo, so requests that use their own instances at the same
	 * time do not share a connection or parameters; every method sets pvo.strArray before its query.
	 */
	public PubObj() throws Exception{
		dbo = new DbObj();
		pvo = new ParaVO();
	}
	
	/* 根据数据字典获取option控件字符串 */
	public String getDdlByDic(String strItemId, String strType, String strSelectValue) throws Exception {
		StringBuffer strOption = new StringBuffer("");
		// With strType "qry", an option with value 0 is put first as the empty choice. strType
		// must not be null, since equals is called on it.
		if (strType.equals("qry")) {
			strOption.append("<option value='0'>-------请选择-------</option >");
		}
		
		// Passes "1=1" in the slot that the four-argument overload fills with the caller's
		// strWhere.
		pvo.strArray = new String[] { strItemId, "1=1" };
		RsVO rvo = dbo.getRset("010", pvo);
		int i;
		for (i = 0; i < rvo.rowCount; i++) {
			String strSelect;
			// Selection compares the value_id column with strSelectValue as given, so even in
			// non-"qry" mode the caller passes the bare id, not the "id:name" value.
			if (rvo.getItem(i, "value_id").equals(strSelectValue)) {
				strSelect = "selected";
			} else {
				strSelect = "";
			}
			String strValue;
			// In "qry" mode the value is column 0 alone; otherwise columns 0 and 1 are joined,
			// e.g. a row (3, Open) gives "3:Open", which getDdlValue splits back.
			if (strType.equals("qry")) {
				strValue = rvo.getItem(i, 0);
			} else {
				strValue = rvo.getItem(i, 0) + ":" + rvo.getItem(i, 1);
			}

			// Value and text are both escaped because they are placed inside markup, with the
			// value inside single quotes.
			strOption.append("<option " + strSelect + " value='" + escapeHtml(strValue) + "'>" + escapeHtml(rvo.getItem(i, 1))
					+ "</option >");
		}

		return strOption.toString();
	}
	
	/* 根据数据字典获取option控件字符串 */
	public String getDdlByDic(String strItemId, String strType, String strSelectValue, String strWhere) throws Exception {
		StringBuffer strOption = new StringBuffer("");
		if (strType.equals("qry")) {
			strOption.append("<option value='0'>-------请选择-------</option >");
		}
		
		// strWhere goes to query 010 as its second parameter; everything else matches the
		// three-argument overload.
		pvo.strArray = new String[] { strItemId, strWhere};
		RsVO rvo = dbo.getRset("010", pvo);
		
		for (int i = 0; i < rvo.rowCount; i++) {
			String strSelect;			
			if (rvo.getItem(i, "value_id").equals(strSelectValue)) {
				strSelect = "selected";
			} else {
				strSelect = "";
			}
			String strValue;
			if (strType.equals("qry")) {
				strValue = rvo.getItem(i, 0);
			} else {
				strValue = rvo.getItem(i, 0) + ":" + rvo.getItem(i, 1);
			}

			strOption.append("<option " + strSelect + " value='" + escapeHtml(strValue) + "'>" + escapeHtml(rvo.getItem(i, 1)) + "</option >");
		}

		return strOption.toString();
	}
	
	/* 根据常用SQL编号获取下拉框 */
	public String getDdlByCode(String strSqlId, String strType, String strSelectValue) throws Exception {
		StringBuffer strOption = new StringBuffer("");
		if (strType.equals("qry")) {
			strOption.append("<option value='0'>-------请选择-------</option >");
		}
		
		// strSqlId runs with no parameters. Unlike the dictionary lists, selection is tested on
		// column 0, so the query's first column must hold the id.
		RsVO rvo = dbo.getRset(strSqlId);
		for (int i = 0; i < rvo.rowCount; i++) {
			String strSelect;
			if (rvo.getItem(i, 0).equals(strSelectValue)) {
				strSelect = "selected";
			} else {
				strSelect = "";
			}
			String strValue;
			if (strType.equals("qry")) {
				strValue = rvo.getItem(i, 0);
			} else {
				strValue = rvo.getItem(i, 0) + ":" + rvo.getItem(i, 1);
			}

			strOption.append("<option " + strSelect + " value='" + escapeHtml(strValue) + "'>" + escapeHtml(rvo.getItem(i, 1)) + "</option >");
		}

		return strOption.toString();		
	}

	/* 根据常用SQL编号获取下拉框 */
	public String getDdlByCode(String strSqlId, String strType,ParaVO pvoData, String strSelectValue) throws Exception {
		StringBuffer strOption = new StringBuffer("");
		if (strType.equals("qry")) {
			strOption.append("<option value='0'>-------请选择-------</option >");
		}
		
		// Same as the three-argument overload, except that strSqlId runs with the caller's pvoData
		// instead of this instance's pvo.
		RsVO rvo = dbo.getRset(strSqlId, pvoData);
		for (int i = 0; i < rvo.rowCount; i++) {
			String strSelect;
			if (rvo.getItem(i, 0).equals(strSelectValue)) {
				strSelect = "selected";
			} else {
				strSelect = "";
			}
			String strValue;
			if (strType.equals("qry")) {
				strValue = rvo.getItem(i, 0);
			} else {
				strValue = rvo.getItem(i, 0) + ":" + rvo.getItem(i, 1);
			}

			strOption.append("<option " + strSelect + " value='" + escapeHtml(strValue) + "'>" + escapeHtml(rvo.getItem(i, 1)) + "</option >");
		}

		return strOption.toString();		
	}

	/* 根据结果集获取option控件字符串 */
	public String getDdlByRvo(RsVO rvoDdl, String strType, String strSelectValue) throws Exception {
		StringBuffer strOption = new StringBuffer("");

		if (strType.equals("qry")) {
			strOption.append("<option value='0'>-------请选择-------</option >");
		}
		
		// No query runs here; rvoDdl supplies column 0 as the id and column 1 as the text.
		for (int i = 0; i < rvoDdl.rowCount; i++) {
			String strSelect;
			if (rvoDdl.getItem(i, 0).equals(strSelectValue)) {
				strSelect = "selected";
			} else {
				strSelect = "";
			}
			String strValue;
			if (strType.equals("qry")) {
				strValue = rvoDdl.getItem(i, 0);
			} else {
				strValue = rvoDdl.getItem(i, 0) + ":" + rvoDdl.getItem(i, 1);
			}

			strOption.append("<option " + strSelect + " value='" + escapeHtml(strValue) + "'>" + escapeHtml(rvoDdl.getItem(i, 1))
					+ "</option >");
		}
		
		return strOption.toString();		
	}
	
	/* 根据数据字典获取复选框控件字符串 */
	public String getCblByDic(String strItemId, String strSelectValues, String strWhere) throws Exception {
		StringBuffer strOption = new StringBuffer("");

		pvo.strArray = new String[] { strItemId, strWhere };
		RsVO rvo = dbo.getRset("010", pvo);

		for (int i = 0; i < rvo.rowCount; i++) {
			String strSelect;
			// A box is checked when ":id:" occurs in strSelectValues, so the list must start and
			// end with a colon. For example, ":2:5:" checks ids 2 and 5 but not 25, while a bare
			// "2:5" checks neither.
			if (strSelectValues.indexOf(":" + rvo.getItem(i, 0) + ":") >= 0) {
				strSelect = "checked";
			} else {
				strSelect = "";
			}

			// Every box gets the same name, "chk" plus the item id, so the form posts all checked
			// values under one name.
			strOption.append("<input type='checkbox' name='chk" + escapeHtml(strItemId) + "' value='" + escapeHtml(rvo.getItem(i, 0)) + "' "
					+ strSelect + ">");
			// The label is taken from the value_name column, while the box value is column 0.
			strOption.append(escapeHtml(rvo.getItem(i, "value_name")));
			strOption.append("&nbsp;&nbsp;&nbsp;");
		}

		return strOption.toString();
	}
	
	/* 根据系统代码获取复选框控件字符串 */
	public String getCblByCode(String strSqlId, ParaVO pvoData, String strSelectValues) throws Exception {
		StringBuffer strOption = new StringBuffer("");

		RsVO rvo = dbo.getRset(strSqlId, pvoData);

		for (int i = 0; i < rvo.rowCount; i++) {
			String strSelect;
			if (strSelectValues.indexOf(":" + rvo.getItem(i, 0) + ":") >= 0) {
				strSelect = "checked";
			} else {
				strSelect = "";
			}

			// Here the box name uses strSqlId and the label uses the "name" column, so the query
			// must return a column called name.
			strOption.append("<input type='checkbox' name='chk" + escapeHtml(strSqlId) + "' value='" + escapeHtml(rvo.getItem(i, 0)) + "' "
					+ strSelect + ">");
			strOption.append(escapeHtml(rvo.getItem(i, "name")));
			strOption.append("&nbsp;&nbsp;&nbsp;");
		}

		return strOption.toString();
	}
	
	/* 得到结果集列所有返回值，用“：”隔开 */
	public String getRsetValues(String strSqlId, ParaVO pvoData) throws Exception {
		StringBuffer strResult = new StringBuffer();

		RsVO rvo = dbo.getRset(strSqlId, pvoData);
		// The leading colon, a colon after each id and one extra colon at the end give ":a:b::"
		// for ids a and b, or "::" for no rows. With that shape the indexOf(":id:") test in the
		// checkbox builders also finds the first and last id.
		strResult.append(":");
		
		for (int i = 0; i < rvo.rowCount; i++) {
			strResult.append(rvo.getItem(i, 0));
			strResult.append(":");
		}
		strResult.append(":");
		
		return strResult.toString();
	}
	
	/* 取出ddl里的id和text */
	public String getDdlValue(String strValue, String strType) {
		// Splits on every colon, so "3:Open" gives "3" or "Open". Text after a second colon is
		// dropped, and for any type other than "id" a value with no colon throws
		// ArrayIndexOutOfBoundsException.
		String[] strs = strValue.split(":");
		
		if(strType.equals("id")) {
			return strs[0];
		} else {
			return strs[1];
		}
	}
	
	/* 根据id取数据字典中的name */
	public String getDicName(String strItemId, String strValueId) throws Exception {
		String strKey = strItemId + ":" + strValueId;
		// Results are cached under "item:value" in ConstObj.HMDIC, a static map shared by every
		// instance. While ConstObj.VERSION is "Debug", the query runs on every call and overwrites
		// the entry.
		if (!ConstObj.HMDIC.containsKey(strKey) || ConstObj.VERSION.equals("Debug")) {
			pvo.strArray = new String[] { strItemId, strValueId };
			String strValue = dbo.getString("168", pvo);
			ConstObj.HMDIC.put(strKey, strValue);
		}

		return ConstObj.HMDIC.get(strKey);
	}
	
	/* 根据id取出DDL控件中的name部分 */
	public String getDllName(String strSqlId, String strValueId) throws Exception {
		RowVO rwvo = dbo.getRowCache(strSqlId, strValueId);
		
		// Joins columns 0 and 1 of the cached row as "id:name", the same form as a non-"qry"
		// option value.
		return rwvo.getItem(0) + ":" + rwvo.getItem(1);
	}
	
	/* 取序列号，oracle/db2直接取数据库序列，其他数据库从序列表取 */
	public String getSeqValue(String strSeqName) throws Exception {
		pvo.strArray = new String[] { strSeqName, "null" };
		
		// The sequence table is used only when DsObj.DbType is neither "oracle" nor "db2", with
		// the literal string "null" as the prefix. In that case the strArray set above is replaced
		// before use, so it serves only query 011.
		if (!DsObj.DbType.equals("oracle") && !DsObj.DbType.equals("db2")) {
			return getSeqValue(strSeqName, "null");
		}
		
		return dbo.getString("011", pvo);
	}


	/* 从序列表取序列号 */
	public String getSeqValue(String strSeqName, String strSeqPrefix) throws Exception {
		String strTempNo;
		
		// getTransSeqValue in a transaction of its own: 120 runs before 119, so a concurrent
		// caller waits for the row until the commit.
		dbo.beginTrans();
		try {
			strTempNo = getTransSeqValue(strSeqName, strSeqPrefix, dbo);
			dbo.commit();
		} catch (Exception ex) {
			// On any failure the transaction is rolled back and the same exception is rethrown, so
			// the caller gets no number.
			dbo.rollback();
			throw ex;
		}
	
		return strTempNo;
	}

	/* 同一事务内要取多次序号的使用 */
	public String getTransSeqValue(String strSeqName,  String strSeqPrefix, DbObj pdbo) throws Exception {
		String strTempNo;
		pvo.strArray = new String[] { strSeqName, strSeqPrefix, "1" };
		// Reads and writes go through pdbo's transaction calls, so repeated calls in one
		// transaction see each other's updates. 120 runs before 119: an existing row returns
		// curr_value as it was before the step; with no row yet, "1" is returned and 124 creates it.
		pdbo.execTransSql("120", pvo);
		RsVO rvo = pdbo.getTransRset("119", pvo);
		if (rvo.rowCount > 0) {
			// Returns the value read minus one, e.g. a curr_value of 8 gives "7". curr_value must
			// parse as an int.
			strTempNo = String.valueOf(Integer.parseInt(rvo.getItem(0, "curr_value")) - 1);
		} else {
			strTempNo = "1";
			pdbo.execTransSql("124", pvo);
		}
		return strTempNo;
	}

	/* 要取多个序号的使用，但不自动更新，得另调函数finishMulSeqValue */
	public String getMulSeqValue(String strSeqName,  String strSeqPrefix, DbObj pdbo) throws Exception {
		String strTempNo;
		// Only two parameters are set and no update runs. Repeated calls in one transaction
		// therefore return the same curr_value until finishMulSeqValue runs 120 with the caller's
		// intSeqNum.
		pvo.strArray = new String[] { strSeqName, strSeqPrefix};
		RsVO rvo = pdbo.getTransRset("119", pvo);
		if (rvo.rowCount > 0){
			strTempNo = rvo.getItem(0, "curr_value");
		} else{
			strTempNo = "1";
			pdbo.execTransSql("124", pvo);
		}
		return strTempNo;
	}

	/* 调用getMulSeqValue函数得到序号后，通过本函数，更新完成这个序号 */
	public void finishMulSeqValue(String strSeqName,  String strSeqPrefix, int intSeqNum, DbObj pdbo) throws Exception {
		// intSeqNum fills the third slot that getTransSeqValue fills with "1", and 120 runs in
		// pdbo's transaction. Nothing here checks that getMulSeqValue came first.
		pvo.strArray = new String[] { strSeqName, strSeqPrefix, String.valueOf(intSeqNum) };
		pdbo.execTransSql("120", pvo);
	}

	/* 取序列号，如果有释放回cache的编号，优先从cache取 */
	public int getSeqValue(String strSeqName, String strSeqPrefix, DbObj pdbo) throws Exception {
		String strTempNo;
		pvo.strArray = new String[] { strSeqName, strSeqPrefix, "1" };
		RsVO rvo = pdbo.getTransRset("119", pvo);
		
		if (rvo.rowCount > 0) {
			// When the row exists, 121 runs first. Any result other than "0" becomes the number
			// and is passed to 122 as the third parameter, leaving 120 unrun. On "0", curr_value
			// is returned as read and 120 runs.
			String strNo = pdbo.getTransString("121", pvo);
			if (!strNo.equals("0")) {
				strTempNo = strNo;
				
				pvo.strArray = new String[] { strSeqName, strSeqPrefix, strNo };
				pdbo.execTransSql("122", pvo);
			} else {
				strTempNo = rvo.getItem(0, "curr_value");
				pdbo.execTransSql("120", pvo);
			} 
		} else { 
		    strTempNo = "1";
		    pdbo.execTransSql("124", pvo);
		} 

		// Every branch yields a string that must parse as an int, otherwise NumberFormatException
		// is thrown.
		return Integer.parseInt(strTempNo);
	}
	
	/* 存一条编号记录到系统表里 */
	public void releaseSeq(String strSeqName, String strSeqPrefix, int intSeqValue, DbObj pdbo) throws Exception {
		pvo.strArray = new String[] { strSeqName, strSeqPrefix, String.valueOf(intSeqValue) };
		// Runs 123 inside pdbo's transaction with the value as the third parameter, so a rollback
		// by the caller undoes it.
		pdbo.execTransSql("123", pvo);
	}
	
	/* 编码 */
	public static String enCode(String strCode) {
		StringBuffer strPwd = new StringBuffer();

		// Reverses the string and maps each char c to 159 - c, e.g. "ab" (97, 98) becomes "=>"
		// (61, 62). Chars above 159 wrap around through the 16-bit char cast, so applying enCode
		// twice gives back the input.
		for (int i = strCode.length() - 1; i >= 0; i--) {
			char chrTmp = strCode.charAt(i);
			chrTmp = (char) (159 - chrTmp);
			strPwd.append(chrTmp);
		}
		return strPwd.toString();
	}	
	
	/* 取日期，1.今天，2.月初，3.月末，4.年初，5.年末，6.上月初，7.上月末，其他值取今天 */
	public static String getDate(int intType) {
		Date dtToday = new Date();
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd");
		// dtRet starts as the current time, so case 1 and the default case both format today's
		// date.
		Date dtRet = new Date();

		switch (intType) {
		case 1:
			dtRet = dtToday;
			break;
		case 2://月初
			cal.setTime(dtToday);
			cal.set(cal.DAY_OF_MONTH, 1);
			dtRet = cal.getTime();
			break;
		case 3://月末
			cal.setTime(dtToday);
			// Setting day 1, adding one month and going back one day gives the last day of the
			// current month, whatever its length.
			cal.set(cal.DAY_OF_MONTH, 1);
			cal.add(cal.MONTH, 1);
			cal.add(cal.DAY_OF_MONTH, -1);
			dtRet = cal.getTime();
			break;
		case 4://年初
			cal.setTime(dtToday);
			cal.set(cal.DAY_OF_YEAR, 1);
			dtRet = cal.getTime();
			break;
		case 5://年末
			cal.setTime(dtToday);
			// Moving one year ahead, setting its first day and going back one day gives the last
			// day of the current year.
			cal.add(cal.YEAR, 1);
			cal.set(cal.DAY_OF_YEAR, 1);
			cal.add(cal.DAY_OF_MONTH, -1);
			dtRet = cal.getTime();
			break;
		case 6://上月初
			cal.setTime(dtToday);
			cal.add(cal.MONTH, -1);
			cal.set(cal.DAY_OF_MONTH, 1);
			dtRet = cal.getTime();
			break;
		case 7://上月末
			cal.setTime(dtToday);
			// Day 1 of this month minus one day is the last day of the previous month.
			cal.set(cal.DAY_OF_MONTH, 1);
			cal.add(cal.DAY_OF_MONTH, -1);
			dtRet = cal.getTime();
			break;
		default:
		    break;
		}
		
		return dtFmt.format(dtRet);
	}

	/* 删除附件 */
	public void delAttach(DbObj pdbo, String strInfoType, String strInfoId) throws Exception {
		pvo.strArray = new String[] { strInfoType, strInfoId };

		// Attachment rows are read through this instance's dbo, outside pdbo's transaction. The
		// same two parameters then go to 059 inside pdbo's transaction.
		RsVO rvo = dbo.getRset("055", pvo);

		for (int i = 0; i < rvo.rowCount; i++) {
			// Double slashes in attach_url are collapsed before the path is opened, e.g. "a//b"
			// becomes "a/b". Paths with no file are skipped.
			String strUrl = rvo.getItem(i, "attach_url").replace("//","/");
			
			File fileAttach = new File(strUrl);
			if (fileAttach.exists()) {
				fileAttach.delete();
			}
		}

		// The files are deleted before 059 runs, so a later rollback of pdbo restores the rows but
		// not the files.
		pdbo.execTransSql("059", pvo);
	}
	
	/* 将按iso-8859-1读入的字符串按gb2312重新解码 */
	public static String convertUnicodeGb(String str) throws Exception {
		// Each char of text decoded as ISO-8859-1 maps back to exactly one byte, and those bytes
		// are then decoded again as GB2312.
		return new String(str.getBytes("iso-8859-1"), "gb2312");
	}
	
	/* 将字符串按gb2312编码后以iso-8859-1解码 */
	public static String convertGbUnicode(String str) throws Exception {
		// The inverse of convertUnicodeGb: the GB2312 bytes are carried one per char, so a
		// two-byte character becomes two chars.
		return new String(str.getBytes("gb2312"), "iso-8859-1");
	}
	
	/* 将文本转为HTML实体，用于页面输出 */
	private static String escapeHtml(String str) {
		// Null becomes an empty string, so a missing value prints nothing.
		if (str == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// The single quote must be escaped because the builders above quote attribute values
			// with single quotes, e.g. "it's" becomes "it&#39;s".
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
