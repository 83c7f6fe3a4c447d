/*
 * Copies a JDBC ResultSet into memory as string arrays keyed by row index from 0, plus a map from
 * lower-cased column name to index. Later lookups by index or by name need no open connection.
 */
package obvilix.pub;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;

/* 
 * rzframe框架 结果集
 */
public class RsVO {
	// 存放结果集
	public HashMap<Integer,String[]> hmItem = new HashMap<Integer,String[]>();

	// 列总数
	public int colCount = 0;

	// 行总数
	public int rowCount = 0;

	// 列辅助信息结构
	public HashMap<String,String> hmColInfo = new HashMap<String,String>();

	public void setData(ResultSet rst, String strDbCharset) throws Exception {
		String[] rowItem = null;

		// 取得列总数
		ResultSetMetaData rsmd = rst.getMetaData();
		this.colCount = rsmd.getColumnCount();
		
		// 存放列名index信息
		int i = 0;
		for (i = 0; i < this.colCount; i++) {
			// Names are stored lower-cased and getItem lower-cases its argument, so lookups ignore
			// case. When two columns share a name, only the later index is kept.
			this.hmColInfo.put(rsmd.getColumnName(i + 1).toLowerCase(), String.valueOf(i));
		}

		for (i = 0; rst.next(); i++) {
			rowItem = new String[this.colCount];
			
			for (int j = 0; j < this.colCount; j++) {
                // SQL NULL is stored as an empty string, so callers cannot tell it apart from an
                // empty value.
                if(rst.getString(j + 1) == null) {
				    rowItem[j] = "";
                }else {
                	if(strDbCharset.equals(ConstObj.AppCharset)) {
                	    rowItem[j] = rst.getString(j + 1);
                	}else {
                		// When the database charset differs from ConstObj.AppCharset, the value is
                		// turned back into bytes in the database charset and decoded in the
                		// application charset.
                		rowItem[j] = new String(rst.getString(j + 1).getBytes(strDbCharset), ConstObj.AppCharset);
                	}
                }
			}

			this.hmItem.put(i, rowItem);
		}
		
		// The loop leaves i at the number of rows read, e.g. 0 for an empty result.
		this.rowCount = i;
	}
	
	// 取得一项数据（如果是数值请先Parse）按列索引取
	public String getItem(int aIntRow, int aIntCol) {
		return this.hmItem.get(aIntRow)[aIntCol];
	}

	// 取得一项数据（如果是数值请先Parse）按列名取
	public String getItem(int aIntRow, String aStrColName) {
		String strCol = this.hmColInfo.get(aStrColName.toLowerCase()).toString();
		return this.hmItem.get(aIntRow)[Integer.parseInt(strCol)];
	}
	
	// 取得行总数
	public int getRowCount() {
		return this.rowCount;
	}

	// 取得列总数
	public int getColCount() {
		return this.colCount;
	}

	// 取得一行数据
	public RowVO getRow(int aIntRow) {
		// Only row indexes at or above rowCount give null. The returned RowVO shares this row's
		// array and the column map.
		if (aIntRow >= this.rowCount) {
			return null;
		}
		
		RowVO rwo = new RowVO();
		rwo.setColInfo(this.hmColInfo);
		rwo.setItem(this.hmItem.get(aIntRow));
		rwo.colCount = this.colCount;
		return rwo;
	}
}
