/*
 * Wraps the help and message board server calls. Each method fills a parameter map and prefixes
 * the endpoint path with the subtitle held by the CheckDataHolder singleton. It then returns
 * whatever the inherited post call yields, unparsed.
 */
package cn.com.callador.pocket_health.mobi.help.api;

import java.util.HashMap;
import java.util.Map;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

/**
 * 帮助服务接口。
 */
public final class HelpService extends ServerApi {
    /**
     * 查询帮助话题下的文章。
     * @param topicsId
     *          话题ID
     * @return 查询结果
     */
    public Object queryArticles(int topicsId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topicsId", Integer.valueOf(topicsId));

        return post(CheckDataHolder.getInstance().getSubtitle() + "/mobiHelp.action?method=queryArticles", params);
    }

    /**
     * 查询帮助话题。
     *
     * @param parentId
     *          父节点ID
     * @param keywords
     *          关键字
	 * @return 查询结果
	 */
	public Object queryTopics(int parentId, String keywords) {
		Map params = new HashMap();
		params.put("parentId", Integer.valueOf(parentId));
		// Null or empty keywords leave the key out entirely, so the request then carries only
		// parentId.
		if(keywords!=null && keywords.length()>0)
			params.put("keywords", keywords);
		
		return post(CheckDataHolder.getInstance().getSubtitle() + "/mobiHelp.action?method=queryTopics", params);
	}
	public Object queryTypes() {
		Map params = new HashMap();
		// Sends an empty map, since the type list takes no arguments.
		return post(CheckDataHolder.getInstance().getSubtitle() + "/messageBoardMobi.action?method=queryMessageBoardTypes", params);
	}
	public Object writeMessage(long remoteUserId, String typeId, String content) {
		Map params = new HashMap();
		// The long is autoboxed to a Long, while typeId stays the string given.
		params.put("remoteUserId", remoteUserId);
		params.put("content", content);
		params.put("typeId", typeId);
		return post(CheckDataHolder.getInstance().getSubtitle() + "/messageBoardMobi.action?method=writeMessage", params);
	}
}
