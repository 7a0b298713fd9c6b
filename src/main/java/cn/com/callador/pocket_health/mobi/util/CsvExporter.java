/*
 * Turns a list of objects into CSV text by reflection. It writes a header row of the first
 * element's own non-static field names, then one row per element whose cells come from invoking
 * each field's getter. Rows are joined with "\n" with no trailing newline, and an empty list gives
 * "".
 */
package cn.com.callador.pocket_health.mobi.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class CsvExporter {
	//将任意类的列表集合导出为CSV格式
	public static String toCsv(List list) {
		if (list.size()==0) return "";
		StringBuffer sb = new StringBuffer();
		Object firstObject = list.get(0);
		// getDeclaredFields returns only fields declared on the first element's class, not
		// inherited ones. Every later element is read using these same field names.
		Field[] properties = firstObject.getClass().getDeclaredFields();
		
		//读取字段名称列表
		for(int pindex=0; pindex<properties.length; pindex++) {
			if (Modifier.isStatic(properties[pindex].getModifiers())) continue;
			if (sb.length()>0) sb.append(",");
			sb.append(properties[pindex].getName());
		}
		
		//读取字段的值
		for(Object obj:list) {
			sb.append("\n");
			int pidx = 0;
			for(int pindex=0; pindex<properties.length; pindex++) {
				if (Modifier.isStatic(properties[pindex].getModifiers())) continue;
				Method getMethod = null;
				try {
					// For a field "count" the lookups are getCount, then getcount, then isCount. A
					// field with none of these getters, or whose getter returns null, yields an
					// empty quoted cell.
					getMethod = obj.getClass().getMethod("get" + properties[pindex].getName().substring(0, 1).toUpperCase() + properties[pindex].getName().substring(1));
				}
				catch(Exception e) {
				}
				if (getMethod==null) {
					try {
						getMethod = obj.getClass().getMethod("get" + properties[pindex].getName().substring(0, 1).toLowerCase() + properties[pindex].getName().substring(1));
					}
					catch(SecurityException e1) {
					}
					catch(NoSuchMethodException e1) {
					}
				}
				if (getMethod==null) {
					try {
						getMethod = obj.getClass().getMethod("is" + properties[pindex].getName().substring(0, 1).toUpperCase() + properties[pindex].getName().substring(1));
					}
					catch(Exception e) {
					}
				}
				Object propertyValue = null;
				if (getMethod!=null)
					try {
						propertyValue = getMethod.invoke(obj);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				if (pidx>0) sb.append(",");
				if (propertyValue==null) propertyValue="";
				pidx++;
				// Dates use the yyyy-MM-dd HH:mm:ss format. Every cell is quoted with inner quotes
				// doubled, so a"b becomes "a""b"; header names are not quoted.
				String value = propertyValue instanceof Date?
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format((Date)propertyValue):
						propertyValue.toString();
				value	= value.replace("\"", "\"\"");
				value = "\"" + value + "\"";
				sb.append(value);
			}
		}
		
		return sb.toString();
	}
}
