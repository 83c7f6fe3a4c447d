/*
 * Runs SQL against a business data source, while SQL definitions and error logs live in a
 * framework data source and are addressed by short SQL ids. Callers pass either literal SQL or an
 * id. getSql fetches the stored definition through the ConstObj.HMSQL cache, fills static #n
 * placeholders and appends the filled dynamic conditions and the ordering tail; the paged getSql
 * overload then wraps the result. Methods without Trans in their name put a fresh connection in
 * the shared conn field, run one statement and close it. Trans methods reuse conn, so beginTrans
 * must come first, and commit or rollback ends the unit and closes it. When ConstObj.VERSION is
 * Debug, failing statements are written to sys_errsql before the exception is rethrown.
 */
package obvilix.pub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;

//===============================================================================
//====================================数据库操作类================================
public class DbObj
{
    //无事务(更新),无数据库自动提交(查询)
	//1.类成员定义（公用）

	public DsObj ds=null;
	
	/**
	 * Framework source: setSqlVO reads sys_sql and sys_sql_where from it, and insertErrSql writes
	 * sys_errsql to it. The SQL dialect in both methods is chosen from ds.DbType, not from this
	 * source.
	 */
	public DsObj dftds=null;  //用于访问框架数据库
	
	/**
	 * One connection shared by every method. Non-Trans methods overwrite it with a new connection
	 * and close it, so calling one between beginTrans and commit on the same instance replaces the
	 * transaction's connection.
	 */
	private Connection conn=null;

	
	/**
	 * Holds the id last resolved by getSql on this instance. insertErrSql stores it with each
	 * logged statement, so for literal SQL it holds an earlier id, or null if none was resolved
	 * yet.
	 */
	private String sqlid;
	
	//无事务连接
	//0.默认数据源：业务库DSN，框架库DFTDSN
	public DbObj() throws Exception
	{
		this("DSN","DFTDSN");
	}
	
	//业务库为指定数据源，框架库DFTDSN
	public DbObj(String strDSN) throws Exception
	{
		this(strDSN,"DFTDSN");
	}
	
	//1.有数据源名称【业务库和框架库】
	public DbObj(String strDSN,String strDftDSN) throws Exception
    {
    	
    	// Each DsObj supplies its own connections, so business statements and framework lookups
    	// can go to different databases.
    	ds=new DsObj(strDSN);
    	dftds=new DsObj(strDftDSN);
    	
    }
    
	//2.驱动名称，连接串，用户名，密码【业务库和框架库】
    public DbObj(String strDriverName,String strUrl,String strUserName,
    		String strPassWord)throws Exception
    {
    	// Both sources are built from the same driver, URL and credentials, so sys_sql,
    	// sys_sql_where and sys_errsql must exist in the business database itself.
    	ds=new DsObj(strDriverName,strUrl, strUserName,strPassWord);
    	dftds=new DsObj(strDriverName,strUrl, strUserName,strPassWord);	
    }
    
    public void beginTrans() throws Exception  //开始事务
    {
    	
    	// Replaces conn with a new business connection; every Trans call after this runs on it
    	// until commit or rollback closes it.
    	conn = ds.getConnection();
   
    	// With auto-commit off, updates stay pending until commit or rollback; if neither is
    	// called, the connection is never closed.
    	conn.setAutoCommit(false);   //禁止自动提交数据
   
    }
   
    public void commit() throws Exception  //提交事务
    {
        try
        {
            if(conn!=null) 
            	conn.commit();
        }
        catch(Exception ex)
        {
            throw ex;
        }
        finally
        {
        	// Closing in finally ends the connection even when commit throws, so another
        	// beginTrans is needed before any further Trans call.
        	if (conn!=null) 
        		conn.close();
        }
    }
    
    //提交事务
	public void commitNoCloseConn() throws Exception {
		// Commits but keeps conn open and still in manual-commit mode, so later Trans calls keep
		// using the same connection; a final commit or rollback must close it.
		try {
			if (conn != null)
				conn.commit();
		} catch (Exception ex) {
			throw ex;
		}
	}
    
    public void rollback() throws Exception  //回滚事务
    {
        try
        {
            // When conn is null, because beginTrans was never called, this does nothing instead of
            // throwing.
            if(conn!=null) 
            	conn.rollback();
        }
        catch(Exception ex)
        {
            throw ex;
        }
        finally
        {
        	if (conn!=null) conn.close();
        }

    }
    

    /**
     * Undoes pending work but leaves conn open, so more Trans calls can follow on the same
     * connection.
     */
    public void rollbackNoCloseConn() throws Exception //回滚事务
	{
		try {
			if (conn != null)
				conn.rollback();
		} catch (Exception ex) {
			throw ex;
		}
	}

	// 以下为查询（无事务）

	private RsVO getTable(String sqlStr) throws Exception // 返回一张表
	{
		// Takes its own connection and closes it in finally, so the query does not run inside a
		// transaction begun with beginTrans.
		conn = ds.getConnection();
		try {
			try {
				// 3.数据库逻辑
				Statement stmt = null;
				RsVO rvo = new RsVO();
				ResultSet rset = null;

				// A forward-only, read-only cursor is enough: rvo is returned after the result set
				// closes, so setData must have copied the rows already.
				stmt = conn.createStatement(
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY); // 只能向前，只读模式

				rset = stmt.executeQuery(sqlStr);

				rvo.setData(rset, ds.DbCharset); // 填充RsVO对象数据

				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();

				return rvo;
			} catch (Exception ex) {
				// In Debug, the failing SQL and its message go to sys_errsql over a separate
				// framework connection before the exception is rethrown. If the logging itself
				// fails, that newer exception propagates instead.
				if (ConstObj.VERSION.equals("Debug")) {
					insertErrSql(sqlStr, ex.getMessage());  //SQL跟踪
				}

				throw ex;
			}
		} finally {
			if (conn != null)
				conn.close();
		}

	}
	
	
	public RsVO getRset(String sqlStr) throws Exception //最基础的查询
	{
		// Text shorter than 10 characters is treated as a SQL id and replaced by its stored
		// definition. Even "select 1" (8 characters) is looked up as an id, while longer text runs
		// as given.
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		return getTable(sqlStr);
	}
	
