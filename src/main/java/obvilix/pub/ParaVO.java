package obvilix.pub;

/* 
 * rzframe框架 参数对象
 */
public class ParaVO {
	// 静态参数（替换sql中的#0..#9,#a..#z,#A..#Z），其后为动态条件参数
	public String[] strArray = new String[0];
	
	// PreparedStatement参数
	public String[] strArray2 = new String[0];
	
	// 批量更新参数，每行一组
	public String[][] strArray3 = new String[0][];
}
