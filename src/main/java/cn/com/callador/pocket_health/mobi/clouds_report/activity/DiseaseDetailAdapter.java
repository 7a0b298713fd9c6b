/*
 * Builds the expandable detail list for a disease. The constructor reads the disease_detail string
 * array, keeps the sections whose value in activity.diseaseDetail is non-empty, and stores their
 * titles and contents in two parallel arrays. Each group has exactly one child, whose content is
 * rendered as HTML so that search keywords wrapped in font tags stand out. Group and child views
 * are inflated fresh on every call.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.List;

final class DiseaseDetailAdapter extends BaseExpandableListAdapter {
    final CloudsReportDiseaseDetailActivity activity;
    /**
     * groupTitles[i] and childContents[i] describe the same section, because both are added in the
     * same step.
     */
    private String[] groupTitles = null;
    private String[] childContents = null;

    public DiseaseDetailAdapter(CloudsReportDiseaseDetailActivity cloudsreportdiseasedetails) {
        super();
        activity = cloudsreportdiseasedetails;

        // Each array entry is a title and a diseaseDetail key separated by the first comma, such
        // as "Title,key". An entry without a comma whose key has a value makes substring(0, -1)
        // throw.
        String[] details = activity.getResources().getStringArray(R.array.disease_detail);

        List tmpTitles = new ArrayList();
        List tmpContents = new ArrayList();

        for (int i = 0; i < details.length; i++) {
            String detail = details[i];
            String key = detail.substring(detail.indexOf(',') + 1);

            // Sections whose value is missing or empty are dropped, so group positions can differ
            // from array positions.
            if (activity.diseaseDetail.get(key) == null) {
                continue;
            }

            if (activity.diseaseDetail.get(key).toString().length() > 0) {
                tmpTitles.add(detail.substring(0, detail.indexOf(',')));

                // Newlines are removed before the content is rendered as HTML.
                String content = activity.diseaseDetail.get(key).toString().replace("\n", "");
                
                //检索结果高亮显示
                if(activity.searchKeyword!=null&&activity.searchKeyword.length()>0){
                	// The separators become spaces and are written back into
                	// activity.searchKeyword, so the activity's keyword changes as a side effect;
                	// later sections find nothing more to replace. For example, "fever;cough"
                	// becomes "fever cough" and splits into fever and cough.
                	activity.searchKeyword =activity.searchKeyword.replace(';', ' ');
                	activity.searchKeyword =activity.searchKeyword.replace(',', ' ');
                	activity.searchKeyword =activity.searchKeyword.replace('、', ' ');
                	activity.searchKeyword =activity.searchKeyword.replace(',', ' ');
                	
                	String[] words = activity.searchKeyword .split(" ");
                	
	                for(int j =0;j<words.length;j++) {
	                	// Consecutive separators leave empty words, which are skipped.
	                	if(words[j].length()==0){
	                		continue;
	                	}
	                	
	                	// Every case-sensitive occurrence of the word is wrapped in a font tag
	                	// with color #900000.
	                	content =  content.replace(words[j], "<font color=#900000>"+words[j]+"</font>");
	                }
                }
                tmpContents.add(content);
            }
        }

        groupTitles = (String[]) tmpTitles.toArray(new String[0]);
        childContents = (String[]) tmpContents.toArray(new String[0]);
    }
    
    public final Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored, since each group's single child is its section content.
        return childContents[groupPosition];
    }

    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are 100 × group + child, so group 3, child 0 gives 300; with one child per group, no
        // two ids collide.
        return (100 * groupPosition) + childPosition;
    }

    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String content = (String) getChild(groupPosition, childPosition);

        // convertView is ignored, and a new layout is inflated on each call.
        LinearLayout layout = new LinearLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.clouds_report_disease_child_item, layout);

        TextView txtChild = (TextView) layout.findViewById(R.id.txtDiseaseDetailChild);
        // Html.fromHtml turns the highlight font tags into styled text.
        txtChild.setText( Html.fromHtml(content) );

        return layout;
    }

    public final int getChildrenCount(int groupPosition) {
        return 1;
    }

    public final Object getGroup(int groupPosition) {
        return groupTitles[groupPosition];
    }

    public final int getGroupCount() {
        return groupTitles.length;
    }

    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String title = (String) getGroup(groupPosition);

        LinearLayout layout = new LinearLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.clouds_report_disease_group_item, layout);

        TextView txtGroup = (TextView) layout.findViewById(R.id.txtDiseaseDetailGroup);
        txtGroup.setText(title);
        
        ImageView imgIcon=(ImageView)layout.findViewById(R.id.img_group_icon);
        // The icon follows isExpanded: open when expanded, closed otherwise.
        if(isExpanded){
        	imgIcon.setImageResource(R.drawable.icon_group_open);
        }else{
        	imgIcon.setImageResource(R.drawable.icon_group_close);
        }
        return layout;
    }

    public final boolean hasStableIds() {
        return false;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Content rows cannot be selected.
        return false;
    }
}
