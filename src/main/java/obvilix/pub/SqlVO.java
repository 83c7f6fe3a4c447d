package obvilix.pub;

/* 
 * rzframe框架 解析后的sql
 */
public class SqlVO {

	// 解析后的sql
	public String strSqlDef = "";  
	
	// Ps的参数类型
	public String strPsParaTypes = "";
	
	// sql类型
	public int intSqlType = 0;
	
	// 静态参数个数
	public int intStParaNum = 0;
	
	// 动态条件个数
	public int intDyParaNum = 0;
	
	/**
	 * Starts as an empty result set, never null.
	 */
	public RsVO rsWhere = new RsVO();
	
	public String strSqlDef2 = "";
}
