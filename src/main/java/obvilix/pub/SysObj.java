/*
 * Generates JSP pages from Velocity templates using metadata rows read through DbObj queries 162
 * and 163, records a table's columns as metadata rows, and builds SQL text with placeholders for a
 * table. Every method shares one ParaVO, and strArray is replaced just before each query that
 * reads it, so a parameter array must be set right before its query. genDwData and getSqlDef both
 * read the column list with query 151 into the shared field rvo. genDwData is the only method that
 * writes, and it runs all its inserts in one transaction.
 */
package obvilix.pub;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class SysObj {

	private DbObj dbo=null;
	/**
	 * Reused for every query, so the order of setting strArray and calling dbo matters.
	 */
	private ParaVO pvo=null;
	private PubObj pbo=null;
	/**
	 * Holds the latest query 151 result and is overwritten by whichever of genDwData or getSqlDef
	 * ran last.
	 */
	private RsVO rvo;

	public SysObj() throws Exception {
		dbo=new DbObj();
		pvo=new ParaVO();
		pbo=new PubObj();
	}

	/**
	 * Page types are 1 list, 2 edit, 3 data, and anything else info. Only row 0 of query 162 names
	 * the output file. strFilePath must end with a slash, because the subfolders are joined
	 * straight onto it.
	 */
	public void genOnePage(String strDwId,String strPageType,String strEditType,String strFilePath) throws Exception {
		String []paraArr;
		String strVmName,strOrderCol,strObjName;

		paraArr=new String[1];paraArr[0]=strDwId;
		pvo.strArray=paraArr;
		RsVO dwRvo=dbo.getRset("162",pvo);
		if(strPageType.equals("1")){
			strVmName="DataList.vm";
			strOrderCol="list_ordno";
			if(strEditType.equals("qry"))strObjName=dwRvo.getItem(0,"dw_ename")+"Qry.jsp";
			else strObjName=dwRvo.getItem(0,"dw_ename")+"List.jsp";
		} else if(strPageType.equals("2")){
			strVmName="OneEdit.vm";
			strOrderCol="card_ordno";
			strObjName=dwRvo.getItem(0,"dw_ename")+"Edit.jsp";
		} else if(strPageType.equals("3")){
			strVmName="OneData.vm";
			strOrderCol="db_ordno";
			strObjName=dwRvo.getItem(0,"dw_ename")+"Data.jsp";
		} else {
			strVmName="OneInfo.vm";
			strOrderCol="card_ordno";
			strObjName=dwRvo.getItem(0,"dw_ename")+"Info.jsp";
		}

		paraArr=new String[2];paraArr[0]=strDwId;paraArr[1]=strOrderCol;
		pvo.strArray=paraArr;
		RsVO dwDtlRvo=dbo.getRset("163",pvo);
		
		Properties properties = new Properties();
		properties.setProperty("file.resource.loader.path",strFilePath+"jsp/template/");
		// A new engine on every call, so that the template path follows strFilePath.
		VelocityEngine ve = new VelocityEngine(properties);
		VelocityContext ctx = new VelocityContext();
		ctx.put("DwRvo",dwRvo);
		ctx.put("DwDtlRvo",dwDtlRvo);
		ctx.put("EditType",strEditType);
		// Single-table pages always pass "1", the same value genTwoPage uses to choose master file
		// names and templates.
		ctx.put("MstEditType","1");
		StringWriter w = new StringWriter();
		// Rendering goes into memory before the output file is opened, so a template error leaves
		// an existing generated file untouched.
		ve.mergeTemplate(strVmName,"GBK",ctx,w);		
		// FileOutputStream replaces any file with this name, and PrintWriter encodes with the
		// platform default charset, not GBK.
		PrintWriter filewriter=new PrintWriter(new FileOutputStream(strFilePath+"jsp/genjsp/"+strObjName),true);
		filewriter.println(w.toString());
		filewriter.close();
	}

	/**
	 * Master-detail form of genOnePage: strMstEditType "1" picks master templates and names, any
	 * other value picks the Dtl ones, and info pages ignore it. For example, page type "2", edit
	 * mode "0" and dw_ename "Abc" give TwoDtlEdit.vm and AbcDtlEdit.jsp.
	 */
	public void genTwoPage(
			String strDwId,
			String strDtlDwId,
			String strPageType,
			String strEditType,
			String strFilePath,
			String strMstEditType) throws Exception {
		String []paraArr;
		String strVmName,strOrderCol,strObjName;

		paraArr=new String[1];paraArr[0]=strDwId;
		pvo.strArray=paraArr;
		RsVO dwRvo=dbo.getRset("162",pvo);

		// The detail metadata is fetched separately, but every output file name still comes from
		// the master row.
		paraArr=new String[1];paraArr[0]=strDtlDwId;
		pvo.strArray=paraArr;
		RsVO dwRvo2=dbo.getRset("162",pvo);

		if(strPageType.equals("1")){
			strVmName="DataList.vm";
			strOrderCol="list_ordno";
			if(strEditType.equals("qry"))strObjName=dwRvo.getItem(0,"dw_ename")+"Qry.jsp";
			else if(strMstEditType.equals("1"))strObjName=dwRvo.getItem(0,"dw_ename")+"List.jsp";
			else strObjName=dwRvo.getItem(0,"dw_ename")+"DtlList.jsp";
		} 
		else if(strPageType.equals("2")){
			if(strMstEditType.equals("1")){
				strVmName="TwoEdit.vm";
				strObjName=dwRvo.getItem(0,"dw_ename")+"Edit.jsp";
			}
			else {
				strVmName="TwoDtlEdit.vm";
				strObjName=dwRvo.getItem(0,"dw_ename")+"DtlEdit.jsp";
			}
			strOrderCol="card_ordno";
		} 
		else if(strPageType.equals("3")){
			if(strMstEditType.equals("1")){
				strVmName="TwoData.vm";
				strObjName=dwRvo.getItem(0,"dw_ename")+"Data.jsp";
			}
			else {
				strVmName="TwoDtlData.vm";
				strObjName=dwRvo.getItem(0,"dw_ename")+"DtlData.jsp";
			}			
			strOrderCol="db_ordno";
		} 
		else {
			strVmName="TwoInfo.vm";
			strOrderCol="card_ordno";
			strObjName=dwRvo.getItem(0,"dw_ename")+"Info.jsp";
		}

		paraArr=new String[2];paraArr[0]=strDwId;paraArr[1]=strOrderCol;
		pvo.strArray=paraArr;
		RsVO dwDtlRvo=dbo.getRset("163",pvo);

		// The detail columns are read with the same order column as the master, which strPageType
		// chose above.
		paraArr=new String[2];paraArr[0]=strDtlDwId;paraArr[1]=strOrderCol;
		pvo.strArray=paraArr;
		RsVO dwDtlRvo2=dbo.getRset("163",pvo);

		Properties properties = new Properties();
		properties.setProperty("file.resource.loader.path",strFilePath+"jsp/template/");
		VelocityEngine ve = new VelocityEngine(properties);
		VelocityContext ctx = new VelocityContext();
		ctx.put("DwRvo",dwRvo);
		ctx.put("DwDtlRvo",dwDtlRvo);
		ctx.put("DwRvo2",dwRvo2);
		ctx.put("DwDtlRvo2",dwDtlRvo2);
		ctx.put("EditType",strEditType);
		ctx.put("MstEditType",strMstEditType);
		// Row 0 of the detail row must hold an integer in lock_colnum, or parseInt throws before
		// any file is written.
		ctx.put("LockColNum",Integer.parseInt(dwRvo2.getItem(0,"lock_colnum")));
		StringWriter w = new StringWriter();
		ve.mergeTemplate(strVmName,"GBK",ctx,w);		
		PrintWriter filewriter=new PrintWriter(new FileOutputStream(strFilePath+"jsp/genjsp/"+strObjName),true);
		filewriter.println(w.toString());
		filewriter.close();
	}

	/**
	 * Takes a new id from sys_dw_seq, adds one row per column of strTable through query 165, then
	 * one header row through query 164 that carries the first column's name. Any exception rolls
	 * back the transaction and is rethrown.
	 */
	public void genDwData(String strTable)throws Exception{
		try {
			String strDwId=pbo.getSeqValue("sys_dw_seq");
			String strColName,strDataType,strComments,strType,strCtlName;
			String strChr,strPkColName="";
			String []paraArr;
			int intPos;
			strType="";

			paraArr=new String[1];paraArr[0]=strTable;
			pvo.strArray=paraArr;
			rvo=dbo.getRset("151",pvo);
			dbo.beginTrans();
			for(int i=0;i<rvo.rowCount;i++) {
				strColName=rvo.getItem(i,"col_name");
				strDataType=rvo.getItem(i,"data_type");
				strComments=rvo.getItem(i,"comments");
				// The first column is taken as the key. With no columns, "" is passed to query
				// 164.
				if(i==0)strPkColName=strColName;
				// Matching is case-sensitive and by substring, so "varchar2" gives 1 and
				// "decimal(10,2)" gives 2.
				if(strDataType.indexOf("char")>=0)strType="1";
				else if(strDataType.indexOf("number")>=0||strDataType.indexOf("decimal")>=0)strType="2";
				else if(strDataType.indexOf("date")>=0||strDataType.indexOf("timestmp")>=0)strType="3";
				else strType="4";
				// Only the letter after the first underscore is raised, but every "_" plus that
				// letter is replaced. "user_name" becomes "userName", then "UserName". "a_b_c"
				// becomes "AB_c". With no underscore, intPos is -1, so the first letter is used:
				// "name" becomes "Name".
				intPos=strColName.indexOf("_");
				strChr=strColName.substring(intPos+1,intPos+2);
				strCtlName=strColName.replace("_"+strChr,strChr.toUpperCase());
				strCtlName=strCtlName.replaceFirst(strCtlName.substring(0,1),strCtlName.substring(0,1).toUpperCase());
				paraArr=new String[6];
				paraArr[0]=strDwId;paraArr[1]=strColName;paraArr[2]=strCtlName;
				paraArr[3]=strType;
				// The column's position in the query result is stored as its sequence number.
				paraArr[4]=String.valueOf(i);paraArr[5]=strComments;
				pvo.strArray=paraArr;
				dbo.execTransSql("165",pvo);
			}
			paraArr=new String[3];
			paraArr[0]=strDwId;paraArr[1]=strTable;paraArr[2]=strPkColName;
			pvo.strArray=paraArr;
			dbo.execTransSql("164",pvo);
			dbo.commit();
		}catch(Exception e){
			dbo.rollback();
			throw e;
		}
	}

	/**
	 * Builds SQL text for strTable with #n placeholders, treating the first column as the key.
	 * "qry", "add" and "upd" select, insert and update, and any other value deletes. For columns
	 * id number and name varchar, "upd" gives update t set (name) = ( select '#1' from dual) where
	 * id=#0.
	 */
	public String getSqlDef(String strTable,String strType)throws Exception {
		StringBuffer strCols=new StringBuffer();
		StringBuffer strValues=new StringBuffer();
		StringBuffer strSql=new StringBuffer();
		String strColName,strDataType,strNo,strPkColName="",strPkValue="";
		String []paraArr;

		paraArr=new String[1];paraArr[0]=strTable;
		pvo.strArray=paraArr;
		rvo=dbo.getRset("151",pvo);
		for(int i=0;i<rvo.rowCount;i++) {
			strColName=rvo.getItem(i,"col_name");
			strDataType=rvo.getItem(i,"data_type");
			strNo="";
			strCols.append(strColName);
			strCols.append(",");
			// placeholder index: 0-9, then a-z, then A-Z
			if(i<=9)strNo=String.valueOf(i);
			else if(i>=10&&i<=35)strNo=((char)(97+i-10)) + "";
			else strNo=((char)(65+i-36)) + "";
			// Character placeholders are quoted. Numbers and other types go in bare.
			if(strDataType.indexOf("char")>=0){
				strValues.append("'#");strValues.append(strNo);strValues.append("',");
			}
			else if(strDataType.indexOf("date")>=0) {
				// Only plain dates depend on DbType: Oracle gets to_date with a yyyy-mm-dd mask,
				// others get date(). Timestamps always use timestamp().
				if(dbo.ds.DbType.equals("oracle")){
					strValues.append("to_date('#");strValues.append(strNo);strValues.append("','yyyy-mm-dd'),");
				} else {
					strValues.append("date('#");strValues.append(strNo);strValues.append("'),");
				}
			} else if(strDataType.indexOf("timestmp")>=0) {
				strValues.append("timestamp('#");strValues.append(strNo);strValues.append("'),");
			} else {
				strValues.append("#");strValues.append(strNo);strValues.append(",");
			}
		}
		// Drops the trailing commas. With no columns, deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		strCols.deleteCharAt(strCols.length()-1);
		strValues.deleteCharAt(strValues.length()-1);
		// Needs at least two columns: with one column, indexOf returns -1 and substring throws.
		strPkColName=strCols.substring(0,strCols.indexOf(","));
		strPkValue=strValues.substring(0,strValues.indexOf(","));
		if(strType.equals("qry")){
			strSql.append("select ");strSql.append(strCols);
			strSql.append("\nfrom  ");strSql.append(strTable);
			strSql.append("\nwhere 1=1 ");
		} else if(strType.equals("add")) {
			strSql.append("insert into ");strSql.append(strTable);
			strSql.append("(");strSql.append(strCols);
			strSql.append(")\nvalues (");strSql.append(strValues);
			strSql.append(")");			
		} else if(strType.equals("upd")) {
			// The key column is removed from both lists, so the update sets only the other columns
			// and matches on the key.
			strCols.delete(0,strCols.indexOf(",")+1);
			strValues.delete(0,strValues.indexOf(",")+1);
			strSql.append("update ");strSql.append(strTable);
			strSql.append("\nset (");strSql.append(strCols);
			strSql.append(") = ( select ");strSql.append(strValues);
			// The dummy one-row table depends on DbType: dual for Oracle, sysibm.sysdummy1
			// otherwise.
			if(dbo.ds.DbType.equals("oracle"))strSql.append(" from dual) where\n");
			else strSql.append(" from sysibm.sysdummy1) where\n");
			strSql.append(strPkColName);strSql.append("=");strSql.append(strPkValue);
		} else {
			strSql.append("delete from ");strSql.append(strTable);
			strSql.append("\nwhere ");
			strSql.append(strPkColName);strSql.append("=");strSql.append(strPkValue);
		}
		return strSql.toString();
	}
}
