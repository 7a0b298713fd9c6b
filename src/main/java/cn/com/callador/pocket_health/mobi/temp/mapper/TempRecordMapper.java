/*
 * Converts remote record maps with camelCase keys into local row maps with snake_case keys,
 * keeping the remote id and userId under remote_id and remote_user_id and setting the local id and
 * user_id to the string "0".
 */
package cn.com.callador.pocket_health.mobi.temp.mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TempRecordMapper {
	@SuppressWarnings({ "unchecked" })
	public static final List toRecordMaps(final Object remoteRecords) {
		final List records = new ArrayList();

		// The argument must be a List whose elements are Maps, or the casts throw.
		final List remoteRecordList = (List) remoteRecords;
		for (final Object remoteRecord : remoteRecordList) {
			final Map remoteRecordMap = (Map) remoteRecord;
			final Map record = new HashMap();
			record.put("id", "0");
			record.put("parent_type_id", remoteRecordMap
					.get("parentTypeId"));
			record.put("type_name", remoteRecordMap.get("typeName"));
			record.put("user_id", "0");
			record.put("remote_user_id", remoteRecordMap.get("userId"));
			record.put("remote_id", remoteRecordMap.get("id"));
			records.add(record);
		}

		return records;
	}

}
