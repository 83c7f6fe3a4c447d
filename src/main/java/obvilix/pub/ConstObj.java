/*
 * Loads obvilix.properties from the class path root once, when the class is first used, and
 * exposes its settings as static fields that other code and tests can reassign. It also holds four
 * process-wide HashMap caches. Field initializers run in textual order, so PROP must stay first. A
 * missing file, or a RECORD_COUNT that is not an integer, makes class initialization fail.
 */
package obvilix.pub;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/* 
 * rzframe框架 常量与缓存，取值来自类路径下的obvilix.properties
 */
public class ConstObj {
	// 配置文件内容
	static Properties PROP = loadProp();
	
	// 版本：Debug时每次重读SQL定义，并跟踪出错的SQL
	public static String VERSION = PROP.getProperty("VERSION");
	
	// 应用字符集
	public static String AppCharset = PROP.getProperty("AppCharset");
	
	// 默认每页记录数
	public static int RECORD_COUNT = Integer.parseInt(PROP.getProperty("RECORD_COUNT"));
	
	// 事务类型（jta）与UserTransaction的JNDI名
	public static String TRANTYPE = PROP.getProperty("TRANTYPE");
	public static String TRANNAME = PROP.getProperty("TRANNAME");
	
	// SQL定义缓存：sql编号->SqlVO
	public static HashMap<String,SqlVO> HMSQL = new HashMap<String,SqlVO>();
	
	// 数据字典名称缓存
	public static HashMap<String,String> HMDIC = new HashMap<String,String>();
	
	// 行对象缓存：sql编号->主键->RowVO
	public static HashMap<String,HashMap<String,RowVO>> HMROWCACHE = new HashMap<String,HashMap<String,RowVO>>();
	
	// 结果集缓存
	public static HashMap<String,RsVO> HMRSCACHE = new HashMap<String,RsVO>();
	
	/**
	 * Every exception, including the NullPointerException that Properties.load throws when the
	 * resource is absent, is rethrown as a RuntimeException. That aborts initialization of
	 * ConstObj and of anything reading PROP.
	 */
	private static Properties loadProp() {
		Properties prop = new Properties();
		try {
			InputStream in = ConstObj.class.getResourceAsStream("/obvilix.properties");
			prop.load(in);
			in.close();
		} catch (Exception ex) {
			throw new RuntimeException("obvilix.properties: " + ex.getMessage());
		}
		return prop;
	}
}
