/*
 * Keeps JDBC settings and opens a new DriverManager connection on each getConnection call, so
 * callers own and must close every connection. The driver class is loaded once, in the
 * constructor.
 */
package obvilix.pub;

import java.sql.Connection;
import java.sql.DriverManager;

/* 
 * rzframe框架 数据源：每次getConnection取一个新连接
 */
public class DsObj {
	// 数据库类型：oracle、db2、sqlsvr、access、sqlite
	public static String DbType = ConstObj.PROP.getProperty("DbType");
	
	// 数据库字符集
	public static String DbCharset = ConstObj.PROP.getProperty("DbCharset");
	
	private String strUrl;
	private String strUserName;
	private String strPassWord;
	
	// 数据源名称：配置文件中该名称给出JDBC连接串
	public DsObj(String strDSN) throws Exception {
		// The driver comes from the DbDriver key and the URL from the property whose key is the
		// given name, with no credentials.
		this(ConstObj.PROP.getProperty("DbDriver"), ConstObj.PROP.getProperty(strDSN), null, null);
	}
	
	// 驱动名称，连接串，用户名，密码
	public DsObj(String strDriverName, String strUrl, String strUserName, String strPassWord) throws Exception {
		Class.forName(strDriverName);
		this.strUrl = strUrl;
		this.strUserName = strUserName;
		this.strPassWord = strPassWord;
	}
	
	public Connection getConnection() throws Exception {
		// A null user name selects the URL-only overload, so credentials may be embedded in the
		// URL.
		if (strUserName == null) {
			return DriverManager.getConnection(strUrl);
		}
		return DriverManager.getConnection(strUrl, strUserName, strPassWord);
	}
}
