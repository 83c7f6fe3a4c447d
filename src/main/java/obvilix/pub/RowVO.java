/*
 * Holds one result row as a string array together with the map from lower-cased column name to
 * index. RsVO.getRow sets both without copying them, so a RowVO reads the same data as the RsVO it
 * came from.
 */
package obvilix.pub;

import java.util.HashMap;

/* 
 * rzframe框架 结果行
 */
public class RowVO {
	// 一行数据内容
	public String[] Item = null;
	
	// 列总数
	public int colCount = 0;

	// 列辅助信息结构
	private HashMap<String, String> hmColInfo = new HashMap<String,String>();

	public void setItem(String[] aRowItem) {
		this.Item = aRowItem;
	}	
	
	public void setColInfo(HashMap aHmColInfo) {
		this.hmColInfo = aHmColInfo;
	}	

	// 取得一项数据（如果是数值请先Parse）按列索引取
	public String getItem(int aIntCol) {
		return this.Item[aIntCol];
	}

	// 取得一项数据（如果是数值请先Parse）按列名取
	public String getItem(String aStrColName) {
		// The name is lower-cased before lookup; a name with no map entry throws
		// NullPointerException.
		String strCol = this.hmColInfo.get(aStrColName.toLowerCase()).toString();
		return this.Item[Integer.parseInt(strCol)];
	}
	
	// 取得列总数
	public int getColCount() {
		return this.colCount;
	}
}
