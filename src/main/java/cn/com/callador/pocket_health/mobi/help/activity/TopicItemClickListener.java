/*
 * Opens the article view for a tapped search result, reading that row's map from the adapter and
 * parsing its id as an int to pass along with its title.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Map;

final class TopicItemClickListener implements AdapterView.OnItemClickListener {
	final HelpTopicsActivity activity;
	
	TopicItemClickListener(HelpTopicsActivity activity){
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map data = (Map) ((ListView) parent).getAdapter().getItem(position);
		
		// An id that is not numeric throws NumberFormatException here.
		activity.openArticle(Integer.parseInt(data.get("id").toString()), data.get("title").toString());
	}
}