	public RsVO getRset(String sqlId, ParaVO pvo) throws Exception  //根据SQLID查询
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		return getTable(sqlStr);
		
	}
	
	public RsVO getRset(String sqlId, ParaVO pvo, int pageNo) throws Exception  //根据SQLID查询：分页查询(默认一页数)
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		// Page size comes from ConstObj.RECORD_COUNT. Paging wraps the fully built statement,
		// including its ordering tail, so page boundaries follow that order.
		sqlStr=getSql(sqlStr, pageNo, ConstObj.RECORD_COUNT);
		return getTable(sqlStr);
		
	}
	
	public RsVO getRset(String sqlId,ParaVO pvo,int pageNo,int recordCount) throws Exception //根据SQLID查询：分页查询(指定一页数)
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		sqlStr=getSql(sqlStr,pageNo,recordCount);
		return getTable(sqlStr);	
	}
	
	
	
	/**
	 * Runs on the conn opened by beginTrans and leaves it open. Without beginTrans it uses
	 * whatever conn holds, which may be null or already closed.
	 */
	private RsVO getTransTable(String sqlStr) throws Exception//返回表:有事务
	{
		try{
			//3.数据库逻辑
			Statement stmt=null;
			ResultSet rset=null;
			RsVO rvo=new RsVO();
		
			//4.取数据逻辑	
		
			stmt=conn.createStatement(
						ResultSet.TYPE_FORWARD_ONLY,ds.DbType.equals("sqlite")?ResultSet.CONCUR_READ_ONLY:ResultSet.CONCUR_UPDATABLE); //只能向前，可更新模式（sqlite只读）
			rset=stmt.executeQuery(sqlStr);
				
			rvo.setData(rset,ds.DbCharset);  //填充RsVO对象数据
			
			if(rset!=null) rset.close();
  		    if(stmt!=null) stmt.close();
				
		  	return rvo;
		}
	
		catch(Exception ex)
		{
			if(ConstObj.VERSION.equals("Debug")){
	      		  insertErrSql(sqlStr,ex.getMessage());  //SQL跟踪
	      	}

			throw ex;
		} 
	}
	
	
	public RsVO getTransRset(String sqlStr) throws Exception  //最基础的查询:有事务
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		return getTransTable(sqlStr);
	}
	
	
	public RsVO getTransRset(String sqlId, ParaVO pvo) throws Exception //根据SQLID查询：有事务
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		return getTransTable(sqlStr);
		
	}
	
	
	public RsVO getTransRset(String sqlId, ParaVO pvo, int pageNo) throws Exception //根据SQLID查询：有事务，分页查询（默认一页数）
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		sqlStr=getSql(sqlStr, pageNo, ConstObj.RECORD_COUNT);
		return getTransTable(sqlStr);
		
	}
	
	
	public RsVO getTransRset(String sqlId, ParaVO pvo,int pageNo,int recordCount)
		throws Exception  //根据SQLID查询：有事务，分页查询（指定一页数）
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		sqlStr=getSql(sqlStr,pageNo,recordCount);
		return getTransTable(sqlStr);	
	}
	
	
	
	/**
	 * Returns column 1 of the first row as text, or an empty string when the query yields no rows;
	 * any further rows are ignored.
	 */
	private String getStr(String sqlStr) throws Exception //返回字符串
	{
		conn=ds.getConnection();
		try {
			try{
			   //3.数据库逻辑
			   Statement stmt=null;
			   stmt=conn.createStatement();
			   ResultSet rset=null;
			   String str="";
		   
			   rset=stmt.executeQuery(sqlStr);
		   
			   if(rset.next()){
				   // When the database and application charsets differ, the text is encoded to
				   // bytes in the database charset and decoded in the application charset. This
				   // reverses the conversion applied to outgoing parameter values.
				   if(ds.DbCharset.equals(ConstObj.AppCharset)){
					   str=rset.getString(1);
				   }else{
					   str=new String(rset.getString(1).getBytes(ds.DbCharset),ConstObj.AppCharset);
				   }
				   
				}
		   
			   if(rset!=null) rset.close();
			   if(stmt!=null) stmt.close();
		  
			   return str; 
			}
			catch(Exception ex)
			{
				if(ConstObj.VERSION.equals("Debug")){
					insertErrSql(sqlStr,ex.getMessage());  //SQL跟踪
		      	}
			
				throw ex;
			}
		}
		finally {
			if (conn != null)
				conn.close();
		}
	}
	
	
	public String getString(String sqlStr) throws Exception  //重载
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		return getStr(sqlStr);
	}
	
	
	public String getString(String sqlId,ParaVO pvo) throws Exception  //重载
	{
		String sqlStr=this.getSql(sqlId, pvo);
		return getStr(sqlStr);
	}
	
	
	public int getRecordCount(String sqlId,ParaVO pvo) throws Exception //返回记录总数
	{
		// Passing false leaves out the stored ordering tail (sql_def2). The count does not need
		// ordering, and SQL Server rejects order by inside a derived table.
		String sqlStr=this.getSql(sqlId, pvo, false);
		sqlStr="select count(*) from ("+sqlStr+") t";  //整个查询作为子查询计数，子查询里的from不受影响

		// count(*) always yields exactly one row, so getStr returns a number as text; for example,
		// 57 matching rows give "57", which parses to 57.
		return Integer.parseInt(getStr(sqlStr));
	}
	
	public int getRecordCount(String sqlStr) throws Exception  //返回记录总数
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		sqlStr="select count(*) from ("+sqlStr+") t";
		
		return Integer.parseInt(getStr(sqlStr));
	}
	
	
	/**
	 * Same as getStr, but runs on the transaction's conn and leaves it open.
	 */
	private String getTransStr(String sqlStr) throws Exception //有事务
	{
		try{
			//3.数据库逻辑
			Statement stmt=null;
			stmt=conn.createStatement();
			ResultSet rset=null;
      	
			String str="";
			rset=stmt.executeQuery(sqlStr);
      
			if(rset.next()){
		  		if(ds.DbCharset.equals(ConstObj.AppCharset)){
	 		  		str=rset.getString(1);
		  		}else{
		       		str=new String(rset.getString(1).getBytes(ds.DbCharset),ConstObj.AppCharset);
	     		}
    	  	}
      
			if(rset!=null) rset.close();
			if(stmt!=null) stmt.close();
		     
			return str; 
		}
		catch(Exception ex)
		{
			  if(ConstObj.VERSION.equals("Debug")){
		      	  insertErrSql(sqlStr,ex.getMessage());  //SQL跟踪
			  }
		  
			  throw ex;
		}
		
	}
	
	public String getTransString(String sqlStr) throws Exception  //重载:有事务
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		return getTransStr(sqlStr);
	}
	
	
	public String getTransString(String sqlId,ParaVO pvo) throws Exception  //重载:有事务
	{
		String sqlStr=this.getSql(sqlId, pvo);
		return getTransStr(sqlStr);
	}
	
	
	public int getTransRecordCount(String sqlId,ParaVO pvo) throws Exception //返回记录总数:,有事务
	{
		String sqlStr=this.getSql(sqlId, pvo, false);
		sqlStr="select count(*) from ("+sqlStr+") t";
		return Integer.parseInt(getTransStr(sqlStr));
	}
	
	public int getTransRecordCount(String sqlStr) throws Exception  //返回记录总数:有事务
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		 
		sqlStr="select count(*) from ("+sqlStr+") t";
		
		return Integer.parseInt(getTransStr(sqlStr));
	}
	
	
	/**
	 * Executes one update on a fresh connection and returns the row count from executeUpdate.
	 * Nothing here changes auto-commit, so persistence follows the connection's own setting.
	 */
	private int execNonQuery(String sqlStr) throws Exception //更新
	{
		conn=ds.getConnection();
		try {
			try{
			   //3.数据库逻辑
			   Statement stmt=null;
			   stmt=conn.createStatement();
			   int ret=0;
		   
			   ret=stmt.executeUpdate(sqlStr);
		   
			   if(stmt!=null) stmt.close();
		  
			   return ret;
			}
			catch(Exception ex)
			{
				if(ConstObj.VERSION.equals("Debug")){
					insertErrSql(sqlStr,ex.getMessage());  //SQL跟踪
		      	}
			
				throw ex;
			}
		}
		finally {
			if (conn != null)
				conn.close();
		}
		
	}
	
	
	public int execSql(String sqlStr) throws Exception //重载
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		return execNonQuery(sqlStr);
	}
	
	
	public int execSql(String sqlId,ParaVO pvo) throws Exception //重载
	{
		String sqlStr=this.getSql(sqlId, pvo);
			
		return execNonQuery(sqlStr);
	}
	
	
	/**
	 * Opens a connection, runs the prepared-statement path of execTransSqlPara on it, then closes
	 * it. Unlike beginTrans, it does not switch auto-commit off.
	 */
	public int execSqlPara(String sqlId, ParaVO pvo) throws Exception {
		conn = ds.getConnection();
		try {
			return execTransSqlPara(sqlId, pvo);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (conn != null)
				conn.close();
		}
	}
	
	
	private int execTransNonQuery(String sqlStr) throws Exception //更新
	{
		try{
		   //3.数据库逻辑
		   Statement stmt=null;
		   stmt=conn.createStatement();
		   int ret=0;
	   
		   ret=stmt.executeUpdate(sqlStr);
	   
		   if(stmt!=null) stmt.close();
	  
		   return ret;
		}
		catch(Exception ex)
		{
			if(ConstObj.VERSION.equals("Debug")){
	      		  insertErrSql(sqlStr,ex.getMessage());  //SQL跟踪
	      	}

			throw ex;
		}
	}
	
	
	
	public int execTransSql(String sqlStr) throws Exception //有事务:重载
	{
		if(sqlStr.length()<10) sqlStr=getSql(sqlStr);
		return execTransNonQuery(sqlStr);
	}
	
	public int execTransSql(String sqlId,ParaVO pvo) throws Exception //有事务:重载
	{
		
		String sqlStr=this.getSql(sqlId, pvo);
		
		return execTransNonQuery(sqlStr);
	}
	
	
	/**
	 * Builds the statement text with getSql, which does static substitution and adds dynamic
	 * conditions. It then binds the ? markers in order from pvo.strArray2, using the
	 * colon-separated type codes stored as pspara_types for the same id.
	 */
	public int execTransSqlPara(String sqlId, ParaVO pvo) throws Exception // 更新
	{

		String sqlStr = this.getSql(sqlId, pvo);

		String psParaTypes = this.getPsParaTypes(sqlId);

		PreparedStatement psmt = null;

		String[] paraTypes = null;
		if (psParaTypes != null) {
			// There is one code per marker, and only its first character counts. For example,
			// "i:s:t" binds the first value as int, the second as string and the third as date.
			paraTypes = psParaTypes.split(":");
		}

		// Without stored codes, paraType stays 's' and every value is bound as a string. With
		// codes, there must be at least as many codes as values, or paraTypes[i] goes past the
		// array.
		char paraType = 's';
		try {
			psmt = conn.prepareStatement(sqlStr);

			for (int i = 0; i < pvo.strArray2.length; i++) {

				// This string bind is overwritten by the typed bind below for the same marker.
				psmt.setString(i + 1, pvo.strArray2[i]); // 默认值

				if (paraTypes != null) {
					paraType = paraTypes[i].toCharArray()[0];
				}

				switch (paraType) {
				case 'i': // 整型
					// Empty text is changed to "0" in the caller's array before parsing, so an
					// empty integer field binds as 0 and the caller's ParaVO keeps the rewritten
					// value.
					if (pvo.strArray2[i].equals("")) {
						pvo.strArray2[i] = "0"; // 空变零
					}
					psmt.setInt(i + 1, Integer.valueOf(pvo.strArray2[i]));
					break;
				default: // 字符串型
					// Strings are converted into the database charset in place in the caller's
					// array before binding.
					if (!ds.DbCharset.equals(ConstObj.AppCharset)) {
						pvo.strArray2[i] = new String(pvo.strArray2[i]
								.getBytes(ConstObj.AppCharset), ds.DbCharset);
					}
					psmt.setString(i + 1, pvo.strArray2[i]);
					break;
				case 't': // 日期型
					// Date.valueOf accepts only year-month-day text separated by hyphens; empty
					// text throws IllegalArgumentException instead of defaulting.
					psmt.setDate(i + 1, Date.valueOf(pvo.strArray2[i]));
					break;
				case 'f': // 浮点型
					if (pvo.strArray2[i].equals("")) {
						pvo.strArray2[i] = "0"; // 空变零
					}
					psmt.setFloat(i + 1, Float.valueOf(pvo.strArray2[i]));
					break;
				case 'd': // 双精度型
					if (pvo.strArray2[i].equals("")) {
						pvo.strArray2[i] = "0"; // 空变零
					}
					psmt.setDouble(i + 1, Double.valueOf(pvo.strArray2[i]));
					break;
				}
			}

			int ret = 0;

			ret = psmt.executeUpdate();

			if (psmt != null)
				psmt.close();

			return ret;
		} catch (Exception ex) {
			if (ConstObj.VERSION.equals("Debug")) {
				insertErrSql(sqlStr, ex.getMessage()); // SQL跟踪
			}

			throw ex;
		}
	}

	/**
	 * Binds each row of pvo.strArray3 as one batch entry, picking the type code by column index,
	 * and returns executeBatch's per-row update counts. For example, two rows of three values give
	 * two entries, each bound to markers 1 to 3.
	 */
	public int[] execTransBatchSql(String sqlStr, String psParaTypes, ParaVO pvo)
			throws Exception // 更新
	{

		String[] paraTypes = null;
		if (psParaTypes != null) {
			paraTypes = psParaTypes.split(":");
		}

		char paraType = 's';
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(sqlStr);

			for (int i = 0; i < pvo.strArray3.length; i++) {
				for (int j = 0; j < pvo.strArray3[i].length; j++) {

					if (paraTypes != null) {
						paraType = paraTypes[j].toCharArray()[0];
					}

					switch (paraType) {
					case 'i': // 整型
						if (pvo.strArray3[i][j].equals("")) {
							pvo.strArray3[i][j] = "0"; // 空变零
						}
						psmt.setInt(j + 1, Integer.valueOf(pvo.strArray3[i][j]));
						break;
					default: // 字符串型
						if (!ds.DbCharset.equals(ConstObj.AppCharset)) {
							pvo.strArray3[i][j] = new String(pvo.strArray3[i][j]
									.getBytes(ConstObj.AppCharset), ds.DbCharset);
						}
						psmt.setString(j + 1, pvo.strArray3[i][j]);
						break;
					case 't': // 日期型
						psmt.setDate(j + 1, Date.valueOf(pvo.strArray3[i][j]));
						break;
					case 'f': // 浮点型
						if (pvo.strArray3[i][j].equals("")) {
							pvo.strArray3[i][j] = "0"; // 空变零
						}
						psmt.setFloat(j + 1, Float.valueOf(pvo.strArray3[i][j]));
						break;
					case 'd': // 双精度型
						if (pvo.strArray3[i][j].equals("")) {
							pvo.strArray3[i][j] = "0"; // 空变零
						}
						psmt.setDouble(j + 1, Double.valueOf(pvo.strArray3[i][j]));
						break;
					}

				}

				// Each filled row becomes one batch entry; all entries run together at
				// executeBatch.
				psmt.addBatch();

			}

			int ret[] = psmt.executeBatch();

			if (psmt != null)
				psmt.close();

			return ret;
		} catch (Exception ex) {
			if (ConstObj.VERSION.equals("Debug")) {
				insertErrSql(sqlStr, ex.getMessage()); // SQL跟踪
			}

			throw ex;
		}
	}
	
	
	/**
	 * Runs the batch in its own transaction. On success commit closes conn; on any failure
	 * rollback closes it and the exception is rethrown, so no connection stays open afterwards.
	 */
	public int[] execBatchSql(String sqlStr, String psParaTypes, ParaVO pvo)
    throws Exception //有事务
    {
		try {
			beginTrans();
			
			int ret[]=execTransBatchSql(sqlStr,psParaTypes,pvo);
			
			commit();

			return ret;
		} catch (Exception ex) {
			rollback();

			throw ex;
		}
    }
	
	
	
	public int[] execTransBatchSql(String sqlId, ParaVO pvo) throws Exception // 更新：有事务:重载
	{

		// The statement text is resolved with an empty ParaVO, so the caller's values only feed
		// the batch markers and never the #n substitution.
		String sqlStr = this.getSql(sqlId);
		String psParaTypes = this.getPsParaTypes(sqlId);
		
		return execTransBatchSql( sqlStr, psParaTypes, pvo);
	}
	
	
	public int[] execBatchSql(String sqlId, ParaVO pvo) throws Exception // 更新：有事务:重载
	{
		try {
			beginTrans();
			
			int ret[]=execTransBatchSql(sqlId,pvo);
			
			commit();

			return ret;
		} catch (Exception ex) {
			rollback();

			throw ex;
		}

	}

	
	/**
	 * Calls the procedure text exactly as given on the transaction's conn. No parameters are
	 * bound, so the text must carry any values itself.
	 */
	public void execTransProc(String proc) throws Exception //有事务
	{
		try{
			CallableStatement cstmt=conn.prepareCall(proc);
	       
			cstmt.execute();
	       
	       if(cstmt!=null) cstmt.close();
		}
		catch(Exception ex)
		{
			if(ConstObj.VERSION.equals("Debug")){
				insertErrSql(proc,ex.getMessage());  //SQL跟踪
	      	}
	   
			throw ex;
		}
	}
	
	
	
	public void execTransProc(String proc,ParaVO pvo) throws Exception //有事务
	{
		try{
			CallableStatement cstmt=conn.prepareCall(proc);
			
			// Every value is bound as a string at marker i+1, after charset conversion in the
			// caller's array.
			for(int i=0;i<pvo.strArray.length;i++){
				
				if(!ds.DbCharset.equals(ConstObj.AppCharset)){
					pvo.strArray[i]=new String(pvo.strArray[i].getBytes(ConstObj.AppCharset),
												ds.DbCharset);
				}
			
				cstmt.setString(i+1,pvo.strArray[i]);
			}
			
	       
	       cstmt.execute();
	       
	       if(cstmt!=null) cstmt.close();
		}
		catch(Exception ex)
		{
			if(ConstObj.VERSION.equals("Debug")){
				insertErrSql(proc,ex.getMessage());  //SQL跟踪
	      	}
	   
			throw ex;
		}
	}
	
	
	/**
	 * Marker 1 is registered as a VARCHAR output, so the call text must put its output first, and
	 * the inputs from pvo.strArray bind from marker 2. For example, three inputs take markers 2, 3
	 * and 4. Type codes are indexed by input, not by marker.
	 */
	public String getTransStringByProc(String proc,ParaVO pvo,String psParaTypes) throws Exception //有事务
	{
		
		String[] paraTypes = null;
		if (psParaTypes != null) {
			paraTypes = psParaTypes.split(":");
		}

		char paraType = 's';
		try {
			CallableStatement cstmt = conn.prepareCall(proc);//第一个参数为输出值
		       
			cstmt.registerOutParameter(1, Types.VARCHAR);
			
			for(int i=0;i<pvo.strArray.length;i++){
				
				if (paraTypes != null) {
					paraType = paraTypes[i].toCharArray()[0];
				}
			
				switch (paraType) {
				case 'i': // 整型
					if (pvo.strArray[i].equals("")) {
						pvo.strArray[i] = "0"; // 空变零
					}
					cstmt.setInt(i + 2, Integer.valueOf(pvo.strArray[i]));
					break;
				default: // 字符串型
					if (!ds.DbCharset.equals(ConstObj.AppCharset)) {
						pvo.strArray[i] = new String(pvo.strArray[i].getBytes(ConstObj.AppCharset),
								ds.DbCharset);
					}
					cstmt.setString(i + 2, pvo.strArray[i]);
					break;
				case 't': // 日期型
					cstmt.setDate(i + 2, Date.valueOf(pvo.strArray[i]));
					break;
				case 'f': // 浮点型
					if (pvo.strArray[i].equals("")) {
						pvo.strArray[i] = "0"; // 空变零
					}
					cstmt.setFloat(i + 2, Float.valueOf(pvo.strArray[i]));
					break;
				case 'd': // 双精度型
					if (pvo.strArray[i].equals("")) {
						pvo.strArray[i] = "0"; // 空变零
					}
					cstmt.setDouble(i + 2, Double.valueOf(pvo.strArray[i]));
					break;
				}
				
			}
			
	       
			cstmt.execute();
			
			String ret = cstmt.getString(1);
	       
			// The output is converted back from the database charset to the application charset
			// before it is returned.
			if(!ds.DbCharset.equals(ConstObj.AppCharset)){
	       		ret=new String(ret.getBytes(ds.DbCharset),ConstObj.AppCharset);
			}
	       
			if (cstmt != null)
				cstmt.close();

			return ret; 

		} catch (Exception ex) {
			if (ConstObj.VERSION.equals("Debug")) {
				insertErrSql(proc, ex.getMessage()); // SQL跟踪
			}

			throw ex;

		}
	}
	
	
	
	
	/**
	 * Works like getTransStringByProc, but marker 1 is registered as OracleTypes.CURSOR, so this
	 * path needs the Oracle driver. The returned cursor is read as a ResultSet and copied into an
	 * RsVO before it is closed.
	 */
	public RsVO getTransResetByProc(String proc,ParaVO pvo,String psParaTypes) throws Exception //有事务
	{
		String[] paraTypes = null;
		if (psParaTypes != null) {
			paraTypes = psParaTypes.split(":");
		}

		char paraType = 's';
		try {
			CallableStatement cstmt = conn.prepareCall(proc);//第一个参数为输出游标
		       
			cstmt.registerOutParameter(1,OracleTypes.CURSOR );
			
			for(int i=0;i<pvo.strArray.length;i++){
				
				if (paraTypes != null) {
					paraType = paraTypes[i].toCharArray()[0];
				}
			
				switch (paraType) {
				case 'i': // 整型
					if (pvo.strArray[i].equals("")) {
						pvo.strArray[i] = "0"; // 空变零
					}
					cstmt.setInt(i + 2, Integer.valueOf(pvo.strArray[i]));
					break;
				default: // 字符串型
					if (!ds.DbCharset.equals(ConstObj.AppCharset)) {
						pvo.strArray[i] = new String(pvo.strArray[i].getBytes(ConstObj.AppCharset),
								ds.DbCharset);
					}
					cstmt.setString(i + 2, pvo.strArray[i]);
					break;
				case 't': // 日期型
					cstmt.setDate(i + 2, Date.valueOf(pvo.strArray[i]));
					break;
				case 'f': // 浮点型
					if (pvo.strArray[i].equals("")) {
						pvo.strArray[i] = "0"; // 空变零
					}
					cstmt.setFloat(i + 2, Float.valueOf(pvo.strArray[i]));
					break;
				case 'd': // 双精度型
					if (pvo.strArray[i].equals("")) {
						pvo.strArray[i] = "0"; // 空变零
					}
					cstmt.setDouble(i + 2, Double.valueOf(pvo.strArray[i]));
					break;
				}
				
			}
		       
			cstmt.execute();
	       
			ResultSet rset=(ResultSet)cstmt.getObject(1);
	
			RsVO rvo=new RsVO();
			rvo.setData(rset, ds.DbCharset);
	   
			if(rset!=null) rset.close();
			if(cstmt!=null) cstmt.close();
	   
			return rvo;
		} catch (Exception ex) {
			if (ConstObj.VERSION.equals("Debug")) {
				insertErrSql(proc, ex.getMessage()); // SQL跟踪
			}

			throw ex;
		}       
		
	}
	
	
	/**
	 * Runs one procedure call on its own connection and closes it afterwards; Debug logging
	 * happens inside execTransProc.
	 */
	public void execProc(String proc)throws Exception //不带参数的过程
	{
		conn=ds.getConnection();
		
		try{
			execTransProc(proc);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally{
			if (conn!=null) conn.close();
		}
	}
	
	
	public void execProc(String proc,ParaVO pvo)throws Exception //带参数的过程
	{
		conn=ds.getConnection();
		
		try{
			execTransProc(proc,pvo);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally{
			if (conn!=null) conn.close();
		}
	}
	
	
	public String getStringByProc(String proc,ParaVO pvo,String psParaTypes)throws Exception //返回字符串
	{
		conn=ds.getConnection();
		
		try{
			return getTransStringByProc(proc, pvo, psParaTypes);
		}
		catch(Exception ex)
		{
			// getTransStringByProc has already logged a failure in Debug, so this adds a second
			// sys_errsql row for the same error.
			if(ConstObj.VERSION.equals("Debug")){
				insertErrSql(proc, ex.getMessage());
			}
			
			throw ex;
		}
		finally{
			if (conn!=null) conn.close();
		}
		
	}
	
	
	public RsVO getResetByProc(String proc,ParaVO pvo,String psParaTypes)throws Exception //返回RsVO
	{
		conn=ds.getConnection();
		
		try{
			return getTransResetByProc(proc, pvo,psParaTypes);
		}
		catch(Exception ex)
		{
			if(ConstObj.VERSION.equals("Debug")){
				insertErrSql(proc, ex.getMessage());
			}
			
			throw ex;
		}
		finally{
			if (conn!=null) conn.close();
		}
		
	}
	
	
	
	/**
	 * Inserts a row whose id column holds fileName and whose content column starts as
	 * empty_blob(), then reselects it for update and streams the file at filePath into the BLOB.
	 * It depends on Oracle (empty_blob and oracle.sql.BLOB) and on a transaction opened by
	 * beginTrans, because the row and its bytes persist only at commit.
	 */
	public void insTransBlobInfo(String tabName,String idColName,String cntColName,
   		   								String fileName,String filePath)throws Exception
   		   {
       		   
                 StringBuffer sql=new StringBuffer();

                 sql.append("insert into ");
                 sql.append(tabName);
                 sql.append("(");
                 sql.append(idColName);
                 sql.append(",");
                 sql.append(cntColName);
                 sql.append(") values(?,empty_blob())");  //文件名作为参数
   
                 PreparedStatement stat=conn.prepareStatement(sql.toString());
                 stat.setString(1,fileName);
                 stat.executeUpdate();
                 stat.close();
   
   
   
                 sql=new StringBuffer();
                 sql.append("select ");
                 sql.append(cntColName);
                 sql.append(" from ");
                 sql.append(tabName);
                 sql.append(" where ");
                 sql.append(idColName);
                 // for update locks the new row so its BLOB can be written. If the select finds no
                 // row, nothing is written and no error is raised; if several rows match, only the
                 // first is written.
                 sql.append("=? for update");
   
                 stat=conn.prepareStatement(sql.toString());
                 stat.setString(1,fileName);
                 ResultSet result=stat.executeQuery();
                 BLOB contents=null;
                 if(result.next()){
                     contents=(oracle.sql.BLOB)result.getBlob(1);
                     OutputStream os=contents.getBinaryOutputStream();
                     BufferedOutputStream output=new BufferedOutputStream(os);
                     BufferedInputStream input=null;
                     try{
                         input=new BufferedInputStream(new File(filePath).toURL().openStream());
       
                         // Reads at most 2048 bytes at a time until read returns -1; for example,
                         // a 5000-byte file needs at least three reads.
                         byte[] buff=new byte[2048];
                         int bytesRead;
       
                         while(-1!=(bytesRead=input.read(buff,0,buff.length))){
                             output.write(buff,0,bytesRead);
                         }
                     }finally{  //读写出错时也关闭两个流
                         // Closing output flushes its buffer into the BLOB stream; without it the
                         // last partial chunk would be lost.
                         output.close();
                         if(input!=null) input.close();
                     }
           
     
                 }
   
                 if(result!=null) result.close();
                 if(stat!=null) stat.close();
		}
   

		/**
		 * Runs insTransBlobInfo in its own transaction: commit on success, rollback on any
		 * failure, and both close conn.
		 */
		public void insBlobInfo(String tabName,String idColName,String cntColName,
   		   									String fileName,String filePath)throws Exception
		{
			try
			{
				beginTrans();
				insTransBlobInfo(tabName,idColName,cntColName,fileName,filePath);
      
				commit();
			}
			catch(Exception ex)
			{
				rollback();
			    throw ex;
			}
		}

	
	
	/**
	 * Uses the first intStParaNum entries of pvo.strArray for the static placeholders and the
	 * following entries for the dynamic conditions, one per sys_sql_where row. The sql_def2 tail
	 * is added when bOrderFlg is true.
	 */
	public String getSql(String strSqlId,ParaVO pvo,boolean bOrderFlg)throws Exception
	{
		String strLastSql="";
		String strWhereSql="";
		String strNo="";
		String strExecSql="";
		StringBuffer strSql=new StringBuffer();
		int intStpNum=0;
		int intDypNum=0;
		int i=0;
		
		sqlid=strSqlId;   //SQL跟踪
	 	   
	 	// Definitions are cached in ConstObj.HMSQL. In Debug they are reloaded from the framework
	 	// database on every call, so edits to sys_sql take effect at once.
	 	if(!ConstObj.HMSQL.containsKey(strSqlId) || ConstObj.VERSION.equals("Debug"))
		{
				setSqlVO(strSqlId);
		}
       
		SqlVO svo=ConstObj.HMSQL.get(strSqlId);
		
		strExecSql=svo.strSqlDef;
		  
		strLastSql=svo.strSqlDef2;
		  
		intStpNum=svo.intStParaNum;
		  
		intDypNum=svo.intDyParaNum;

	    int intSqlType=svo.intSqlType;
		
		// Placeholders are #0 to #9, then #a to #z for indexes 10 to 35, then #A to #Z for 36 to
		// 61; for example, index 10 gives #a and 36 gives #A. Every placeholder is two characters
		// long, so none is a prefix of another and a replace never hits part of a longer one.
		for(i=0;i<intStpNum;i++){  //静态参数处理

			//参数编号：0-9，其后为a-z，再其后为A-Z
			if(i<=9) 
			    strNo=String.valueOf(i);
			else if(i>=10 && i<=35) 
			    strNo=String.valueOf((char)(97+i-10));
	        else
	           strNo  =String.valueOf((char)(65+i-36));
			//处理逻辑
			if(pvo.strArray[i]==null || pvo.strArray[i].equals("")){	
				// A null or empty value outside quotes becomes the keyword null, so "a=#0" turns
				// into "a=null". Empty text inside quotes falls through and yields ''.
				if(!inQuote(strExecSql,"#"+strNo)){
					//没有单引号包围 , 空值零很必要 
					strExecSql=strExecSql.replaceAll("#"+strNo,"null");
					continue;
				}
			}
			
			//参数转换
			if(!ds.DbCharset.equals(ConstObj.AppCharset)){
				pvo.strArray[i]=new String(pvo.strArray[i].getBytes(ConstObj.AppCharset),ds.DbCharset);
			}
			
			
			// Outside quotes the value goes in verbatim, so it can supply numbers or whole
			// expressions. Inside quotes each ' is doubled, so it's placed in name='#1' gives
			// name='it''s'.
			if(!inQuote(strExecSql,"#"+strNo)){//不在单引号内（如#1为条件），直接以参数值替换

				strExecSql=strExecSql.replace("#"+strNo,pvo.strArray[i]);
				
			}else{
			
				strExecSql=strExecSql.replace("#"+strNo,pvo.strArray[i].replace("'","''")); //替换掉单引号
					
			}
		}

		//对格式字符进行替换
		strExecSql=strExecSql.replace("\n", " ");
		// Line breaks become spaces, so multi-line stored text is a single line when logged and
		// when conditions are appended.
		strExecSql=strExecSql.replace("\r", " ");
		
		// With no dynamic conditions the result returns here without sql_def2, whatever bOrderFlg
		// says. sql_type 2 asks for the final SQL to be logged to sys_errsql even when nothing
		// failed.
		if(intDypNum==0){ //没有动态条件
			if(intSqlType==2) insertErrSql(strExecSql,"系统跟踪SQL语句");
			
			return strExecSql;  
		}
		
		
		strSql.append(strExecSql);
		
		RsVO rvo= svo.rsWhere;

		// i continues from the static loop, so condition row j reads pvo.strArray[intStpNum+j].
		// With 2 static values, rows 0 and 1 read entries 2 and 3. The loop count comes from the
		// sys_sql_where rows, not from intDyParaNum.
		for(int j=0;j<rvo.rowCount;j++){
			// A value of "0" or empty text marks the filter as unused and leaves its condition
			// out. Any other value appends " and " plus the condition, so the stored text has to
			// end where an and-condition is valid.
			if(pvo.strArray[i].equals("0") || pvo.strArray[i].equals("")){ //空着条件不必处理，否则将处理
				
			}else{
				if(!ds.DbCharset.equals(ConstObj.AppCharset)){
					pvo.strArray[i]=new String(pvo.strArray[i].getBytes(ConstObj.AppCharset),ds.DbCharset);
				}

				strWhereSql=rvo.getItem(j,"where_def");  //动态条件
				
				// Outside quotes, integer or decimal text such as -12 or 3.5 goes in unquoted, and
				// anything else is quoted with ' doubled, so abc becomes 'abc'. Inside quotes, as
				// in like '%#p%', only the doubling is applied.
				if(!inQuote(strWhereSql,"#p")){ //不在单引号内：数值原样，其他值作为字符串常量
					strWhereSql=strWhereSql.replace("#p",pvo.strArray[i].matches("-?\\d+(\\.\\d+)?")?pvo.strArray[i]:"'"+pvo.strArray[i].replace("'", "''")+"'");

				}else{
									
					strWhereSql=strWhereSql.replace("#p",pvo.strArray[i].replace("'", "''"));
					
				}
				
				strSql.append(" and ");
				strSql.append(strWhereSql);

			}

			i++;
		}

		//for循环结束
		
		strSql.append(" ");
		
		// setSqlVO reads sql_def2 with a single space as the null default, so trim() makes a
		// missing tail count as empty; the tail is appended only when the caller allows ordering.
		if(strLastSql.trim().length()>0 && bOrderFlg==true){  //允许附加子句排序
			strSql.append(strLastSql);
		}
       if(intSqlType==2) insertErrSql(strSql.toString(),"系统跟踪SQL语句");
	   return strSql.toString();
	}
	
	
	//占位符是否出现在单引号字符串内（如'#0'、'%#0%'）
	private static boolean inQuote(String strSql,String strKey)
	{
		// Scans left to right and flips bQuote at each ', so a doubled '' flips twice and leaves
		// the state unchanged. It returns true as soon as strKey starts inside quotes. getSql then
		// applies one substitution style to every occurrence of that placeholder.
		boolean bQuote=false;
		for(int k=0;k<strSql.length();k++){
			if(strSql.charAt(k)=='\'') bQuote=!bQuote;
			else if(bQuote && strSql.startsWith(strKey,k)) return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the pspara_types column for the id, loaded under the same cache rule as getSql. A
	 * null column returns null, which makes callers bind every value as a string.
	 */
	public String getPsParaTypes(String strSqlId)throws Exception
	{
		
	 	if(!ConstObj.HMSQL.containsKey(strSqlId) || ConstObj.VERSION.equals("Debug"))
		{
				setSqlVO(strSqlId);
		}
       
		SqlVO svo=ConstObj.HMSQL.get(strSqlId);
		
		return svo.strPsParaTypes;
		
	}
	
	
	public String getSql(String strSqlId,ParaVO pvo)throws Exception
	{
		return getSql(strSqlId,pvo,true);
	}
	
	public String getSql(String strSqlId)throws Exception  //重载
	{
       // A fresh ParaVO carries no caller values, so this overload suits ids whose definitions
       // need none.
       ParaVO pvo=new ParaVO();
       return getSql(strSqlId,pvo);
    }
	
	
	/**
	 * Rows are numbered from 1: page pageNo of size recordCount covers rows
	 * recordCount*(pageNo-1)+1 through recordCount*pageNo; for example, page 3 of 20 gives rows 41
	 * to 60.
	 */
	public String getSql(String sqlStr,int pageNo,int recordCount)throws Exception
	{
		
		int intBeginRow=0;            //开始行
		int intEndRow=0;	          //终止行
		
		
		intBeginRow=recordCount*(pageNo-1)+1;
		intEndRow=recordCount*pageNo;
		
		
		StringBuffer strSql=new StringBuffer();
		   
		if(ds.DbType.equals("oracle"))
		{
			// Oracle assigns rownum before the inner query's ordering takes effect, so the number
			// is taken in a middle query over the ordered subquery and the outer query filters on
			// the rowno alias.
			strSql.append("select * from ( select a.*,rownum rowno from (");
			strSql.append(sqlStr);
			strSql.append(") a)");
			strSql.append(" where rowno >=");
			strSql.append(intBeginRow);
			strSql.append(" and ");
			strSql.append("  rowno <=");
			strSql.append(intEndRow);
		}else if(ds.DbType.equals("db2")){
			strSql.append("select * from ( select a.*,rownumber() over() as rowno from (");
			strSql.append(sqlStr);
			strSql.append(") as a) as b");
			strSql.append(" where rowno >=");
			strSql.append(intBeginRow);
			strSql.append(" and ");
			strSql.append("  rowno <=");
			strSql.append(intEndRow);
		}else if(ds.DbType.equals("sqlsvr")){
			//排序子句移入row_number() over()，没有排序子句时按(select null)
			int intPos=sqlStr.lastIndexOf("order by");
			// row_number() in SQL Server needs an order. The text from the last lowercase "order
			// by" to the end is moved into over(...) and removed from the subquery, where SQL
			// Server rejects ordering. Without one, "order by (select null)" is used and the
			// replace finds nothing to remove.
			String orderStr=intPos<0?"order by (select null)":sqlStr.substring(intPos);
			sqlStr=sqlStr.replace(orderStr, " "); //去除排序字段
			
			strSql.append("select * from ( select a.*,row_number() over(");
			strSql.append(orderStr);
			strSql.append(") as rowno from (");
			strSql.append(sqlStr);
			strSql.append(") as a) as b");
			strSql.append(" where rowno >=");
			strSql.append(intBeginRow);
			strSql.append(" and ");
			strSql.append("  rowno <=");
			strSql.append(intEndRow);
		}else if(ds.DbType.equals("sqlite")){
			//SQLite使用limit/offset分页
			strSql.append(sqlStr);
			// SQLite appends limit and offset directly; page 3 of 20 gives limit 20 offset 40.
			strSql.append(" limit ");
			strSql.append(recordCount);
			strSql.append(" offset ");
			strSql.append(intBeginRow-1);
		}else{
			// Any other DbType, including access, cannot be paged and throws.
			throw new Exception("此种数据库不支持分页查询");
		}
  
		return strSql.toString();
		
	}
	
    //SQL跟踪
	private void insertErrSql(String strErrSql,String strErrDesc)throws Exception
	{
		String strSql;
		
		// The insert dialect comes from ds.DbType although the row goes to the framework
		// connection, so both sources must be the same kind of database. Oracle fills errsql_id
		// from sys_errsql_seq, while the other dialects leave the id to the table.
		if(ds.DbType.equals("oracle")){
			strSql="insert into sys_errsql(errsql_id,sql_desc,err_time,err_desc,sql_id) values (sys_errsql_seq.nextval,?,sysdate,?,?)";   	
		}else if(ds.DbType.equals("db2")){
			strSql="insert into sys_errsql(sql_desc,err_time,err_desc,sql_id) values (?,current date,?,?)";
		}else if(ds.DbType.equals("access")){
			strSql="insert into sys_errsql(sql_desc,err_time,err_desc,sql_id) values (?,now(),?,?)";
		}else if(ds.DbType.equals("sqlsvr")){
			strSql="insert into sys_errsql(sql_desc,err_time,err_desc,sql_id) values (?,getdate(),?,?)";
		}else if(ds.DbType.equals("sqlite")){
			strSql="insert into sys_errsql(sql_desc,err_time,err_desc,sql_id) values (?,datetime('now','localtime'),?,?)";
		}else{
			throw new Exception("不支持的数据库类型！");
		}
		
		// Only the description is charset-converted; the SQL text is stored as passed.
		if(!ds.DbCharset.equals(ConstObj.AppCharset)){
		    strErrDesc=new String(strErrDesc.getBytes(ConstObj.AppCharset),ds.DbCharset);	
		}
		
		Connection con=dftds.getConnection();
		
		try
		{
			PreparedStatement psmt=null;
    
			psmt=con.prepareStatement(strSql);
    
			psmt.setString(1,strErrSql);
			psmt.setString(2,strErrDesc);
			psmt.setString(3,sqlid);
   
			psmt.executeUpdate();

			if(psmt!=null) psmt.close();
    
		}
		
		catch(Exception ex)
		{
		    throw ex;
		}
		finally
		{
					if(con!=null) con.close();
		}
		
	}
	
	
	/**
	 * Loads one id from sys_sql and sys_sql_where over a framework connection and stores the
	 * resulting SqlVO in ConstObj.HMSQL, replacing any cached entry.
	 */
	private void setSqlVO(String strSqlId)throws Exception 
	{
		String strSql="";
		String strNvlFunction="";
		SqlVO svo=new SqlVO();
		Connection con=null;
		Statement smt=null;
		ResultSet rst=null;
		
		con=dftds.getConnection();
		
		try {
			
			if(ds.DbType.equals("sqlite")){
				smt=con.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			}else{
				smt=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			}
			
			//自动判断如何处理null值
			if(ds.DbType.equals("oracle") || ds.DbType.equals("access")) {
				strNvlFunction="nvl";
			}else if(ds.DbType.equals("db2")){
				strNvlFunction="value";
			}else if(ds.DbType.equals("sqlite")){
				strNvlFunction="ifnull";
			}else if(ds.DbType.equals("sqlsvr")){
				strNvlFunction="isnull";
			}else{
				throw new Exception("不支持的数据库类型！");
			}
			
			// sql_def2 is read through the dialect's null function with ' ' as the default, so a
			// missing tail arrives as one space, which getSql trims to empty. strSqlId is inserted
			// between quotes in the query text.
			strSql="select sql_def,"+strNvlFunction+"(sql_def2,' ') sql_def2,stpara_num,dypara_num,sql_type,pspara_types from sys_sql where sql_id = '"+
		    strSqlId+
   			"'";

			rst=smt.executeQuery(strSql);
				
			// If the id has no sys_sql row, svo keeps the values from SqlVO's constructor and is
			// still cached, so outside Debug later lookups of that id do not return to the
			// database.
			if(rst.next()){
				svo.strSqlDef=rst.getString("sql_def");
				svo.strSqlDef2=rst.getString("sql_def2");
				svo.intStParaNum=rst.getInt("stpara_num");
				svo.intDyParaNum=rst.getInt("dypara_num");
				svo.intSqlType=rst.getInt("sql_type");
				svo.strPsParaTypes=rst.getString("pspara_types");
		      }
				
			if (rst!=null) rst.close();
				
			strSql="select where_def from sys_sql_where where sql_id = '"+
			 strSqlId+
			 "' order by order_no";
				
			// order_no fixes the condition order, and with it which pvo.strArray entry each
			// condition consumes in getSql.
			rst=smt.executeQuery(strSql);
		  
			svo.rsWhere.setData(rst,ds.DbCharset);
		  
			ConstObj.HMSQL.put(strSqlId,svo);
		  
			if(rst!=null) rst.close();
			if(smt!=null) smt.close();
		}
		
		catch(Exception ex)
		{
			  throw ex;	
		}
		finally
		{
			if(con!=null) con.close();
		}
		
	}
	
	//RowVO行对象缓存，默认第一列为主键。
	public RowVO getRowCache(String strSqlId,String strPkValue)throws Exception
	{
       // Loads every row of the id's query once, indexes the rows by their first column as text
       // and caches the map per id in ConstObj.HMROWCACHE. Returns null when strPkValue matches no
       // row; rows sharing a first-column value keep the last one read.
       RowVO rwvo;  //行对象
       HashMap<String,RowVO> hmRowVo=new HashMap<String,RowVO>(); 
       
       if(!ConstObj.HMROWCACHE.containsKey(strSqlId) || ConstObj.VERSION.equals("Debug")){
    	   
    	   // getRset with only the id goes through the short-text rule, so an id must be under 10
    	   // characters here or it runs as literal SQL.
    	   RsVO rvo=this.getRset(strSqlId);
    	   
    	   for(int i=0;i<rvo.rowCount;i++){
    		   hmRowVo.put(rvo.getItem(i, 0), rvo.getRow(i));  //获取行对象
    		   
    	   }
    	   
    	   ConstObj.HMROWCACHE.put(strSqlId,hmRowVo);
       }
       
       hmRowVo=ConstObj.HMROWCACHE.get(strSqlId);
       rwvo=hmRowVo.get(strPkValue);
       
       return rwvo;
       
	}
	
	/**
	 * Runs the id's query with one static value and caches the result under strSqlId+strParaValue;
	 * for example, id Q1 with value 7 uses key Q17. In Debug the query reruns on every call and
	 * replaces the entry.
	 */
	public RsVO getRsetCache(String strSqlId,String strParaValue)throws Exception
	{
	    
		String strKey=strSqlId+strParaValue;
		
		
		if(!ConstObj.HMRSCACHE.containsKey(strKey) || ConstObj.VERSION.equals("Debug")){
       	   
       	   ParaVO pvo=new ParaVO();
       	   String[] ay={strParaValue};
       	   pvo.strArray=ay;
       	       	   
       	   RsVO rvo=this.getRset(strSqlId,pvo);
       	   
       	  ConstObj.HMRSCACHE.put(strKey, rvo);
          
       }
	  
	   return ConstObj.HMRSCACHE.get(strKey);
	}
	
	
}
